package GardeZa;

public class AsciiFunction2 extends FunctionBase
{
   public AsciiFunction2()
   {
      // The arguments to super give the name "ASCII" and exactly one argument.
      super("ASCII", 4, 1, 1);
   }

   @Override
   public Object evaluate(Object[] args) throws Exception
   {
      validateArgs(args);

      if (args[0] == null)
      {
         return null;
      }

      String text = Convert.toText(args[0], "\0");
      // Returns the code of the first char as a UTF-16 unit, 0 for an empty string, and null for a
      // null argument.
      return (text.length() > 0) ? (int)text.charAt(0) : 0;
   }
}
