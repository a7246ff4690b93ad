/*
 * Reports whether a value's letters are all uppercase, returning "true"/"false" or two
 * caller-supplied replacement strings; describe returns the markup that documents its title,
 * inputs and output.
 */
package GardeZa;

public class IsUpperFormatter extends BaseFormatter implements Formatter2 {


  @Override
  public String describe()
  {
      return "<rsb:info " +
             "title='[rss:attr | isupper([ifupper][, ifnotupper])]'" +
             "desc='Returns true (or ifupper) if all letters in the attribute " +
                  "value are uppercase and there is at least one character that " +
                  "is a letter, false (or ifnotupper) otherwise.'>" +
             "<ns prefix=String         " +
                 "name=http://www.formatters.example/formatters/string " +
             "/>" +
             "<input " +
                 "name='ifupper' " +
                 "desc='The optional value returned if the attribute value is uppercase.' " +
                 "default= 'true' " +
             "/>" +
             "<input " +
                 "name='ifnotupper' " +
                 "desc='The optional value returned if the attribute value is not uppercase.' " +
                 "default= 'false' " +
             "/>" +
              "<output desc='The string true/false or ifupper/ifnotupper as described.'/>" +
             "</rsb:info>";
  }

  @Override
  public String format(String value, String[] args) throws ApiException2
  {
      String ifupper    = "true";
	  String ifnotupper = "false";

      // Arguments beyond the second are ignored, and a single argument replaces only the uppercase
      // result.
      if (args != null && args.length > 0 )
         ifupper = args[0];

      if (args != null && args.length > 1 )
         ifnotupper = args[1];

      // A null or empty value has no letters, so it takes the not-uppercase result.
      if(StringUtil2.isNullOrEmpty(value)) 
      {
	      return ifnotupper;
      }

      boolean hasLetter = false;
      // For example "ABC-123" gives ifupper, "ABc" stops at c with ifnotupper, and "123" ends with
      // hasLetter false and so gives ifnotupper; letters that are not uppercase, uncased ones
      // included, also fail the test.
      for (int idx = 0; idx < value.length(); idx++)
      {
        char c = value.charAt(idx);

	    // Every letter must be uppercase and at least one letter must be present; digits, spaces
	    // and punctuation are skipped.
	    if (Character.isLetter(c))
	    {
	      if (!Character.isUpperCase(c))
	    	return ifnotupper;
	      hasLetter = true;
	    }
      }

      return hasLetter ? ifupper : ifnotupper;
  }
}
