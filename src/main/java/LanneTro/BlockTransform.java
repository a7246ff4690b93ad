package LanneTro;

public interface BlockTransform extends BlockTransform2
{
  public int    getInputSize();
  public int    getOutputSize();
  public int    processInto( byte[] in, int inOfs, int inLen, byte[] out, int outOfs ) throws Exception;
  public byte[] process( byte[] in, int inOfs, int inLen ) throws Exception;

  default int    getBlockSize() { return getInputSize(); }
  default int    transform( byte[] in, int inOfs, int inLen, byte[] out, int outOfs ) throws Exception { return processInto( in, inOfs, inLen, out, outOfs ); }
  default byte[] doFinal( byte[] in, int inOfs, int inLen ) throws Exception { return process( in, inOfs, inLen ); }
}
