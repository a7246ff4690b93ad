/*
 * Maps formatter names of the form RSSBUS.FORMATTERS.NAME to the classes that implement them,
 * building the table on the first lookup and returning null for names it lacks.
 */
package LanneTro;

import java.util.Hashtable;

public class FormatterRegistry {
  /**
   * Filled once by the first findFormatter call and reused by every later call.
   */
  private static Hashtable<String, Class> formatters = null;
  /**
   * Lookup is exact and case-sensitive: the caller must pass the full upper-case key, so
   * "rssbus.formatters.abs" or a bare "ABS" returns null. A null name makes the Hashtable throw
   * NullPointerException.
   */
  public static Class findFormatter(String name) {
    if (formatters == null) {
      // Each name is put once; if a name were put twice, only the later class would be kept.
      formatters = new Hashtable<>();
      formatters.put("RSSBUS.FORMATTERS.ABS", AbsFunction2.class);
      formatters.put("RSSBUS.FORMATTERS.ADD", BlockCipherParams.class);
      formatters.put("RSSBUS.FORMATTERS.ADDSTYLE", AddStyleFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.ALLOWNULL", NullAllowedFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.AND", AndFunction.class);
      formatters.put("RSSBUS.FORMATTERS.ARRAYFIND", ArrayFindFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.AZURELINK", AzureLinkFunction.class);
      formatters.put("RSSBUS.FORMATTERS.BASE64DECODE", Base64DecodeFunction.class);
      formatters.put("RSSBUS.FORMATTERS.BASE64ENCODE", Base64EncodeFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.CAPITALIZE", CapitalizeFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.CAPITALIZEALL", CapitalizeAllFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.CAPTCHA", CaptchaFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.CEILING", CeilFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.CENTER", CenterFunction.class);
      formatters.put("RSSBUS.FORMATTERS.COMPARE", DateCompareFunction.class);
      formatters.put("RSSBUS.FORMATTERS.CONTAINS", ContainsFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.COUNT", CountFunction.class);
      formatters.put("RSSBUS.FORMATTERS.CURRENCY", CurrencyFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.DATE", DefaultBase.class);
      formatters.put("RSSBUS.FORMATTERS.DATEADD", DateAddFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.DATEDIFF", DateDiffFunction2.class);
      formatters.put("RSSBUS.FORMATTERS.DAY", DayOfMonthFunction2.class);
      formatters.put("RSSBUS.FORMATTERS.DAYOFWEEK", DayOfWeekFunction2.class);
      formatters.put("RSSBUS.FORMATTERS.DAYOFYEAR", DayOfYearFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.DECIMAL", DecimalFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.DEF", DefaultValueFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.DIRECTORY", JwsDefaults.class);
      formatters.put("RSSBUS.FORMATTERS.DIREXISTS", DirExistsFunction.class);
      formatters.put("RSSBUS.FORMATTERS.DIV", DefaultShellChannel.class);
      formatters.put("RSSBUS.FORMATTERS.DIVIDE", ShellChannelBase.class);
      formatters.put("RSSBUS.FORMATTERS.EMPTY", Codec2.class);
      formatters.put("RSSBUS.FORMATTERS.ENDSWITH", EndsWithFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.EQUALS", EqualsFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.ESCAPECHARACTER", EscapeCharFunction.class);
      formatters.put("RSSBUS.FORMATTERS.EXPANDTABS", ExpandTabsFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.EXPR", ExprFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.FILECTIME", EmptyNode2.class);
      formatters.put("RSSBUS.FORMATTERS.FILEEXISTS", FileExistsFunction.class);
      formatters.put("RSSBUS.FORMATTERS.FILEEXT", DefaultPacket.class);
      formatters.put("RSSBUS.FORMATTERS.FILEMTIME", XmlWriterDefault.class);
      formatters.put("RSSBUS.FORMATTERS.FILENAME", DefaultCipher.class);
      formatters.put("RSSBUS.FORMATTERS.FILESIZE", ExtensionValueType.class);
      formatters.put("RSSBUS.FORMATTERS.FILETIMENOW", SystemTimeFunction.class);
      formatters.put("RSSBUS.FORMATTERS.FIND", FindFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.FLATTENXML", FlattenXmlFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.FLOOR", FloorFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.FROMFILETIME", FromFileTimeFunction.class);
      formatters.put("RSSBUS.FORMATTERS.FULLPATH", NoOpStatement.class);
      formatters.put("RSSBUS.FORMATTERS.GETCWD", GetCwdFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.GETDIRNAME", DirNameFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.GETFILECTIME", GetFileCTimeFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.GETFILEEXT", FileExtensionFunction.class);
      formatters.put("RSSBUS.FORMATTERS.GETFILEMTIME", XmlWriterBase.class);
      formatters.put("RSSBUS.FORMATTERS.GETFILENAME", FileNameFormatter2.class);
      formatters.put("RSSBUS.FORMATTERS.GETFILESIZE", FileSizeFunction.class);
      formatters.put("RSSBUS.FORMATTERS.GETFULLPATH", AbsolutePathFunction.class);
      formatters.put("RSSBUS.FORMATTERS.GETLENGTH", LengthFunction.class);
      formatters.put("RSSBUS.FORMATTERS.GETROOTPATH", PathRootFunction.class);
      formatters.put("RSSBUS.FORMATTERS.GOOGLEMETER", GoogleMeterFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.GOOGLEQRCODE", GoogleQrCodeFunction.class);
      formatters.put("RSSBUS.FORMATTERS.GREATERTHAN", DefaultDialect.class);
      formatters.put("RSSBUS.FORMATTERS.GUID", GuidFunction.class);
      formatters.put("RSSBUS.FORMATTERS.HIGHLIGHT", HtmlColorFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.HIGHLIGHTWORD", HighlightFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.HTMLDECODE", HtmlDecodeFunction.class);
      formatters.put("RSSBUS.FORMATTERS.HTMLENCODE", HtmlEncodeFunction.class);
      formatters.put("RSSBUS.FORMATTERS.IFEQUAL", DefaultEncryptor.class);
      formatters.put("RSSBUS.FORMATTERS.IFMATCHES", IfMatchesFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.IMPLODE", ImplodeFunction.class);
      formatters.put("RSSBUS.FORMATTERS.INSERT", InsertFunction.class);
      formatters.put("RSSBUS.FORMATTERS.ISALPHA", IsAlphaFunction.class);
      formatters.put("RSSBUS.FORMATTERS.ISALPHABETIC", IsAlphabeticFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.ISALPHANUM", AlphaNumFunction.class);
      formatters.put("RSSBUS.FORMATTERS.ISALPHANUMERIC", DefaultAdapter.class);
      formatters.put("RSSBUS.FORMATTERS.ISBETWEEN", IsBetweenFunction.class);
      formatters.put("RSSBUS.FORMATTERS.ISCHILD", IsChildFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.ISDIGIT", FunctionAlias.class);
      formatters.put("RSSBUS.FORMATTERS.ISEQUAL", IsEqualFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.ISGREATER", GreaterThanFunction.class);
      formatters.put("RSSBUS.FORMATTERS.ISLEAP", LeapYearFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.ISLESS", AbstractDialect.class);
      formatters.put("RSSBUS.FORMATTERS.ISLOWER", IsLowerFunction.class);
      formatters.put("RSSBUS.FORMATTERS.ISNUMERIC", IsNumericFunction.class);
      formatters.put("RSSBUS.FORMATTERS.ISSPACE", IsSpaceFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.ISUPPER", IsUpperFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.JOIN", DefaultImplodeFunction.class);
      formatters.put("RSSBUS.FORMATTERS.JUST", JustFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.LESSTHAN", LessThanFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.LFIND", SubstringIndexFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.LJUST", LeftJustifyFunction.class);
      formatters.put("RSSBUS.FORMATTERS.LSPLIT", SplitTokenFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.MATCH", RegexFunction.class);
      formatters.put("RSSBUS.FORMATTERS.MATHADD", BlockParams.class);
      formatters.put("RSSBUS.FORMATTERS.MATHMOD", ModulusFunctionAlias.class);
      formatters.put("RSSBUS.FORMATTERS.MATHPOW", NormalizeException.class);
      formatters.put("RSSBUS.FORMATTERS.MATHROUND", FallbackTag.class);
      formatters.put("RSSBUS.FORMATTERS.MATHSUB", MathSubFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.MD5HASH", Md5Function.class);
      formatters.put("RSSBUS.FORMATTERS.MODULUS", ModulusFunction.class);
      formatters.put("RSSBUS.FORMATTERS.MONTH", MonthFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.MULTIPLY", MultiplyAttributeFunction.class);
      formatters.put("RSSBUS.FORMATTERS.NOTEQUALS", NotEqualsFunction.class);
      formatters.put("RSSBUS.FORMATTERS.NOW", EmptyBaseType.class);
      formatters.put("RSSBUS.FORMATTERS.NOWHITESPACE", BaseFunction.class);
      formatters.put("RSSBUS.FORMATTERS.OR", CurveRegistry.class);
      formatters.put("RSSBUS.FORMATTERS.PATHCOMBINE", PathCombineFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.PERCENTAGE", PercentFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.PLATFORM", PlatformFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.POW", PowFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.PRINT", AttributePrintFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.RAND", RssFunctionStub.class);
      formatters.put("RSSBUS.FORMATTERS.RANDOM", RandomFunction.class);
      formatters.put("RSSBUS.FORMATTERS.RANDOMTEXT", RandomTextFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.READABLESIZE", FileSizeFunction2.class);
      formatters.put("RSSBUS.FORMATTERS.REGEX", AeadCipherAlias.class);
      formatters.put("RSSBUS.FORMATTERS.REGEXMATCH", DefaultTask.class);
      formatters.put("RSSBUS.FORMATTERS.REGEXREPLACE", RegexReplaceFunction.class);
      formatters.put("RSSBUS.FORMATTERS.REMOVE", StringRemoveFunction.class);
      formatters.put("RSSBUS.FORMATTERS.REPLACE", ReplaceFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.RFIND", RFindFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.RJUST", RjustFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.ROOTPATH", DefaultSmimeProcessor.class);
      formatters.put("RSSBUS.FORMATTERS.ROUND", RoundFunction.class);
      formatters.put("RSSBUS.FORMATTERS.RSPLIT", RSplitFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.RSUBSTRING", SubstringFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.S3LINK", S3LinkFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.SHA1HASH", Sha1HashFunction.class);
      formatters.put("RSSBUS.FORMATTERS.SPLIT", DefaultMessage.class);
      formatters.put("RSSBUS.FORMATTERS.SQLESCAPE", SqlEscapeFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.SQRT", SqrtFunction.class);
      formatters.put("RSSBUS.FORMATTERS.STARTSWITH", StartsWithFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.STRIPHTML", HtmlStripperFunction.class);
      formatters.put("RSSBUS.FORMATTERS.SUBSTRING", SubstringFunction.class);
      formatters.put("RSSBUS.FORMATTERS.SUBTRACT", SubtractFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.TOALPHA", LetterFilterFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.TOALPHANUM", AlphanumericFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.TOANCHOR", AnchorFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.TOBOLD", ToBoldFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.TODATE", DateFunction.class);
      formatters.put("RSSBUS.FORMATTERS.TOFILENAME", FileNameFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.TOFILETIME", ToFileTimeFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.TOITALIC", ToItalicFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.TOLINK", ToLinkFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.TOLOWER", LowerCaseFunction2.class);
      formatters.put("RSSBUS.FORMATTERS.TOMAILTO", MailtoFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.TOMONTH", MonthNameFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.TOUPPER", ToUpperFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.TOUTC", DateToUtcFunction.class);
      formatters.put("RSSBUS.FORMATTERS.TRIM", TrimFunction2.class);
      formatters.put("RSSBUS.FORMATTERS.TRIMEND", TrimEndFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.TRIMSTART", TrimStringFunction.class);
      formatters.put("RSSBUS.FORMATTERS.TRUNCATE", TruncateFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.URLDECODE", UrlDecodeFunction.class);
      formatters.put("RSSBUS.FORMATTERS.URLENCODE", UrlEncodeFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.UTCNOW", UtcNowFunction.class);
      formatters.put("RSSBUS.FORMATTERS.WEEKDAY", DayOfWeekFunction.class);
      formatters.put("RSSBUS.FORMATTERS.YEAR", YearFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.YUIBUTTON", YuiButtonFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.YUIDATEPICKER", YuiDatePickerFormatter.class);
      formatters.put("RSSBUS.FORMATTERS.YUIRTE", YuiRteFormatter.class);
    }
    if (formatters.containsKey(name)) {
      return formatters.get(name);
    }
    return null;
  }
}
