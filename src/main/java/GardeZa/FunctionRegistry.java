/*
 * Maps a function name to the class that implements it. The lookup table is static and is built on
 * the first call to getFunctionClass. Names the table does not hold are passed to
 * FormatterRegistry.getFormatterClass.
 */
package GardeZa;

import java.util.Hashtable;

/**
 * Holds only static members, so callers use FunctionRegistry.getFunctionClass directly and every
 * caller shares the same table.
 */
public class FunctionRegistry {

    /**
     * Stays null until the first getFunctionClass call, then holds every key put below, each
     * written exactly in upper case with its prefix.
     */
    private static Hashtable<String, Class> functionClasses = null;

    /**
     * Builds the table if needed, then returns the mapped class for an exact key, or else the
     * result of FormatterRegistry. A null name makes Hashtable.containsKey throw
     * NullPointerException.
     */
    public static Class getFunctionClass(String functionClass) {

	// built on first use
	if (functionClasses == null) {
	    // Created only while the field is null, so later calls skip all the puts and go straight
	    // to the lookup.
	    functionClasses = new Hashtable<String, Class>();
	    // Some keys carry a trailing 2, such as ABS2 here, and the lookup needs that exact
	    // spelling: "RSSBUS.FORMATTERS.ABS" is not in this table and goes to FormatterRegistry
	    // instead.
	    functionClasses.put("RSSBUS.FORMATTERS.ABS2", AbsFunction2.class);
	    functionClasses.put("RSSBUS.FORMATTERS.ACOS", AcosFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.ASCII", AsciiFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.ASIN", AsinFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.ATAN", AtanFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.ATN2", Atn2Function.class);
	    functionClasses.put("RSSBUS.FORMATTERS.CEILING2", CeilingFunction2.class);
	    functionClasses.put("RSSBUS.FORMATTERS.CHAR2", CharFunction2.class);
	    functionClasses.put("RSSBUS.FORMATTERS.CHARINDEX", CharIndexFunction.class);	
	    functionClasses.put("RSSBUS.FORMATTERS.CONCAT", ConcatFunction.class);	
	    functionClasses.put("RSSBUS.FORMATTERS.CONTAINS2", ContainsFunction2.class);	
	    functionClasses.put("RSSBUS.FORMATTERS.COS", CosineFormatter.class);
	    functionClasses.put("RSSBUS.FORMATTERS.COT", CotFunction.class);
	    // CURRENT_DATE, CURRENT_TIMESTAMP, GETDATE and SYSDATETIME all map to CurrentDateFunction,
	    // so each of these four names returns the same Class object.
	    functionClasses.put("RSSBUS.FORMATTERS.CURRENT_DATE", CurrentDateFunction.class);
	    
	    functionClasses.put("RSSBUS.FORMATTERS.CURRENT_TIMESTAMP", CurrentDateFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.DATEADD2", DateAddFunction2.class);
	    functionClasses.put("RSSBUS.FORMATTERS.DATEDIFF2", DateDiffFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.DATEFROMPARTS", DateFromPartsFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.DATENAME", EncodedKeySpec.class);
	    functionClasses.put("RSSBUS.FORMATTERS.DATEPART", DatePartFunction2.class);
	    functionClasses.put("RSSBUS.FORMATTERS.DATETIME2FROMPARTS", DateTime2FromPartsFunction.class);	
	    functionClasses.put("RSSBUS.FORMATTERS.DATETIMEFROMPARTS", DateTimeFromPartsFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.DAY2", DayFunction2.class);
	    functionClasses.put("RSSBUS.FORMATTERS.DEGREES", DegreesFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.EOMONTH", EomonthFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.ENDSWITH2", EndsWithFunction2.class);
	    functionClasses.put("RSSBUS.FORMATTERS.EXP", ExpFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.EXPR2", ExprFunction2.class);
	    
	    functionClasses.put("RSSBUS.FORMATTERS.FLOOR2", FloorFunction2.class);
	    functionClasses.put("RSSBUS.FORMATTERS.FORMAT", FormatFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.GETDATE", CurrentDateFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.GETUTCDATE", GetUtcDateFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.INDEXOF", IndexOfFunction3.class);	
	    functionClasses.put("RSSBUS.FORMATTERS.ISDATE", IsDateFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.ISNULL", IsNullFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.JSON_EXTRACT", JsonExtractFunction2.class);
	    functionClasses.put("RSSBUS.FORMATTERS.LEFT", LeftFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.LEN", LenFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.LOG", LogFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.LOG10", Log10Function.class);
	    functionClasses.put("RSSBUS.FORMATTERS.LOWER", LowerFunction.class);

	    functionClasses.put("RSSBUS.FORMATTERS.LTRIM", LtrimFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.MONTH2", MonthFunction2.class);
	    
	    // NCHAR maps to CharFunction, while CHAR2 above maps to the separate class CharFunction2.
	    functionClasses.put("RSSBUS.FORMATTERS.NCHAR", CharFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.PATINDEX", PatIndex.class);
	    functionClasses.put("RSSBUS.FORMATTERS.PI", PiFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.POWER", PowerFunction.class);	

	    functionClasses.put("RSSBUS.FORMATTERS.QUOTENAME", QuoteNameFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.RADIANS", RadiansFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.RAND2", RandFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.REPLACE2", ReplaceFunction2.class);
	    functionClasses.put("RSSBUS.FORMATTERS.REPLICATE", ReplicateFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.REVERSE", ReverseFunction.class);
	    // Key spelling and class name need not agree: RIGHT maps to RightFunction2, and SUBSTRING2
	    // maps to SubstringFunction.
	    functionClasses.put("RSSBUS.FORMATTERS.RIGHT", RightFunction2.class);
	    functionClasses.put("RSSBUS.FORMATTERS.ROUND2", RoundFunction2.class);
	    functionClasses.put("RSSBUS.FORMATTERS.RTRIM", RtrimFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.SIGN", SignFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.SIN", SinFunction2.class);
	    functionClasses.put("RSSBUS.FORMATTERS.SMALLDATETIMEFROMPARTS", SmallDateTimeFormatter.class);	
	    functionClasses.put("RSSBUS.FORMATTERS.SOUNDEX", SoundexFunction.class);	
	    functionClasses.put("RSSBUS.FORMATTERS.SPACE", SpaceFunction2.class);	
	    functionClasses.put("RSSBUS.FORMATTERS.SQRT2", SqrtFunction2.class);
	    functionClasses.put("RSSBUS.FORMATTERS.SQUARE", SquareFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.STARTSWITH2", StartsWithFunction2.class);
	    functionClasses.put("RSSBUS.FORMATTERS.STR", StrFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.STUFF", StuffFunction.class);	
	    functionClasses.put("RSSBUS.FORMATTERS.SUBSTRING2", SubstringFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.SYSDATETIME", CurrentDateFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.SYSUTCDATETIME", SysUtcDateTimeFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.TAN", TanFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.TIMEFROMPARTS", TimeFromPartsFunction.class);
	    functionClasses.put("RSSBUS.FORMATTERS.TRIM2", TrimFunction2.class);
	    
	    functionClasses.put("RSSBUS.FORMATTERS.TOSTRING", ToStringFunction.class);
	    
	    functionClasses.put("RSSBUS.FORMATTERS.UNICODE", UnicodeFunction.class);		
	    functionClasses.put("RSSBUS.FORMATTERS.UPPER", UpperFunction.class);		    
	    functionClasses.put("RSSBUS.FORMATTERS.XML_EXTRACT", XmlExtractFunction.class);

	    functionClasses.put("RSSBUS.FORMATTERS.YEAR2", YearFunction.class);


	}

    	// The match is exact and case-sensitive through containsKey and then get, so a lower-case
    	// name such as "rssbus.formatters.abs2" misses here and is delegated.
    	if (functionClasses.containsKey(functionClass))
	    return functionClasses.get(functionClass);
	else {
	    // The delegate's result is returned as it is, including a null result.
	    return FormatterRegistry.getFormatterClass(functionClass);
	}
    }


}
