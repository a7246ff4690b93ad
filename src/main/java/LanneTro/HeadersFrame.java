/*
 * Builds and parses HTTP/2 HEADERS frames (type 1) whose header block uses HPACK. encode lays out,
 * in order, the optional pad-length byte, the priority fields, a header block built from the
 * connection's headers and header table, and zero padding, then hands that payload to the base
 * frame encoder. decode reverses this after the base class has parsed the frame header. The static
 * helpers implement HPACK integers, string literals and header-field representations, and decoding
 * adds entries to the shared table, so the blocks read through one table change its contents.
 */
package LanneTro;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

class HeadersFrame extends FrameBase {
   public static final int FLAG_END_STREAM = 1;
   public static final int FLAG_END_HEADERS = 4;
   public static final int FLAG_PADDED = 8;
   public static final int FLAG_PRIORITY = 32;
   public static final int FLAG_HIGH_BIT = 128;
   public static final int FLAG_HIGH_BIT_ALT = 128;
   public static final int FLAG_ALT_64 = 64;
   public static final int FLAG_ALT_16 = 16;
   public static final int MASK_240 = 240;
   public static final int ZERO_VALUE = 0;
   private static final String[] HOP_BY_HOP_HEADERS = new String[]{"connection", "keep-alive", "proxy-connection", "te", "transfer-encoding", "upgrade"};
   private boolean huffman = true;
   private int padLength = 0;
   private int dependency = 0;
   private int weight = 0;
   private Vector headers = new Vector();
   private Http2Connection context = null;

   public void setHuffman(boolean val) {
      this.huffman = val;
   }

   public void setPadLength(int val) {
      this.padLength = val;
   }

   public void setDependency(int val) {
      this.dependency = val;
   }

   public void setWeight(int val) {
      this.weight = val;
   }

   public boolean getHuffman() {
      return this.huffman;
   }

   public int getPadLength() {
      return this.padLength;
   }

   public int getDependency() {
      return this.dependency;
   }

   public int getWeight() {
      return this.weight;
   }

   public Vector getHeaders() {
      return this.headers;
   }

   public boolean isEndStream() {
      return (this.getFlags() & 1) == 1;
   }

   public boolean isEndHeaders() {
      return (this.getFlags() & 4) == 4;
   }

   public boolean isPriority() {
      return (this.getFlags() & 32) == 32;
   }

   public void setEndStream() {
      this.setFlags(this.getFlags() | 1);
   }

   public void setEndHeaders() {
      this.setFlags(this.getFlags() | 4);
   }

   public void setPriority() {
      this.setFlags(this.getFlags() | 32);
   }

   public HeadersFrame(Http2Connection context) {
      this.context = context;
   }

   /**
    * Compares the name against the fixed list, ignoring case; a null name throws from
    * equalsIgnoreCase.
    */
   public static boolean isHopByHopHeader(String name) {
      String[] headerNames = HOP_BY_HOP_HEADERS;
      int count = headerNames.length;

      for(int i = 0; i < count; ++i) {
         String hopByHopHeader = headerNames[i];
         if (name.equalsIgnoreCase(hopByHopHeader)) {
            return true;
         }
      }

      return false;
   }

   @Override
   public byte[] encode() {
      SshBuffer buf = new SshBuffer();
      // A positive pad length writes the length byte and also sets the PADDED flag, so callers
      // need not set flag 8 themselves; the matching zero bytes go after the header block.
      if (this.padLength > 0) {
         buf.writeByte(this.padLength);
         this.setFlags(this.getFlags() | 8);
      }

      // Priority fields are written only when flag 32 was already set through setPriority; decode
      // reads them back in the same order, an int weight and then a one-byte dependency.
      if (this.isPriority()) {
         buf.writeInt(this.weight);
         buf.writeByte(this.dependency);
      }

      byte[] headerBlock = encodeHeaders(this.huffman, this.context.headers, this.context.headerTable);
      buf.writeBytes(headerBlock);
      if (this.padLength > 0) {
         byte[] padding = new byte[this.padLength];
         buf.writeBytes(padding);
      }

      // frame type 1 = HEADERS
      this.setType(1);
      this.setPayload(buf.toByteArray());
      return super.encode();
   }

   @Override
   public void decode(byte[] response) {
      super.decode(response);
      SshBuffer rb = new SshBuffer(this.getPayload());
      // The pad length must be smaller than the frame's data length, or the frame is rejected as a
      // protocol error; a pad length of 5 in a 5-byte frame throws.
      if ((this.getFlags() & 8) == 8) {
         this.setPadLength(rb.readByte() & 255);
         if (this.getPadLength() >= this.getDataLength()) {
            throw new ServiceException(1, "PROTOCOL_ERROR: Received HeadersFrame has padLength greater than dataLength");
         }
      }

      if (this.isPriority()) {
         this.setWeight(rb.readInt());
         this.setDependency(rb.readByte());
      }

      // Padding is excluded by ending the block padLength bytes early: with 10 remaining bytes and
      // a pad length of 3, only the first 7 bytes are decoded.
      byte[] data = rb.readRemaining();
      this.headers = decodeHeaders(data, 0, data.length - this.getPadLength(), this.context.headerTable);
   }

   // HPACK integer representation with an N-bit prefix
   public static byte[] encodeInteger(int b, int prefix) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Values below the prefix maximum fit in the first byte. Larger values fill the prefix and
      // emit the rest in 7-bit groups, low group first, with the high bit marking continuation.
      // For 1337 with a 5-bit prefix, 31 is written and 1306 remains; then 1306 % 128 + 128 = 154
      // is written, leaving 10, so the output is 31, 154, 10. Callers OR their representation bits
      // into the first byte.
      int max = (1 << prefix) - 1;
      if (b < max) {
         baos.write((byte)(b & 255));
      } else {
         baos.write((byte)(max & 255));

         for(b -= max; b >= 128; b /= 128) {
            baos.write((byte)(b % 128 + 128 & 255));
         }

         baos.write((byte)(b & 255));
      }

      return baos.toByteArray();
   }

   public static int decodeInteger(SshBuffer b, int prefix) {
      int max = (1 << prefix) - 1;
      // The first byte is masked to the prefix, so any representation bits in it are ignored.
      // Decoding 31, 154, 10 with prefix 5: 31 equals the maximum, 154 adds 26 to give 57, and 10
      // adds 10 * 128 to give 1337; its clear high bit ends the loop.
      int result = b.readByte() & 255 & max;
      if (result < max) {
         return result;
      } else {
         int i = 0;

         int a;
         do {
            a = b.readByte() & 255;
            // Rejects more than five continuation bytes (a shift above 28) and any group whose
            // contribution would push the result past Integer.MAX_VALUE.
            if (i > 28 || (a & 127) > (Integer.MAX_VALUE - result) >> i) {
               throw new ServiceException(1, "PROTOCOL_ERROR: HPACK integer exceeds the supported range");
            }

            result += (a & 127) * (1 << i);
            i += 7;
         } while ((a & 128) == 128);

         return result;
      }
   }

   public static byte[] encodeHeaders(boolean huffman, Vector fields, HeaderTable2 table) {
      SshBuffer headers = new SshBuffer();

      for(int i = 0; i < fields.size(); ++i) {
         String field = ((HeaderField)fields.get(i)).getName().toLowerCase();
         String value = ((HeaderField)fields.get(i)).getValue();
         // A full name-and-value match in the table is sent as one index with the high bit set. A
         // match on the name only is sent as a 6-bit index with bit 64 set. Otherwise a lone 64
         // byte is followed by the literal name. Both literal cases use bit 64, which
         // decodeHeaders treats as incremental indexing.
         int nameAndValueIndex = table.indexOfField(new HeaderField(field, value));
         if (nameAndValueIndex != -1) {
            byte[] indexBytes = encodeInteger(nameAndValueIndex, 7);
            indexBytes[0] |= 128;
            headers.writeBytes(indexBytes);
         } else {
            byte[] encodedAlpha24;
            int nameIndex;
            int length;
            if ((nameIndex = table.indexOfName(field)) != -1) {
               encodedAlpha24 = encodeInteger(nameIndex, 6);
               encodedAlpha24[0] |= 64;
               headers.writeBytes(encodedAlpha24);
            } else {
               headers.putByte((byte)64);
               if (huffman) {
                  encodedAlpha24 = Huffman.encode(field);
                  length = encodedAlpha24.length;
                  // Huffman-coded strings set bit 128 on their length prefix and raw strings leave
                  // it clear, which is how decodeString tells the two apart.
                  byte[] lengthBytes = encodeInteger(length, 7);
                  lengthBytes[0] |= 128;
                  headers.writeBytes(lengthBytes);
                  headers.writeRange(encodedAlpha24, 0, length);
               } else {
                  headers.writeBytes(encodeInteger(field.length(), 7));
                  byte[] encdoed = StringUtil4.toBytes(field);
                  headers.writeBytes(encdoed);
               }
            }

            if (huffman) {
               encodedAlpha24 = Huffman.encode(value);
               length = encodedAlpha24.length;
               byte[] lengthBytes = encodeInteger(length, 7);
               lengthBytes[0] |= 128;
               headers.writeBytes(lengthBytes);
               headers.writeRange(encodedAlpha24, 0, length);
            } else {
               headers.writeBytes(encodeInteger(value.length(), 7));
               byte[] encdoed = StringUtil4.toBytes(value);
               headers.writeBytes(encdoed);
            }
         }
      }

      return headers.toByteArray();
   }

   private static String decodeString(SshBuffer b) {
      boolean huffman = (b.byteAt(b.getPosition()) & 128) == 128;
      int length = decodeInteger(b, 7);
      return huffman ? Huffman.decode(b.readBytes(length)) : StringUtil4.fromBytes(b.readBytes(length));
   }

   private static String decodeString(SshBuffer b, int limit) {
      boolean huffman = (b.byteAt(b.getPosition()) & 128) == 128;
      int length = decodeInteger(b, 7);
      // The length is checked against the bytes left before limit, so a declared length that runs
      // past the block fails as a protocol error instead of reading beyond it.
      if (length > limit - b.getPosition()) {
         throw new ServiceException(1, "PROTOCOL_ERROR: HPACK string length exceeds the header block");
      }

      return huffman ? Huffman.decode(b.readBytes(length)) : StringUtil4.fromBytes(b.readBytes(length));
   }

   public static Vector decodeHeaders(byte[] buffer, int startPosition, int endPosition, HeaderTable2 table) {
      Vector result = new Vector();

      SshBuffer b = new SshBuffer(buffer);
      int limit = Math.min(endPosition - startPosition, buffer.length);
      while (b.getPosition() + startPosition < endPosition) {
         String field = "";
         String value = "";
         byte firstByte;
         // representation is chosen by the high bits of the first byte
         if (((firstByte = b.byteAt(b.getPosition())) & 128) == 128) {
            int n = decodeInteger(b, 7);
            field = table.getEntry(n).getName();
            value = table.getEntry(n).getValue();
         } else if ((firstByte & 64) == 64) {
            // A first byte of exactly 64 means a literal name follows; any other value carries a
            // table index in its low six bits. Only this representation adds the decoded pair to
            // the table.
            if (firstByte == 64) {
               b.readByte();
               field = decodeString(b, limit);
            } else {
               field = table.getEntry(decodeInteger(b, 6)).getName();
            }

            value = decodeString(b, limit);
            table.addEntry(field, value);
         } else if ((firstByte & 224) == 32) {
            // Dynamic Table Size Update
            decodeInteger(b, 5);
            // The new size is read only to move past it, and continue skips adding a header field
            // for this representation.
            continue;
         } else if ((firstByte & 16) == 16) {
            // Literal never indexed (0001xxxx): a first byte of exactly 16 means a literal name,
            // otherwise a 4-bit index; the table is left unchanged.
            if (firstByte == 16) {
               b.readByte();
               field = decodeString(b, limit);
            } else {
               field = table.getEntry(decodeInteger(b, 4)).getName();
            }

            value = decodeString(b, limit);
         } else if ((firstByte & 240) == 0) {
            if (firstByte == 0) {
               b.readByte();
               field = decodeString(b, limit);
            } else {
               field = table.getEntry(decodeInteger(b, 4)).getName();
            }

            value = decodeString(b, limit);
         }

         result.add(new HeaderField(field, value));
      }

      return result;
   }
}
