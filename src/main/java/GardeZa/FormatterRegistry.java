/*
 * Maps formatter names to the classes that implement them. The first call to getFormatterClass
 * fills a shared static table once, and every call answers by an exact key lookup. Keys are
 * upper-case, dot-qualified names under one common prefix, and a name that is not in the table
 * yields null rather than an error. Only Class objects are stored; no formatter instance is
 * created here.
 */
package GardeZa;

import java.util.Hashtable;

public class FormatterRegistry 
{
	/**
	 * Null until the first lookup; once built, the table is reused for the life of the class and
	 * is not changed again by the code shown.
	 */
	private static Hashtable<String, Class> formatters = null;

	/**
	 * Lookup is case-sensitive and needs the full prefixed name. Example: the prefixed name ending
	 * in DATE returns DateFormatter.class, while the same name in lower case, or the bare word
	 * DATE, returns null. A null key makes Hashtable.containsKey throw NullPointerException.
	 */
	static public Class getFormatterClass(String key)
	{
		// The table is filled on the first call only; later calls go straight to the lookup below.
		if(formatters == null)
		{
			formatters = new Hashtable<String, Class>();
			// Entries are listed alphabetically by key. Hashtable.put replaces an existing
			// mapping, so if a key were repeated, only the later class would remain.
			formatters.put("RSSBUS.FORMATTERS.ABS", AbsoluteValueFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.ADD", AddFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.ADDSTYLE", StyleFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.ALLOWNULL", AllowNullFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.AND", ProviderAccessor.class);
			formatters.put("RSSBUS.FORMATTERS.ARRAYFIND", ArrayFindFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.AZURELINK", AzureLinkFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.BASE64DECODE", Base64DecodeFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.BASE64ENCODE", Base64EncodeFunction.class);
			formatters.put("RSSBUS.FORMATTERS.CAPITALIZE", CapitalizeFormatter.class);
			// CAPITALIZE and CAPITALIZEALL are separate keys bound to different classes, so
			// editing one entry leaves the other as it is.
			formatters.put("RSSBUS.FORMATTERS.CAPITALIZEALL", InitCapsFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.CAPTCHA", CaptchaFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.CEILING", CeilingFunction.class);
			formatters.put("RSSBUS.FORMATTERS.CENTER", CenterFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.COMPARE", DateCompareFunction.class);
			formatters.put("RSSBUS.FORMATTERS.CONTAINS", AttributeContainsFunction.class);
			formatters.put("RSSBUS.FORMATTERS.COUNT", CountSubstringFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.CURRENCY", CurrencyFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.DATE", DateFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.DATEADD", DateAddFunction.class);
			formatters.put("RSSBUS.FORMATTERS.DATEDIFF", DateDiffFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.DAY", DayFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.DAYOFWEEK", DayOfWeekFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.DAYOFYEAR", DayOfYearFunction2.class);
			formatters.put("RSSBUS.FORMATTERS.DECIMAL", DecimalFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.DEF", DefFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.DIRECTORY", DirectoryFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.DIREXISTS", DirExistsFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.DIV", DivFormatter.class);
			// DIV and DIVIDE are distinct keys with distinct classes; a caller has to use the
			// exact spelling.
			formatters.put("RSSBUS.FORMATTERS.DIVIDE", DivideFunction.class);
			formatters.put("RSSBUS.FORMATTERS.EMPTY", EmptyFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.ENDSWITH", EndsWithFunction.class);
			// EQUALS, IFEQUAL and ISEQUAL are three separate keys, each bound to its own class.
			formatters.put("RSSBUS.FORMATTERS.EQUALS", IfEqualsFunction.class);
			formatters.put("RSSBUS.FORMATTERS.ESCAPECHARACTER", EscapeCharacterFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.EXPANDTABS", ExtendTabsFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.EXPR", CalcFunction.class);
			// Each of these plain file keys has a GET-prefixed twin further down, such as FILENAME
			// and GETFILENAME, FILESIZE and GETFILESIZE, or FULLPATH and GETFULLPATH, and in every
			// such pair the two keys map to different classes.
			formatters.put("RSSBUS.FORMATTERS.FILECTIME", AbstractValueBase.class);
			formatters.put("RSSBUS.FORMATTERS.FILEEXISTS", FileExistsFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.FILEEXT", EmptyNode.class);
			formatters.put("RSSBUS.FORMATTERS.FILEMTIME", ConnectionSettings.class);
			formatters.put("RSSBUS.FORMATTERS.FILENAME", FileNameFormatter2.class);
			formatters.put("RSSBUS.FORMATTERS.FILESIZE", DefaultProvider.class);
			// NOW, UTCNOW and FILETIMENOW are separate keys, each bound to its own class.
			formatters.put("RSSBUS.FORMATTERS.FILETIMENOW", SystemDateFunction.class);
			// FIND, LFIND, RFIND and ARRAYFIND are four distinct keys with four distinct classes.
			formatters.put("RSSBUS.FORMATTERS.FIND", DriverAdapter.class);
			formatters.put("RSSBUS.FORMATTERS.FLATTENXML", FlattenXmlFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.FLOOR", FloorFunction3.class);
			formatters.put("RSSBUS.FORMATTERS.FROMFILETIME", FromFileTimeFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.FULLPATH", CsvConnector.class);
			formatters.put("RSSBUS.FORMATTERS.GETCWD", GetCwdFunction.class);
			formatters.put("RSSBUS.FORMATTERS.GETDIRNAME", DirNameFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.GETFILECTIME", FileCreationTime.class);
			formatters.put("RSSBUS.FORMATTERS.GETFILEEXT", FileExtension.class);
			formatters.put("RSSBUS.FORMATTERS.GETFILEMTIME", FileModifiedFunction.class);
			formatters.put("RSSBUS.FORMATTERS.GETFILENAME", FileNameFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.GETFILESIZE", FileSizeFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.GETFULLPATH", PathFunction.class);
			formatters.put("RSSBUS.FORMATTERS.GETLENGTH", StringLengthFunction.class);
			formatters.put("RSSBUS.FORMATTERS.GETROOTPATH", PathRootFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.GOOGLEMETER", GoogleMeterFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.GOOGLEQRCODE", GoogleQrCodeFormatter.class);
			// GREATERTHAN and ISGREATER map to different classes, as do LESSTHAN and ISLESS.
			formatters.put("RSSBUS.FORMATTERS.GREATERTHAN", EmptyDocument.class);
			formatters.put("RSSBUS.FORMATTERS.GUID", GuidFunction.class);
			formatters.put("RSSBUS.FORMATTERS.HIGHLIGHT", ColorizeFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.HIGHLIGHTWORD", KeywordHighlighter.class);
			formatters.put("RSSBUS.FORMATTERS.HTMLDECODE", SelectHandler.class);
			formatters.put("RSSBUS.FORMATTERS.HTMLENCODE", HtmlEncodeFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.IFEQUAL", IfEqualFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.IFMATCHES", IfMatchesFunction.class);
			formatters.put("RSSBUS.FORMATTERS.IMPLODE", ImplodeFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.INSERT", StringInsertFunction.class);
			// ISALPHA, ISALPHABETIC, ISALPHANUM and ISALPHANUMERIC are four separate keys, each
			// bound to its own class.
			formatters.put("RSSBUS.FORMATTERS.ISALPHA", IsAlphaFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.ISALPHABETIC", IsAlphabeticFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.ISALPHANUM", IsAlphaNumFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.ISALPHANUMERIC", IsAlphanumericFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.ISBETWEEN", IsBetweenFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.ISCHILD", IsChildFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.ISDIGIT", IsDigitFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.ISEQUAL", IsEqualFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.ISGREATER", IsGreaterFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.ISLEAP", IsLeapFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.ISLESS", LessThanFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.ISLOWER", IsLowerCaseFunction.class);
			formatters.put("RSSBUS.FORMATTERS.ISNUMERIC", IsNumericFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.ISSPACE", IsSpaceFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.ISUPPER", IsUpperFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.JOIN", DefaultConfig.class);
			// JUST, LJUST, RJUST and CENTER each have their own entry and class.
			formatters.put("RSSBUS.FORMATTERS.JUST", JustFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.LESSTHAN", LessThanFormatter2.class);
			formatters.put("RSSBUS.FORMATTERS.LFIND", IndexOfFunction.class);
			formatters.put("RSSBUS.FORMATTERS.LJUST", LeftJustifyFormatter.class);
			// SPLIT, LSPLIT and RSPLIT are three distinct keys with three distinct classes.
			formatters.put("RSSBUS.FORMATTERS.LSPLIT", LeftSplitFormatter.class);
			// MATCH, IFMATCHES, REGEX and REGEXMATCH are four separate keys, each bound to a
			// different class.
			formatters.put("RSSBUS.FORMATTERS.MATCH", MatchFormatter.class);
			// MATHADD, MATHMOD, MATHPOW, MATHSUB and MATHROUND sit beside ADD, MODULUS, POW,
			// SUBTRACT and ROUND, and each pair maps to two different classes.
			formatters.put("RSSBUS.FORMATTERS.MATHADD", MathAddFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.MATHMOD", MathModFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.MATHPOW", Expression4.class);
			formatters.put("RSSBUS.FORMATTERS.MATHROUND", MathRoundFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.MATHSUB", ConnectionHelper.class);
			formatters.put("RSSBUS.FORMATTERS.MD5HASH", Md5HashFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.MODULUS", ModulusFunction.class);
			formatters.put("RSSBUS.FORMATTERS.MONTH", MonthFunction3.class);
			formatters.put("RSSBUS.FORMATTERS.MULTIPLY", MultiplyFunction.class);
			formatters.put("RSSBUS.FORMATTERS.NOTEQUALS", NotEqualsFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.NOW", DateFunction.class);
			formatters.put("RSSBUS.FORMATTERS.NOWHITESPACE", CertificateHolder.class);
			formatters.put("RSSBUS.FORMATTERS.OR", OrFunction.class);
			formatters.put("RSSBUS.FORMATTERS.PATHCOMBINE", PathCombineFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.PERCENTAGE", PercentageFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.PLATFORM", PlatformInfoFunction.class);
			formatters.put("RSSBUS.FORMATTERS.POW", PowerAttributeFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.PRINT", AttributeJoinFormatter.class);
			// RAND and RANDOM are distinct keys bound to different classes.
			formatters.put("RSSBUS.FORMATTERS.RAND", CsvBaseDefault.class);
			formatters.put("RSSBUS.FORMATTERS.RANDOM", RandomFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.RANDOMTEXT", RandomTextFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.READABLESIZE", FileSizeFunction.class);
			formatters.put("RSSBUS.FORMATTERS.REGEX", ProviderStub.class);
			formatters.put("RSSBUS.FORMATTERS.REGEXMATCH", ConnectionOptions.class);
			formatters.put("RSSBUS.FORMATTERS.REGEXREPLACE", RegexReplaceFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.REMOVE", RssAttributeRemoveFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.REPLACE", ReplaceFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.RFIND", ReverseFindFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.RJUST", StringPadFunction.class);
			formatters.put("RSSBUS.FORMATTERS.ROOTPATH", DefaultFunction.class);
			formatters.put("RSSBUS.FORMATTERS.ROUND", RoundFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.RSPLIT", HexCodec.class);
			formatters.put("RSSBUS.FORMATTERS.RSUBSTRING", SubstringFunction2.class);
			formatters.put("RSSBUS.FORMATTERS.S3LINK", S3LinkFunction.class);
			formatters.put("RSSBUS.FORMATTERS.SHA1HASH", Sha1HashFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.SPLIT", SplitFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.SQLESCAPE", SqlEscapeFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.SQRT", SqrtFunction.class);
			formatters.put("RSSBUS.FORMATTERS.STARTSWITH", StartsWithFunction.class);
			formatters.put("RSSBUS.FORMATTERS.STRIPHTML", StripHtmlFormatter.class);
			// SUBSTRING and RSUBSTRING map to different classes.
			formatters.put("RSSBUS.FORMATTERS.SUBSTRING", SubstringFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.SUBTRACT", SubtractFunction.class);
			formatters.put("RSSBUS.FORMATTERS.TOALPHA", LettersOnlyFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.TOALPHANUM", AlphanumericFilter.class);
			formatters.put("RSSBUS.FORMATTERS.TOANCHOR", AnchorFunction.class);
			formatters.put("RSSBUS.FORMATTERS.TOBOLD", BoldFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.TODATE", RsbDateFunction.class);
			formatters.put("RSSBUS.FORMATTERS.TOFILENAME", ToFileNameFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.TOFILETIME", FileTimeFunction.class);
			formatters.put("RSSBUS.FORMATTERS.TOITALIC", SupportedGroups.class);
			formatters.put("RSSBUS.FORMATTERS.TOLINK", LinkFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.TOLOWER", ToLowerFunction.class);
			formatters.put("RSSBUS.FORMATTERS.TOMAILTO", ToMailtoFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.TOMONTH", MonthNameFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.TOUPPER", ToUpperFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.TOUTC", ToUtcFormatter.class);
			// TRIM, TRIMEND and TRIMSTART are three keys bound to three different classes.
			formatters.put("RSSBUS.FORMATTERS.TRIM", TrimBothFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.TRIMEND", TrimFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.TRIMSTART", TrimFunction.class);
			formatters.put("RSSBUS.FORMATTERS.TRUNCATE", Dialect.class);
			formatters.put("RSSBUS.FORMATTERS.URLDECODE", UrlDecodeFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.URLENCODE", UrlEncodeFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.UTCNOW", CurrentUtcDateFunction.class);
			formatters.put("RSSBUS.FORMATTERS.WEEKDAY", WeekdayFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.YEAR", YearFunction2.class);
			formatters.put("RSSBUS.FORMATTERS.YUIBUTTON", YuiSplitButtonFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.YUIDATEPICKER", YuiDatePickerFormatter.class);
			formatters.put("RSSBUS.FORMATTERS.YUIRTE", YuiRteFormatter.class);
		}
		// A missing key falls through to return null. A Hashtable holds no null values, so a
		// non-null result always means the key is registered.
		if(formatters.containsKey(key))
		{
			return formatters.get(key);
		}
		
		return null;
	}
}
