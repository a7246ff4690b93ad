package GardeZa;

import java.text.NumberFormat;
import java.util.Hashtable;

public class StringUtil2
{
   public final static String UTF8 = "utf-8";

   /**
    * A null string and a zero-length string are both treated as empty.
    */
   public static boolean isEmpty(final String sr)
   {
      return sr == null || sr.length() <= 0;
   }

   public static byte[] getBytes(final String sr, final String charset)
      throws ApiException2
   {
      // Null in gives null out, not an exception.
      if (sr == null)
         return null;
      try
      {
         return sr.getBytes(charset);
      }
      catch (final Exception e)
      {
         throw new ApiException2("getBytes", ExceptionMessage.format(e));
      }
   }

   public static String toText(final byte value[], final String charset)
      throws ApiException2
   {
      if (value == null)
         return null;
      return toText(value, 0, value.length, charset);
   }

   public static String toText(final byte value[], int column, int type, final String charset)
      throws ApiException2
   {
      if (value == null)
         return null;
      try
      {
         // column and type are used as the offset and the length into value.
         return new String(value, column, type, charset);
      }
      catch (final Exception ex)
      {
         throw new ApiException2("getString", ExceptionMessage.format(ex));
      }
   }

   public static String normalizeUtf8(final String sr)
      throws ApiException2
   {
      // Despite its name, this returns the Base64 text of the UTF-8 bytes, and null or empty input
      // gives "".
      return base64Encode(StringUtil2.getBytes(sr, UTF8));
   }

   public static String base64Encode(final byte value[])
      throws ApiException2
   {
      if (value == null || value.length <= 0)
         return "";
      try
      {
         return StringUtil.encodeBase64(value);
      }
      catch (final Exception ex)
      {
         throw new ApiException2("Base64Encode", ex.getMessage());
      }
   }

   public static int parseIntOr(final String sr, final int default0)
      throws ApiException2
   {
      if (isEmpty(sr))
         return default0;
      try
      {
         // The parse is locale dependent and stops at the first character it cannot use, so
         // "12abc" gives 12 and "3.9" gives 3.
         final NumberFormat format = NumberFormat.getInstance();
         final Number value = format.parse(sr);
         return value.intValue();
      }
      catch (final Exception e)
      {
         throw new ApiException2("getValueAsInt", "Error parsing int value [" + sr + "].");
      }
   }

   public static boolean parseBoolOr(final String sr, final boolean default0)
      throws ApiException2
   {
      if (isEmpty(sr))
         return default0;
      // Matching ignores case and surrounding spaces; any value outside the listed words throws.
      final String sr2 = sr.trim().toLowerCase();
      if (sr2.equals("1") || sr2.equals("y") || sr2.equals("yes") || sr2.equals("true"))
         return true;
      if (sr2.equals("0") || sr2.equals("n") || sr2.equals("no") || sr2.equals("false"))
         return false;
      throw new ApiException2("getValueAsBool", "Error parsing boolean value [" + sr2 + "].");
   }

   public static String defaultIfEmpty(final String sr, final String default0)
   {
      if (isEmpty(sr))
         return default0;
      return sr;
   }

   public static DateValue parseOr(final String sr, final DateValue default0)
   {
      try
      {
         // Any parse failure, including on null input, returns the default.
         return DateValue.parse(sr);
      }
      catch (final Exception ex)
      {
         return default0;
      }
   }

   private static Hashtable xmlEntities = null;

   public static String escapeXml(String xml)
   {
      // The map is built lazily without synchronization, and its keys are char codes held as
      // strings.
      if (xmlEntities == null)
      {
         xmlEntities = new Hashtable();
         xmlEntities.put(String.valueOf((int) '\''), "&apos;");
         xmlEntities.put(String.valueOf((int) '\"'), "&quot;");
         xmlEntities.put(String.valueOf((int) '&'), "&amp;");
         xmlEntities.put(String.valueOf((int) '<'), "&lt;");
         xmlEntities.put(String.valueOf((int) '>'), "&gt;");
      }
      final StringBuffer sb = new StringBuffer();
      // A null xml throws NullPointerException.
      for (int i = 0; i < xml.length(); i++)
      {
         final char ch = xml.charAt(i);
         if (xmlEntities.containsKey("" + (int) ch))
            sb.append(xmlEntities.get("" + (int) ch));
         else
            sb.append(ch);
      }
      return sb.toString();
   }

}
