package LanneTro;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

/**
 * Byte array helpers: copies, text in UTF-8 or a named charset, Base64, digests and the PEM
 * ("-----BEGIN label-----") form of keys and certificates.
 */
public class ByteUtils2
{
   public static final byte[] EMPTY_BYTES = new byte[0];

   /** Digest id of MD5. */
   public static final int HASH_MD5 = 1;

   private static final String PEM_BEGIN = "-----BEGIN ";

   /**
    * A copy of count bytes of data, starting at offset.
    */
   public static byte[] copyRange(byte[] data, int offset, int count)
   {
      byte[] result = new byte[count];
      System.arraycopy(data, offset, result, 0, count);
      return result;
   }

   public static byte[] slice(byte[] data, int offset, int count) { return copyRange(data, offset, count); }

   /**
    * A copy of the array; null gives null.
    */
   public static byte[] copy(byte[] data)
   {
      return data == null ? null : copyRange(data, 0, data.length);
   }

   public static boolean bytesEqual(byte[] a, byte[] b)
   {
      return Arrays.equals(a, b);
   }

   /**
    * The UTF-8 bytes of the text; null gives null.
    */
   public static byte[] getBytes(String text)
   {
      return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
   }

   public static byte[] toBytes(String text) { return getBytes(text); }

   public static byte[] stringToBytes(String text, String charset) { return getBytesInCharset(text, charset); }

   /**
    * The bytes of the text in the platform's default charset.
    */
   public static byte[] stringToBytesDefault(String text)
   {
      return text == null ? null : text.getBytes();
   }

   public static byte[] getBytesInCharset(String text, String charset)
   {
      try
      {
         return text == null ? null : text.getBytes(charset);
      }
      catch (UnsupportedEncodingException ex)
      {
         throw new IllegalArgumentException("Unsupported charset: " + charset, ex);
      }
   }

   /**
    * The UTF-8 text of count bytes of data, starting at offset.
    */
   public static String decodeRange(byte[] data, int offset, int count)
   {
      return new String(data, offset, count, StandardCharsets.UTF_8);
   }

   /**
    * The UTF-8 text of the bytes; null gives null.
    */
   public static String decode(byte[] data)
   {
      return data == null ? null : decodeRange(data, 0, data.length);
   }

   public static String bytesToString(byte[] data) { return decode(data); }

   /**
    * The text of the bytes in the named charset.
    */
   public static String bytesToString(byte[] data, String charset) { return decodeInCharset(data, charset); }

   /**
    * The text of the bytes in the platform's default charset.
    */
   public static String bytesToStringDefault(byte[] data)
   {
      return data == null ? null : new String(data);
   }

   public static String decodeInCharset(byte[] data, String charset)
   {
      try
      {
         return data == null ? null : new String(data, charset);
      }
      catch (UnsupportedEncodingException ex)
      {
         throw new IllegalArgumentException("Unsupported charset: " + charset, ex);
      }
   }

   public static String join(String[] items, String separator)
   {
      return String.join(separator, items);
   }

   public static String toBase64(byte[] data)
   {
      return Base64.getEncoder().encodeToString(data);
   }

   /**
    * The digest of the data; HASH_MD5 is the one digest asked for by id.
    */
   public static byte[] hash(int algorithm, byte[] data)
   {
      if (algorithm != HASH_MD5)
         throw new IllegalArgumentException("Unsupported hash algorithm: " + algorithm);
      try
      {
         return MessageDigest.getInstance("MD5").digest(data);
      }
      catch (NoSuchAlgorithmException ex)
      {
         throw new IllegalStateException(ex.getMessage(), ex);
      }
   }

   /**
    * The PEM form of DER bytes: Base64 in lines of 64 characters between BEGIN and END lines that
    * carry the label.
    */
   public static byte[] encodeWithLabel(byte[] der, String label)
   {
      String body = Base64.getMimeEncoder(64, new byte[] { '\r', '\n' }).encodeToString(der);
      String pem = PEM_BEGIN + label + "-----\r\n" + body + "\r\n-----END " + label + "-----\r\n";
      return pem.getBytes(StandardCharsets.US_ASCII);
   }

   /**
    * Whether the bytes hold a PEM block rather than DER.
    */
   public static boolean isEncoded(byte[] data)
   {
      if (data == null)
         return false;
      return new String(data, StandardCharsets.US_ASCII).trim().startsWith(PEM_BEGIN);
   }

   /**
    * The text of PEM bytes.
    */
   public static String encodedToString(byte[] data)
   {
      return new String(data, StandardCharsets.US_ASCII);
   }
}
