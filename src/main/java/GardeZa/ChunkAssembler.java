package GardeZa;

/**
 * Collects fed bytes as a string and passes out chunks of expectedLength bytes once enough have
 * arrived.
 */
class ChunkAssembler {
  private String buffer = "";
  private int expectedLength;
  private int offset;

  public ChunkAssembler() {
    this.reset();
  }

  public boolean isComplete() {
    // Zero means no chunk is pending; a fresh or reset assembler counts as complete.
    return this.expectedLength == 0;
  }

  public void reset() {
    this.buffer = "";
    this.expectedLength = 0;
    this.offset = 0;
  }

  public int getExpectedLength() {
    return this.expectedLength;
  }

  public void setExpectedLength(int length) {
    this.expectedLength = length;
  }

  public int feed(byte[] data, int start, int length) {
    int position = start;

    // All input is appended first. The loop then cuts chunks while a length is expected and input
    // remains; delivered chunks are dropped from the buffer.
    for(this.buffer += ByteUtil.toRawString(data, start, length); this.expectedLength > 0 && length > 0; ) {
      int count = this.buffer.length() - this.offset;
      // Not enough buffered yet, so all input counts as consumed and it waits for more.
      if (this.expectedLength > count) {
        position += length;
        length = 0;
        break;
      }

      // Bytes of this feed that belong to the finished chunk. For example, offset 0,
      // expectedLength 5, buffer length 8 with 8 unconsumed gives 5 + 0 - (8 - 8) = 5.
      count = this.expectedLength + this.offset - (this.buffer.length() - length);
      position += count;
      length -= count;
      // the chunk length is taken before the callback, which may change the expected length
      int chunkLength = this.expectedLength;
      this.appendChunk(ByteUtil.rawBytes(this.buffer), this.offset, chunkLength);
      this.offset += chunkLength;
      this.buffer = this.buffer.substring(this.offset);
      this.offset = 0;
    }

    return position - start;
  }

  // Called for each complete chunk; subclasses handle the data.
  public void appendChunk(byte[] data, int start, int length) {
  }
}
