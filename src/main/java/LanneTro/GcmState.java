package LanneTro;

/**
 * The state of one AES-GCM message, read and changed in place by GaloisCounterMode.
 */
public class GcmState {
  /** The expanded AES key and its number of rounds. */
  public int[] roundKeys = null;
  public int rounds = 0;

  /** The GHASH accumulator. */
  public byte[] accumulator = null;
  /** The pre-counter block J0, the counter that follows it, and J0 encrypted for the tag. */
  public byte[] j0 = null;
  public byte[] encryptedJ0 = null;
  /** Bytes gathered until a whole 16-byte block is there, and their count. */
  public byte[] block = null;
  public int bufferLength = 0;
  /** 0 while the IV is fed, 1 while the AAD is fed, 2 while data flows. */
  public int phase = 0;
  /** True while the IV is the standard 12 bytes. */
  public boolean standardIv = true;
  /** Bits of IV, then of AAD (bitsA), and of data (bitsB) hashed so far. */
  public long bitsA = 0;
  public long bitsB = 0;
  /** The 4-bit GHASH multiplication tables. */
  public long[] tableFirst = null;
  public long[] tableSecond = null;
  /** The tag of the message. */
  public byte[] tag = null;
  public byte[] pending = null;
  /** Blocks of keystream still allowed; -1 means no limit. */
  public long blocksRemaining = -1;
}
