/*
 * Implements an ABS function: describe returns an info markup string naming one required input and
 * a double output, and evaluate rejects anything but exactly one argument, parses it as a double
 * and returns its absolute value as text.
 */
package LanneTro;

public class AbsFunction3 extends FunctionBase implements FunctionDescriptor
{
   public AbsFunction3()
   {
   }

   @Override
   public String describe()
   {
      return "<rsb:info title='ABS ( numeric_expression )' desc='Returns the " +
         "absolute (positive) value of the specified numeric expression.'>" +
         "<ns prefix=SqlMath        name=http://www.formatter.example/formatters/string />" +
         "<input name='numeric_expression' desc='The expression of an indeterminate " +
         "numeric data type except for the bit data type.' " +
         "required='true' />" +
         "<output desc='The absolute (positive) value of the " +
         "specified numeric expression.' xs:type='double'/>" +
         "</rsb:info>";
   }

   @Override
   public String evaluate(String[] args) throws FunctionException
   {
      // Validate arguments
      if (args.length != 1)
         throw ErrorFactory2.createError("ABS", "You must set one parameter.",
                                  new Object[] {});

      String expression;
      expression = args[0];

      // One-element array used as an out-parameter that tryParseDouble fills on success.
      double[] v = new double[1];
      if (!NumberUtils.tryParseDouble(expression, v))
         NumberUtils.throwCastToNumber("ABS", expression);

      // Concatenation yields Double's text form, so "-2.5" gives "2.5" and "-3" gives "3.0".
      return "" + Math.abs(v[0]);
   }
}
