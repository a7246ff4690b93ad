/*
 * Encodes and decodes a two-way choice. A value that starts with byte 0x30 decodes as
 * CompositeCodec2, and one that starts with 0xa0 decodes as ThreePartMessage. decodeFrom can be
 * called again as more data arrives: the chosen alternative is kept between calls, and its header
 * length, content length and complete flag are copied onto this parser.
 */
package GardeZa;

class ExtendedCertificateOrCertificateParser extends JsonPathNodeBase {

  CompositeCodec2 sequenceChoice = null;
  ThreePartMessage setChoice = null;
  private boolean choiceParsed = false;

  public ExtendedCertificateOrCertificateParser() {
  }

  @Override
  public void encodeTo(DerBuffer writer) 
            throws ProtocolException {
    // Encoding with neither alternative set fails with code 226. If both are set, the sequence
    // alternative is the one encoded.
    if (sequenceChoice == null && setChoice == null) {
      throw new ProtocolException(226,
          "None of the choices were specified in ExtendedCertificateOrCertificate.");
    }
    if (sequenceChoice != null) {
      sequenceChoice.encodeTo(writer);
    }
    else if (setChoice != null) {
      setChoice.encodeTo(writer);
    }
  }

  @Override
  public int decodeFrom(byte[] buffer, int start) {
    // Once decoding is complete, later calls consume nothing and return the offset unchanged.
    if (complete) {
      return start;
    }

    // The choice fields are cleared only until the first tag is parsed, so a resumed call that
    // needs more data keeps decoding the chosen alternative.
    if (choiceParsed == false) {
      this.sequenceChoice = null;
      this.setChoice = null;
      // When no byte is available yet, the offset is returned unchanged and the choice is detected
      // on a later call.
      if (start >= buffer.length) {
        return start;
      }
      else if (readByte(buffer, start) == 0xa0) {
        this.setChoice = new ThreePartMessage();
        choiceParsed = true;
      }
      else if (readByte(buffer, start) == 0x30) {
        this.sequenceChoice = new CompositeCodec2();
        choiceParsed = true;
      }
      else {
        // Any other leading byte is rejected with code 222.
        throw new ProtocolException(222,
            "Unrecognized ASN type found in ExtendedCertificateOrCertificate.");
      }
    }

    if (setChoice != null) {
      start = setChoice.decodeFrom(buffer, start);
      this.headerLength = this.setChoice.headerLength;
      this.contentLength = this.setChoice.contentLength;
      this.complete = this.setChoice.complete;
    }
    else if (sequenceChoice != null) {
      start = sequenceChoice.decodeFrom(buffer, start);
      this.headerLength = this.sequenceChoice.headerLength;
      this.contentLength = this.sequenceChoice.contentLength;
      this.complete = this.sequenceChoice.complete;
    }

    return start;
  }
}
