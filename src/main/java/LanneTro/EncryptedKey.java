/*
 * Builds a key from two buffers: the first supplies public exponent and modulus, the second
 * private exponent, both primes and coefficient. Any decoding failure becomes ConfigException 280,
 * and buildKeys then runs with the password.
 */
package LanneTro;

import java.math.BigInteger;

/**
 * Key whose numeric components are decoded from two length-prefixed buffers.
 */
class EncryptedKey
  extends RsaKeyData2
{
  public EncryptedKey(PacketBuffer3 writer,
                          PacketBuffer3 reader,
                          String password)
  {
    try
    {
      // Signum 1 reads each byte array as a non-negative magnitude, so a leading high bit does not
      // make a value negative; the read order must match the buffer layout.
      publicExponent = new BigInteger(1, writer.readLengthPrefixedBytes());
      modulus = new BigInteger(1, writer.readLengthPrefixedBytes());
      privateExponent = new BigInteger(1, reader.readLengthPrefixedBytes());
      prime1 = new BigInteger(1, reader.readLengthPrefixedBytes());
      prime2 = new BigInteger(1, reader.readLengthPrefixedBytes());
      coefficient = new BigInteger(1, reader.readLengthPrefixedBytes());
    }
    catch (Exception e)
    {
      throw new ConfigException(280, "Error decoding key: password was incorrect.");
    }
    buildKeys(password);
  }
}
