package GardeZa;

import java.security.SecureRandom;

/**
 * A source of random bytes backed by SecureRandom.
 */

public class SecureRandomSource3 extends ByteProcessor
{
  private SecureRandom random = null;

  /**
   * processOutput and processInput both fill the given array in place with random bytes.
   */
  public SecureRandomSource3() { random = new SecureRandom(); }

  @Override
  public void processOutput (byte[] input) { random.nextBytes(input); }
  @Override
  public void processInput (byte[] output) { processOutput(output); }
}
