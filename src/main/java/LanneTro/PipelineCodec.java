/*
 * Reads and writes an ASN.1 SEQUENCE (tag 0x30) holding an octet string and then an integer.
 * Encoding fills a separate codec with both fields and writes its output as a single encoded
 * value.
 */
package LanneTro;

class PipelineCodec extends Asn1Object2
{
  OctetStringField prefix = new OctetStringField();
  AsnIntegerValue factor = new AsnIntegerValue();

  public PipelineCodec()
  {
      super();
      expectedTag = 0x30;
  }

  @Override
  public void writeContent(AsnCodec die) throws PgpException
  {
      // encode the contained fields
      AsnCodec prog = new AsnCodec();
      prefix.encode( prog );
      factor.encode( prog );
      // prepare SEQUENCE
      prog.setTag( expectedTag );
      die.writeEncoded( prog.buildOutput() );
  }

  @Override
  protected int decodeContent( byte[] o, int offset )
  {
      offset = prefix.parse( o, offset );
      // Decoding stops at the first incomplete field and returns the offset reached so far; only
      // when both fields are complete does decodeTail read the rest.
      if( !prefix.complete )
          return offset;
      offset = factor.parse( o, offset );
      if( !factor.complete )
          return offset;
      return this.decodeTail( o, offset );
  }
}
