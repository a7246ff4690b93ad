package LanneTro;

class KeyStreamGenerator
{
  // Cipher state.
  private int stateA = 0;
  private int stateB = 0;
  private int stateC = 0;
  
  /**
   * <p>Constructs the instance.</p>
   */
  public KeyStreamGenerator()
  {
  }

  /**
   * <p>Constructs the instance.</p>
   *
   * @param key The key
   */
  public KeyStreamGenerator(byte[] key)
  {
    init(key);
  }

  /**
   * Resets the state and mixes in the key.
   *
   * @param key The key
   */
  public void init(byte[] key)
  {
    // Every init starts from the same fixed state, so equal keys give equal streams.
    stateA = 0x12345678;
    stateB = 0x23456789;
    stateC = 0x34567890;
    feed(key);
  }

  /**
   * Returns the current key stream byte.
   *
   * @return The result value
   */
  public byte nextByte()
  {
    // Reads stateC without changing it, so the same byte repeats until update. Low 16 bits 0: t =
    // 2, 2 * 3 = 6, 6 >> 8 = 0.
    int t = (stateC & 0xFFFF) | 2;
    return (byte) ((t * (t ^ 1)) >> 8);
  }
  
  /**
   * Mixes one byte into the state.
   *
   * @param b The byte
   */
  public void update(byte b)
  {
    stateA = ByteMixer.mix(stateA, b);
    stateB += (stateA & 0xFF);
    // int arithmetic wraps on overflow.
    stateB = stateB * 0x8088405 + 1;
    stateC = ByteMixer.mix(stateC, (byte) (stateB >> 24));
  }

  /**
   * Mixes the given bytes into the state.
   *
   * @param key The key
   */
  public void feed(byte[] key)
  {
    for(int i = 0; i < key.length; i++)
    {
      update(key[i]);
    }
  }
}
