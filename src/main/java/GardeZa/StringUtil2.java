/*
 * Gathers static string helpers on top of StringUtil. These cover charset conversion that wraps
 * failures in ApiException2, Base64 encoding, lenient parsing with defaults, XML escaping, path
 * and name helpers, and one-line aliases that forward to inherited methods. Every method keeps no
 * state of its own except escapeXml, which fills a shared entity table on its first call.
 */
package GardeZa;

import java.text.NumberFormat;
import java.util.Hashtable;

public class StringUtil2 extends StringUtil
{
   public final static String UTF8 = "utf-8";

   public static boolean isEmpty(final String sr)
   {
      return sr == null || sr.length() <= 0;
   }

   public static byte[] getBytes(final String sr, final String charset)
      throws ApiException2
   {
      if (sr == null)
         return null;
      try
      {
         // A null string returns null above; an unknown charset name throws
         // UnsupportedEncodingException, which is reported as ApiException2.
         return sr.getBytes(charset);
      }
      catch (final Exception e)
      {
         throw new ApiException2("getBytes", describe(e));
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
         // column is used as the start offset and type as the byte count, so a range outside the
         // array or an unknown charset becomes ApiException2.
         return new String(value, column, type, charset);
      }
      catch (final Exception ex)
      {
         throw new ApiException2("getString", describe(ex));
      }
   }

   /** The text of a value; null stays null. */
   public static String toText(final Object value)
   {
      return value == null ? null : value.toString();
   }

   public static String base64EncodeUtf8(final String sr)
      throws ApiException2
   {
      // This returns the Base64 text of the UTF-8 bytes, and null or empty input
      // gives "".
      return base64Encode(StringUtil2.getBytes(sr, UTF8));
   }

   public static String base64Encode(final byte value[])
      throws ApiException2
   {
      // Null and zero-length arrays both give "", so the encoder only ever receives non-empty
      // input.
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
         // The default locale's NumberFormat reads a leading number and ignores what follows, and
         // intValue truncates. So "12abc" gives 12 and "3.9" gives 3, while text with no leading
         // number throws ApiException2.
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
      // The words are compared after trim and lower-casing, so " Yes " gives true. Whitespace-only
      // text is not empty to isEmpty, so it trims to "" and throws.
      final String sr2 = sr.trim().toLowerCase();
      if (sr2.equals("1") || sr2.equals("y") || sr2.equals("yes") || sr2.equals("true"))
         return true;
      if (sr2.equals("0") || sr2.equals("n") || sr2.equals("no") || sr2.equals("false"))
         return false;
      throw new ApiException2("getValueAsBool", "Error parsing boolean value [" + sr2 + "].");
   }

   public static String defaultIfEmpty(final String sr, final String default0)
   {
      // Both null and "" fall back to the default, while whitespace counts as text.
      if (isEmpty(sr))
         return default0;
      return sr;
   }

   public static DateValue parseOr(final String sr, final DateValue default0)
   {
      try
      {
         // Any exception from DateValue.parse yields the default instead of propagating.
         return DateValue.parse(sr);
      }
      catch (final Exception ex)
      {
         return default0;
      }
   }

   /**
    * Keyed by each character's code written as a decimal string and filled on the first escapeXml
    * call.
    */
   private static Hashtable xmlEntities = null;

   public static String escapeXml(String xml)
   {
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
      for (int i = 0; i < xml.length(); i++)
      {
         final char ch = xml.charAt(i);
         // Only the five markup characters are replaced, so a<b & "c" becomes a&lt;b &amp;
         // &quot;c&quot;. A null argument throws NullPointerException at xml.length().
         if (xmlEntities.containsKey("" + (int) ch))
            sb.append(xmlEntities.get("" + (int) ch));
         else
            sb.append(ch);
      }
      return sb.toString();
   }

   public static String functionNameOf(final Object o) { return nameOf(o); }

   public static String defaultString(final String sr, final String default0) { return defaultIfNull(sr, default0); }

   public static String toStringOrDefault(final String sr, final String default0) { return defaultIfNull(sr, default0); }

   public static boolean sameValue(final String a, final String b) { return equalsIgnoreCase(a, b); }

   public static boolean sameAlias(final String a, final String b) { return equalsIgnoreCase(a, b); }

   public static void copyInto(final ConnectionSettings4 from, final ConnectionSettings4 to, final boolean overwrite) throws ApiException2 { applyOptions(from, to, overwrite); }

   /**
    * Compares both sides in lower case; null text gives false, but a null prefix throws
    * NullPointerException.
    */
   public static boolean matchesPrefix(final String prefix, final String sr) { return sr != null && sr.toLowerCase().startsWith(prefix.toLowerCase()); }

   public static String normalizeIdentifier(final String name, final boolean eachPart) { return normalizeName(name, eachPart); }

   public static String replaceText(final String sr, final String search, final String replacement) { return replace(sr, search, replacement); }

   public static String trimLeft(final String sr)
   {
      if (sr == null)
         return null;
      int i = 0;
      // Skips only leading characters for which Character.isWhitespace is true, so "  ab " gives
      // "ab " and all-whitespace text gives "".
      while (i < sr.length() && Character.isWhitespace(sr.charAt(i)))
         i++;
      return sr.substring(i);
   }

   /**
    * Pattern.quote wraps the text so its regex metacharacters match literally.
    */
   public static String quoteRegex(final String sr) { return java.util.regex.Pattern.quote(sr); }

   public static String redact(final String connectionString) { return maskConnectionString(connectionString, false); }

   public static String[] splitPath(final String sr, final boolean trim, final char separator) { return split(sr, trim, separator); }

   public static String[] splitPath(final String sr, final boolean trim, final char separator, final boolean skipEmpty) { return split(sr, trim, separator, skipEmpty, false); }

   /**
    * An index in a path such as "2" of "[2"; "last()" is not a number and throws.
    */
   public static int parseIndex(final String sr) { return toInt(sr); }

   public static double parseNumber(final String sr, final double default0) { return toDouble(sr, default0); }

   /**
    * Joins the items with the separator; with quote each item is put in double quotes.
    */
   public static String join(final String separator, final String[] items, final boolean quote) { return join(java.util.Arrays.asList(items), separator, quote); }

   public static String[] sort(final String[] items)
   {
      // Sorts a copy in natural String order, which puts upper case before lower case ("B" before
      // "a"), and leaves the input array as it was.
      final String[] sorted = items.clone();
      java.util.Arrays.sort(sorted);
      return sorted;
   }

   public static boolean exists(final String path) { return pathExists(path); }

   /**
    * Throws when the path names neither a file nor a directory; a directory need not hold entries
    * that match the pattern.
    */
   public static void checkExists(final String path, final String pattern)
      throws ApiException2
   {
      if (!pathExists(path))
         throw new ApiException2("checkExists", "The path [" + path + "] does not exist.");
   }

   /**
    * Replaces the prefix of the text, when it starts with it, by the replacement.
    */
   public static String trimPrefix(final String sr, final String prefix, final String replacement)
   {
      // The prefix match is case-sensitive, and an empty prefix returns the text unchanged. For
      // example, ("abc.txt", "ab", "x") gives "xc.txt".
      if (sr == null || isEmpty(prefix) || !sr.startsWith(prefix))
         return sr;
      return replacement + sr.substring(prefix.length());
   }

   public static String getParent(final String path) { return getDirectory(path); }

   public static String getParentPath(final String path) { return getDirectory(path); }

   /**
    * A text with a scheme ("http://", "ftp://" and the like) is a URL.
    */
   public static boolean isUrl(final String sr) { return getScheme(sr).length() > 0; }

   public static String getScriptName(final TableAccessor context, final String name) { return StringUtil.toTableName(context, name); }

   public static String getObjectName(final TableAccessor context, final String name) { return StringUtil.toDisplayName(context, name); }

   /**
    * A name that does not read as an attribute name (StringUtil3.lookupNamespace) made into one:
    * each '#' is escaped ("_x0023_"), so the name is no longer taken for "name#index".
    */
   public static String prefixKey(final String name)
   {
      StringBuilder sb = new StringBuilder(name.length());
      for (int i = 0; i < name.length(); i++)
      {
         char c = name.charAt(i);
         // Only '#' goes through the inherited escapeChar and every other character is copied as
         // is; a null name throws NullPointerException.
         if (c == '#')
            sb.append(escapeChar(c));
         else
            sb.append(c);
      }
      return sb.toString();
   }

}
