/*
 * Declares a byte transform that reports its input and finished state, converting buffers
 * piecewise or whole.
 */
package LanneTro;

public interface StreamCodec {
  public boolean needsInput();
  public boolean isFinished();

  public int getInputSize();
  public int getBlockSize();
  public int transform(byte[] input, int offset, int count, byte[] buf,
    int bufOffset) throws Exception;
  public byte[] transformAll(byte[] input, int offset, int count) throws
    Exception;
}
