/*
 * A MacBase set to SHA384; the no-argument form passes a null key.
 */
package GardeZa;

public class Sha384Mac extends MacBase {
  public Sha384Mac() throws ConfigException {
    this(null);
  }

  public Sha384Mac(byte[] key) throws ConfigException {
    super("SHA384", key);
  }
}
