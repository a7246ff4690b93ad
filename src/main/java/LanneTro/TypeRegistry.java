/*
 * Keeps a static, name-keyed table of built-in property functions, each carrying the name and
 * result data type it was built with. initRegistry fills the table and hands each function to
 * FunctionRegistry. Lookups by name are exact and case-sensitive, so callers must give the
 * upper-case names used at registration. execute runs one function call through a
 * FunctionEvaluator and reports any failure as a ProtocolException.
 */
package LanneTro;

import java.util.Hashtable;

public abstract class TypeRegistry extends AbstractFunction {
  //#region private static fields

  private static Hashtable<String, TypeRegistry> registry = new Hashtable<String, TypeRegistry>();

  //#endregion

  //#region protected fields

  protected String name;
  protected DataType property;

  //#endregion

  //#region static methods

  public static void initRegistry() {
    // Register properties functions.
    registry.put("COLLATIONNAME", new CollationNameFunction("COLLATIONNAME",
        DataType.ofNVarChar((short) 128, Collations.fromId(38735446068L))));
    registry.put("SERVERPROPERTY", new DeveloperEditionFunction("SERVERPROPERTY",
                    DataType.ofNVarChar((short) 200, Collations.fromId(38735446068L))));

    // Register each function.
    for (TypeRegistry function : registry.values()) {
      // Every entry in the table is registered, including ones stored before this call, so calling
      // initRegistry again registers all of them again.
      FunctionRegistry.registerBuiltin(function);
    }
  }

  public static boolean isRegistered(String functionName) {
    return registry.containsKey(functionName);
  }

  public static TypeRegistry find(String functionName) {
    if (registry.containsKey(functionName)) {
      return registry.get(functionName);
    }
    return null;
  }

  //#endregion

  //#region constructors & initializers

  protected TypeRegistry(String name, DataType property, int type, int start, int end) {
    super(name, type, start, end);
    this.name = name;
    this.property = property;
  }

  //#endregion

  //#region getters

  public DataType getProperty() {
    return this.property;
  }

  @Override
  public String getName() {
    return this.name;
  }

  //#endregion

  //#region static methods
  public static Object execute(RedisConnection2 con, FunctionCall2 call) throws ProtocolException {
    // Any exception from creating or running the evaluator is rethrown as a ProtocolException
    // carrying its message.
    try {
        FunctionEvaluator func = FunctionEvaluator.create(con, null, call,"", null, null);
        return func.process(null);
    } catch (Exception ex) {
      throw new ProtocolException(16,ServiceException.messageOf(ex));
    }
  }
  //#endregion
}
