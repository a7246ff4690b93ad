/*
 * Formatter that returns, as text, the zero-based index of the first parameter within the
 * attribute value, or -1 when it is absent, optionally starting the search at the second
 * parameter; evaluate just calls format.
 */
package GardeZa;

/**
 *A scalar function that determines the lowest zero-based index at which the substring is found in the attribute value.
 *
 *
 */
public class IndexOfFunction extends BaseFormatter implements Formatter2 {
   public String getDescription() {
      return "<rsb:info title='[rss:attr | "+ StringUtil2.functionName(this)  + "(substring[, integer_startindex]) ]' "
             + "desc='Returns the lowest zero-based index at which the substring is found in the attribute value.'>"
             + "<ns prefix=String         name=http://www.vendor.example/formatters/string />"
             + "<input name='substring' desc='The string to search for in the attribute value.' required='true' />"
             + "<input name='startindex' desc='The optional index at which to start the search.' default='0' />"
             + "<output desc='The index at which the substring is found.  If the substring is not found, -1 is returned.'/>"
             + "</rsb:info>";
   }

   public String format(String attribute_data, String[] parameters)
          throws ApiException2 {
      if (parameters.length < 1)
         throw new ApiException2(StringUtil2.functionName(this), "You must set at least one parameter.");
      // The start falls back to 0 if the second parameter won't parse, is capped at the last
      // index, then floored at 0 below: with "abc", start 10 becomes 2 and start -5 becomes 0; an
      // empty value gives -1, then 0.
      int startindex =  Math.min(parameters.length > 1 ? StringUtil2.parseIntOr(parameters[1], 0) : 0, attribute_data.length() -1);
      int result = attribute_data.indexOf(parameters[0], Math.max(startindex,0));

      return StringUtil2.intToString(result);
   }

   public String evaluate(String attribute_data, String[] parameters) throws ApiException2 { return format(attribute_data, parameters); }
}
