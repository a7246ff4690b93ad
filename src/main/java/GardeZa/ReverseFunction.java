/*
 * Reverses the order of characters in its one string argument; getInfo returns a markup
 * description of the function's name, input and output.
 */
package GardeZa;

public class ReverseFunction implements Function2 {

  // Describes the function, its input and its output.
  @Override
  public String getInfo() {
    return "<rsb:info title='REVERSE ( string_expression )' "+ 
       "desc='Returns the reverse order of the string expression.'>" +
       "<ns prefix=SqlString "+ 
       "        name=http://www.vendor.example/formatters/string "+
       "/>" +
       "<input name='string_expression' desc='The string.' required='true' />"+
    "<output desc='The reversed string.'/>"+
    "</rsb:info>";
  }

  // Returns the single string parameter reversed.
  @Override
  public String evaluate(String[] params) throws ApiException2 {
    // A count other than one throws before the null check, so an empty array fails instead of
    // returning null.
    if ( params.length != 1 )
      throw ExceptionUtil.createException("reverse", 
          "You must set one parameter.", new Object[0]);

    if ( params[0] == null )
      return null;

    // For example "abc" becomes "cba".
    return (new StringBuffer(params[0])).reverse().toString();
  }


}
