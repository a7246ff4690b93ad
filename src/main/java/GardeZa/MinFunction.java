package GardeZa;

/**
 * MinFunction implementation.
 */
class MinFunction extends FunctionNames {
   public MinFunction() {
      // Takes the name "MIN" and a type code of -99.
      super("MIN", -99);
   }

   /**
    * Returns this function's current value.
    *
    * @return An object containing the return value of this function.
    * @throws Exception
    */
   @Override
   public Object evaluate(Object[] args) throws Exception {
      if (args != null &&  args.length > 0) {
         // Returns the first argument unchanged, as MAX does.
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
      return true;
   }

}
