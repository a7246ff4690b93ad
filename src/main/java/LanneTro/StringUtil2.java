package LanneTro;

/**
 * The text and byte buffer of TextBuffer3 under the name the signer and random source use, with
 * the static text tests the query code calls by this name.
 */
public class StringUtil2 extends TextBuffer3
{
	public static boolean isEmpty(String s) { return StringUtil.isEmpty(s); }

	public static boolean equalsIgnoreCase(String a, String b) { return StringUtil.equalsIgnoreCase(a, b); }

	public static int compareIgnoreCase(String a, String b) { return StringUtils2.compareIgnoreCase(a, b); }
}
