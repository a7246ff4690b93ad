/*
 * Holds English message texts for function and date-time errors and maps them to Japanese. Each
 * constant doubles as its own lookup key. The shared INSTANCE builds the table once in its
 * constructor, and resolvePath consults it only when the language code equals
 * Messages.japaneseCode. format and createError hand INSTANCE, the key and the arguments to
 * Messages, and the remaining static methods are aliases that forward to those two.
 */
package LanneTro;

public class ErrorMessages implements PathResolver {
	/**
	 * Every constant's text is both the default English message and the key into translations;
	 * several carry {0} and {1} markers, and format passes its varargs along with them to
	 * Messages.translate.
	 */
	public static final String NullParameters = "The parameters can't be null.";
	public static final String ParameterCountRange = "You must set {0} to {1} parameters.";
	public static final String ConvertUnsupported = "It doesn't support to convert the '{0}' to '{1}'.";
	public static final String InvalidValue = "The parameter is not a valid value.";
	public static final String OneParameterRequired = "You must set one parameter.";
	public static final String TwoParametersRequired = "Two parameters are required.";
	public static final String ThreeParametersRequired = "You must set three parameters.";
	public static final String FourParametersRequired = "You must set four parameters.";
	public static final String FiveParametersRequired = "You must set five parameters.";
	public static final String SevenParametersRequired = "You must set seven parameters.";
	public static final String EightParametersRequired = "Eight parameters are required.";
	public static final String AtLeastOneParameter = "At least one parameter is required.";
	public static final String AtLeastTwoParameters = "You must set at least two parameters.";
	public static final String AtMostThreeParameters = "You can set at most three parameters.";
	public static final String NumberToConvertRequired = "You must provide a number to convert.";
	public static final String PositiveLengthRequired = "You must specify a positive number for the length.";
	public static final String PositiveDecimalRequired = "You must provide a positive number for the decimal parameter.";
	public static final String ExactlyTwoParameters = "You must set two parameters.";
	public static final String IntegerStartRequired = "You must specify an integer for the start position.";
	public static final String IntegerLengthRequired = "You must specify an integer for the length.";
	public static final String PositiveRepeatCountRequired = "You must provide a positive number for the repeat count.";
	public static final String PositiveCountRequired = "The count value requires a positive number.";
	public static final String PositiveCharCountRequired = "You must provide a positive number for the characters to count.";
	public static final String NoParametersAccepted = "No parameters are accepted.";
	public static final String YearInvalid = "Year is not a valid value.";
	public static final String MonthInvalid = "Month is not a valid value.";
	public static final String DayInvalid = "Day is not a valid value.";
	public static final String DatePartNull = "The date part cannot be null.";
	public static final String InvalidDateTimeString = "Invalid date-time string.";
	public static final String TzOffsetUnsupported = "TZoffset is not yet supported.";
	public static final String InvalidDatePartString = "Invalid date-part string.";
	public static final String DateFirstOutOfRange = "The datefirst parameter must be an integer from 1 to 7.";
	public static final String HourInvalid = "Hour is not a valid value.";
	public static final String MinutesInvalid = "Minutes is not a valid value.";
	public static final String SecondsInvalid = "Seconds is not a valid value.";
	public static final String FractionInvalid = "Fraction is not valid.";
	public static final String PrecisionInvalid = "Precision parameter is not valid.";
	public static final String MillisecondsInvalid = "Milliseconds are not a valid value.";
	public static final String InvalidStartDate = "The value for start_date is not a valid date.";
	public static final String MonthToAddNotInteger = "The value for month_to_add must be an integer.";
	public static final String HourOutOfRange = "Value of hour does not fall into the valid range.";
	public static final String MinuteOutOfRange = "Value of minute does not fall into the valid range.";
	public static final String SecondsOutOfRange = "Value of seconds does not fall into the valid range.";
	public static final String PrecisionOutOfRange = "Value of precision does not fall into the valid range.";
	public static final String InvalidDateTimeProvided = "The value is not a valid datetime. Provided [{0}].";
	public static final String YearUnsupported = "Year is not yet supported.";
	public static final String QuarterUnsupported = "Quarter is not yet supported.";
	public static final String MonthUnsupported = "Month is not yet supported.";
	public static final String DayOfYearUnsupported = "Dayofyear is not yet supported.";
	public static final String WeekUnsupported = "Week is not yet supported.";
	public static final String WeekdayUnsupported = "Weekday is not yet supported.";
	public static final String MicrosecondUnsupported = "Microsecond is not yet supported.";
	public static final String NanosecondUnsupported = "Nanosecond is not yet supported.";
	public static final String InvalidDatePartFormat = "Invalid date part string [{0}],";
	public static final String WrongIntervalSpecified = "Wrong interval specified.";
	public static final String InvalidExpressionSyntax = "Invalid expression syntax {0}.";
	public static final String NotNumeric = "The value {0} is not a numeric.";
	public static final String InvalidPath = "Invalid path :{0}, {1}.";
	public static final String XPathError = "{0}  For xpath = {1}.";
	public static final String StringToDateFailed = "Convert String to Date fail.";
	public static final String NegateInvalidDataTypes = "Invalid dataTypes for Function NEGATE.";

	/**
	 * Public, static and not final: format and createError read this field on every call, so
	 * assigning another instance changes the resolver that all the static helpers use.
	 */
	public static ErrorMessages INSTANCE = new ErrorMessages();

	/**
	 * Maps an English constant text to the text returned for Japanese; resolvePath falls back to
	 * the key itself when no entry exists. It is filled only in the constructor and read
	 * afterwards.
	 */
	private java.util.Hashtable<String, String> translations = null;

	/**
	 * Protected so subclasses can add to the table; each put stores under the constant's text, and
	 * a later put with the same key replaces the earlier one.
	 */
	protected ErrorMessages() {
		translations = new java.util.Hashtable<String, String>();

		translations.put(InvalidValue, "The parameter is not a valid value.");
		translations.put(StringToDateFailed, "Convert String to Date fail.");
		// Entries that map a key to itself give the same result as having no entry, since
		// resolvePath returns the key anyway.
		translations.put(XPathError, XPathError);
		translations.put(InvalidPath, InvalidPath);
		translations.put(InvalidExpressionSyntax, InvalidExpressionSyntax);
		translations.put(NotNumeric, NotNumeric);

		translations.put(NullParameters, NullParameters);
		// For Japanese the wording changes from '{0} to {1}' to '{0} - {1}', so arguments 1 and 3
		// would read 'You must set 1 - 3 parameters.' once the markers are filled.
		translations.put(ParameterCountRange, "You must set {0} - " + "{1}" + " parameters.");
		translations.put(ConvertUnsupported, ConvertUnsupported);
		translations.put(OneParameterRequired, "1つのパラメータを設定する必要があります。");
		translations.put(TwoParametersRequired, "2つのパラメータを設定する必要があります。");
		translations.put(ThreeParametersRequired, "3つのパラメータを設定する必要があります。");
		translations.put(FourParametersRequired, "4つのパラメータを設定する必要があります。");
		translations.put(FiveParametersRequired, "5つのパラメータを設定する必要があります。");
		translations.put(SevenParametersRequired, "7つのパラメータを設定する必要があります。");
		translations.put(EightParametersRequired, "8つのパラメータを設定する必要があります。");
		translations.put(AtLeastOneParameter, "少なくとも1つのパラメータを設定する必要があります。");
		translations.put(AtLeastTwoParameters, "少なくとも2つのパラメータを設定する必要があります。");
		translations.put(ExactlyTwoParameters, "最大で2つのパラメータを設定することができます。");
		translations.put(AtMostThreeParameters, "最大で3つのパラメータを設定することができます。");
		translations.put(NumberToConvertRequired, "変換する数値を設定する必要があります。");
		translations.put(PositiveLengthRequired, "長さの値に正数を設定する必要があります。");
		translations.put(PositiveDecimalRequired, "小数のパラメータの値に正数を設定する必要があります。");
		translations.put(IntegerStartRequired, "開始位置の値に整数を指定する必要があります。");
		translations.put(IntegerLengthRequired, "長さの値に整数を指定する必要があります。");
		translations.put(PositiveRepeatCountRequired, "繰り返して集計するために正数を設定する必要があります。");
		translations.put(PositiveCountRequired, "集計する値に正数を設定する必要があります。");
		translations.put(PositiveCharCountRequired, "集計する文字の値に正数を設定する必要があります。");
		translations.put(YearInvalid, "年の値が無効です。");
		translations.put(MonthInvalid, "月の値が無効です。");
		translations.put(DayInvalid, "日付の値が無効です。");
		translations.put(DatePartNull, "datepartの値をnullにすることはできません。");
		translations.put(InvalidDateTimeString, "値は有効な日時文字列ではありません！");
		translations.put(TzOffsetUnsupported, "TZoffsetはまだサポートされていません。");
		// This second entry for PositiveLengthRequired replaces the one put earlier, so its
		// wording is what Japanese lookups return.
		translations.put(PositiveLengthRequired, "長さの値に正数を指定する必要があります。");
		translations.put(NoParametersAccepted, "引数はありません。");
		translations.put(InvalidDatePartString, "datepartの文字列が無効です！");
		translations.put(DateFirstOutOfRange, "datefirstパラメータの値は、1～7間の整数値である必要があります。");
		translations.put(HourInvalid, "時間の値が無効です。");
		translations.put(SecondsInvalid, "秒の値が無効です。");
		translations.put(MinutesInvalid, "分の値が無効です。");
		translations.put(FractionInvalid, "小数部分の値が無効です。");
		translations.put(PrecisionInvalid, "有効桁数の値が無効です。");
		// HourInvalid is put again with the same text, so the table still holds one entry for it.
		translations.put(HourInvalid, "時間の値が無効です。");
		translations.put(MillisecondsInvalid, "ミリ秒の値が無効です！");
		translations.put(InvalidStartDate, "start_dateは有効な日付ではありません。");
		translations.put(MonthToAddNotInteger, "month_to_addは整数値である必要があります。");
		// These four entries, like WrongIntervalSpecified and NegateInvalidDataTypes below, hold
		// English text, so Japanese lookups of them return English.
		translations.put(HourOutOfRange, "Value of hour does not fall into the valid range.");
		translations.put(MinuteOutOfRange, "Value of minute does not fall into the valid range.");
		translations.put(SecondsOutOfRange, "Value of seconds does not fall into the valid range.");
		translations.put(PrecisionOutOfRange, "Value of precision does not fall into the valid range.");
		// Keeps the {0} marker so the provided value still appears in the Japanese message.
		translations.put(InvalidDateTimeProvided, "値は有効な日時文字列ではありません。[{0}]が提供されています。");
		translations.put(YearUnsupported, "年はまだサポートされていません。");
		translations.put(QuarterUnsupported, "四半期はまだサポートされていません。");
		translations.put(MonthUnsupported, "月はまだサポートされていません。");
		translations.put(DayOfYearUnsupported, "年間積算日はまだサポートされていません。");
		translations.put(WeekUnsupported, "週はまだサポートされていません。");
		translations.put(WeekdayUnsupported, "曜日はまだサポートされていません。");
		translations.put(MicrosecondUnsupported, "マイクロ秒はまだサポートされていません。");
		translations.put(NanosecondUnsupported, "ナノ秒はまだサポートされていません。");
		translations.put(InvalidDatePartFormat, "datepartの文字列が無効です。[{0}]。");
		translations.put(WrongIntervalSpecified, "Wrong interval specified.");
		translations.put(NegateInvalidDataTypes, "Invalid dataTypes for Function NEGATE.");

	}

	@Override
	public String resolvePath(String languageCode, String path) {
		String result = path;
		if (languageCode.equals(Messages.japaneseCode)) {
			String translation = translations.get(path);
			if (translation != null)
				result = translation;
		}
		return result;
	}

	/**
	 * Passes INSTANCE as the resolver to Messages.translate along with the key and the arguments.
	 */
	public static String format(String path, Object... format) {
		return Messages.translate(INSTANCE, path, format);
	}

	/**
	 * Builds the FunctionException through Messages.createError with INSTANCE; the exception is
	 * returned rather than thrown, so callers must throw it themselves.
	 */
	public static FunctionException createError(String functionName, String path, Object... format) {
		return Messages.createError(INSTANCE, functionName, path, format);
	}

	/**
	 * Aliases of format: these two forward their arguments, while the four single-argument ones
	 * below call format with an empty argument array.
	 */
	public static String message(String path, Object... format) { return format(path, format); }
	public static String getMessage(String path, Object... format) { return format(path, format); }
	public static String localize(String path) { return format(path); }
	public static String translate(String path) { return format(path); }
	public static String text(String path) { return format(path); }
	public static String formatMessage(String path) { return format(path); }

	/**
	 * Aliases of createError that forward every argument unchanged.
	 */
	public static FunctionException createException(String functionName, String path, Object... format) { return createError(functionName, path, format); }
	public static FunctionException create(String functionName, String path, Object... format) { return createError(functionName, path, format); }
	public static FunctionException functionError(String functionName, String path, Object... format) { return createError(functionName, path, format); }
}
