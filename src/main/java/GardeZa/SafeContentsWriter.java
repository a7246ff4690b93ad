/*
 * Encodes a sequence whose children must all be CmsContentHandler instances. Each child is encoded
 * into a temporary buffer, which is tagged 48 and appended to the output as one element. Any other
 * child type stops encoding with error 222, and createChild returns new CmsContentHandler
 * instances.
 */
package GardeZa;

class SafeContentsWriter  extends CompositeParser
{
  public SafeContentsWriter()
  {
    expectedTag = 48;
  }

  @Override
  public void encodeTo(BerBuffer data) throws ErrorUtil
  {
    BerBuffer tempBer = new BerBuffer();
    
    for (int i = 0; i < children.size(); i++)
      if (children.get(i) instanceof CmsContentHandler)
        ((CmsContentHandler)children.get(i)).encodeTo(tempBer);
      else 
        throw new ErrorUtil(222, "Type validation error in SafeContents.");
    
    tempBer.setTag(expectedTag);
    data.appendBytes(tempBer.buildEncoded());
  }

  @Override
  protected AbstractSequence2 createChild() 
  {
    return new CmsContentHandler();
  }
}
