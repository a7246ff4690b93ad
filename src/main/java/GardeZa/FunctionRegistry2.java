/*
 * Resolves SQL function names to function objects. A static table of built-ins is shared by all
 * instances; it is filled at class load from the SQL function registry and the provider's
 * capabilities. Each instance also keeps its own user table and custom table. Lookups uppercase
 * the name and search user entries first, then built-ins, then custom entries. resolveFunction
 * uses the SourceResolvesFunctions capability to choose between that lookup, fixed aggregate
 * classes and a generic function passed to the source.
 */
package GardeZa;

import java.util.Hashtable;

public class FunctionRegistry2 implements ColumnFilter
{
  static 
  {
    // Runs once when the class loads, so the built-in table is ready before any instance looks up
    // a name.
    initBuiltins();
  }
  private static Hashtable<String, ScalarFunction> builtins;
  private Hashtable<String, ScalarFunction> userFunctions;
  private Hashtable<String, ScalarFunction> customFunctions;
  private boolean customEnabled = true;

  static void initBuiltins()
  {
    builtins = SqlFunctionRegistry.getFunctions();
  
    // When the capability is absent it defaults to WithoutPrecedence; in that mode server-side
    // functions only fill names the registry lacks, and in any other mode they replace existing
    // entries.
    boolean withoutPrecedence = StringUtil.equalsIgnoreCase("WithoutPrecedence", CsvProviderRegistry.capabilities.getString(ConnectionProperty.SourceResolvesFunctions, "WithoutPrecedence"));
    String[] unilateralFunctions = CsvProviderRegistry.capabilities.getStrings(ConnectionProperty.ServerSideFunctions, (String[])null);
    for (int i = 0; unilateralFunctions != null && i < unilateralFunctions.length; i++)
    {
      // Names are uppercased to match the registry's keys; any name outside the listed aggregates
      // gets a generic entry.
      String nextCallableName = unilateralFunctions[i].toUpperCase();
      GenericFunction nextFunc;
      if (nextCallableName.equals("SUM"))
        nextFunc = new GenericFunction("SUM", -99, 1, 1);
      else if (nextCallableName.equals("AVG"))
        nextFunc = new GenericFunction("AVG", -99, 1, 1);
      else if (nextCallableName.equals("MIN"))
        nextFunc = new GenericFunction("MIN", -99, 1, 1);
      else if (nextCallableName.equals("MAX"))
        nextFunc = new GenericFunction("MAX", -99, 1, 1);
      else if (nextCallableName.equals("COUNT"))
        nextFunc = new GenericFunction("COUNT", 4, 0, 1);
      else if (nextCallableName.equals("COUNT_BIG"))
        nextFunc = new GenericFunction("COUNT_BIG", -5, 1, 1);
      else if (nextCallableName.equals("COUNT_DISTINCT"))
        nextFunc = new GenericFunction("COUNT_DISTINCT", 4, 1, 1);
      else
        nextFunc = new GenericFunction(nextCallableName, -99, 0, 255);
      
      if (!withoutPrecedence || !builtins.containsKey(nextCallableName))
        builtins.put(nextCallableName, nextFunc);
    }
    
    // CASE, CAST and SCOPE_IDENTITY are added only when absent, so entries already present are
    // kept.
    if (!builtins.containsKey("CASE"))
      builtins.put("CASE", new CaseFunction());
   
    if (!builtins.containsKey("CAST"))
      builtins.put("CAST", new CastFunction());

    if (!builtins.containsKey("SCOPE_IDENTITY"))
      builtins.put("SCOPE_IDENTITY", new ScopeIdentityFunction());
  }

  public static void registerBuiltin(ScalarFunction function)
  {
    String funcName = function == null ? null : function.getName();
    if (StringUtil.isNullOrEmpty(funcName))
      return;
    
    String funcKey = funcName.toUpperCase();
    if (builtins == null)
      builtins = new Hashtable<String, ScalarFunction>();
    
    // The key is the uppercased name, so a later function with the same name in any case replaces
    // the earlier one for every instance.
    builtins.put(funcKey, function);
  }

  public void registerUser(ScalarFunction function)
  {
    String funcName = function == null ? null : function.getName();
    if (StringUtil.isNullOrEmpty(funcName))
      return;
    
    String funcKey = funcName.toUpperCase();    
    if (userFunctions == null)
      userFunctions = new Hashtable<String, ScalarFunction>();
    
    // User entries belong to this instance and are searched before built-ins, so they override a
    // built-in with the same name.
    userFunctions.put(funcKey, function);
  }
  
  public void setCustomEnabled(boolean b)
  {
    this.customEnabled = b;
  }

  public void setAllowCustomFunctions(boolean b) { setCustomEnabled(b); }

  @Override
  public ScalarFunction create(String columnName) throws Exception
  {
    ScalarFunction cust = lookupFunction(columnName);
    if (cust == null)
      throw new ApiException2("Functions", ErrorFactory2.format("Unknown function: {0}", new Object[]{columnName}));
    
    return cust;
  }
  
  @Override
  public ScalarFunction open(String tableName) throws Exception
  {
    // The literal table name is non-empty, so in the FullFunction and UnregisteredFunction modes
    // resolveFunction treats a table as specified and can return a generic function.
    return resolveFunction(this, "DummyTableName", tableName, CsvProviderRegistry.capabilities.getString(ConnectionProperty.SourceResolvesFunctions, (String)null));
  }  

  @Override
  public void release(ScalarFunction columnPart) throws Exception
  {
    String funcName = columnPart == null ? null : columnPart.getName();
    if (StringUtil.isNullOrEmpty(funcName))
      return;
    
    String funcKey = funcName.toUpperCase();
    // Rejects a name already found by lookupFunction. While custom functions are disabled the
    // custom table is not searched, so an existing custom entry with that name is replaced.
    ScalarFunction oldPart = lookupFunction(funcName);
    if (oldPart != null)
      throw new ApiException2("Functions", ErrorFactory2.format("The function '{0}' already exists.", new Object[]{funcName}));
    
    if (customFunctions == null)
      customFunctions = new Hashtable<String, ScalarFunction>();
    
    customFunctions.put(funcKey, columnPart);
  }
  
  public static ScalarFunction resolveFunction(ColumnFilter parent, String tableName, String columnName, String provSideResolution) throws Exception
  {
    // Modes: Disable tries the fixed aggregate classes before the registry; FullFunction returns a
    // generic function whenever a table is given or no-table queries are supported. Any other
    // value, or null, asks the registry. For UnregisteredFunction under the same table condition
    // it falls back to a generic function when the registry throws, and otherwise rethrows.
    boolean supportNoTableQueries = CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportNoTableQuery, false);
    boolean table_specified = !StringUtil.isNullOrEmpty(tableName);
    ScalarFunction ret;
    if (provSideResolution != null && provSideResolution.equalsIgnoreCase("Disable"))
    {
      ret = resolveBuiltinFunction(parent, columnName);
    }
    else if (provSideResolution != null && provSideResolution.equalsIgnoreCase("FullFunction"))
    {
      if (table_specified || supportNoTableQueries)
        ret = new GenericFunction(columnName.toUpperCase(), -99, 0, 1000);
      else
        ret = parent.create(columnName);
    }
    else
    {
      try
      {
        ret = parent.create(columnName);
      }
      catch (Exception ex)
      {
        if (provSideResolution != null &&
            provSideResolution.equalsIgnoreCase("UnregisteredFunction") &&
            (table_specified || supportNoTableQueries))
          ret = new GenericFunction(columnName.toUpperCase(), -99, 0, 1000);
        else
          throw ex;
      }
    }
    
    return ret;    
  }
  
  @Override
  public boolean isSameName(String columnName1, String columnName2)
  {
    try
    {
      // Any resolution error, including an unknown name, yields false instead of an exception; the
      // empty-string default sends a missing capability down the registry path.
      ScalarFunction func = resolveFunction(this, columnName1, columnName2, CsvProviderRegistry.capabilities.getString(ConnectionProperty.SourceResolvesFunctions, ""));
      return (func != null && func.isDeterministic());
    }
    catch (Exception e)
    {
    }
    return false;
  }
 
  /**
   * True when the function of that name resolves, for the table, to an aggregate such as SUM or
   * COUNT. A name that does not resolve counts as no aggregate, as in isSameName.
   */
  public boolean isAggregate(String tableName, String functionName)
  {
    try
    {
      ScalarFunction func = resolveFunction(this, tableName, functionName, CsvProviderRegistry.capabilities.getString(ConnectionProperty.SourceResolvesFunctions, ""));
      return (func instanceof FunctionBase) && ((FunctionBase) func).isAggregate();
    }
    catch (Exception e)
    {
    }
    return false;
  }

  private ScalarFunction lookupFunction(String name) throws Exception
  {
    // A null or empty name is reported as an unknown function with an empty name.
    if (StringUtil.isNullOrEmpty(name))
      throw new ApiException2("Functions", ErrorFactory2.format("Unknown function: {0}", new Object[]{""}));
    
    String funcUpper = name.toUpperCase();
    if (userFunctions != null && userFunctions.containsKey(funcUpper))
      return userFunctions.get(funcUpper);
    
    if (builtins != null && builtins.containsKey(funcUpper))
      return builtins.get(funcUpper);
    
    // Custom entries are searched last and are skipped while custom functions are disabled, so
    // setCustomEnabled(false) hides them without removing them.
    if (customEnabled && customFunctions != null && customFunctions.containsKey(funcUpper))
      return customFunctions.get(funcUpper);
    
    return null;
  }
 
  private static ScalarFunction resolveBuiltinFunction(ColumnFilter parent, String columnName) throws Exception
  {
    // Names match case-insensitively and each call returns a new instance; any name not listed
    // here falls through to the parent's create.
    if (columnName.equalsIgnoreCase("CAST"))
      return new CastFunction();

    if (columnName.equalsIgnoreCase("CASE"))
      return new CaseFunction();

    if (columnName.equalsIgnoreCase("COUNT"))
      return new CountFunction();

    // The name matched is "COUNT_BIG", the same name the registry entries use.
    if (columnName.equalsIgnoreCase("COUNT_BIG"))
      return new FixedTagEntry();
    
    if (columnName.equalsIgnoreCase("SUM"))
      return new SumFunction();
    
    if (columnName.equalsIgnoreCase("AVG"))
      return new AvgFunction();

    if (columnName.equalsIgnoreCase("MIN"))
      return new MinFunction();
    
    if (columnName.equalsIgnoreCase("MAX"))
      return new MaxFunction();
    
    return parent.create(columnName);    
  }
}
