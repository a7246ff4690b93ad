/*
 * Derives key bytes from a password, a salt and an iteration count. Algorithm names containing
 * "hmac" go to Pbkdf2. Any other name selects a digest that is applied block by block until n
 * bytes are filled. Each block hashes the previous block, the password and the salt, then rehashes
 * the result v-1 more times. deriveInto fills its two arrays from one derived run.
 */
package LanneTro;

public class PbeKeyDeriver
{
  private static byte[] EMPTY = new byte[0];

  private String algorithm = "MD5";
  private String password = "";
  private byte[] salt = new byte[0];

  public void setAlgorithm(String s) {
    algorithm = s;
  }

  public void setPassword(String s) {
    password = s;
  }

  public void setSalt(byte[] v) {
    salt = v;
  }

  public void deriveInto(int v, byte[] v1, byte[] v2, boolean ok) throws CryptoException2 {
    int n = 0;
    if (v1 != null)
      n += v1.length;
    if (v2 != null)
      n += v2.length;

    // One run fills both arrays: v1 takes the first bytes and v2 the ones after. Example: arrays
    // of 16 and 8 bytes give n = 24, and with a 16-byte digest two blocks are computed; the last 8
    // bytes of the second block are dropped.
    byte[] ret = derive(v, algorithm, password, salt, n, ok);

    int pos = 0;

    if (v1 != null) {
      System.arraycopy(ret, pos, v1, 0, v1.length);
      pos += v1.length;
    }

    if (v2 != null) {
      System.arraycopy(ret, pos, v2, 0, v2.length);
      pos += v2.length;
    }
  }

  public static byte[] derive(int v, String algo, String pass, byte[] data, int n, boolean origStrictMode)
  throws CryptoException2 {
      if(algo.toLowerCase().indexOf("hmac") >= 0)
      { // Pbkdf2 takes the password through setSalt and the salt through setInfo.
          Pbkdf2 obj = new Pbkdf2();
          obj.setAlgorithm(algo);
          obj.setKeyLength(n * 8);
          obj.setSalt(StringUtil5.getBytes(pass));
          obj.setIterations(v);
          obj.setInfo(data);
          return obj.deriveKey();
      }
      else
      {
      boolean strictMode = origStrictMode;

      DigestBase obj = DigestFactory.forName(algo);

      byte[] pwd = EMPTY;
      if (pass != null && pass.length() > 0)
        pwd = StringUtil5.getBytes(pass);

      if (data == null)
        data = EMPTY;

      byte[] ret = new byte[n];
      int pos = 0;
      byte[] last = EMPTY;

      for (int j = 0; pos < n; j++) {
        obj.reset();

        // the previous block goes before the password, or after it in strict mode
        if (!strictMode)
          obj.transformInto(last, 0, last.length, last, 0);

          obj.transformInto(pwd, 0, pwd.length, pwd, 0);


        if (strictMode)
          obj.transformInto(last, 0, last.length, last, 0);

        obj.transform(data, 0, data.length);

        last = DigestFactory.finish(obj);

        // With v of 1 or less no rehashing happens, so each block is a single digest.
        for (int i = 1; i < v; i++) {
          obj.reset();
          last = obj.digest(last);
        }

        int k = 0;
        while (pos < n && k < last.length)
          ret[pos++] = last[k++];
      }

      return ret;
      }
  }
}
