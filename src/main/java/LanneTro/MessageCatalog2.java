package LanneTro;

import java.util.Hashtable;

/**
 * Defines the Japanese message catalog.
 */
public class MessageCatalog2 implements PathResolver {

	/**Singleton instance of the message catalog */
	public static MessageCatalog2 INSTANCE = new MessageCatalog2();

	/** Hashtable holding all the messages */
	private Hashtable<String, String> messages = null;

	/**
	 * Create and initialize a new instance of the message catalog.
	 */
	protected MessageCatalog2() {
		// Patterns that differ by even one character are separate keys. The entries at the two
		// "expects one of the following" lines differ only by a stray quote after {1}, and both
		// map to the same text.
		messages = new Hashtable<String, String>();
		messages.put("The inputs could not be processed. An invalid attribute name '{0}' was used.", "入力値は処理できませんでした。無効な属性名'{0}'が使用されました。");
		messages.put("The operation {0} expects one of the following as a value for the attribute {1}'. The eligible values are: {2}.", "操作{0}は、属性{1}のために以下のいずれかを必要とします。有効値:{2}");
		messages.put("The operation {0} expects a single value for the attribute {1}. More than one value was provided.", "操作{0}は、属性{1}のために1つのみの値を必要とします。1つ以上の値が指定されました。");
		messages.put("The attribute {0} is required by {1}.", "{1}は、属性{0}を必要とします。");
		messages.put("The operation {0} expects one of the following as a value for the attribute {1}. The eligible values are: {2}.", "操作{0}は、属性{1}のために以下のいずれかを必要とします。有効値:{2}");
		messages.put("At least one attribute matching {0} is required to call the operation {1}.", "操作{1}を呼び出すには、{0}に一致する最低1つの属性が必要です。");
		messages.put("Trying to access an array as a value. Please use name# to get the count, or name#1 to reference a value.", "値として配列にアクセスしようとしています。カウントを取得するにはname#を使用し、また値を参照するにはname#1を使用してください。");
		messages.put("Trying to access the value of an attribute that does not exist.", "存在していない属性の値にアクセスしようとしています。");
	}

	/**
	 * Resolve a path to its translated value based on the specified locale.
	 *
	 * @param aLocale  Language specifier used to select the translation
	 * @param aPattern Pattern of the message to translate
	 * @return The translated pattern, or the original pattern if no translation exists.
	 */
	@Override
	public String resolvePath(String aLocale, String aPattern) {
		String format = aPattern;

		// This throws a NullPointerException if aLocale is null. Any locale other than
		// Messages.japaneseCode returns the pattern unchanged.
		if (aLocale.equals(Messages.japaneseCode)) {
			String m = messages.get(aPattern);
			// A pattern with no entry falls back to the original English text, so a missing
			// translation never yields null.
			if (m != null) format = m;
		}

		return format;
	}

	/**
	 * Translate an unstructured message into a locale-sensitive string.
	 *
	 * @param aPattern Pattern of the message to translate
	 * @param aParams  Optional arguments used to format the message
	 * @return String containing the message formatted to the client's locale.
	 */
	public static String format(String aPattern, Object... aParams) {
		// INSTANCE is a static field that is not final, so reassigning it changes every later call
		// to format and createException.
		return Messages.translate(INSTANCE, aPattern, aParams);
	}

	/**
	 * Create a new instance of FunctionException given the specified pattern.
	 *
	 * @param aErrorCode Error code to associate with the exception
	 * @param aPattern   Pattern used to generate the exception's message
	 * @param aParams    Optional arguments used to format the message
	 * @return A new localized instance of FunctionException.
	 */
	public static FunctionException createException(String aErrorCode, String aPattern, Object... aParams) {
		return Messages.createError(INSTANCE, aErrorCode, aPattern, aParams);
	}

}
