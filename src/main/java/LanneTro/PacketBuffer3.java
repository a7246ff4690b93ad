/*
 * Growable byte buffer for building and parsing packets. length marks how many bytes are valid,
 * and position is a shared cursor: each write call stores at position and extends length, and each
 * read call is bounded by length and advances position. The methods that take an index work at
 * absolute places and leave position alone. Multi-byte numbers are read and written through the
 * ByteAccessor from createCodec. Strings are written either zero-terminated or after a 4-byte
 * length.
 */
package LanneTro;

public class PacketBuffer3 {
   protected byte[] buffer = ByteConstants.EMPTY_BYTES;
   protected int length = 0;
   protected ByteAccessor intCodec = null;
   protected int position = 0;

   PacketBuffer3() {
      // createCodec runs from this constructor, before a subclass's own field initializers, so an
      // override must not depend on its fields.
      this.intCodec = this.createCodec();
   }

   PacketBuffer3(byte[] data, int offset, int count) {
      this();
      this.wrapRange(data, offset, count);
   }

   PacketBuffer3(byte[] data) {
      this(data, 0, data.length);
   }

   PacketBuffer3(int capacity) {
      this(new byte[capacity]);
      // The array is allocated at full capacity, but none of it counts as written, so reads fail
      // until data is written.
      this.length = 0;
   }

   protected ByteAccessor createCodec() {
      return new UnsafeMemoryAccess();
   }

   public void setBuffer(byte[] data) {
      this.buffer = data;
      this.length = data.length;
   }

   public void wrapRange(byte[] data, int offset, int count) {
      // A whole array is kept as is, so the buffer and the caller share it; a partial range is
      // taken through ByteUtils2.copyRange.
      if (offset == 0 && count == data.length) {
         this.setBuffer(data);
      } else {
         this.setBuffer(ByteUtils2.copyRange(data, offset, count));
      }

   }

   public byte getByte(int index) {
      return this.buffer[index];
   }

   public void putShortAt(int index, long value) {
      this.intCodec.writeAt(value, this.buffer, index, 2);
   }

   public int getShortAt(int index) {
      // The cast sign-extends 16 bits, so a stored value of 65535 reads back as -1.
      return (short)((int)this.intCodec.readAt(this.buffer, index, 2));
   }

   public void putIntAt(int index, long value) {
      this.intCodec.writeAt(value, this.buffer, index, 4);
   }

   public void putMediumAt(int index, int value) {
      this.intCodec.writeAt(value, this.buffer, index, 3);
   }

   public int getMediumAt(int index) {
      return (int)this.intCodec.readAt(this.buffer, index, 3);
   }

   public byte[] getBytesAt(int index, int count) {
      return ByteUtils2.copyRange(this.buffer, index, count);
   }

   public int getLength() {
      return this.length;
   }

   public void copyInto(int index, int count, byte[] target, int targetOffset) {
      // Clamps to the valid bytes and to the target's room: with length 10, index 6, count 8, a
      // 5-byte target and targetOffset 2, 4 bytes are available and 3 are copied.
      int available = Math.min(this.length - index, count);
      int copied = Math.min(target.length - targetOffset, available);
      System.arraycopy(this.buffer, index, target, targetOffset, copied);
   }

   public int getPosition() {
      return this.position;
   }

   public void setPosition(int position) {
      this.position = position;
   }

   /**
    * reset swaps the contents for the shared empty array, while rewind keeps them so they can be
    * read again from the start.
    */
   public void reset() {
      this.buffer = ByteConstants.EMPTY_BYTES;
      this.length = 0;
      this.position = 0;
   }

   public void rewind() {
      this.position = 0;
   }

   public int remaining() {
      return this.getLength() - this.getPosition();
   }

   public byte[] toByteArray() {
      // When length fills the array, the array itself is returned rather than a copy.
      return this.length == this.buffer.length ? this.buffer : ByteUtils2.copyRange(this.buffer, 0, this.length);
   }

   public byte[] getBuffer() {
      return this.buffer;
   }

   public byte[] getBytesFrom(int index) {
      return ByteUtils2.copyRange(this.buffer, index, this.length - index);
   }

   protected void ensureCapacity(int count) {
      // Grows to exactly position + count with no spare room and carries over only the bytes
      // before position: a 10-byte buffer at position 8 writing 5 bytes becomes 13 bytes.
      int missing = this.position + count - this.buffer.length;
      if (missing > 0) {
         byte[] grown = new byte[this.buffer.length + missing];
         System.arraycopy(this.buffer, 0, grown, 0, this.position);
         this.buffer = grown;
      }

   }

   public void writeBytes(byte[] data) {
      this.writeBytesRange(data, 0, data.length);
   }

   public void writeBytesRange(byte[] data, int offset, int count) {
      this.ensureCapacity(count);
      System.arraycopy(data, offset, this.buffer, this.position, count);
      this.position += count;
      // max keeps length when earlier bytes are overwritten after setPosition moved back.
      this.length = Math.max(this.length, this.position);
   }

   public void writeCString(String value) {
      byte[] bytes = ByteUtils2.getBytes(value);

      int end;
      // The string stops at its first embedded zero byte; a terminator is always added.
      for(end = 0; end < bytes.length && bytes[end] != 0; ++end) {
         ;
      }

      this.writeBytesRange(bytes, 0, end);
      this.writeByte(0);

   }

   public void writeBoolean(boolean value) {
      this.writeByteValue((byte)(value ? 1 : 0));
   }

   public void writeByte(int value) {
      this.writeByteValue((byte)value);
   }

   public void writeByteValue(byte value) {
      this.ensureCapacity(1);
      this.buffer[this.position++] = value;
      this.length = Math.max(this.length, this.position);
   }

   public void writeShort(int value) {
      this.writeNumber((long)value, 2);
   }

   public void writeShortValue(short value) {
      this.writeNumber((long)value, 2);
   }

   public void writeMedium(int value) {
      this.writeNumber((long)value, 3);
   }

   public void writeInt(int value) {
      this.writeNumber((long)value, 4);
   }

   public void writeIntValue(long value) {
      this.writeNumber(value, 4);
   }

   public void writeLong(long value) {
      this.writeNumber(value, 8);
   }

   private void writeNumber(long value, int size) {
      this.ensureCapacity(size);
      this.intCodec.writeAt(value, this.buffer, this.position, size);
      this.position += size;
      this.length = Math.max(this.length, this.position);
   }

   public void writeStringWithCharset(String value, String charset) {
      this.writeLengthPrefixed(ByteUtils2.getBytesInCharset(value, charset));
   }

   public void writeString(String value) {
      this.writeLengthPrefixed(ByteUtils2.getBytes(value));
   }

   public void writeLengthPrefixed(byte[] data) {
      this.writeLengthPrefixedRange(data, 0, data.length);
   }

   public void writeLengthPrefixedRange(byte[] data, int offset, int count) {
      // Room for the 4-byte prefix and the data is made in one step; a 2-byte array adds 6 bytes,
      // the count 2 and then the two bytes.
      this.ensureCapacity(count + 4);
      this.writeInt(count);
      this.writeBytesRange(data, offset, count);
   }

   public void writePadding(int count) {
      this.ensureCapacity(count);
      // The padding bytes are random, filled by CryptoUtils.fillRandom.
      CryptoUtils.fillRandom(this.buffer, this.position, count);
      this.position += count;
      this.length = Math.max(this.length, this.position);
   }

   protected void checkAvailable(int count) {
      // A negative count also fails; with length 10 and position 8, readInt needs 4 of the 2 left
      // and throws.
      if (count < 0 || count > this.length - this.position) {
         throw new ConfigException(0, "Packet too short.");
      }
   }

   public int readInto(byte[] target, int offset, int count) {
      // Unlike readBytes, this does no check and may copy fewer than count bytes; the return value
      // says how many were copied.
      int copied = Math.min(this.length - this.position, count);
      System.arraycopy(this.buffer, this.position, target, offset, copied);
      this.position += copied;
      return copied;
   }

   public byte[] readBytes(int count) {
      this.checkAvailable(count);
      byte[] result = new byte[count];
      this.readInto(result, 0, count);
      return result;
   }

   public byte[] readRemainingBytes() {
      return this.readBytes(this.length - this.position);
   }

   public String readCString() {
      int end;
      // The scan stops at length; a string with no terminator before length throws.
      for(end = this.position; end < this.length && this.buffer[end] != 0; ++end) {
         ;
      }

      if (end >= this.length) {
         throw new ConfigException(0, "Could not find null terminator for string.");
      } else {
         // For bytes 'h','i',0 at position 0, this returns "hi" and leaves position at 3, past the
         // terminator.
         String value = ByteUtils2.decodeRange(this.buffer, this.position, end - this.position);
         this.position = end + 1;
         return value;
      }
   }

   public boolean readBoolean() {
      return this.readByte() != 0;
   }

   public byte readByte() {
      this.checkAvailable(1);
      return this.buffer[this.position++];
   }

   public long readNumber(int size) {
      this.checkAvailable(size);
      long value = this.intCodec.readAt(this.buffer, this.position, size);
      // position moves only after the read, so a failed check leaves it where it was.
      this.position += size;
      return value;
   }

   public short readShort() {
      return (short)((int)this.readNumber(2));
   }

   public int readMedium() {
      return (int)this.readNumber(3);
   }

   public int readInt() {
      return (int)this.readNumber(4);
   }

   public long readLong() {
      return this.readNumber(8);
   }

   public String readStringWithCharset(String charset) {
      return ByteUtils2.decodeInCharset(this.readLengthPrefixedBytes(), charset);
   }

   public String readString() {
      return ByteUtils2.decode(this.readLengthPrefixedBytes());
   }

   public byte[] readLengthPrefixedBytes() {
      // The 4-byte length is read first; a negative or too large length then fails in
      // checkAvailable, after position has already passed the length field.
      return this.readBytes(this.readInt());
   }

   public byte[] readBitmap() {
      // The int counts bits, rounded up to whole bytes: 9 bits read 2 bytes, 16 read 2, and 0 read
      // none.
      return this.readBytes((this.readInt() + 7) / 8);
   }

   // Names the SSH transport uses for the members above.
   public void writeBlob(byte[] data) { this.writeLengthPrefixed(data); }

   public byte[] readBlob() { return this.readLengthPrefixedBytes(); }

   public void writeRaw(byte[] data) { this.writeBytes(data); }

   public void writeRawRange(byte[] data, int offset, int count) { this.writeBytesRange(data, offset, count); }

   public void copyTo(int index, int count, byte[] target, int targetOffset) { this.copyInto(index, count, target, targetOffset); }

   public void writeInt8(int value) { this.writeByte(value); }

   public void putByte(int value) { this.writeByte(value); }

   public void writeRandom(int count) { this.writePadding(count); }

   public byte[] toByteArrayFrom(int index) { return this.getBytesFrom(index); }

   public byte[] getBytes(int index, int count) { return this.getBytesAt(index, count); }

   public byte getByteAt(int index) { return this.getByte(index); }

   /**
    * Moves the position past count bytes that are not read, such as the cookie of a KEXINIT.
    */
   public void skip(int count) {
      this.checkAvailable(count);
      this.position += count;
   }
}
