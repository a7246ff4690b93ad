/*
 * Fills the caller's array in place with SecureRandom bytes instead of consuming them. Both write
 * methods overwrite the whole array.
 */
package LanneTro;

import java.security.SecureRandom;

public class SecureRandomSource extends ByteSink5 {
  private SecureRandom random = null;
  
  public SecureRandomSource() { this.random = new SecureRandom(); }
  
  @Override
  public void writeLine(byte[] bytes) { this.random.nextBytes(bytes); }
  
  @Override
  public void writeBytes(byte[] bArray) { writeLine(bArray); }
}
