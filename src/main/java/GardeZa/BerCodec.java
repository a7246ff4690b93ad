/*
 * Reads and writes BER-encoded ASN.1 data that uses one-byte tags. A decoding instance walks a
 * byte array between pos and limit. readHeader fills tag, length, indefinite and endOfContents,
 * and every read method calls it first, so reads follow element order unless seekTo or a nested
 * codec is used. Constructed elements are read by copying their contents into a new codec
 * (openContents, openElement), or by sharing the buffer through enterConstructed; that child hands
 * its final position back through leaveConstructed. An encoding instance, made by the no-argument
 * constructor, appends tagged elements to an in-memory buffer, and buildPacket wraps that buffer
 * in the identifier tag with definite or indefinite length.
 */
package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class BerCodec {
   /**
    * Bytes being decoded; reads only ever touch indexes below limit.
    */
   protected byte[] buf;
   protected int pos;
   /**
    * Cache for seekTo: savedPos is where element number savedIndex starts, counting elements from
    * offset 0 of buf.
    */
   private int savedPos;
   private int savedIndex;
   /**
    * Exclusive end for readByte and peekByte; a child of a definite-length element stops at that
    * element's end instead of at the end of buf.
    */
   protected int limit;
   /**
    * Set by the latest readHeader; length is not updated by an indefinite-length or
    * end-of-contents header, so it keeps the previous element's value then.
    */
   protected int tag;
   protected int length;
   protected boolean indefinite;
   /**
    * True for a child created inside an indefinite-length parent: hasMoreElements then answers
    * true until an end-of-contents marker, and leaveConstructed steps over that two-byte marker.
    */
   protected boolean constructed;
   protected boolean endOfContents;
   private int identifier;
   /**
    * Output buffer that every write and append method fills; only the no-argument constructor
    * creates it.
    */
   private ByteArrayOutputStream content;
   /**
    * Set by the child constructor so that leaveConstructed can move the parent past the child.
    */
   protected BerCodec parent;
   /**
    * When definiteLength is false or lengthHint is positive, buildPacket writes an
    * indefinite-length wrapper; lengthHint holds the offset recorded by appendPacket.
    */
   boolean definiteLength;
   int lengthHint;

   /**
    * Child decoder that shares data with its parent; constructed copies the indefinite flag from
    * the header the parent has just read.
    */
   BerCodec(byte[] data, int identifier, BerCodec parent) {
      this.buf = ByteDefaults.EMPTY_BYTES;
      this.pos = 0;
      this.savedPos = 0;
      this.savedIndex = 0;
      this.limit = 0;
      this.tag = 0;
      this.length = 0;
      this.indefinite = false;
      this.constructed = false;
      this.endOfContents = false;
      this.identifier = 0;
      this.content = null;
      this.parent = null;
      this.definiteLength = true;
      this.lengthHint = 0;
      this.buf = data;
      this.identifier = identifier;
      this.constructed = parent.indefinite;
      this.limit = data.length;
      this.parent = parent;
   }

   /**
    * Decoder whose identifier records the tag of the element the bytes came from.
    */
   BerCodec(byte[] data, int identifier) {
      this.buf = ByteDefaults.EMPTY_BYTES;
      this.pos = 0;
      this.savedPos = 0;
      this.savedIndex = 0;
      this.limit = 0;
      this.tag = 0;
      this.length = 0;
      this.indefinite = false;
      this.constructed = false;
      this.endOfContents = false;
      this.identifier = 0;
      this.content = null;
      this.parent = null;
      this.definiteLength = true;
      this.lengthHint = 0;
      this.buf = data;
      this.identifier = identifier;
      this.limit = data.length;
   }

   BerCodec(byte[] data) {
      this.buf = ByteDefaults.EMPTY_BYTES;
      this.pos = 0;
      this.savedPos = 0;
      this.savedIndex = 0;
      this.limit = 0;
      this.tag = 0;
      this.length = 0;
      this.indefinite = false;
      this.constructed = false;
      this.endOfContents = false;
      this.identifier = 0;
      this.content = null;
      this.parent = null;
      this.definiteLength = true;
      this.lengthHint = 0;
      this.buf = data;
      this.limit = data.length;
   }

   int getIdentifier() {
      return this.identifier;
   }

   int getTag() {
      return this.tag;
   }

   boolean isAtEnd() throws ApiException {
      return !this.hasMoreElements();
   }

   boolean isEnd() throws ApiException { return isAtEnd(); }

   int lastTag() { return getTag(); }

   int peekTag() throws ApiException { return peekByte(); }

   int readInt() throws ApiException { return readInteger(); }

   byte[] readValue() throws ApiException { return readContents(); }

   byte[] readBits() throws ApiException { return readBitString(); }

   /**
    * Decodes an OBJECT IDENTIFIER element and returns its dotted text.
    */
   String readString() throws ApiException { return readOid(); }

   void skip() throws ApiException { readContents(); }

   /**
    * Looks ahead one header and restores pos, length and tag afterwards, so no data is consumed;
    * indefinite and endOfContents keep the values of the looked-at header. Inside an indefinite
    * parent, only an end-of-contents marker ends the list. Elsewhere, the next element counts only
    * if its contents fit in buf. Running out of bytes (code 447) gives false; other decode errors
    * propagate.
    */
   protected boolean hasMoreElements() throws ApiException {
      int startPos = this.pos;
      int startLength = this.length;
      int startTag = this.tag;

      boolean result;
      try {
         if (this.pos < this.limit) {
            this.readHeader();
            if (this.endOfContents) {
               result = false;
            } else if (this.constructed) {
               result = true;
            } else {
               // The test means the contents end at or before buf.length; e.g. pos 2 and length 3
               // need buf.length of at least 5.
               result = this.pos + this.length - 1 < this.buf.length;
            }
         } else {
            result = false;
         }
      } catch (ApiException e) {
         if (e.getCode() != 447) {
            throw e;
         }

         result = false;
      }

      this.pos = startPos;
      this.length = startLength;
      this.tag = startTag;
      return result;
   }

   /**
    * Replaces buf with the contents of the next element and restarts reading at 0; the seekTo
    * cache is cleared because the old offsets no longer apply.
    */
   void trimToLength() throws ApiException {
      this.readHeader();
      if (this.pos + this.length > this.buf.length) {
         throw new ApiException(447, "No more data.");
      } else {
         byte[] contents = new byte[this.length];
         System.arraycopy(this.buf, this.pos, contents, 0, this.length);
         this.buf = contents;
         this.limit = this.length;
         this.savedIndex = 0;
         this.savedPos = 0;
         this.pos = 0;
      }
   }

   /**
    * Masking with 4294967295L prints each arc as an unsigned 32-bit value, so an arc held as -1
    * appears as 4294967295. Arcs are joined with dots, and an empty array gives an empty string.
    */
   static String oidToString(int[] oid) {
      StringBuffer sb = new StringBuffer();

      for(int remaining = oid.length; remaining > 0; --remaining) {
         sb.append(4294967295L & (long)oid[oid.length - remaining]);
         if (remaining > 1) {
            sb.append('.');
         }
      }

      return sb.toString();
   }

   /**
    * Java evaluates readContents before this.tag, so the new codec's identifier is the tag of the
    * element just read.
    */
   BerCodec openContents() throws ApiException {
      return new BerCodec(this.readContents(), this.tag);
   }

   /**
    * Goes through the seekTo cache, so reading elements by increasing index avoids rescanning from
    * the start.
    */
   BerCodec openElement(int index) throws ApiException {
      return new BerCodec(this.readBytesAt(index), this.tag);
   }

   /**
    * Accepts at most four significant bytes; any extra leading bytes must be zero, and the length
    * is then cut to the last four.
    */
   int readInteger() throws ApiException {
      this.readHeader();
      if (this.length > 4) {
         for(int i = 0; i < this.length - 4; ++i) {
            if (this.readByte() != 0) {
               throw new ApiException(446, "Error decoding.");
            }
         }

         this.length = 4;
      }

      // The value starts at -1 when the first remaining byte has its top bit set, so shifting
      // bytes in sign-extends it: contents FF 7F give -1, then -129.
      int value = (this.peekByte() & 128) != 0 ? -1 : 0;

      for(int i = 0; i < this.length; ++i) {
         value = value << 8 | this.readByte();
      }

      return value;
   }

   byte[] readBytesAt(int index) throws ApiException {
      this.seekTo(index);
      return this.readContents();
   }

   /**
    * Reads the header and returns a child that shares buf and starts at the contents. A definite
    * length caps the child's limit at the element end. An indefinite length leaves the limit at
    * the end of buf, so the child relies on the end-of-contents marker. The parent's pos is not
    * advanced here; leaveConstructed does that.
    */
   protected BerCodec enterConstructed() throws ApiException {
      BerCodec child = null;
      this.readHeader();
      child = new BerCodec(this.buf, this.tag, this);
      child.pos = this.pos;
      if (!this.indefinite) {
         child.limit = this.pos + this.length;
      }

      return child;
   }

   /**
    * Call this only after the child has read every element, because leftover elements raise a
    * decode error. An indefinite-length child first steps over its two end-of-contents bytes, then
    * copies its pos into the parent.
    */
   protected void leaveConstructed() throws ApiException {
      if (this.hasMoreElements()) {
         throw new ApiException(446, "Error decoding.");
      } else {
         if (this.constructed) {
            this.pos += 2;
         }

         if (this.parent != null) {
            this.parent.pos = this.pos;
         }

      }
   }

   /**
    * Definite length: copies the contents and advances pos past them, failing with 447 if they run
    * past buf.
    */
   byte[] readContents() throws ApiException {
      this.readHeader();
      if (!this.indefinite) {
         if (this.pos + this.length > this.buf.length) {
            throw new ApiException(447, "No more data.");
         } else {
            byte[] bytes = new byte[this.length];
            System.arraycopy(this.buf, this.pos, bytes, 0, this.length);
            this.pos += this.length;
            return bytes;
         }
      } else if ((this.tag | 32) == 0) {
         throw new ApiException(446, "Error decoding.");
      } else {
         // indefinite length: concatenate the contents of all nested elements
         this.pos -= 2;
         // pos was moved back over the two header bytes just read (the tag and 0x80, since
         // readHeader accepts only one-byte tags), so enterConstructed reads the same header
         // again. Nested chunks that are themselves indefinite are flattened by the recursive
         // readContents.
         BerCodec child = this.enterConstructed();
         ByteArrayBuilder builder = new ByteArrayBuilder();

         while(!child.isAtEnd()) {
            byte[] chunk = child.readContents();
            builder.appendBytes2(chunk);
         }

         child.leaveConstructed();
         return builder.toBytes();
      }
   }

   /**
    * The first content byte is the count of unused bits in the last byte and must be at most 7;
    * empty contents are rejected.
    */
   byte[] readBitString() throws ApiException {
      byte[] bytes = this.readContents();
      if (this.length != 0 && bytes[0] <= 7) {
         return bytes;
      } else {
         throw new ApiException(446, "Error decoding.");
      }
   }

   String readOid() throws ApiException {
      int[] oid = this.readOidArray();
      return oidToString(oid);
   }

   /**
    * Slot 0 stays free while decoding, so the first subidentifier, stored in slot 1, can be split
    * into two arcs in place. Subidentifiers are base 128, with the high bit marking continuation;
    * e.g. 86 48 gives 6*128+72 = 840. At most 254 subidentifiers are accepted.
    */
   int[] readOidArray() throws ApiException {
      int[] parts = new int[255];
      int count = 1;
      this.readHeader();
      // Empty contents give the single arc 0.
      if (this.length == 0) {
         return new int[]{0};
      } else {
         int remaining = this.length;
         while (remaining > 0) {
            int value = 0;

            int octet;
            do {
               octet = this.readByte();
               // If any of the top seven bits is already set, shifting in seven more bits would
               // overflow the int, so the subidentifier is rejected first.
               if ((value & -33554432) != 0) {
                  throw new ApiException(446, "Error decoding: subidentifier too long.");
               }

               // Masking with -129 clears bit 7 and leaves the seven data bits.
               value = (value << 7) + (octet & -129);
               --remaining;
            } while ((octet & 128) != 0);

            if (count == 255) {
               throw new ApiException(446, "Error decoding: MaxObjID value (255) has been reached.");
            }

            parts[count++] = value;
         }

         int[] result = new int[count];
         System.arraycopy(parts, 0, result, 0, count);
         // the first subidentifier encodes the first two arcs
         int first = result[1];
         // Example: first subidentifier 42 gives arcs 1.2. Values of 80 and up give 2 with the
         // rest.
         result[0] = (first >= 0 && first < 80) ? first / 40 : 2;
         result[1] = (first >= 0 && first < 80) ? first % 40 : first - 80;
         return result;
      }
   }

   void readNull() throws ApiException {
      this.readHeader();
      if (this.length != 0) {
         throw new ApiException(446, "Error decoding: malformed NULL.");
      }
   }

   /**
    * Low five bits all set mark the multi-byte tag form, which is rejected with code 305, so every
    * tag handled here is one byte.
    */
   void readHeader() throws ApiException {
      this.tag = this.readByte();
      if ((this.tag & 31) == 31) {
         throw new ApiException(305, "Unsupported version.");
      } else {
         this.readLength();
      }
   }

   /**
    * Short form uses the byte itself (0 to 127). Long form gives the count of following length
    * bytes in its low seven bits, read big-endian: 82 01 00 means 256. A count of 0 means
    * indefinite length. More than four bytes, or a four-byte value with the top bit set, which
    * turns negative, is rejected.
    */
   void readLength() throws ApiException {
      int lengthByte = this.readByte();
      // End-of-contents is a tag byte and a length byte that are both zero apart from bit 0x20;
      // such a header sets nothing else.
      this.endOfContents = (this.tag & -33) == 0 && (lengthByte & -33) == 0;
      if (this.endOfContents) {
         return;
      } else if ((lengthByte & 128) > 0) {
         byte byteCount = (byte)(lengthByte & -129);
         this.indefinite = byteCount == 0;
         if (this.indefinite) {
            return;
         }

         if (byteCount > 4) {
            throw new ApiException(446, "Error decoding.");
         }

         this.length = 0;

         for(int i = 0; i < byteCount; ++i) {
            this.length = this.length << 8 | this.readByte();
         }
      } else {
         this.indefinite = false;
         this.length = lengthByte;
      }

      if (this.length < 0) {
         throw new ApiException(446, "Error decoding.");
      }
   }

   /**
    * Returns 0 to 255 without moving pos; reads are bounded by limit, not buf.length.
    */
   protected int peekByte() throws ApiException {
      if (this.pos < this.limit) {
         return this.buf[this.pos] & 255;
      } else {
         throw new ApiException(447, "No more data.");
      }
   }

   /**
    * At limit this throws code 447, which hasMoreElements and isAtEnd treat as the end of data.
    */
   int readByte() throws ApiException {
      if (this.pos < this.limit) {
         return this.buf[this.pos++] & 255;
      } else {
         throw new ApiException(447, "No more data.");
      }
   }

   /**
    * Moving forward resumes from the cached position: after seekTo(3), seekTo(5) skips only two
    * more elements, while seekTo(2) rescans from offset 0. Each skip is one header plus its
    * length.
    */
   void seekTo(int index) throws ApiException {
      if (index < this.savedIndex) {
         this.savedPos = 0;
         this.savedIndex = 0;
      }

      this.pos = this.savedPos;

      while(this.savedIndex < index) {
         this.readHeader();
         this.pos += this.length;
         ++this.savedIndex;
      }

      this.savedPos = this.pos;
   }

   /**
    * Encoding constructor; it creates the buffer that the write and append methods fill.
    */
   BerCodec() {
      this.buf = ByteDefaults.EMPTY_BYTES;
      this.pos = 0;
      this.savedPos = 0;
      this.savedIndex = 0;
      this.limit = 0;
      this.tag = 0;
      this.length = 0;
      this.indefinite = false;
      this.constructed = false;
      this.endOfContents = false;
      this.identifier = 0;
      this.content = null;
      this.parent = null;
      this.definiteLength = true;
      this.lengthHint = 0;
      this.content = new ByteArrayOutputStream();
   }

   /**
    * Any run of non-digits separates arcs, so 1.2.840 and 1 2 840 both give {1, 2, 840}. Each run
    * is parsed as a long and cast to int, so 4294967295 becomes -1, which oidToString prints as
    * unsigned again.
    */
   static int[] parseOid(String text) {
      int[] parts = new int[255];
      int index = 0;

      int count;
      int start;
      for(count = 0; index < text.length(); ++index) {
         for(; index < text.length() && !Character.isDigit(text.charAt(index)); ++index) {
            ;
         }

         for(start = index; index < text.length() && Character.isDigit(text.charAt(index)); ++index) {
            ;
         }

         if (start != index) {
            parts[count++] = (int)Long.parseLong(text.substring(start, index));
         }
      }

      int[] result = new int[count];
      System.arraycopy(parts, 0, result, 0, count);
      return result;
   }

   void setIdentifier(int identifier) {
      this.identifier = identifier;
   }

   /**
    * A packet with a positive offset sets lengthHint to that offset plus the bytes already
    * buffered, moving the offset into this encoder's coordinates, and buildPacket then uses
    * indefinite length. The packet's data is appended whole.
    */
   void appendPacket(ByteSlice packet) throws ApiException {
      if (packet.offset > 0) {
         this.lengthHint = packet.offset + this.content.size();
      }

      try {
         this.content.write(packet.data);
      } catch (IOException e) {
         throw new ApiException(e);
      }
   }

   void appendBytes(ByteSlice packet) throws ApiException { appendPacket(packet); }

   void writeBytes(ByteSlice packet) throws ApiException { appendPacket(packet); }

   void appendBytes(byte[] bytes) throws ApiException {
      try {
         this.content.write(bytes);
      } catch (IOException e) {
         throw new ApiException(e);
      }
   }

   /**
    * Tag 2 is the universal INTEGER tag.
    */
   void writeInteger(int value) throws ApiException {
      this.writeTagged(value, 2);
   }

   void writeOctets(byte[] bytes, int tagByte) throws ApiException {
      this.writeOctetString(bytes, tagByte);
   }

   void writeOidString(String oid, int tagByte) throws ApiException {
      this.writeOidArray(parseOid(oid), 6);
   }

   /**
    * Tag 6 is the universal OBJECT IDENTIFIER tag.
    */
   void writeOid(String oid) throws ApiException {
      this.writeOidArray(parseOid(oid), 6);
   }

   /**
    * 48 (0x30) is the constructed SEQUENCE tag; buildPacket wraps the buffered elements in it.
    */
   void beginSequence() throws ApiException {
      this.identifier = 48;
   }

   /**
    * Writes the shortest two's-complement form. While the top nine bits are all zero or all one,
    * the top byte only repeats the sign, so the value shifts left a byte and the count drops, down
    * to one byte. 128 gives 00 80, 5 gives 05, and -1 gives FF.
    */
   void writeTagged(int value, int tagByte) throws ApiException {
      int byteCount = 4;

      // drop leading bytes that carry only sign extension
      int mask;
      for(mask = -8388608; ((value & mask) == 0 || (value & mask) == mask) && byteCount > 1; value <<= 8) {
         --byteCount;
      }

      int topByteMask = -16777216;

      try {
         writeTagAndLength(this.content, tagByte, byteCount);
      } catch (IOException e) {
         throw new ApiException(e);
      }

      // Emits the remaining bytes from the top of the shifted value.
      while(byteCount > 0) {
         this.content.write((byte)((value & topByteMask) >>> 24));
         value <<= 8;
         --byteCount;
      }

   }

   /**
    * A null array is an encoding error (445); an empty one gives a zero-length element.
    */
   void writeOctetString(byte[] bytes, int tagByte) throws ApiException {
      if (bytes == null) {
         throw new ApiException(445, "Error encoding.");
      }

      try {
         writeTagAndLength(this.content, tagByte, bytes.length);
         this.content.write(bytes);
      } catch (IOException e) {
         throw new ApiException(e);
      }
   }

   /**
    * Applies the same rule as readBitString: the array must be non-empty with an unused-bit count
    * of at most 7 in its first byte.
    */
   void writeBitString(byte[] bytes, int tagByte) throws ApiException {
      if (bytes != null && bytes.length != 0 && bytes[0] <= 7) {
         this.writeOctetString(bytes, tagByte);
         return;
      }

      throw new ApiException(445, "Error encoding.");
   }

   /**
    * The first two arcs share one subidentifier, 40*first+second. Arcs 0 to 126 take one byte;
    * larger or negative arcs take base-128 groups, highest non-zero group first with bit 7 set,
    * and the last group without it. 840 gives 86 48.
    */
   private void writeOidArray(int[] oid, int tagByte) throws ApiException {
      int count = oid.length;
      int index = 0;
      ByteArrayOutputStream encoded = new ByteArrayOutputStream();
      // With fewer than two arcs, the first subidentifier is written as 0 and index starts at 1.
      if (count < 2) {
         encoded.write(0);
         ++index;
      } else {
         encoded.write(40 * oid[0] + oid[1]);
         index += 2;
      }

      while(index < count) {
         int value = oid[index++];
         if (0 <= value && value < 127) {
            encoded.write(value);
         } else {
            int mask = 127;
            int shift = 0;
            int probe = 127;
            int probeShift = 0;

            // find the highest 7-bit group that has bits set
            while (probe != 0) {
               if ((value & probe) != 0) {
                  mask = probe;
                  shift = probeShift;
               }

               probe <<= 7;
               probeShift += 7;
            }

            while(mask != 127) {
               // The probe reaches bit 31 at shift 28 with only four bits (0xF0000000). Shifting
               // that mask right by seven gives 0x01E00000, so it is widened to the full seven-bit
               // group 127<<21 before use.
               if (mask == 31457280) {
                  mask = 266338304;
               }

               encoded.write((value & mask) >>> shift | 128);
               mask >>>= 7;
               shift -= 7;
            }

            encoded.write(value & mask);
         }
      }

      byte[] bytes = encoded.toByteArray();

      try {
         writeTagAndLength(this.content, tagByte, bytes.length);
         this.content.write(bytes);
      } catch (IOException e) {
         throw new ApiException(e);
      }
   }

   /**
    * Nests another encoder's buffered bytes. With a non-zero identifier they get that tag and a
    * definite length taken from the buffered size; otherwise they are appended bare. The other
    * encoder's definiteLength and lengthHint are not consulted.
    */
   void appendSubEncoder(BerCodec other) throws ApiException {
      try {
         if (other.identifier != 0) {
            writeTagAndLength(this.content, other.identifier, other.content.size());
         }

         this.content.write(other.content.toByteArray());
      } catch (IOException e) {
         throw new ApiException(e);
      }
   }

   private static void writeTagAndLength(OutputStream out, int tagByte, int length) throws IOException {
      out.write(tagByte);
      writeLength(out, length);
   }

   /**
    * 0x80 as the length byte opens an indefinite-length element.
    */
   private static void writeIndefiniteTag(OutputStream out, int tagByte) throws IOException {
      out.write(tagByte);
      out.write(128);
   }

   /**
    * Lengths below 128 take one byte. Otherwise the count of significant bytes goes into the low
    * bits of a 0x80 byte, followed by the bytes big-endian: 300 gives 82 01 2C.
    */
   private static void writeLength(OutputStream out, int length) throws IOException {
      if (length < 128) {
         out.write(length);
      } else {
         int byteCount = 0;

         for(int i = 0; i < 4; ++i) {
            if (length >>> 8 * i != 0) {
               byteCount = i + 1;
            }
         }

         out.write(byteCount | 128);

         for(int i = byteCount; i > 0; --i) {
            out.write(length >>> 8 * i - 8 & 255);
         }
      }

   }

   void setDefiniteLength(boolean definiteLength) {
      this.definiteLength = definiteLength;
   }

   /**
    * Walks headers from start, counting nested indefinite elements, and returns the offset of the
    * end-of-contents marker at depth 0; definite elements are skipped by their length. Running
    * past the data throws code 447.
    */
   private static int findEndOfContents(byte[] data, int start) throws ApiException {
      BerCodec walker = new BerCodec(data);
      walker.pos = start;
      int depth = 0;
      while (true) {
         int at = walker.pos;
         walker.readHeader();
         if (walker.endOfContents) {
            if (depth == 0) {
               return at;
            }
            --depth;
         } else if (walker.indefinite) {
            ++depth;
         } else {
            walker.pos += walker.length;
         }
      }
   }

   /**
    * Discards the offset that buildPacket computes.
    */
   byte[] toBytes() {
      return this.buildPacket().data;
   }

   /**
    * Indefinite form writes the tag, 0x80, the contents and a two-byte zero terminator. offset
    * becomes lengthHint+2 to count the two header bytes; it is never zero in that branch, so the
    * terminator is always written. Without an identifier, the raw buffer is returned with
    * lengthHint as its offset.
    */
   ByteSlice buildPacket() throws ApiException {
      ByteSlice packet = new ByteSlice();
      if (this.identifier != 0) {
         ByteArrayOutputStream out = new ByteArrayOutputStream();

         try {
            if (this.lengthHint > 0 || !this.definiteLength) {
               writeIndefiniteTag(out, this.identifier);
               packet.offset = this.lengthHint + 2;
            } else {
               writeTagAndLength(out, this.identifier, this.content.size());
            }

            out.write(this.content.toByteArray());
            if (packet.offset != 0) {
               out.write(new byte[2]);
            }

            packet.data = out.toByteArray();
         } catch (IOException e) {
            throw new ApiException(e);
         }
      } else {
         packet.data = this.content.toByteArray();
         packet.offset = this.lengthHint;
      }

      return packet;
   }

   /**
    * Checks structure with a queue of byte ranges, each expected to start with one element.
    * Constructed contents (bit 0x20) are queued as nested elements, and bytes after the element
    * are queued as following siblings. Any exception, such as running out of data on an empty
    * array, gives false. For 30 03 02 01 05, the SEQUENCE queues 02 01 05, which fits exactly, so
    * the result is true.
    */
   public static boolean isValidBer(byte[] data) {
      Vector pending = new Vector();
      pending.add(data);
      while (pending.size() > 0) {
         byte[] element = ((byte[])pending.get(0));
         pending.removeElementAt(0);

         try {
            BerCodec codec = new BerCodec(element);
            codec.readHeader();
            int contentLength = codec.length;
            byte[] inner = null;
            byte[] rest = null;
            if (codec.indefinite) {
               int found = 0;

               // look for the end-of-contents marker
               for(int index = findEndOfContents(codec.buf, codec.pos); index < codec.limit - 1; ++index) {
                  // The scan starts at the offset findEndOfContents returned, and the pair at that
                  // offset is the marker itself, so the first test matches.
                  byte first = codec.buf[index];
                  byte second = codec.buf[index + 1];
                  found = (first & -33) == 0 && (second & -33) == 0 ? 1 : 0;
                  if (found != 0) {
                     if ((codec.tag & 32) == 32) {
                        inner = ByteUtils.slice(codec.buf, codec.pos, index - codec.pos);
                     }

                     if (index + 2 < codec.limit) {
                        rest = ByteUtils.slice(codec.buf, index + 2, codec.limit - index - 2);
                     }
                     break;
                  }
               }

               if (found == 0) {
                  return false;
               }
            } else {
               // Contents that run past the end make the data invalid.
               if (codec.pos + contentLength > codec.limit) {
                  return false;
               }

               if ((codec.tag & 32) == 32) {
                  inner = ByteUtils.slice(codec.buf, codec.pos, contentLength);
               }

               if (codec.pos + contentLength < codec.limit) {
                  rest = ByteUtils.slice(codec.buf, codec.pos + contentLength, codec.limit - codec.pos - contentLength);
               }
            }

            if (inner != null) {
               pending.add(inner);
            }

            if (rest != null) {
               pending.add(rest);
            }
         } catch (Exception e) {
            return false;
         }
      }

      return true;
   }
}
