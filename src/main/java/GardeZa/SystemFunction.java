/*
 * Keeps a static registry of built-in system functions keyed by upper-case name, each carrying the
 * column spec that result-set code uses to describe its output. registerAll puts two entries in
 * the registry and hands each to FunctionRegistry2.registerBuiltin, while isRegistered and find
 * read from it. evaluate builds a FormulaFunction for the parsed symbol and returns its transform
 * result, turning any failure into CodecException code 16.
 */
package GardeZa;

import java.util.Hashtable;

/**
 * This is a builtin to return system properties & intrinsics
 */
public abstract class SystemFunction extends FunctionBase
{
   private static Hashtable<String, SystemFunction> registry = new Hashtable<String, SystemFunction>();

   protected String name;
   protected ColumnValue2 spec;

   public static void registerAll()
   {
      registry.put("COLLATIONNAME", new ExtractValueFunction("COLLATIONNAME", ColumnValue2.create((short) 128, Collation.fromCode(38735446068L))));
      registry.put("SERVERPROPERTY", new EditionFunction("SERVERPROPERTY", ColumnValue2.create((short) 200, Collation.fromCode(38735446068L))));

      for (final SystemFunction fn : registry.values())
         FunctionRegistry2.registerBuiltin(fn);
   }

   public static boolean isRegistered(final String name)
   {
      return registry.containsKey(name);
   }

   public static SystemFunction find(final String name)
   {
      // Keys are matched exactly, so "collationname" in lower case finds nothing and returns null.
      if (registry.containsKey(name))
         return registry.get(name);
      return null;
   }

   protected SystemFunction(final String name, final ColumnValue2 spec, final int returnType, final int minParms, final int maxParms)
   {
      super(name, returnType, minParms, maxParms);
      this.name = name;
      this.spec = spec;
   }

   public ColumnValue2 getSpec()
   {
      return spec;
   }

   @Override
   public String getName()
   {
      return name;
   }

   public static Object evaluate(final AbstractCsvConnection conn, final FunctionSymbol formula)
      throws CodecException
   {
      try
      {
         final FormulaFunction builtin = FormulaFunction.create(conn, null, formula, "", null, null);
         return builtin.transform(null);
      }
      catch (final Exception ex)
      {
         throw new CodecException(16, ErrorUtil.getMessage(ex));
      }
   }

}
