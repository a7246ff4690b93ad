/*
 * Holds a cipher's key, IV, AAD, tag, counters and buffers in public fields; padding is on by
 * default and macBits starts at -1.
 */
package LanneTro;

/**
 * Structure to hold the state of a cipher.
 */
public class CipherState2 {
  public byte[] key = null;
  public byte[] iv = null;
  public byte[] aad = null;
  public byte[] tag = null;
  public int ivOffset = 0;
  public int padding = 0;
  public boolean usePadding = true;
  public long initialCounter = 0L;
  public long counterLimit = 0L;
  public long[] counters = null;
  public long[] counterMasks = null;
  public byte[] buffer = null;
  public int[] blockSizes = null;
  public int keySize = 0;
  public int macBits = -1;
}
