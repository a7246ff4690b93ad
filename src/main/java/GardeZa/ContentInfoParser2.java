/*
 * Encodes and decodes a SEQUENCE (tag 0x30) holding a type identifier node followed by a content
 * element with context tag 160 that may be absent. decodeContent reads the header node first, then
 * compares its oid with five fixed identifiers to choose the decoder that content3 uses, passing
 * on the ByteSink3 provider. Any other identifier raises error 224. encodeTo writes the header,
 * and writes the content only while content3.isStrict() is true.
 */
package GardeZa;

class ContentInfoParser2
    extends AbstractSequence2
{
    public ContentInfoParser2()
    {
        expectedTag = 0x30;
    }

    public ContentInfoParser2(ByteSink3 provider)
    {
        this.provider = provider;
        expectedTag = 0x30;
    }

    @Override
    public void encodeTo(BerBuffer out) throws ErrorUtil
    {
        // The fields are collected in a separate buffer so the whole sequence can be wrapped with
        // the outer tag before it is appended to out.
        BerBuffer buf = new BerBuffer();
        header.encodeTo(buf);
        if (content3.isStrict())
            content3.encodeTo(buf);
        buf.setTag(expectedTag);
        out.appendBytes(buf.buildEncoded());
    }

    @Override
    protected int decodeContent(byte[] data, int start)
    {
        int pos = start;
        int i = data.length;
        pos = header.decodeFrom(data, pos);
        // The position reached is returned early while the header is still incomplete, so decoding
        // can resume once more data arrives.
        if(!header.complete)
            return pos;
        // k is the number of bytes the header node occupies. In definite-length form, if k already
        // fills contentLength, no content element follows, so content3 is marked absent.
        int k = header.headerLength + header.contentLength;
        if(indefinite)
        {
            if(pos + 1 >= i)
                return pos;
            // In indefinite-length form, two zero bytes right after the header are the
            // end-of-contents marker, which also means there is no content element. If fewer than
            // two bytes are available, decoding stops and waits for more.
            if(readUnsigned(data, pos) == 0 && readUnsigned(data, pos + 1) == 0)
                content3.setStrict(false);
        } else
        if(k >= contentLength)
            content3.setStrict(false);
        // Each recognized identifier gets its own decoder object, and every one except BlockWriter
        // is built with the shared provider.
        if(content3.isStrict())
            if(header.oid.equals("1.2.840.113549.1.7.3"))
            {
                pos = content3.decodeWith(data, pos, new CompositePacket(provider));
            } else
            {
                if (header.oid.equals("1.2.840.113549.1.7.2"))
            	  {
                      pos = content3.decodeWith(data, pos, new SignedDataContent(provider));
            	  } 
               	  else
            	  {
                    if (header.oid.equals("1.2.840.113549.1.7.1"))
                    {
                    	pos = content3.decodeWith(data, pos, new TaggedElement(provider));
                    }
                    else
                	  {
                	      if(header.oid.equals("1.2.840.113549.1.9.16.1.9"))
                	      {
                	        pos = content3.decodeWith(data, pos, new ThreeElementSequence(provider));
                	      }
                	      else
                	      {
                		   if(header.oid.equals("1.2.840.113549.1.7.6"))
                		   {
                		     pos = content3.decodeWith(data, pos, new BlockWriter());
                		   }
                	           else
                	        	throw new ErrorUtil(224, "Unrecognized Content-Type object identifier " + header.oid);
                	      }
                	  
                	  }
                
            	  }
            }
            
        // Until the content element is fully decoded, the current position is returned; otherwise
        // the result of skipEoc from that position is returned.
        if(content3.isStrict() && !content3.complete)
            return pos;
        else
            
        	return skipEoc(data, pos);
    }

    DefaultNode header = new DefaultNode();
    ContextTaggedElement content3 = new ContextTaggedElement(160);
    private ByteSink3 provider;
    public static final int ERROR_UNRECOGNIZED_CONTENT = 224;


}
