/*
 * Shares input tracking, output draining and completion state among streams that write through a
 * BitBuffer3. setInput records the slice to consume, and isDone holds once state is 0 and the
 * buffer is empty.
 */
package LanneTro;

abstract class CompressionStreamBase {
  byte[] buffer;
  
  int headerState;
  
  int trailerState;
  
  byte[] input;
  
  int inputOffset;
  
  int inputEnd;
  
  long totalBytes;
  
  BitBuffer3 engine;
  
  int state;
  
  public void reset() {
    this.state = 0;
    this.totalBytes = 0L;
    this.engine.reset();
    this.headerState = 1;
    this.trailerState = 1;
  }
  
  public boolean isDone() {
    return (this.state == 0 && this.engine.isEmpty());
  }
  
  public int readOutput(byte[] output, int offset, int amt) {
    int bytes = this.engine.readBytes(output, offset, amt);
    this.totalBytes += bytes;
    return bytes;
  }
  
  public int flushOutput(byte[] output, int offset, int amt) {
    // With bits pending, emits a 3-bit zero header, pads to a byte, then a 16-bit zero length and
    // its complement 65535, so drained output ends on a byte boundary.
    if (this.engine.bitCount > 0) {
      this.engine.writeBits(0, 3);
      this.engine.alignToByte();
      this.engine.writeBits(0, 16);
      this.engine.writeBits(65535, 16);
    } 
    return this.engine.readBytes(output, offset, amt);
  }
  
  public void setInput(byte[] input, int offset, int amt) {
    this.input = input;
    this.inputOffset = offset;
    this.inputEnd = offset + amt;
  }
  
  public void markFinished() {
    this.state = 3;
  }
}
