package GardeZa;

/**
 * An element of a BER encoding read from and written to a BerBuffer: its tag, length and content.
 * decodeFrom reads the header, checks the tag and hands the content to decodeContent, which
 * subclasses override to read their own parts. On data that is not complete yet it returns where
 * it stopped, and complete stays false until the element has been read to its end.
 */
class AbstractSequence2 {

   int     expectedTag   = 5;
   byte[]  content       = new byte[0];

   boolean checkTag      = true;
   boolean strict        = true;

   int     headerLength  = 0;
   int     tagByte       = 0;
   int     contentLength = 0;
   boolean indefinite    = false;
   boolean headerRead    = false;
   boolean complete      = false;

   public void setExpectedTag(int num)
   {
      expectedTag = num;
   }

   public void setTag(int num) { setExpectedTag(num); }

   public void setCheckTag(boolean value)
   {
      checkTag = value;
   }

   public void setVerifyTag(boolean value) { setCheckTag(value); }

   public void setStrict(boolean value)
   {
      strict = value;
   }

   public boolean isStrict()
   {
      return strict;
   }

   public void setPresent(boolean value) { setStrict(value); }

   public void setIncluded(boolean value) { setStrict(value); }

   public boolean isPresent() { return isStrict(); }

   public byte[] getContent() { return content; }

   /**
    * Writes the content under the expected tag; subclasses that hold parts of their own override
    * this.
    */
   public void encodeTo(BerBuffer buf) throws ErrorUtil
   {
      buf.writeRawWithTag(content, expectedTag);
   }

   public void writeTo(BerBuffer buf) throws ErrorUtil { encodeTo(buf); }

   /**
    * The whole encoding of the element.
    */
   public byte[] encode() throws ErrorUtil
   {
      BerBuffer buf = new BerBuffer();
      encodeTo(buf);
      return buf.toBytes();
   }

   /**
    * Reads the element from data, which must hold all of it.
    */
   public void decode(byte[] data) throws ErrorUtil
   {
      decodeFrom(data, 0);
      if (!complete) {
         throw new ErrorUtil(447, "No more data.");
      }
   }

   public int decode(byte[] data, int pos) throws ErrorUtil { return decodeFrom(data, pos); }

   /**
    * Reads the element from data at pos and returns the offset after what was read.
    */
   public int decodeFrom(byte[] data, int pos) throws ErrorUtil
   {
      if (complete) {
         return pos;
      }
      if (!headerRead) {
         pos = readHeader(data, pos);
         if (!headerRead) {
            return pos; // Insufficient buffer length.
         }
         if (checkTag) {
            checkTagMatch();
         }
         if (!indefinite && contentLength == 0) {
            complete = true;
            onComplete();
            return pos;
         }
      }
      int apos = decodeContent(data, pos);
      if (complete) {
         onComplete();
      }
      return apos;
   }

   /**
    * Reads the content; the base keeps the content bytes once all of them are there.
    */
   protected int decodeContent(byte[] data, int pos) throws ErrorUtil
   {
      if (indefinite) {
         throw new ErrorUtil(702, "Not implemented.");
      }
      if (headerRead && pos + contentLength <= data.length) {
         content = StringUtil4.copyBytes(data, pos, contentLength);
         pos = pos + contentLength;
         complete = true;
         return skipEndOfContents(data, pos);
      } else {
         return pos;
      }
   }

   /**
    * Called once the element is read; subclasses take their values out of the content here.
    */
   protected void onComplete()
   {
   }

   public int readHeader(byte[] data, int pos) throws ErrorUtil
   {
      if (data.length - pos < 2) {
         return pos;
      }
      tagByte = readByte(data, pos++);
      int k = 1;

      // high tag numbers are not supported
      if ((tagByte & 31) == 31) {
         throw new ErrorUtil(305, "Unsupported version.");
      }

      int cl = readByte(data, pos++);
      k++;
      // two zero bytes are an end-of-contents marker
      complete = (tagByte & ~32) == 0 && (cl & ~32) == 0;
      if (complete) {
         return pos;
      }

      if ((cl & 128) > 0) {
         int codes = cl & ~128;
         indefinite = codes == 0;
         if (indefinite) {
            headerRead = true;
            return pos;
         } else {
            // only lengths of up to 4 octets are supported
            if (codes > 4) {
               throw new ErrorUtil(446, "Error decoding.");
            }
            contentLength = 0;
            if (pos + codes > data.length) {
               return pos - 2; // not enough buffer to determine length
            }
            for (int i = 0; i < codes; i++) {
               contentLength = contentLength << 8 | readByte(data, pos++);
               k++;
            }
            if (contentLength < 0) {
               throw new ErrorUtil(446, "Error decoding.");
            }
         }
      } else {
         contentLength = cl;
      }
      headerRead = true;
      headerLength = k;
      return pos;
   }

   protected int readByte(byte[] data, int pos)
   {
      return data[pos] & 0xFF;
   }

   protected int readUnsigned(byte[] data, int pos) { return readByte(data, pos); }

   /**
    * The tag comparison ignores the constructed bit, so both forms of a type match.
    */
   protected void checkTagMatch() throws ErrorUtil
   {
      if ((tagByte & ~32) != (expectedTag & ~32)) {
         throw new ErrorUtil(222, "ASN type mismatch. Expected: " + expectedTag +
                                 " Found: " + tagByte);
      }
   }

   /**
    * Takes the tag read from the data as the tag to encode with.
    */
   public void adoptTag()
   {
      expectedTag = tagByte;
   }

   /**
    * Reads the end-of-contents octets of an indefinite length, and marks the element complete.
    */
   public int skipEndOfContents(byte[] data, int pos) throws ErrorUtil
   {
      if (indefinite) {
         if (pos + 1 < data.length) {
            if (readByte(data, pos) == 0 && readByte(data, pos + 1) == 0) {
               pos = pos + 2;
            } else {
               throw new ErrorUtil(446, "Error decoding.");
            }
         } else {
            return pos; // Insufficient buffer length.
         }
      }
      complete = true;
      return pos;
   }

   public int skipEoc(byte[] data, int pos) throws ErrorUtil { return skipEndOfContents(data, pos); }

   public int finishDecode(byte[] data, int pos) throws ErrorUtil { return skipEndOfContents(data, pos); }
}
