package GardeZa;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The hashes of the AWS signature: SHA-256 of a payload and the HMAC chain of the signing key.
 * Keys and HMAC values travel as strings with one char per byte (ISO-8859-1), so the value of one
 * step is the key of the next without loss; the data is hashed as UTF-8.
 */
public class HashUtil {

  /**
   * The HMAC of data under key with the hash named by algorithm ("SHA-256", "SHA-1"...), as a
   * string of one char per byte.
   */
  public static String hmac(String key, String data, String algorithm) throws ApiException2 {
    String macName = "Hmac" + algorithm.replace("-", "");
    try {
      Mac mac = Mac.getInstance(macName);
      mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.ISO_8859_1), macName));
      byte[] value = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
      return new String(value, StandardCharsets.ISO_8859_1);
    } catch (Exception e) {
      throw new ApiException2("HashUtil", e.getMessage(), e);
    }
  }

  /**
   * The SHA-256 hash of the data.
   */
  public static byte[] digest(byte[] data) throws ApiException2 {
    try {
      return MessageDigest.getInstance("SHA-256").digest(data);
    } catch (Exception e) {
      throw new ApiException2("HashUtil", e.getMessage(), e);
    }
  }
}
