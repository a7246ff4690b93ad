package LanneTro;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Static helpers for text: emptiness and comparison, parsing with defaults, splitting and joining,
 * escaping and encoding, exception messages, and the file and path helpers the engine reads
 * settings and scripts with. Null input is accepted wherever a default can be given.
 */
public class StringUtil {

    public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

    public static final String lineSeparator = LINE_SEPARATOR;

    /** The locale whose number form is read independent of the machine's settings. */
    public static final Locale INVARIANT = Locale.ROOT;

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    // ---------------------------------------------------------------- emptiness and defaults

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(String s) { return isNullOrEmpty(s); }

    /** True for null, empty, or only whitespace. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean hasText(String s) { return !isBlank(s); }

    public static String defaultIfNull(String s, String dflt) {
        return s == null ? dflt : s;
    }

    public static String orDefault(String s, String dflt) { return defaultIfNull(s, dflt); }

    public static String nullToEmpty(String s, String dflt) { return defaultIfNull(s, dflt); }

    public static String nullToDefault(String s, String dflt) { return defaultIfNull(s, dflt); }

    public static String ifNull(String s, String dflt) { return defaultIfNull(s, dflt); }

    public static String coalesce(String s, String dflt) { return defaultIfNull(s, dflt); }

    /** The default stands in for a null or empty value. */
    public static String defaultIfEmpty(String s, String dflt) {
        return isNullOrEmpty(s) ? dflt : s;
    }

    public static String valueOrDefault(String s, String dflt) { return defaultIfEmpty(s, dflt); }

    /** Trims the text; an empty result gives null. */
    public static String trimToNull(String s) {
        String t = normalize(s);
        return isNullOrEmpty(t) ? null : t;
    }

    // ---------------------------------------------------------------- comparison

    /** Case-insensitive; two nulls are equal, one null is not. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isEqual(String a, String b) { return equalsIgnoreCase(a, b); }

    public static boolean areEqual(String a, String b) { return equalsIgnoreCase(a, b); }

    public static boolean textEquals(String a, String b) { return equalsIgnoreCase(a, b); }

    public static boolean sameText(String a, String b) { return equalsIgnoreCase(a, b); }

    public static boolean isSameText(String a, String b) { return equalsIgnoreCase(a, b); }

    public static boolean isSame(String a, String b) { return equalsIgnoreCase(a, b); }

    public static boolean matches(String a, String b) { return equalsIgnoreCase(a, b); }

    public static boolean matchesIgnoreCase(String a, String b) { return equalsIgnoreCase(a, b); }

    public static boolean equalsKey(String a, String b) { return equalsIgnoreCase(a, b); }

    public static boolean equalsStrings(String a, String b) { return equalsIgnoreCase(a, b); }

    /** Names (of tables, columns, aliases, functions, properties) compare without regard to case. */
    public static boolean namesEqual(String a, String b) { return equalsIgnoreCase(a, b); }

    public static boolean equalsName(String a, String b) { return namesEqual(a, b); }

    public static boolean nameEquals(String a, String b) { return namesEqual(a, b); }

    public static boolean matchesName(String a, String b) { return namesEqual(a, b); }

    public static boolean sameName(String a, String b) { return namesEqual(a, b); }

    public static boolean isSameName(String a, String b) { return namesEqual(a, b); }

    public static boolean isSameAlias(String a, String b) { return namesEqual(a, b); }

    public static boolean namesMatch(String a, String b) { return namesEqual(a, b); }

    public static boolean isFunctionNamed(String a, String b) { return namesEqual(a, b); }

    /** Case-sensitive; two nulls are equal. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean nullSafeEquals(String a, String b) { return equals(a, b); }

    public static boolean equalsNullSafe(String a, String b) { return equals(a, b); }

    public static boolean containsIgnoreCase(String s, String part) {
        if (s == null || part == null)
            return false;
        return s.toLowerCase().contains(part.toLowerCase());
    }

    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    public static boolean startsWithIgnoreCase(String s, String prefix) {
        return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * Turns a LIKE pattern ('%' any run, '_' one character) into the '*' and '?' form of
     * WildcardMatcher; a backslash makes the next character literal.
     */
    public static String likeToGlob(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < pattern.length())
                sb.append(pattern.charAt(++i));
            else if (c == '%')
                sb.append('*');
            else if (c == '_')
                sb.append('?');
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /** Matches the text against a LIKE pattern, without regard to case. */
    public static boolean matchesLike(String pattern, String text) {
        if (pattern == null || text == null)
            return false;
        return WildcardMatcher.matchIgnoreCase(text, likeToGlob(pattern));
    }

    /**
     * Reads a LIKE filter: returns true when it holds an unescaped '%' or '_' (a real pattern), or
     * when there is no filter, so that no exact name is taken from it (its callers test the filter
     * for null after this). Otherwise the output, when given, receives the literal name with its
     * escapes removed.
     */
    public static boolean tryUnquote(String filter, StringBuilder output) {
        if (output != null)
            output.setLength(0);
        if (filter == null)
            return true;
        for (int i = 0; i < filter.length(); i++) {
            char c = filter.charAt(i);
            if (c == '\\' && i + 1 < filter.length()) {
                c = filter.charAt(++i);
            } else if (c == '%' || c == '_') {
                return true;
            }
            if (output != null)
                output.append(c);
        }
        return false;
    }

    // ---------------------------------------------------------------- case and trimming

    public static String toLowerCase(String s) {
        return s == null ? null : s.toLowerCase(Locale.ENGLISH);
    }

    public static String toLower(String s) { return toLowerCase(s); }

    public static String normalizeKey(String s) { return toLowerCase(s); }

    public static String normalizeQuery(String s) { return toLowerCase(s); }

    public static String toUpperCase(String s) {
        return s == null ? null : s.toUpperCase(Locale.ENGLISH);
    }

    public static String toUpper(String s) { return toUpperCase(s); }

    /** Trims surrounding whitespace; null stays null. */
    public static String normalize(String s) {
        return s == null ? null : s.trim();
    }

    public static String trim(String s) { return normalize(s); }

    public static String normalizeText(String s) { return normalize(s); }

    public static String normalizeValue(String s) { return normalize(s); }

    public static String ltrim(String s) {
        if (s == null)
            return null;
        int start = 0;
        while (start < s.length() && Character.isWhitespace(s.charAt(start)))
            start++;
        return s.substring(start);
    }

    public static String rtrim(String s) {
        if (s == null)
            return null;
        int end = s.length();
        while (end > 0 && Character.isWhitespace(s.charAt(end - 1)))
            end--;
        return s.substring(0, end);
    }

    /** Strips one pair of enclosing brackets, double quotes or back quotes from a name. */
    public static String normalizeName(String name) {
        return normalizeName(name, false);
    }

    public static String toPropertyName(String name) { return normalizeName(name); }

    /**
     * Strips the enclosing brackets or quotes of a name; with eachPart, of every dot-separated
     * part of a qualified name.
     */
    public static String normalizeName(String name, boolean eachPart) {
        if (name == null)
            return null;
        if (!eachPart)
            return unquote(name.trim());
        String[] parts = split(name, false, '.', false, true);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0)
                sb.append('.');
            sb.append(unquote(parts[i].trim()));
        }
        return sb.toString();
    }

    /**
     * The name of the object a query names, as its script file is named: the last part of the
     * qualified name, without its quotes. The store is the caller's runtime and is not read.
     */
    public static String getObjectName(TokenStore store, String name) {
        if (name == null)
            return null;
        String[] parts = split(name, false, '.', false, true);
        if (parts.length == 0)
            return name;
        return unquote(parts[parts.length - 1].trim());
    }

    /** The name as the query gives it, each part without its quotes, for messages. */
    public static String getDisplayName(TokenStore store, String name) {
        return normalizeName(name, true);
    }

    /**
     * Removes one pair of enclosing quotes ('"', '\'', '`' or '[' ']'); a doubled closing quote
     * inside stands for one.
     */
    public static String unquote(String s) {
        if (s == null || s.length() < 2)
            return s;
        char first = s.charAt(0);
        char last = s.charAt(s.length() - 1);
        char close;
        if (first == '[')
            close = ']';
        else if (first == '"' || first == '\'' || first == '`')
            close = first;
        else
            return s;
        if (last != close)
            return s;
        String inner = s.substring(1, s.length() - 1);
        return inner.replace("" + close + close, "" + close);
    }

    /** Unquotes a name; with trim, the surrounding whitespace goes first. */
    public static String unquote(String s, boolean trim) {
        return unquote(trim ? normalize(s) : s);
    }

    /** A name that does not start with a letter or '_', or holds other than letters, digits and '_'. */
    public static boolean isInvalidName(String name) {
        if (isNullOrEmpty(name))
            return true;
        if (!Character.isLetter(name.charAt(0)) && name.charAt(0) != '_')
            return true;
        for (int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_')
                return true;
        }
        return false;
    }

    /**
     * A Java identifier from a type name: the simple name with a lower-case first letter, each
     * character that cannot stand in an identifier replaced with '_'.
     */
    public static String toIdentifier(String type) {
        String name = type.substring(type.lastIndexOf('.') + 1);
        StringBuilder sb = new StringBuilder(name.length() + 1);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(Character.isJavaIdentifierPart(c) ? c : '_');
        }
        if (sb.length() == 0 || !Character.isJavaIdentifierStart(sb.charAt(0)))
            sb.insert(0, '_');
        sb.setCharAt(0, Character.toLowerCase(sb.charAt(0)));
        return sb.toString();
    }

    // ---------------------------------------------------------------- escaping

    /** Doubles the double quotes of a name, for a quoted identifier. */
    public static String escape(String s) {
        return s == null ? null : s.replace("\"", "\"\"");
    }

    /**
     * A name that does not read as an attribute name (NameUtils.findParam) made into one: each '#'
     * is escaped ("_x0023_"), so the name is no longer taken for "name#index".
     */
    public static String toInputName(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '#')
                sb.append(String.format("_x%04X_", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /** Encloses a name in double quotes, doubling the quotes inside. */
    public static String escapeName(String name) {
        if (name == null)
            return null;
        return "\"" + escape(name) + "\"";
    }

    /**
     * Escapes a text for a JSON string: quotes, backslashes and control characters.
     */
    public static String jsonEscape(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20)
                        sb.append("\\u").append(toHex(c, 4, true));
                    else
                        sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Encloses a text in double quotes, escaping it as a JSON string; null gives "null". */
    public static String quote(String s) {
        if (s == null)
            return "null";
        return "\"" + jsonEscape(s) + "\"";
    }

    public static String toJsonString(String s) { return quote(s); }

    /**
     * Escapes a text for a JavaScript string: as JSON, and single quotes too; with padQuotes the
     * result is enclosed in double quotes.
     */
    public static String jsEscape(String s, boolean padQuotes) {
        String escaped = jsonEscape(defaultIfNull(s, "")).replace("'", "\\'");
        return padQuotes ? "\"" + escaped + "\"" : escaped;
    }

    /**
     * Reads the escapes of a JSON or script string (\\n, \\t, \\uXXXX and the like); an unknown
     * escape keeps the character after the backslash.
     */
    public static String unescape(String s) {
        if (s == null || s.indexOf('\\') < 0)
            return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                sb.append(c);
                continue;
            }
            char n = s.charAt(++i);
            switch (n) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    if (i + 4 < s.length()) {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else {
                        sb.append(n);
                    }
                    break;
                default: sb.append(n);
            }
        }
        return sb.toString();
    }

    /**
     * Doubles the quotes of a CSV field and wraps it in quotes when it holds the separator, a
     * quote or a line break.
     */
    public static String csvEscape(String s) {
        if (s == null)
            return "";
        if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0)
            return s;
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    /** Encodes the XML special characters; with quotes also '"' and '\''. */
    public static String xmlEncode(String s, boolean quotes) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"':
                    sb.append(quotes ? "&quot;" : "\"");
                    break;
                case '\'':
                    sb.append(quotes ? "&apos;" : "'");
                    break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Reads the named entities of XML and HTML and the numeric ones (&#65; &#x41;). */
    public static String htmlDecode(String s) {
        if (s == null || s.indexOf('&') < 0)
            return s;
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int end = c == '&' ? s.indexOf(';', i) : -1;
            if (end > i + 1) {
                String entity = s.substring(i + 1, end);
                String decoded = null;
                if (entity.equals("amp")) decoded = "&";
                else if (entity.equals("lt")) decoded = "<";
                else if (entity.equals("gt")) decoded = ">";
                else if (entity.equals("quot")) decoded = "\"";
                else if (entity.equals("apos")) decoded = "'";
                else if (entity.equals("nbsp")) decoded = "\u00a0";
                else if (entity.startsWith("#x") || entity.startsWith("#X")) {
                    int code = toInt(entity.substring(2), -1, 16);
                    decoded = code < 0 ? null : new String(Character.toChars(code));
                } else if (entity.startsWith("#")) {
                    int code = toInt(entity.substring(1), -1);
                    decoded = code < 0 ? null : new String(Character.toChars(code));
                }
                if (decoded != null) {
                    sb.append(decoded);
                    i = end + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /** Replaces every character of the text that is not in keep with the mask. */
    public static String mask(String s, String keep, String mask) {
        if (isNullOrEmpty(s))
            return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
            sb.append(keep.indexOf(s.charAt(i)) >= 0 ? String.valueOf(s.charAt(i)) : mask);
        return sb.toString();
    }

    /**
     * Masks the values of the password-like keys of a connection string (Password, PWD and keys
     * ending in "Secret" or "Token"); with all, every value.
     */
    public static String maskSecret(String connectionString, boolean all) {
        if (isNullOrEmpty(connectionString))
            return connectionString;
        String[] pairs = split(connectionString, false, ';', true, true);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            String key = (eq < 0 ? pairs[i] : pairs[i].substring(0, eq)).trim().toLowerCase();
            if (eq >= 0 && (all || key.equals("password") || key.equals("pwd")
                    || key.endsWith("secret") || key.endsWith("token")))
                sb.append(pairs[i], 0, eq).append("=").append("********").append(';');
            else
                sb.append(pairs[i]).append(';');
        }
        return sb.toString();
    }

    /** The value of a connection property, masked when the key is one of the secret names. */
    public static String maskValue(String key, String value, String[] secretNames) {
        if (isNullOrEmpty(value) || key == null || secretNames == null)
            return value;
        for (int i = 0; i < secretNames.length; i++)
            if (key.equalsIgnoreCase(secretNames[i]))
                return "********";
        return value;
    }

    // ---------------------------------------------------------------- replacing and formatting

    /** Replaces every occurrence of the literal search text; null text stays null. */
    public static String replace(String s, String search, String replacement) {
        if (s == null || isNullOrEmpty(search))
            return s;
        return s.replace(search, replacement == null ? "" : replacement);
    }

    /** Replaces every match of the regular expression. */
    public static String replaceAll(String s, String regex, String replacement) {
        if (s == null)
            return null;
        return s.replaceAll(regex, replacement);
    }

    public static String replacePattern(String s, String regex, String replacement) { return replaceAll(s, regex, replacement); }

    /**
     * Puts the arguments in the place holders {0}, {1} ... of the pattern; a holder without an
     * argument stays as it is.
     */
    public static String format(String pattern, String... args) {
        if (pattern == null || args == null)
            return pattern;
        StringBuilder sb = new StringBuilder(pattern.length() + 32);
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int close = c == '{' ? pattern.indexOf('}', i) : -1;
            if (close > i + 1) {
                int n = toInt(pattern.substring(i + 1, close), -1);
                if (n >= 0 && n < args.length) {
                    sb.append(args[n]);
                    i = close + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    public static String formatText(String pattern, String[] args) { return format(pattern, args); }

    public static String formatMessage(String pattern, String[] args) { return format(pattern, args); }

    public static String formatArgs(String pattern, String[] args) { return format(pattern, args); }

    /**
     * Writes rows (each a Vector of values) as delimited lines, quoting a value that holds the
     * delimiter, a quote or a line break; with quoteAll every value is quoted.
     */
    public static String formatRows(Vector rows, String delimiter, boolean quoteAll) {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < rows.size(); r++) {
            Vector row = (Vector) rows.get(r);
            for (int i = 0; i < row.size(); i++) {
                if (i > 0)
                    sb.append(delimiter);
                String v = row.get(i) == null ? "" : row.get(i).toString();
                if (quoteAll || v.indexOf(delimiter) >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0)
                    sb.append('"').append(v.replace("\"", "\"\"")).append('"');
                else
                    sb.append(v);
            }
            sb.append(LINE_SEPARATOR);
        }
        return sb.toString();
    }

    public static String valueOf(int i) { return Integer.toString(i); }

    public static String intToString(int i) { return valueOf(i); }

    public static String formatInteger(int i) { return valueOf(i); }

    public static String longToString(long l) { return Long.toString(l); }

    public static String toStringValue(long l) { return longToString(l); }

    /** A whole number prints without a fraction, any other value in its shortest plain form. */
    public static String formatDouble(double d) {
        if (Double.isNaN(d) || Double.isInfinite(d))
            return Double.toString(d);
        if (d == Math.rint(d) && Math.abs(d) < 1e15)
            return Long.toString((long) d);
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    public static String formatNumber(double d) { return formatDouble(d); }

    public static String formatDecimal(BigDecimal d) {
        if (d == null)
            return null;
        if (d.signum() == 0)
            return "0";
        return d.stripTrailingZeros().toPlainString();
    }

    public static String asString(Object o) {
        return o == null ? null : o.toString();
    }

    // ---------------------------------------------------------------- parsing

    /** Digits with an optional sign. */
    public static boolean isWholeNumber(String s) {
        if (isNullOrEmpty(s))
            return false;
        int start = s.charAt(0) == '-' || s.charAt(0) == '+' ? 1 : 0;
        return start < s.length() && isDigits(s.substring(start));
    }

    /** Only the digits 0 to 9, at least one. */
    public static boolean isDigits(String s) {
        if (isNullOrEmpty(s))
            return false;
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) < '0' || s.charAt(i) > '9')
                return false;
        return true;
    }

    public static boolean isNumeric(String s) { return isNumeric(s, false); }

    /** Digits with an optional sign; with allowDecimal also one decimal point. */
    public static boolean isNumeric(String s, boolean allowDecimal) {
        if (isNullOrEmpty(s))
            return false;
        boolean digit = false;
        boolean point = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c))
                digit = true;
            else if ((c == '-' || c == '+') && i == 0)
                continue;
            else if (c == '.' && allowDecimal && !point)
                point = true;
            else
                return false;
        }
        return digit;
    }

    /** Throws NumberFormatException when the trimmed text is no integer. */
    public static int toInt(String s) {
        return Integer.parseInt(s.trim());
    }

    public static int parseInt(String s) { return toInt(s); }

    public static int parseIndex(String s) { return toInt(s); }

    /** The default stands in for a null, empty or unparsable value. */
    public static int toInt(String s, int dflt) {
        return toInt(s, dflt, 10);
    }

    private static int toInt(String s, int dflt, int radix) {
        if (isBlank(s))
            return dflt;
        try {
            return Integer.parseInt(s.trim(), radix);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public static int parseInt(String s, int dflt) { return toInt(s, dflt); }

    public static int parseIntOr(String s, int dflt) { return toInt(s, dflt); }

    public static int parseIntOrDefault(String s, int dflt) { return toInt(s, dflt); }

    /**
     * The integer a setting holds; a value that is no integer is an error of the component (for
     * example "http") that reads the setting.
     */
    public static int getIntParam(TokenStore settings, String name, String component) throws FunctionException {
        String value = settings.getStringValue(name);
        try {
            return toInt(value);
        } catch (NumberFormatException | NullPointerException e) {
            throw new FunctionException(component, "Invalid value for the " + name + " setting: " + value + ".");
        }
    }

    public static int toIntOrDefault(String s, int dflt) { return toInt(s, dflt); }

    public static long toLong(String s, long dflt) {
        if (isBlank(s))
            return dflt;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public static long parseLong(String s, long dflt) { return toLong(s, dflt); }

    public static double toDouble(String s, double dflt) {
        if (isBlank(s))
            return dflt;
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public static double parseDouble(String s, double dflt) { return toDouble(s, dflt); }

    public static double parseDoubleOr(String s, double dflt) { return toDouble(s, dflt); }

    public static float toFloat(String s, float dflt) { return (float) toDouble(s, dflt); }

    public static float parseFloat(String s, float dflt) { return toFloat(s, dflt); }

    public static BigDecimal toDecimal(String s, BigDecimal dflt) {
        if (isBlank(s))
            return dflt;
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public static BigDecimal parseDecimal(String s, BigDecimal dflt) { return toDecimal(s, dflt); }

    /**
     * Parses a number in the locale's form; the default stands in for a null, empty or
     * unparsable value and for text left over after the number.
     */
    private static Number parseLocalized(String s, Number dflt, Locale locale) {
        if (isBlank(s))
            return dflt;
        String text = s.trim();
        ParsePosition pos = new ParsePosition(0);
        Number n = NumberFormat.getInstance(locale == null ? Locale.getDefault() : locale).parse(text, pos);
        return n == null || pos.getIndex() != text.length() ? dflt : n;
    }

    /**
     * As parseLocalized, but text that is not a number in the locale's form is refused: callers
     * such as TypeConverter catch the FunctionException to try "true"/"false".
     */
    private static Number parseLocalizedStrict(String s, Number dflt, Locale locale) throws FunctionException {
        Number n = parseLocalized(s, null, locale);
        if (n == null && !isBlank(s))
            throw new FunctionException("FormatException", "Input string was not in a correct format.");
        return n == null ? dflt : n;
    }

    public static int toInt(String s, int dflt, Locale locale) throws FunctionException { return parseLocalizedStrict(s, dflt, locale).intValue(); }

    public static int parseInt(String s, int dflt, Locale locale) { return parseLocalized(s, dflt, locale).intValue(); }

    public static long toLong(String s, long dflt, Locale locale) throws FunctionException { return parseLocalizedStrict(s, dflt, locale).longValue(); }

    public static long parseLong(String s, long dflt, Locale locale) { return parseLocalized(s, dflt, locale).longValue(); }

    public static short toShort(String s, short dflt, Locale locale) throws FunctionException { return parseLocalizedStrict(s, dflt, locale).shortValue(); }

    public static byte toByte(String s, byte dflt, Locale locale) { return parseLocalized(s, dflt, locale).byteValue(); }

    public static byte toByte(String s, byte dflt) { return (byte) toInt(s, dflt); }

    public static double toDouble(String s, double dflt, Locale locale) { return parseLocalized(s, dflt, locale).doubleValue(); }

    public static double parseDouble(String s, double dflt, Locale locale) { return toDouble(s, dflt, locale); }

    public static float toFloat(String s, float dflt, Locale locale) { return parseLocalized(s, dflt, locale).floatValue(); }

    public static float parseFloat(String s, float dflt, Locale locale) { return toFloat(s, dflt, locale); }

    /**
     * "true", "yes", "on", "y" and "1" read as true, "false", "no", "off", "n" and "0" as false,
     * without regard to case; anything else gives the default.
     */
    public static boolean toBoolean(String s, boolean dflt) {
        if (isBlank(s))
            return dflt;
        String v = s.trim().toLowerCase();
        if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("y") || v.equals("1"))
            return true;
        if (v.equals("false") || v.equals("no") || v.equals("off") || v.equals("n") || v.equals("0"))
            return false;
        return dflt;
    }

    public static boolean parseBoolean(String s, boolean dflt) { return toBoolean(s, dflt); }

    public static boolean toBooleanOrDefault(String s, boolean dflt) { return toBoolean(s, dflt); }

    public static boolean getBooleanOrDefault(String s, boolean dflt) { return toBoolean(s, dflt); }

    /** The certificate store types by their numbers, as CertificateSettings names them. */
    private static final String[] CERT_STORE_TYPES = { "USER", "MACHINE", "PFXFILE", "PFXBLOB", "JKSFILE", "JKSBLOB",
            "PEMKEY_FILE", "PEMKEY_BLOB", "PUBLIC_KEY_FILE", "PUBLIC_KEY_BLOB", "SSHPUBLIC_KEY_BLOB", "P7BFILE",
            "P7BBLOB", "SSHPUBLIC_KEY_FILE", "PPKFILE", "PPKBLOB", "XMLFILE", "XMLBLOB" };

    /** The number of a certificate store type name, without regard to case; -1 for null or unknown. */
    public static int parseCertStoreType(String name) {
        for (int i = 0; name != null && i < CERT_STORE_TYPES.length; i++)
            if (CERT_STORE_TYPES[i].equalsIgnoreCase(name.trim()))
                return i;
        return -1;
    }

    // ---------------------------------------------------------------- dates

    /** Parses the value with the format, or with any known format when none is given. */
    public static Context3 parseDate(String s, Context3 parser, String format) throws FunctionException {
        return isNullOrEmpty(format) ? parser.parseAny(s) : parser.parseWithPattern(s, format);
    }

    public static Context3 parseDateInput(String s, Context3 parser, String format) throws FunctionException { return parseDate(s, parser, format); }

    public static Context3 toDateTime(String s, Context3 parser, String format) throws FunctionException { return parseDate(s, parser, format); }

    /**
     * The time from the second date to the first in the unit named ("millisecond", "second",
     * "minute", "hour" or "day"), truncated; an unknown unit counts milliseconds.
     */
    public static long dateDiff(java.util.Date end, java.util.Date start, String unit) {
        long ms = end.getTime() - start.getTime();
        String u = defaultIfNull(unit, "").toLowerCase();
        if (u.equals("second"))
            return ms / 1000L;
        if (u.equals("minute"))
            return ms / 60000L;
        if (u.equals("hour"))
            return ms / 3600000L;
        if (u.equals("day"))
            return ms / 86400000L;
        return ms;
    }

    /** A file time (100-nanosecond ticks since 1601); the default stands in for other text. */
    public static Context3 parseFileTime(String s, Context3 dflt) {
        return isWholeNumber(normalize(s)) ? new Context3(toLong(s, 0L), true) : dflt;
    }

    // ---------------------------------------------------------------- splitting and joining

    public static String[] split(String s, char separator) {
        return split(s, false, separator, false, false);
    }

    public static String[] splitOnChar(String s, char separator) { return split(s, separator); }

    public static String[] tokenize(String s, char separator) { return split(s, separator); }

    public static String[] split(String s, boolean trim, char separator) {
        return split(s, trim, separator, false, false);
    }

    public static String[] splitItems(String s, boolean trim, char separator) { return split(s, trim, separator); }

    public static String[] splitByChar(String s, boolean trim, char separator) { return split(s, trim, separator); }

    public static String[] split(String s, boolean trim, char separator, boolean skipEmpty) {
        return split(s, trim, separator, skipEmpty, false);
    }

    /** Splits on ',' and trims the parts. */
    public static String[] splitList(String s, boolean trim) {
        return split(s, trim, ',');
    }

    public static String[] splitList(String s, boolean trim, char separator, boolean skipEmpty, boolean honorQuotes) {
        return split(s, trim, separator, skipEmpty, honorQuotes);
    }

    /**
     * Splits a text on the separator. With trim the parts are trimmed, with skipEmpty empty parts
     * dropped, and with honorQuotes a separator inside double or single quotes does not split.
     * Null gives no parts.
     */
    public static String[] split(String s, boolean trim, char separator, boolean skipEmpty, boolean honorQuotes) {
        List<String> parts = new ArrayList<String>();
        if (s == null)
            return new String[0];
        StringBuilder current = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (honorQuotes && (c == '"' || c == '\'') && (quote == 0 || quote == c)) {
                quote = quote == 0 ? c : 0;
                current.append(c);
            } else if (quote == 0 && c == separator) {
                addPart(parts, current.toString(), trim, skipEmpty);
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        addPart(parts, current.toString(), trim, skipEmpty);
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Splits a text on any of the separator characters (none given: on whitespace and ','), as the
     * one-separator split does.
     */
    public static String[] split(String s, boolean trim, char[] separators, boolean skipEmpty, boolean honorQuotes) {
        List<String> parts = new ArrayList<String>();
        if (s == null)
            return new String[0];
        StringBuilder current = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (honorQuotes && (c == '"' || c == '\'') && (quote == 0 || quote == c)) {
                quote = quote == 0 ? c : 0;
                current.append(c);
            } else if (quote == 0 && isSeparator(c, separators)) {
                addPart(parts, current.toString(), trim, skipEmpty);
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        addPart(parts, current.toString(), trim, skipEmpty);
        return parts.toArray(new String[parts.size()]);
    }

    private static boolean isSeparator(char c, char[] separators) {
        if (separators.length == 0)
            return Character.isWhitespace(c) || c == ',';
        for (int i = 0; i < separators.length; i++)
            if (separators[i] == c)
                return true;
        return false;
    }

    private static void addPart(List<String> parts, String part, boolean trim, boolean skipEmpty) {
        if (trim)
            part = part.trim();
        if (!skipEmpty || part.length() > 0)
            parts.add(part);
    }

    public static String[] split(String s, String delimiter) { return split(s, false, delimiter, false); }

    public static String[] split(String s, boolean trim, String delimiter) { return split(s, trim, delimiter, false); }

    public static String[] splitText(String s, boolean trim, String delimiter, boolean skipEmpty) { return split(s, trim, delimiter, skipEmpty); }

    /**
     * Splits a text on every occurrence of the delimiter text; an empty delimiter gives the whole
     * text as one part. Null gives no parts.
     */
    public static String[] split(String s, boolean trim, String delimiter, boolean skipEmpty) {
        List<String> parts = new ArrayList<String>();
        if (s == null)
            return new String[0];
        if (isNullOrEmpty(delimiter)) {
            addPart(parts, s, trim, skipEmpty);
        } else {
            int start = 0;
            int at;
            while ((at = s.indexOf(delimiter, start)) >= 0) {
                addPart(parts, s.substring(start, at), trim, skipEmpty);
                start = at + delimiter.length();
            }
            addPart(parts, s.substring(start), trim, skipEmpty);
        }
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Splits a text on any of the separator characters; runs of separators give no empty parts.
     * With trim the parts are trimmed.
     */
    public static String[] tokenize(String s, boolean trim, String separators) {
        List<String> parts = new ArrayList<String>();
        if (s == null)
            return new String[0];
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (separators.indexOf(c) >= 0) {
                addPart(parts, current.toString(), trim, true);
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        addPart(parts, current.toString(), trim, true);
        return parts.toArray(new String[parts.size()]);
    }

    public static String join(String separator, String[] items) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0)
                sb.append(separator);
            sb.append(items[i]);
        }
        return sb.toString();
    }

    public static <K> Enumeration<K> keys(Map<K, ?> map) {
        return Collections.enumeration(map.keySet());
    }

    public static <K> Enumeration<K> keysOf(Map<K, ?> map) { return keys(map); }

    public static Vector toVector(String[] items) {
        Vector v = new Vector();
        Collections.addAll(v, (Object[]) items);
        return v;
    }

    // ---------------------------------------------------------------- exceptions and names

    /** The message of an exception, or its class name when it has none. */
    public static String describe(Throwable e) {
        if (e == null)
            return "";
        String msg = e.getMessage();
        return msg != null ? msg : e.getClass().getName();
    }

    public static String getMessage(Throwable e) { return describe(e); }

    public static String messageOf(Throwable e) { return describe(e); }

    public static String errorMessage(Throwable e) { return describe(e); }

    public static String errorText(Throwable e) { return describe(e); }

    public static String asString(Throwable e) { return describe(e); }

    public static String getErrorMessage(Throwable e) { return describe(e); }

    public static String describeError(Throwable e) { return describe(e); }

    public static String describeException(Throwable e) { return describe(e); }

    public static String exceptionToString(Throwable e) { return describe(e); }

    public static String getExceptionMessage(Throwable e) { return describe(e); }

    public static String formatException(Throwable e) { return describe(e); }

    /** The exception with its stack trace, as printStackTrace writes it. */
    public static String getStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /** The simple name of an object's class, by which functions and formatters report errors. */
    public static String nameOf(Object o) {
        String name = o.getClass().getName();
        return name.substring(Math.max(name.lastIndexOf('.'), name.lastIndexOf('$')) + 1);
    }

    public static String getName(Object o) { return nameOf(o); }

    public static String getClassName(Object o) { return nameOf(o); }

    public static String className(Object o) { return nameOf(o); }

    public static String simpleName(Object o) { return nameOf(o); }

    public static String getTypeName(Object o) { return nameOf(o); }

    public static String functionName(Object o) { return nameOf(o); }

    public static String functionNameOf(Object o) { return nameOf(o); }

    public static String getFunctionName(Object o) { return nameOf(o); }

    public static String formatterName(Object o) { return nameOf(o); }

    public static String getFormatterName(Object o) { return nameOf(o); }

    // ---------------------------------------------------------------- bytes and encodings

    /** UTF-8 bytes of a text; null gives null. */
    public static byte[] toBytes(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] getBytes(String s) { return toBytes(s); }

    public static byte[] toUtf8Bytes(String s) { return toBytes(s); }

    public static byte[] toBinary(String s) { return toBytes(s); }

    public static byte[] toBytesDefault(String s) { return toBytes(s); }

    /** Bytes in the named charset. */
    public static byte[] toBytes(String s, String charset) {
        return s.getBytes(Charset.forName(charset));
    }

    /** UTF-8 text of the bytes; null gives null. */
    public static String bytesToString(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    public static String toText(byte[] b) { return bytesToString(b); }

    public static String decodeBytes(byte[] b) { return bytesToString(b); }

    /** UTF-8 text of a part of the bytes. */
    public static String decodeBytes(byte[] b, int offset, int length) {
        return new String(b, offset, length, StandardCharsets.UTF_8);
    }

    /** Text of the bytes in the named charset. */
    public static String decode(byte[] b, String charset) {
        return decode(b, 0, b.length, charset);
    }

    public static String decode(byte[] b, int offset, int length, String charset) {
        return new String(b, offset, length, Charset.forName(charset));
    }

    /** length bytes from offset. */
    public static byte[] subArray(byte[] b, int offset, int length) {
        byte[] part = new byte[length];
        System.arraycopy(b, offset, part, 0, length);
        return part;
    }

    public static byte[] sliceBytes(byte[] b, int offset, int length) { return subArray(b, offset, length); }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        return java.util.Arrays.equals(a, b);
    }

    public static String base64Encode(byte[] b) {
        return b == null ? "" : Base64.getEncoder().encodeToString(b);
    }

    public static String toBase64(byte[] b) { return base64Encode(b); }

    public static String base64EncodeString(String s) { return base64Encode(toBytes(s)); }

    /** The bytes of Base64 text, line breaks and spaces ignored. */
    public static byte[] decodeBase64(String s) {
        return Base64.getMimeDecoder().decode(s);
    }

    /** The UTF-8 text of Base64 data. */
    public static String base64Decode(String s) {
        return bytesToString(decodeBase64(s));
    }

    /** The bytes of the Base64 body of an armored (PEM) block, line breaks ignored. */
    public static byte[] decodeArmor(byte[] body) {
        return Base64.getMimeDecoder().decode(body);
    }

    public static String toHex(byte[] b) {
        return toHex(b, true);
    }

    /** The hex digits of the bytes, in lower case or else upper case. */
    public static String toHex(byte[] b, boolean lowerCase) {
        char[] out = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            out[i * 2] = HEX[(b[i] >> 4) & 0xf];
            out[i * 2 + 1] = HEX[b[i] & 0xf];
        }
        String hex = new String(out);
        return lowerCase ? hex : hex.toUpperCase(Locale.ENGLISH);
    }

    /** The hex digits of a value, padded with zeros to at least width digits, lower or upper case. */
    public static String toHex(int value, int width, boolean lowerCase) {
        StringBuilder sb = new StringBuilder(Integer.toHexString(value));
        while (sb.length() < width)
            sb.insert(0, '0');
        return lowerCase ? sb.toString() : sb.toString().toUpperCase(Locale.ENGLISH);
    }

    /** A certificate fingerprint in the usual form: the hex digit pairs separated by ':'. */
    public static String formatFingerprint(String hex) {
        StringBuilder sb = new StringBuilder(hex.length() * 3 / 2);
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0)
                sb.append(':');
            sb.append(hex, i, Math.min(i + 2, hex.length()));
        }
        return sb.toString();
    }

    /** A log dump of bytes: per line of 16, the offset, the hex bytes and the printable characters. */
    public static String toHexDump(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int line = 0; line < b.length; line += 16) {
            sb.append(toHex(line, 8, false)).append("  ");
            StringBuilder text = new StringBuilder(16);
            for (int i = line; i < line + 16; i++) {
                if (i < b.length) {
                    sb.append(toHex(b[i] & 0xff, 2, false)).append(' ');
                    char c = (char) (b[i] & 0xff);
                    text.append(c >= 0x20 && c < 0x7f ? c : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ').append(text).append(LINE_SEPARATOR);
        }
        return sb.toString();
    }

    /** URL encoding in UTF-8 with spaces as "+". */
    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- paths and files

    /**
     * Joins a base and a relative path with one separator; an absolute second path stands alone.
     */
    public static String combinePath(String base, String path) {
        if (isNullOrEmpty(base))
            return path;
        if (isNullOrEmpty(path))
            return base;
        if (isAbsolute(path))
            return path;
        if (base.endsWith("/") || base.endsWith("\\"))
            return base + path;
        return base + File.separator + path;
    }

    public static String joinPath(String base, String path) { return combinePath(base, path); }

    /** A URL ("scheme://") other than a local file URL. */
    public static boolean isUrl(String path) {
        return path != null && path.indexOf("://") > 0 && !path.toLowerCase().startsWith("file://")
                && !isJarPath(path);
    }

    public static boolean isAbsolute(String path) {
        if (isNullOrEmpty(path))
            return false;
        return path.startsWith("/") || path.startsWith("\\") || new File(path).isAbsolute()
                || (path.length() > 1 && path.charAt(1) == ':');
    }

    /**
     * A path whose folder is not to be used for the cache: none, a URL, or a location inside a
     * jar.
     */
    public static boolean isIgnoredPath(String path) {
        return isNullOrEmpty(path) || isUrl(path) || isJarPath(path);
    }

    /** True when a file or a folder stands at the path. */
    public static boolean fileExists(String path) {
        return !isNullOrEmpty(path) && new File(path).exists();
    }

    public static boolean directoryExists(String path) {
        return !isNullOrEmpty(path) && new File(path).isDirectory();
    }

    public static boolean isDirectory(String path) { return directoryExists(path); }

    /** The directory part of a path ("" when there is none). */
    public static String getDirectory(String path) {
        if (path == null)
            return null;
        int at = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return at < 0 ? "" : path.substring(0, at);
    }

    public static String getDirectoryName(String path) { return getDirectory(path); }

    /** The last part of a path, after the last separator. */
    public static String getFileName(String path) {
        int at = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(at + 1);
    }

    /** The file name without its extension. */
    public static String getFileNameWithoutExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }

    public static String baseName(String path) { return getFileNameWithoutExtension(path); }

    /** The extension of the file name with its dot (".rsd"), or "" when it has none. */
    public static String getExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    public static String extension(String path) { return getExtension(path); }

    /** The root of a path: "C:\" of a drive path, "/" of an absolute path, "" of a relative one. */
    public static String getPathRoot(String path) {
        if (isNullOrEmpty(path))
            return "";
        if (path.length() > 1 && path.charAt(1) == ':')
            return path.length() > 2 && (path.charAt(2) == '\\' || path.charAt(2) == '/') ? path.substring(0, 3) : path.substring(0, 2);
        if (path.startsWith("/") || path.startsWith("\\"))
            return path.substring(0, 1);
        return "";
    }

    /** The path of the script of an object: the schema folder and the object name with ".rsd". */
    public static String getScriptPath(String schemaFolder, String objectName) {
        String name = objectName.toLowerCase().endsWith(".rsd") ? objectName : objectName + ".rsd";
        return combinePath(schemaFolder, name);
    }

    /** A script: a file with the extension ".rsd" or ".rsb" that exists. */
    public static boolean isScriptFile(String path) {
        String ext = getExtension(defaultIfNull(path, "")).toLowerCase();
        return (ext.equals(".rsd") || ext.equals(".rsb")) && (isJarPath(path) || fileExists(path));
    }

    /** A path inside a jar: "jar:" and the jar file's path before "!", or "jar://" and a resource. */
    public static boolean isJarPath(String path) {
        return path != null && path.startsWith("jar:");
    }

    /** The path without its "jar:", "//" and "file:" prefixes. */
    private static String stripJarPrefix(String path) {
        String s = path.substring(4);
        if (s.startsWith("//"))
            s = s.substring(2);
        if (s.startsWith("file:"))
            s = s.substring(5);
        return s;
    }

    /**
     * The names of the entries of a jar folder ("jar:file:/x.jar!/dir") below its inner folder,
     * as "jar:file:/x.jar!/" and the entry name.
     */
    public static List<String> listJarEntries(String path) throws FunctionException {
        String s = stripJarPrefix(path);
        int bang = s.indexOf('!');
        String jarPath = bang < 0 ? s : s.substring(0, bang);
        String folder = bang < 0 ? "" : s.substring(bang + 1);
        if (folder.startsWith("/"))
            folder = folder.substring(1);
        if (folder.length() > 0 && !folder.endsWith("/"))
            folder = folder + "/";
        List<String> result = new ArrayList<String>();
        try {
            JarFile jar = new JarFile(urlDecode(jarPath));
            try {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (name.startsWith(folder) && name.length() > folder.length())
                        result.add("jar:file:" + jarPath + "!/" + name);
                }
            } finally {
                jar.close();
            }
        } catch (IOException e) {
            throw new FunctionException("ListJarEntries", describe(e));
        }
        return result;
    }

    /** The UTF-8 text of a jar entry ("jar:file:/x.jar!/dir/entry"). */
    public static String readJarEntry(String path) throws FunctionException {
        String s = stripJarPrefix(path);
        int bang = s.indexOf('!');
        String entryName = bang < 0 ? "" : s.substring(bang + 1);
        if (entryName.startsWith("/"))
            entryName = entryName.substring(1);
        try {
            JarFile jar = new JarFile(urlDecode(bang < 0 ? s : s.substring(0, bang)));
            try {
                JarEntry entry = jar.getJarEntry(entryName);
                if (entry == null)
                    throw new FunctionException("ReadJarEntry", "The entry " + entryName + " does not exist.");
                return bytesToString(readAll(jar.getInputStream(entry)));
            } finally {
                jar.close();
            }
        } catch (IOException e) {
            throw new FunctionException("ReadJarEntry", describe(e));
        }
    }

    /** The absolute, normalized form of a local path; a URL or jar path stays as it is. */
    public static String resolvePath(String path) {
        if (isNullOrEmpty(path) || isUrl(path) || isJarPath(path))
            return path;
        return new File(path).getAbsoluteFile().toPath().normalize().toString();
    }

    /** The paths of the files in a directory whose names match the wildcard ('*', '?'). */
    public static String[] listFiles(String dir, String pattern) {
        File[] files = new File(dir).listFiles();
        List<String> result = new ArrayList<String>();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile() && WildcardMatcher.matchIgnoreCase(files[i].getName(), pattern))
                    result.add(files[i].getPath());
            }
        }
        Collections.sort(result);
        return result.toArray(new String[result.size()]);
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /** Renames a file; false when it could not be moved. */
    public static boolean moveFile(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    /** Reads a stream to its end and closes it. */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static byte[] readFully(InputStream in) throws IOException { return readAll(in); }

    public static byte[] readAllBytes(InputStream in) throws IOException { return readAll(in); }

    /** The UTF-8 text of a file. */
    public static String readFile(String path) throws IOException {
        return bytesToString(readAll(new FileInputStream(path)));
    }

    /** Writes the text to the file in UTF-8, replacing it. */
    public static void writeFile(String text, String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(toBytes(text));
        } finally {
            out.close();
        }
    }

    /** The UTF-8 text of a script or test file, as NameUtils.readText reads it. */
    public static String readText(String path) throws FunctionException { return NameUtils.readText(null, path); }

    /** Opens a local file for reading; the store is not used. */
    public static InputStream openStream(TokenStore store, String path) throws FunctionException {
        try {
            return new FileInputStream(path);
        } catch (IOException e) {
            throw new FunctionException("OpenFile", describe(e));
        }
    }

    /** The bytes of a local file; the store is not used. */
    public static byte[] readBytes(TokenStore store, String path) throws FunctionException {
        try {
            return readAll(openStream(store, path));
        } catch (IOException e) {
            throw new FunctionException("ReadFile", describe(e));
        }
    }

    /**
     * Whether request progress is kept out of the status fields. Nothing in the program turns
     * this on, so it is off.
     */
    public static boolean isStatusUpdateSuppressed() {
        return false;
    }

    public static boolean isDebugMode() { return isStatusUpdateSuppressed(); }

    /**
     * Writes the text to the file in UTF-8, after what it holds when append is set, else replacing
     * it; a write failure throws FunctionException. The store is not used.
     */
    public static void writeFile(TokenStore store, String text, String path, boolean append) throws FunctionException {
        try {
            FileOutputStream out = new FileOutputStream(path, append);
            try {
                out.write(toBytes(text));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new FunctionException("WriteFile", describe(e));
        }
    }

    /**
     * The log text with the values of the sensitive parameters masked: "name=value" pairs of a URL,
     * a form body or a header, and for JSON content the "name": value members. With redactAll the
     * value of every parameter is masked, whatever its name.
     */
    public static String redactSensitive(ArrayList params, String text, String contentType, boolean redactAll) {
        if (text == null || text.length() == 0)
            return text;
        String nameRe;
        if (redactAll) {
            nameRe = "[^\\s&?=;:,\"{}\\[\\]]+";
        } else {
            StringBuilder names = new StringBuilder();
            for (int i = 0; params != null && i < params.size(); i++) {
                String name = String.valueOf(params.get(i)).trim();
                if (name.length() == 0)
                    continue;
                if (names.length() > 0)
                    names.append('|');
                names.append(java.util.regex.Pattern.quote(name));
            }
            if (names.length() == 0)
                return text;
            nameRe = "(?:" + names + ")";
        }
        String result = text.replaceAll("(?i)((?:^|[?&;\\s])" + nameRe + "=)[^&;\\s\"]*", "$1******");
        if (contentType != null && contentType.toLowerCase().indexOf("json") >= 0)
            result = result.replaceAll("(?i)(\"" + nameRe + "\"\\s*:\\s*)(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\]\\s]+)", "$1\"******\"");
        return result;
    }
}
