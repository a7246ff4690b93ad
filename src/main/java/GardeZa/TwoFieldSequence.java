/*
 * Encodes and decodes a sequence with tag 0x30 of two DerFieldB members; decoding stops early when
 * a member is not parsed.
 */
package GardeZa;

/**
 * Represents an ASN.1 sequence that has exactly two elements inside.
 */
class TwoFieldSequence extends ByteFilter2
{
  DerFieldB first  = new DerFieldB();
  DerFieldB second = new DerFieldB();
  
  public TwoFieldSequence()
  {
    super();
    super.tag = 0x30;
  }

  @Override
  public void encode( ByteWriter3 aBuf ) throws CodedException2
  {
    // Members are written into their own writer so the tag override can wrap them as one value
    // before the raw write to aBuf.
    ByteWriter3 asnData = new ByteWriter3();
    first.encode( asnData );
    second.encode( asnData );

    asnData.setTagOverride( super.tag );
    aBuf.writeRaw( asnData.buildEncoding() );
  }

  @Override
  protected int decodeContent( byte asnData[], int index )
  {
    index = first.decode( asnData, index );
    if ( !first.parsed )
      return index;
    
    index = second.decode( asnData, index );
    if ( !second.parsed )
      return index;
    
    return skipEndOfContents( asnData, index );
  }
}
