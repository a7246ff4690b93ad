/*
 * Date formatter that parses the attribute value and renders it again through Context3.format in
 * the chosen output format. describe returns the parameter documentation. format takes the output
 * and input formats from args and wraps any failure in a FunctionException with the function name.
 */
package LanneTro;

public class DateToUtcFunction extends AttributeFormatter implements FunctionDescriptor {

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | toutc([outputformat][, inputformat])]' desc='Returns the date specified by "
        + "the attribute value converted to UTC and formatted as specified by the outputformat parameter if one was provided.'>"
        + "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />"
        + "<input name='outputformat' desc='The optional format specifier. Valid specifiers "
        + "include d (short date pattern), D (long date pattern), f (long date/short time "
        + "pattern), F (long date/time pattern), g (general short date/time pattern), G "
        + "(general short date/long time pattern), r or R (RFC1123 pattern), s (sortable date/time pattern), "
        + "t (short time pattern), T (long time pattern), and file (Windows file time), MM/dd/yy, etc.' default=' ' />"
        + "<output desc='The date converted to UTC and formatted as specified.'/>"
        + "</rsb:info>";
  }

  @Override
  public String format(String value, String[] args) throws FunctionException {
    try {
      String outputFormat = null;
      String inputFormat = null;
      if (args != null) {
        if (args.length > 0) {
          outputFormat = args[0];
        }
        if (args.length > 1) {
          inputFormat = args[1];
        }
        // A blank output format falls back to the input format, so a value read with MM/dd/yy is
        // written back as MM/dd/yy; with no args, both formats stay null.
        if (StringUtil.isBlank(outputFormat)) {
          outputFormat = inputFormat;
        }
      }
      // The current time goes to parseDate together with the input format, which is null when none
      // was given.
      Context3 date = StringUtil.parseDate(value, Context3.now(), inputFormat);
      return date.format(outputFormat, true);
    } catch (Exception e) {
      throw new FunctionException(StringUtil.functionName(this), StringUtil.messageOf(e));
    }
  }
}
