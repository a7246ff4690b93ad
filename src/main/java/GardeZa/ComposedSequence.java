package GardeZa;

/**
 * Represents a sequence that has a nested sequence inside.
 */
class ComposedSequence extends AsnDecoder
{
  CertVersion first;
  DerElement second;
  ContextSequence third;
  
  public ComposedSequence()
  {
    super();
    first  = new CertVersion();
    second = new DerElement();
    third  = new ContextSequence();
    super.expectedTag = 0x30;
  }
  
  public ComposedSequence( KeySource tokenSoup )
  {
    super();
    first  = new CertVersion();
    second = new DerElement();
    third  = new ContextSequence( tokenSoup );
    super.expectedTag = 0x30;
  }

  @Override
  public void encodeTo( DerBuffer aBuf ) throws ProtocolException
  {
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
    index = first.decode( asnData, index );
    if ( !first.parsed )
      return index;
    
    index = second.decode( asnData, index );
    if ( !second.parsed )
      return index;
    
    index = third.decode( asnData, index );
    if ( !third.parsed )
      return index;
    
    return skipEndOfContents( asnData, index );
  }
}
