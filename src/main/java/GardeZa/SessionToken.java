/*
 * Holds a hash and key pair with its creation time and an optional owner, and checks hash
 * equality, ownership and a ten-hour lifetime.
 */
package GardeZa;

public class SessionToken
{
  private byte[] hashBytes;
  private byte[] keyBytes;
  private long createdAt;
  private String owner;

  public SessionToken(byte[] hashBytes, byte[] keyBytes)
  {
    // The arrays are stored as given, so later changes made by the caller show through the
    // getters.
    this.hashBytes = hashBytes;
    this.keyBytes = keyBytes;
    this.createdAt = System.currentTimeMillis();
  }

  public byte[] getHashBytes()
  {
    return hashBytes;
  }
  
  public byte[] getKeyBytes()
  {
    return keyBytes;
  }

  public void setOwner(String newOwner)
  {
    this.owner = newOwner;
  }
  
  public boolean isOwner(String protectedName)
  {
    // A null name, or a token with no owner set, never matches.
    if (protectedName != null)
      return protectedName.equals(this.owner);
    return false;
  }

  public String getHashHex()
  {
    return SessionToken.toEncodedString(hashBytes);
  }
  
  public boolean isValid()
  {
    if (hashBytes == null || hashBytes.length == 0)
      return false;
    // 3,600,000 ms is one hour, so the limit is 36,000,000 ms, ten hours after creation; the
    // product fits in an int.
    long limit = 3600000 * 10;
    return (System.currentTimeMillis() < createdAt + limit);
  }

  public boolean isOlderThan(SessionToken another)
  {
    if (another == null)
      return true;
    // Returns true when this token was created earlier.
    return (this.createdAt < another.createdAt);
  }

  public static String toEncodedString(byte[] bys)
  {
    return StringUtil4.fromAsciiBytes(CipherDecoder.toHex(bys, true));
  }

  public boolean matchesHash(byte[] bytes)
  {
    // Compares lengths first, then each byte, and returns at the first difference.
    if (bytes.length != hashBytes.length)
      return false;
    else
    {
      for (int i = 0; i < bytes.length; i++)
        if (bytes[i] != hashBytes[i])
          return false;
    }
    return true;
  }
}
