/*
 * Encodes and decodes a SEQUENCE (tag 48) holding an object identifier, an optional nested element
 * with tag 1, and a checksum value, in that order. encodeTo writes the parts into a temporary
 * writer, then wraps them under the sequence tag. readContent can be called again with more data:
 * each part reports when it is complete, and the method returns early until every part has been
 * read.
 */
package LanneTro;

class ChecksumCodec extends Asn1Object
{
  ObjectIdentifier oid = new ObjectIdentifier();
  Asn1Object nested = new Asn1Object();
  Adler32 checksum = new Adler32();
  
  /**
   * Set once the byte after the identifier has been checked, so a resumed read does not decide
   * again whether the nested element is present.
   */
  private boolean headerRead = false;
  
  /**
   * <p>Constructs the instance.</p>
   */
  public ChecksumCodec()
  {
    tag = 48;
    nested.setExpectedTag(1);
  }

  /**
   * Encode to
   *
   * @param output The output
   * @throws ServiceException If an error occurs
   */
  @Override
  public void encodeTo(FieldWriter output) throws ServiceException
  {
    FieldWriter temp = new FieldWriter();
    
    oid.encodeTo(temp);
    // Whether the nested element is written depends on the same flag that readNestedFlag sets
    // while decoding, so a decoded object encodes again with the same parts.
    if(nested.isAllowEmpty())
    {
      nested.encodeTo(temp);      
    }
    checksum.encodeTo(temp);

    temp.setTagByte(tag);
    output.append(temp.buildEncoding());
  }
  
  /**
   * Decodes
   *
   * @param encoded The encoded
   * @param offset The offset
   * @return The result value
   */
  @Override
  protected int readContent(byte[] encoded, int offset)
  {
    int index = oid.readNext(encoded, offset);
    if(!oid.complete)
    {
      return index;
    }
    
    if(!headerRead)
    {
      // With no byte left to check, return and wait for more input; headerRead stays false, so the
      // check runs again on the next call.
      if(index >= encoded.length)
      {
        return index;
      }
      readNestedFlag(encoded, index);
    }
    
    if(nested.isAllowEmpty())
    {
      index = nested.readNext(encoded, index);
      if(!nested.complete)
      {
        return index;
      }
    }
    
    int next = checksum.readFrom(encoded, index);
    if(!checksum.decoded)
    {
      return next;
    }
    
    // Once the checksum is decoded, skipEndOfContents continues from the position after the
    // checksum.
    return skipEndOfContents(encoded, next);
  }
  
  private void readNestedFlag(byte[] encoded, int offset)
  {
    if(peekTag(encoded, offset) == 1)
    {
      nested.setAllowEmpty(true);
    }
    else
    {
      nested.setAllowEmpty(false);
    }
    headerRead = true;
  }
}
