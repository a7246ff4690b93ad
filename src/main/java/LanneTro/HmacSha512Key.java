package LanneTro;

/**
 * HMAC using the SHA-512 algorithm.  This class provides an instance of a Mac
 * based on the HMAC-SHA512 algorithm.
 */

public class HmacSha512Key extends Mac {

  /**
   * Creates an HMAC-SHA512 instance without a given key.
   * @exception QueryException The instance could not be created.
   */

  public HmacSha512Key() throws QueryException {

    // Delegates with a null key, so the instance is created without a key and one has to be
    // supplied before use.
    this(null);
  }

  /**
   * Creates an HMAC-SHA512 instance using the specified key.
   * @param key Key used to generate HMAC.
   * @exception QueryException The instance could not be created.
   */

  public HmacSha512Key(byte[] key) throws QueryException {

    // The algorithm name "SHA512" is handed to the base class, which builds the Mac from it.
    super("SHA512", key);
  }
}
