/*
 * Encodes and decodes a DER sequence (tag 0x30) holding an integer, a generic element and a nested
 * context sequence, always in that order.
 */
package GardeZa;

/**
 * Represents a sequence that has a nested sequence inside.
 */
class ComposedSequence extends AsnDecoder
{
  IntegerField first;
  DerElement second;
  ContextSequence third;
  
  public ComposedSequence()
  {
    super();
    first  = new IntegerField();
    second = new DerElement();
    third  = new ContextSequence();
    super.expectedTag = 0x30;
  }
  
  /**
   * Same as the default constructor, except that the nested sequence is built from tokenSoup.
   */
  public ComposedSequence( ByteSink3 tokenSoup )
  {
    super();
    first  = new IntegerField();
    second = new DerElement();
    third  = new ContextSequence( tokenSoup );
    super.expectedTag = 0x30;
  }

  @Override
  public void encodeTo( DerBuffer aBuf ) throws ProtocolException
  {
    // Members go into a scratch buffer first, so the whole content can be wrapped as one value
    // with the 0x30 tag.
    DerBuffer asnData = new DerBuffer();
    first.encodeTo( asnData );
    second.encodeTo( asnData );
    third.encodeTo( asnData );

    asnData.setEncodeTag( super.expectedTag );
    aBuf.appendEncoded( asnData.buildEncoding() );
  }

  @Override
  protected int decodeContent( byte asnData[], int index )
  {
    // Each member returns the index after its bytes. If a member is not complete, that index is
    // returned at once and the later members are not read.
    index = first.decodeFrom( asnData, index );
    if ( !first.complete )
      return index;
    
    index = second.decodeFrom( asnData, index );
    if ( !second.complete )
      return index;
    
    index = third.decodeFrom( asnData, index );
    if ( !third.complete )
      return index;
    
    return skipEndOfContents( asnData, index );
  }
}
