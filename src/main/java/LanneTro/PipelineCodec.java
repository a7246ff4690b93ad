package LanneTro;

class PipelineCodec extends Asn1Object2
{
  OctetStringField prefix = new OctetStringField();
  EncodedField factor = new EncodedField();

  public PipelineCodec()
  {
      super();
      tag = 0x30;
  }

  @Override
  public void encode(AsnCodec die) throws PgpException
  {
      // encode the contained fields
      AsnCodec prog = new AsnCodec();
      prefix.encode( prog );
      factor.encode( prog );
      // prepare SEQUENCE
      prog.wrapWithTag( tag );
      die.writeEncoded( prog.buildOutput() );
  }

  @Override
  protected int decode( byte[] o, int offset )
  {
      offset = prefix.parse( o, offset );
      if( !prefix.valid )
          return offset;
      offset = factor.parse( o, offset );
      if( !factor.valid )
          return offset;
      return this.decodeTail( o, offset );
  }
}
