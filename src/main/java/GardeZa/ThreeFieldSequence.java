/*
 * Encodes and decodes a DER sequence with tag 0x30 that holds three integer fields in a fixed
 * order.
 */
package GardeZa;

/**
 * Represents an ASN.1 sequence that has exactly three elements.
 */
class ThreeFieldSequence extends AsnDecoder
{
  IntegerField first  = new IntegerField();
  IntegerField second = new IntegerField();
  IntegerField third  = new IntegerField();
  
  public ThreeFieldSequence()
  {
    super();
    super.expectedTag = 0x30;
  }

  @Override
  public void encodeTo( DerBuffer aBuf ) throws ProtocolException
  {
    // The fields go into a scratch buffer first so that they can be wrapped as one value tagged
    // 0x30.
    DerBuffer asnData = new DerBuffer();
    first.encodeTo( asnData );
    second.encodeTo( asnData );
    third.encodeTo( asnData );

    asnData.setEncodeTag( super.expectedTag );
    aBuf.appendData( asnData.buildEncoding() );
  }

  @Override
  protected int decodeContent( byte asnData[], int index )
  {
    // If a field is not complete, its returned index is passed back at once and the remaining
    // fields are not read.
    index = first.decode( asnData, index );
    if ( !first.complete )
      return index;
    
    index = second.decode( asnData, index );
    if ( !second.complete )
      return index;
    
    index = third.decode( asnData, index );
    if ( !third.complete )
      return index;
    
    return skipEndOfContents( asnData, index );
  }
}
