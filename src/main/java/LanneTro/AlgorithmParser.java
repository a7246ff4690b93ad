package LanneTro;

class AlgorithmParser extends Asn1Type {

  OidDecoder  decoder;
  public Asn1Type  nested;

  public AlgorithmParser () {
    decoder = new OidDecoder ();
    nested = new Asn1Type ();
    // 48 is the DER tag of a constructed SEQUENCE.
    tag = 48;
    nested.setRequired (false);
    nested.setPresent (true);
  }

  @Override
  public void encode (BerCodec codec) throws DriverException {
    BerCodec newCodec = new BerCodec ();
    decoder.encodeTo (newCodec);
    if (nested.isPresent ())
      nested.encodeTo (newCodec);
    newCodec.setTag (tag);
    codec.appendData (newCodec.encode ());
  }

  @Override
  protected int decodeContent (byte [] array, int offset) {
    offset = decoder.decode (array, offset);
    // With indefinite length, at least two bytes must remain for the end-of-contents marker or the
    // parameters.
    if (decoder.decoded && (! indefiniteLength || offset + 1 < array.length)) {
      if (! started)
        checkStart (decoder.headerLength + decoder.contentLength, array, offset);
      if (nested.isPresent ()) {
        // pick the parameter type from the algorithm OID, once: a resumed decode keeps it
        if (nested.getClass () == Asn1Type.class && ! nested.headerRead) {
          if (decoder.oid.equals ("1.2.840.113549.1.1.10"))
            nested = new RsaPssParameters ();
          else if (decoder.oid.equals ("1.2.840.10045.2.1"))
            nested = new OidDecoder ();
          else if (decoder.oid.equals ("1.2.840.113549.1.1.7"))
            nested = new OaepParameters ();
          else if (decoder.oid.equals ("1.2.840.113549.1.1.9"))
            nested = new BinaryValue3 ();
          // other parameters are of any type: the tag found is the one expected
          else if (offset < array.length)
            nested.setTag (byteAt (array, offset));
        }
        offset = nested.decode (array, offset);
        if (! nested.decoded)
          return offset;
        nested.postDecode ();
      }
      return finishDecode (array, offset);
    }
    return offset;
  }

  private boolean started = false;

  /**
   * Assumes parse position is set to start of parameters or null tag
   * @param digStart encoded length of the algorithm OID
   * @param array array to parse over
   * @param parsePos position to start parsing
   */
  protected void checkStart (int digStart, byte [] array, int parsePos) {
    if (indefiniteLength) {
      // Two zero bytes are the end-of-contents marker, meaning no parameters follow.
      if (byteAt (array, parsePos) == 0 && byteAt (array, parsePos + 1) == 0)
        // end of contents - no parameters
        nested.setPresent (false);
    } else if (digStart >= contentLength)
      nested.setPresent (false);
    started = true;
  }
}
