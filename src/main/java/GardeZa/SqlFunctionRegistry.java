package GardeZa;

import java.util.Hashtable;

/**
 * The SQL functions the engine evaluates itself, keyed by their upper-case names. CASE, CAST and
 * SCOPE_IDENTITY are left to FunctionRegistry2, which adds them when no entry supplies them.
 */
class SqlFunctionRegistry
{
  /**
   * Builds a new table on each call, so the caller may add to it.
   */
  static Hashtable<String, ScalarFunction> getFunctions()
  {
    ScalarFunction[] builtins = new ScalarFunction[] {
      new AsciiFunction2(),
      new AsinFunction2(),
      new Atan2Function(),
      new Atan2Function2(),
      new AtanFunction(),
      new CharIndexFunction(),
      new ContainsFunction(),
      new CotFunction2(),
      new DateAddFunction2(),
      new DateDiffFunction(),
      new DatePartFunction(),
      new DateTime2FromPartsFunction2(),
      new DayFunction(),
      new EncodedKeySpec(),
      new DayOfWeekFunction(),
      new EndsWithFunction3(),
      new ExpFunction2(),
      new ExpressionFunction(),
      new FdWeekFunction(),
      new FloorFunction(),
      new FormatFunction(),
      new FromUnixtimeFunction(),
      new GetUtcDateFunction(),
      new HexFunction(),
      new HourFunction(),
      new IndexOfFunction2(),
      new IsDateFunction(),
      new IsNullFunction2(),
      new JsonAvgFunction(),
      new JsonExtractFunction(),
      new JsonMinFunction2(),
      new JsonSumFunction2(),
      new LastDayOfMonthFunction(),
      new LastDayOfWeekFunction(),
      new LeftFunction2(),
      new LengthFunction(),
      new LocateFunction(),
      new Log10Function(),
      new LogFunction2(),
      new MinuteFunction(),
      new ModOperator(),
      new MonthFunction(),
      new NcharFunction(),
      new NegateFunction(),
      new OctetLengthFunction(),
      new PowerFunction(),
      new QuarterEndFunction(),
      new QuarterFunction(),
      new QuoteNameFunction2(),
      new RandFunction2(),
      new ReplaceFunction(),
      new RightFunction(),
      new RoundFunction(),
      new RtrimFunction(),
      new SecondFunction(),
      new SignFunction(),
      new SinFunction(),
      new SmallDateTimeFromParts(),
      new SoundexFunction(),
      new SpaceFunction(),
      new SqrtFunction2(),
      new StrFunction(),
      new StrToDateFunction(),
      new StuffFunction2(),
      new SysUtcDateTimeFunction(),
      new TimeFromPartsFunction(),
      new ToStringFunction2(),
      new UnicodeFunction(),
      new UpperFunction(),
      new ViewTable(),
      new WeekFunction(),
      new XmlExtractFunction(),
      new AvgFunction(),
      new SumFunction(),
      new MinFunction(),
      new MaxFunction(),
      new CountFunction(),
      new DefaultEntry(),
      new DefaultCommandOptions(),
      new PlanExtension(),
      new ResourceStatement(),
      new FixedTagEntry()
    };
    Hashtable<String, ScalarFunction> functions = new Hashtable<String, ScalarFunction>();
    for (ScalarFunction function : builtins)
      functions.put(function.getName().toUpperCase(), function);
    return functions;
  }
}
