/*
 * Holds a text value as an ASN.1 PrintableString, encoding the text as tagged bytes and decoding
 * content back into text.
 */
package LanneTro;

class TextValue extends Asn1Object {
  String text= "";


  public TextValue() {
    tag= 0x13;          // FieldWriter.PrintableString;
  }


  public TextValue(String s) {
    tag= 0x13;

    text= s;
  }


  @Override
  public void encodeTo(FieldWriter buf) throws ServiceException {
    buf.writeTaggedBytes(StringUtil4.convert(text), tag);
  }


  @Override
  protected void onComplete() {
    text= StringUtil4.convert(content);
  }
}
