/*
 * Encodes and decodes a DER SEQUENCE (tag 0x30) of an algorithm element followed by a parameters
 * element. Encoding nests both in one writer before tagging it. Decoding reads them in that same
 * order and returns early with the offset reached if either is incomplete.
 */
package LanneTro;

class AlgorithmWithParams extends Asn1Object {
  ResponseBase algorithm;
  DefaultExtension2 parameters;

  public AlgorithmWithParams() {
    algorithm = new ResponseBase();
    parameters = new DefaultExtension2();
    tag = 0x30;
  }

  @Override
  public void encodeTo(FieldWriter buffer)
      throws ServiceException {
    FieldWriter seq = new FieldWriter();
    algorithm.encode(seq);
    parameters.encode(seq);
    seq.setTagByte(tag);
    buffer.append(seq.buildEncoding());
  }

  @Override
  protected int readContent(byte[] bytes, int offset) {
    offset = algorithm.decode(bytes, offset);
    if (!algorithm.complete) {
      return offset;
    }
    offset = parameters.decode(bytes, offset);
    if (!parameters.complete) {
      return offset;
    }
    return finishDecode(bytes, offset);
  }
}
