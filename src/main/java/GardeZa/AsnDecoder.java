/*
 * Decodes one tag-length-value element from a byte array, and can do so across several calls as
 * more bytes arrive. decodeFrom uses readHeader to read the tag byte and a short-form or long-form
 * length, optionally checks the tag, then lets decodeContent copy the value bytes once all of them
 * are present. The fields headerRead, complete, contentLength and indefinite keep their values
 * between calls, so the caller can pass a longer buffer again at the same position until complete
 * is set. Encoding writes content back under expectedTag through a DerBuffer.
 */
package GardeZa;

class AsnDecoder {

   // VARIABLES

   int     expectedTag   = 5;
   /**
    * Holds the copied value bytes; it stays empty until a definite-length content has been fully
    * read.
    */
   byte[]  content       = new byte[0];

   /**
    * When false, decoding accepts any tag, and adoptTag can then take over the tag that was found.
    */
   boolean checkTag      = true;
   boolean strict        = true;

   /**
    * Counts the tag byte, the length byte and any long-form length bytes, e.g. 2 for short form or
    * 4 for a 0x82 length.
    */
   int     headerLength  = 0;
   int     tagByte       = 0;
   int     contentLength = 0;
   /**
    * Set when the length byte is exactly 0x80; decodeContent refuses such content.
    */
   boolean indefinite    = false;
   boolean headerRead    = false;
   boolean complete      = false;

   // PUBLIC INTERFACE

   public void setTagNumber(int num) 
   {
      expectedTag = num;
   }

   public void setTag(int num) { setTagNumber(num); }

   public void setCheckTag(boolean value) 
   {
      checkTag = value;
   }

   public void setStrict(boolean value) 
   {
      strict = value;
   }

   public boolean isStrict() 
   {
      return strict;
   }

   public void encodeTo(DerBuffer buf) throws ProtocolException 
   {
      buf.writeBytesWithTagValue(content, expectedTag);
   }

   public void encode(DerBuffer buf) throws ProtocolException { encodeTo(buf); }

   public void decode(byte[] data) throws ProtocolException 
   {
      decodeFrom(data, 0);
      // The one-argument form needs the whole element in one array; a partial header or content
      // raises 447.
      if (!complete) {
         throw new ProtocolException(447, "No more data.");
      }
   }

   public int decode(byte[] data, int pos) throws ProtocolException { return decodeFrom(data, pos); }

   public int decodeFrom(byte[] data, int pos) throws ProtocolException 
   {
      // Once complete, later calls consume nothing and return pos unchanged.
      if (complete) {
         return pos;
      } 
      if (!headerRead) {
         pos = readHeader(data, pos);
         // readHeader leaves headerRead false and returns the element start when the header is cut
         // short, so the caller can retry with more data; it also returns here after a zero tag
         // and length pair that readHeader marked complete.
         if (!headerRead) {
            return pos; // Insufficient buffer length.
         }
         if (checkTag) {
            checkTagMatch();
         }
         // A definite zero length, e.g. header 05 00, completes without calling decodeContent.
         if (!indefinite && contentLength == 0) {
            complete = true;
            onComplete();
            return pos;
         }
      } 
      int apos = decodeContent(data, pos);
      // When the content is still partial, decodeContent returns pos unmoved and the header stays
      // read for the next call.
      if (complete) {
         onComplete();
      }
      return apos;
   }

   protected int decodeContent(byte[] data, int pos) 
   {
      if (indefinite) {
         throw new ProtocolException(702, "Not implemented.");
      }
      // Copies only when every content byte is present, e.g. contentLength 3 at pos 2 needs
      // data.length of at least 5.
      if (headerRead && pos + contentLength <= data.length) { // we have enough - decode
         content = StringUtil4.copyBytes(data, pos, contentLength);
         pos = pos + contentLength;
         complete = true;
         return skipEndOfContents(data, pos);
      } else {
         return pos;
      }
   }

   protected void onComplete() 
   {
   }

   public int readHeader(byte[] data, int pos) 
   {
      // check for buffer overflow
      if (data.length - pos < 2) {
         // Fewer than two bytes left: nothing is consumed.
         return pos;
      }
      tagByte = readByte(data, pos++);
      int k = 1;

      // All five low bits set marks a tag number carried in further bytes, which this decoder
      // rejects.
      if ((tagByte & 31) == 31) {
         throw new ProtocolException(305, "Unsupported version."); // Next byte contains expanded tag num.
      }

      // Read content length
      int cl = readByte(data, pos++);
      k++;
      // A tag and a length that are zero apart from bit 32 count as an end marker; complete is set
      // and no header is recorded.
      complete = (tagByte & ~32) == 0 && (cl & ~32) == 0;
      if (complete) {
         return pos;
      }

      // With the high bit set, the low seven bits give the count of length bytes that follow; zero
      // means indefinite.
      if ((cl & 128) > 0) {

         byte codes = (byte) ((cl & ~128));
         indefinite = codes == 0;
         if (indefinite) {
            headerRead = true;
            return pos;
         } else {
            // More than four length bytes cannot fit an int.
            if (codes > 4) {
               throw new ProtocolException(446, "Error decoding.");
            }
            contentLength = 0;
            if (pos + codes > data.length) {
               // Rewinds past the tag and length bytes already read, so the whole header is read
               // again later.
               return pos - 2; // not enough buffer to determine length
            }
            for(int i = 0; i < codes; i++) {
               // Big-endian accumulation, e.g. 0x82 0x01 0x2C gives 300.
               contentLength = contentLength << 8 | readByte(data, pos++);
               k++;
            }
            // Four bytes with the top bit set wrap to a negative int.
            if (contentLength < 0) {
               throw new ProtocolException(446, "Error decoding.");
            }
         }
      } else {
         // Short form gives lengths 0 to 127 directly.
         contentLength = cl;
      }
      headerRead = true;
      headerLength = k;
      return pos;
   }

   protected int readByte(byte[] data, int pos) 
   {
      // The mask yields 0 to 255 instead of a signed byte.
      return data[pos] &0xFF;
   }

   public byte[] getBytes() 
   {
      return encode().bytes;
   }

   public ByteBuffer2 encode() throws ProtocolException 
   {
      DerBuffer buf = new DerBuffer();
      encodeTo(buf);
      return buf.buildEncoding();
   }

   protected void checkTagMatch() throws ProtocolException 
   {
      // Bit 32 is ignored on both sides, so tags 4 and 36 match.
      if ((tagByte & ~32) != (expectedTag & ~32)) {
         throw new ProtocolException(222, "ASN type mismatch. Expected: " + expectedTag + 
                                 " Found: " + tagByte);
      }
   }

   public void adoptTag() 
   {
      // Call after decoding so that later encoding reuses the tag actually read.
      expectedTag = tagByte;
   }

   public int skipEndOfContents(byte[] data, int pos) 
   {
      if (indefinite) {
         // An indefinite content must end with two zero bytes; if fewer than two remain, it
         // returns without setting complete.
         if(pos + 1 < data.length) { // read 0x00 0x00
            if (readByte(data, pos) == 0 &&
                readByte(data, pos + 1) == 0) {
               pos = pos + 2;
            } else {
               throw new ProtocolException(446, "Error decoding.");
            }
         } else {
            return pos; // Insufficient buffer length.
         }

      }
      complete = true;
      return pos;
   }

} // AsnDecoder
