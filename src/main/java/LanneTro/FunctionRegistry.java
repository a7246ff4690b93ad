package LanneTro;

import java.util.Hashtable;

/**
 * The SQL functions a connection can call: the functions registered on one connection, the
 * builtins, shared by every connection, and the custom functions, which are found only while
 * session functions are enabled. Names are matched without regard to case.
 */
public class FunctionRegistry implements Dialect
{
  private static Hashtable<String, Database> builtins = new Hashtable<String, Database>();

  static
  {
    // The scalar SQL functions the engine evaluates itself (CASE is TypeInferenceFunction). The
    // aggregates are registered on each connection by its executor.
    Database[] functions = new Database[] {
      new AbsFunction(), new AsinFunction(), new Atan2AliasFunction(), new Atan2Function2(), new AtanFunction(),
      new CastFunction(), new CastFunction2(), new CharFunction2(), new CharIndexFunction(), new CotFunction(),
      new CurrentDateFunction2(), new CurrentTimestampFunction(), new DateAddFunction(), new DateDiffFunction(),
      new DateFromPartsFunction(), new DatePartFunction(), new DayFunction(), new DayOfMonthFunction(),
      new DayOfYearFunction(), new EndsWithFunction2(), new EomonthFunction(), new ExpFunction(),
      new ExpressionFunction(), new FdMonthFunction(), new FdQuarterFunction(), new FormatFunction(),
      new FromUnixTimeFunction2(), new GetDateFunction(), new HexFunction(), new IsDateFunction2(),
      new IsNullFunction(), new JsonSumFunction(), new LocateFunction(), new LowerCaseFunction(), new LtrimCommand(),
      new MinuteFunction(), new ModFunction(), new MonthFunction(), new NcharFunction(), new NegateFunction(),
      new OctetLengthFunction(), new PatIndexFunction(), new PiFunction2(), new RadiansFunction(),
      new ReplaceFunction(), new ReplicateFunction(), new RtrimFunction(), new ScopeIdentityFunction(),
      new SecondFunction(), new SoundexFunction(), new SpaceFunction(), new SqrtFunction2(), new SquareFunction2(),
      new StartsWithFunction2(), new StuffFunction(), new SysDateTimeFunction(), new SysUtcDateTimeFunction2(),
      new TanFunction2(), new ToStringFunction(), new TypeInferenceFunction(), new UnicodeFunction(),
      new UpperCaseFunction(), new WeekFunction()
    };
    for (Database function : functions)
      registerBuiltin(function);
  }

  private Hashtable<String, Database> userFunctions;
  private Hashtable<String, Database> localFunctions;
  private boolean sessionFunctionsEnabled = true;

  public static void registerBuiltin(Database function)
  {
    // A null function or a function with an empty name is silently ignored.
    String funcName = function == null ? null : function.getName();
    if (StringUtil.isNullOrEmpty(funcName))
      return;

    builtins.put(funcName.toUpperCase(), function);
  }

  /**
   * A function of the connection itself (its aggregates, what a caller registers on it): always
   * searched, whatever AllowCustomFunctions says.
   */
  public void registerUser(Database function)
  {
    String funcName = function == null ? null : function.getName();
    if (StringUtil.isNullOrEmpty(funcName))
      return;

    if (userFunctions == null)
      userFunctions = new Hashtable<String, Database>();

    userFunctions.put(funcName.toUpperCase(), function);
  }

  public void registerLocal(Database function)
  {
    String funcName = function == null ? null : function.getName();
    if (StringUtil.isNullOrEmpty(funcName))
      return;

    if (localFunctions == null)
      localFunctions = new Hashtable<String, Database>();

    localFunctions.put(funcName.toUpperCase(), function);
  }

  public void setSessionFunctionsEnabled(boolean enabled)
  {
    this.sessionFunctionsEnabled = enabled;
  }

  /**
   * The functions of this connection are searched first, then the builtins, then the custom
   * functions while they are enabled.
   */
  public Database findFunction(String name) throws Exception
  {
    Database function = StringUtil.isNullOrEmpty(name) ? null : lookupFunction(name.toUpperCase());
    if (function == null)
      throw new FunctionException("Functions", Messages2.format("Unknown function: {0}", new Object[]{name == null ? "" : name}));

    return function;
  }

  /**
   * The function a call names, looked up through the functions of the session. The platform and
   * the table do not narrow the lookup: every function is known under its name alone.
   */
  public static Database resolveFunction(EntityResolver functions, String platform, String name, String tableName) throws Exception
  {
    return functions.getEntity(name);
  }

  public Database getEntity(String entityName) throws Exception { return findFunction(entityName); }

  public Database getEntityByKey(String entityKey) throws Exception { return findFunction(entityKey); }

  public void storeEntity(Database rec) throws Exception { registerLocal(rec); }

  /**
   * A name is allowed for a source when its function is one the data source evaluates itself.
   */
  public boolean isAllowedName(String srcPrefix, String name)
  {
    Database function = StringUtil.isNullOrEmpty(name) ? null : lookupFunction(name.toUpperCase());
    return function != null && function.isServerSide();
  }

  /**
   * True when the name is that of a builtin aggregate function.
   */
  public static boolean isAggregate(String name)
  {
    Database function = StringUtil.isNullOrEmpty(name) ? null : builtins.get(name.toUpperCase());
    return function != null && function.isAggregate();
  }

  private Database lookupFunction(String funcUpper)
  {
    if (userFunctions != null && userFunctions.containsKey(funcUpper))
      return userFunctions.get(funcUpper);

    if (builtins.containsKey(funcUpper))
      return builtins.get(funcUpper);

    if (sessionFunctionsEnabled && localFunctions != null && localFunctions.containsKey(funcUpper))
      return localFunctions.get(funcUpper);

    return null;
  }
}
