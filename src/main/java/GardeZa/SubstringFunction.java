/*
 * Provides a one-based SUBSTRING formatter. getInfo returns a markup description of the three
 * inputs, and invoke checks the parameter count, clamps the start, rejects a negative or
 * unparseable length, and returns at most that many characters.
 */
package GardeZa;

/**
 * <b>SUBSTRING</b> returns a specified substring from the string.
 */
public class SubstringFunction implements Formatter2 {
  @Override
  public String getInfo() {
    StringBuffer sb = new StringBuffer();
    sb.append("<rsb:info title='SUBSTRING(expression,integer_start,integer_length)' ");
    sb.append("desc='Returns the part of the string with the specified length; starts ");
    sb.append("at the specified index.'>");
    sb.append("<ns prefix=SqlString ");
    sb.append("        name=http://www.vendor.example/formatters/string />");
    sb.append("<input name='expression' desc='The character string.' req='true' />");
    sb.append("<input name='start' desc='The positive integer that specifies the start index of characters to return.' req='true'/>");
    sb.append("<input name='length' desc='The positive integer that specifies how many characters will be returned.' req='true'/>");
    sb.append("<output desc='The part of the string.'/>");
    sb.append("</rsb:info>");
    
    return sb.toString();
  }

  @Override
  public String invoke(String[] asInputParameters) throws ApiException2 {
    //Handle input parameters.
    if (asInputParameters == null || asInputParameters.length != 3)
      throw ErrorFactory.create(StringUtil.className(this), 
          "You must set three parameters.", 
          new Object[] {});
    // A null expression returns null without checking the other parameters.
    if (asInputParameters[0] == null)
      return null;
    String sInput = asInputParameters[0];
    
    int nStart = -1;
    try {
      // Turns the one-based start into a zero-based index. An unparseable start leaves -1, which
      // the next check clamps to 0, so ('abcdef', 'x', '3') returns 'abc'.
      nStart = Integer.parseInt(asInputParameters[1]) - 1;
    } catch(Exception ex) {
    }
    if (nStart < 0)
      nStart = 0;
    // A start past the end returns an empty string before the length is checked.
    if (nStart >= sInput.length())
      return "";
    
    int nLength = -1;
    try {
      nLength = Integer.parseInt(asInputParameters[2]);
    } catch(Exception ex) {
    }
    // An unparseable length stays -1 and is rejected like a negative one. The end index is capped
    // at the input length, so ('abcdef', '3', '10') gives 'cdef'.
    if (nLength < 0)
      throw ErrorFactory.create(StringUtil.className(this), 
          "You must specify a positive number for the length.", 
          new Object[] {});
    
    //Return value.
    return sInput.substring(nStart, Math.min(sInput.length(), nStart + nLength));
  }
}
