/*
 * CAST function: evaluate passes its first argument through unchanged, while the static helpers
 * read the rest of the argument list, giving the SQL type code for the type name in args[1] and
 * the length and scale in args[2] and args[3].
 */
package GardeZa;

/**
 * The CAST function.
 */
class CastFunction extends FunctionBase {

   public static final String CAST = "CAST";
   public CastFunction() {
      super(CAST, -99, 2, 255);
   }

   /**
    * Returns this function's current value.
    *
    * @return An object containing the return value of this function.
    * @throws Exception
    */
   @Override
   public Object evaluate(Object[] args) throws Exception {
      // A null or empty argument list yields null rather than an error.
      if (args != null &&  args.length > 0) {
         return args[0];
      }
      return null;
   }


   /**
    * Checks whether this is an aggregate function.
    * @return If true, it is an aggregate function. If false, it is not.
    */
   @Override
   public boolean isAggregate() {
      return false;
   }

   /**
    * args[1] must be a String; it is lowercased, mapped to one canonical name, then handed to
    * NameNormalizer.toSqlType.
    */
   public static int resolveType(Object[] args) throws Exception {
      String typeName = ((String)args[1]).toLowerCase();

      if (typeName.equals("varchar") || typeName.equals("string") || typeName.equals("nvarchar") || typeName.equals("nchar") ) {
         typeName = "string";
      }  else if (typeName.startsWith("short")) {
         typeName = "short";
      } else if (typeName.startsWith("int")) {
         typeName = "int";
      } else if (typeName.equals("long") || typeName.equals("bigint") ) {
         typeName = "long";
      } else if (typeName.equals("float")) {
         typeName = "float";
      } else if (typeName.equals("double") || typeName.equals("real") ) {
         typeName = "double";
      } else if (typeName.equals("decimal")) {
         typeName = "decimal";
      }  else if (typeName.equals("bool") || typeName.equals("boolean") ) {
         typeName = "boolean";
      } else if (typeName.startsWith("datetime") || typeName.equals("timestamp")) {
         typeName = "datetime";
      } else if (typeName.startsWith("date")) {
         typeName = "date";
      } else if (typeName.equals("time")) {
         typeName = "time";
      } else {
         // Any other name, such as "text", fails with the lowercased name in the message.
         throw ErrorFactory2.create("sql:function","Unknown datatype: {0}.", new Object[] {typeName});
      }

      return NameNormalizer.toSqlType(typeName);

   }

   public static int getLength(Object[] args) throws Exception  {
      try {
         // Fewer than three arguments means no length, reported as -1, with -1 also passed to
         // Convert.toInt as its default; getScale does the same for index 3.
         if (args.length < 3) return -1;
         return Convert.toInt(args[2], -1);
      } catch (Exception ex) {
         // Any failure is rethrown as a plain Exception carrying ErrorUtil's formatted text.
         throw new Exception (ErrorUtil.format(ex));
      }
   }

   public static int getScale(Object[] args) throws Exception  {
      try {
         if (args.length < 4) return -1;
         return Convert.toInt(args[3], -1);
      } catch (Exception ex) {
         throw new Exception (ErrorUtil.format(ex));
      }
   }

}
