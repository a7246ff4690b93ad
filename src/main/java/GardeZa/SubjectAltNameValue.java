/*
 * Encodes and decodes one subjectAltName GeneralName, whose form is held in the low four bits of
 * the context tag. Encoding writes forms 1, 2 and 6 as the string's bytes and form 7 as a
 * four-byte IPv4 address. Decoding picks a child decoder by form and turns its content back into
 * subjectAltName text.
 */
package GardeZa;

class SubjectAltNameValue
    extends GeneralNameValue {
  String subjectAltName = "";

  int altNameType = 0;

  public SubjectAltNameValue() {
    // 160 is 0xA0, the context-specific constructed tag for form 0.
    expectedTag = 160;
  }

  @Override
  public void encodeTo(BerCodec out)
      throws ApiException {
    BerCodec packet = new BerCodec();
    packet.setIdentifier(expectedTag);
    altNameType = expectedTag & 0xF;
    switch (expectedTag & 0xF) {
      case 1:
      case 2:
      case 6:
        packet.appendBytes(
            ByteUtils.stringToBytes(subjectAltName));
        break;
      case 7:
        String[] parts = ByteUtils.split(subjectAltName,
            ".");
        if (parts.length != 4) {
          throw new ApiException(subjectAltName + " not supported");
        }
        byte[] address = new byte[4];
        address[0] = (byte) (Integer.parseInt(
            parts[0]) & 0xFF);
        address[1] = (byte) (Integer.parseInt(
            parts[1]) & 0xFF);
        address[2] = (byte) (Integer.parseInt(
            parts[2]) & 0xFF);
        address[3] = (byte) (Integer.parseInt(
            parts[3]) & 0xFF);
        packet.appendBytes(
            address);
        break;
      default:
        throw new ApiException("SubjectAltName:" + expectedTag + " not supported.");
    }
    out.appendPacket(
        packet.buildPacket());
  }

  @Override
  public int decodeAt(byte[] data,
      int offset) {
    int start = offset;
    // Past the end of the data nothing is consumed.
    if (offset >= data.length) {
      return offset;
    }
    GeneralNameValue decoder = null;
    int tagType = unsignedByteAt(
        data,
        offset)
        & 0xF;
    altNameType = tagType;
    // A form with no case here is not supported.
    switch (tagType) {
      case 0:
        decoder = new SignedContentParser();
        break;
      case 1:
      case 2:
      case 6:
        decoder = new DefaultValueHolder();
        break;
      case 7:
        decoder = new IntEncoder();
        break;
      default:
        throw new ApiException(446, "Error decoding.");
    }
    // Keeps the form with the context-specific bit, for example 0x87 for form 7; the child decoder
    // gets the exact tag byte that was read.
    expectedTag = tagType | 0x80;
    decoder.setExpectedTag(unsignedByteAt(
        data,
        offset));
    offset = decoder.decodeAt(
        data,
        offset);
    // An incomplete child returns start, so nothing counts as consumed.
    if (!decoder.done) {
      return start;
    }
    // For form 0, only this one object identifier is read as text, up to the first zero byte;
    // other form-0 values go to bytesToText.
    if (tagType == 0
        && ((SignedContentParser) decoder).header.oid.equals(
        "1.3.6.1.4.1.311.20.2.3")) {
      byte[] content = ((SignedContentParser) decoder).taggedContent.algorithm.content;
      int end = 0;
      // the name ends at the first zero byte
      while (end < content.length
          && content[end] != 0) {
        end++;
      }
      subjectAltName = ByteUtils.bytesToString(
          content,
          0,
          end);
    } else if (tagType == 7 && decoder.content.length == 16) {
      subjectAltName = "";
      for (int i = 0; i < 16; i += 2)
        subjectAltName += (i > 0 ? ":" : "") + Integer.toHexString(((decoder.content[i] & 0xFF) << 8) | (decoder.content[i + 1] & 0xFF));
    } else if (tagType == 7) {
      if (decoder.content.length != 4) {
        throw new ApiException(446, "Error decoding.");
      }
      subjectAltName = (decoder.content[0] & 0xFF)
          + "."
          + (decoder.content[1] & 0xFF)
          + "."
          + (decoder.content[2] & 0xFF)
          + "."
          + (decoder.content[3] & 0xFF);
    } else {
      subjectAltName = ByteUtils.bytesToText(decoder.content);
    }
    // Copies the child's lengths so that decodeEnd can finish the element.
    headerLength = decoder.headerLength;
    length = decoder.length;
    return decodeEnd(data, offset);
  }
}
