package LanneTro;

public interface BlockTransform
{
  public int    getInputSize();
  public int    getOutputSize();
  public int    processInto( byte[] in, int inOfs, int inLen, byte[] out, int outOfs ) throws Exception;
  public byte[] process( byte[] in, int inOfs, int inLen ) throws Exception;
}
