/*
 * Adapts OutputSink calls onto a single RecordWriter, built over a RandomAccessFile or over an
 * OutputStream. Writes, flushes, finish and close are forwarded to that writer. Some calls are
 * remapped rather than written: writeLong sets the writer's position, and setAutoFlush sets
 * close-on-finish on the writer's output.
 */
package GardeZa;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class StreamWriterAdapter implements OutputSink {

  private RecordWriter writer;

  public void writeAll(DataRecord[] records) {
    writer.writeAll(records);
  }

  @Override
  public void writeBoolean(boolean b) {
    writer.writeBoolean(b);
  }

  @Override
  public void writeLong(long l) {
    // The value sets the writer's position instead of being written to the output.
    writer.setPosition(l);
  }

  /**
   * Passes the value as a deflate level instead of writing it.
   */
  @Override
  public void writeInt(int l) {
    ((DeflaterWriter)writer).setLevel(l);
  }

  @Override
  public void setAutoFlush(boolean b) {
    // The flag goes to the writer's output as its close-on-finish setting, not as a flush policy.
    writer.output.setCloseOnFinish(b);
  }

  public StreamWriterAdapter(RandomAccessFile filename, ByteCodec compress, String algorithm){
    // The file path wraps the RandomAccessFile in a RandomAccessSink.
    writer = new RecordWriter(new RandomAccessSink(filename), compress, algorithm);
  }

  public StreamWriterAdapter(OutputStream filename, ByteCodec compress, String algorithm){
    // The stream path wraps the OutputStream in a DigestTeeStream, with null as the second
    // argument, before building the writer.
    DigestTeeStream digest = new DigestTeeStream(filename, null);
    writer = new RecordWriter(digest, compress, algorithm);
  }

  @Override
  public void writeRecord(DataRecord record) throws IOException {
    writer.writeRecord(record);
  }

  public void flushBuffer2() throws IOException {
    writer.flushBuffer2();
  }

  @Override
  public void flushBuffer() throws ErrorUtil, IOException {
    writer.flush();
  }

  @Override
  public void write(byte[] buffer, int offset, int length) throws IOException {
    writer.write(buffer, offset, length);
  }

  @Override
  public void write(int i) throws IOException {
    // Only the low 8 bits of i are kept, e.g. 0x1FF is written as 0xFF, through the array
    // overload.
    byte[] data = new byte[1];
    data[0] = (byte)i;
    write(data, 0, data.length);
  }

  @Override
  public void finish() throws IOException {
    writer.finish();
  }

  @Override
  public void close() throws IOException {
    writer.close();
  }

  @Override
  public void writeString(String value) {
    writer.writeString(value);
  }

  public void flushStream() throws IOException {
    writer.flushStream();
  }

  public void completeStream() throws IOException, ErrorUtil {
    writer.completeStream();
  }

}
