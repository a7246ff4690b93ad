package LanneTro;

/**
 * Implements the SPACE function which returns the given
 * number of spaces.
 */

public class SpaceFunction2  extends FunctionBase implements FunctionDescriptor {

   /**
    * Constructor
    */
   public SpaceFunction2(){}

   /**
    * Evaluates the function data and returns the result
    * as string.
    * @param args String[] : the function arguments
    * @return String
    * @throws FunctionException
    */
   public String evaluate(String[] args) throws FunctionException
   {
      // Exactly one argument is required. A null argument gives an empty string.
      if (args.length != 1)
         throw ErrorFactory4.createException(StringUtil.nameOf(this),
                     "You must set one parameter.");

      if (args[0] == null)
         return "";

      int repeat = 0;

      // A value that does not parse as an integer, or is zero or negative, gives an empty string
      // instead of an error.
      try { repeat = Integer.parseInt(args[0]); }
      catch( Exception e ) {}

      String sResult = "";

      while( repeat > 0 )
      {
         // Repeated concatenation costs time in proportion to the square of the count, so very
         // large counts are slow.
         sResult += ' ';
         repeat--;
      }

      return sResult;
   }


   /**
    * Returns the full xml description of the function
    * @return String
    */
   public String describe() {
      return new StringBuilder()
         .append("<rsb:info title='SPACE(repeatcount)' desc='Returns the string that consists of repeated spaces.'>")
         .append("<ns prefix=SqlString         name=http://www.rssbus.com/formatters/string />")
         .append("<input name='repeatcount' desc='The number of spaces.' required='true' />")
         .append("<output desc='The string of spaces.'/>")
         .append("</rsb:info>").toString();
   }
}
