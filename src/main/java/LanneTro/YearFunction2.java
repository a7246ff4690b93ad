/*
 * Exposes a one-argument YEAR function. describe returns its metadata markup, and evaluate checks
 * the argument count before handing the single date string to a shared YearFormatter.
 */
package LanneTro;

public class YearFunction2 extends FunctionBase implements FunctionDescriptor
{
   private static final YearFormatter evaluator = new YearFormatter();

   @Override
   public String describe()
   {
      return "<rsb:info title='YEAR(date)' desc='Returns the integer that specifies the year of the specified date.'>" +
         "<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string " + 
         "/><input name='date' desc='The datetime string.' " + 
         "req=true/><output desc='The integer that specifies the year of the specified date.' " + 
         "xs:type='int'/>" + 
         "</rsb:info>";
   }  

   @Override
   public String evaluate(String[] params) throws FunctionException
   {
      // Any count other than one, including zero, raises the error before the formatter is
      // reached. The formatter receives an empty option array.
      if (params.length != 1)
         throw ErrorFactory4.createError("YEAR", "You must set one parameter.", new Object[0]);

      return evaluator.format(params[0], new String[] { });
   }
}
