package LanneTro;

/**
 * The NOW formatter: the current system date and time, in the format given by the first
 * argument when there is one.
 */
public class EmptyBaseType extends AttributeFormatter implements FunctionDescriptor
{
  @Override
  public String describe()
  {
    return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this).toLowerCase() + "([outputformat])]' " + "desc='Returns the current system date and time in the format specified by the parameter if one was provided.'>" + "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />" +
          "<input name='outputformat' desc='The optional format specifier. Valid specifiers include d (short date pattern), D (long date pattern), f (long date/short time pattern), F (long date/time pattern)," +
          " g (general short date/time pattern), G (general short date/long time pattern), r or R (RFC1123 pattern), s (sortable date/time pattern), t (short time pattern), T long time pattern)," +
          " file (Windows file time), MM/dd/yy, etc.' default=' ' />" + "<output desc='The current system date formatted as specified.'/>" + "</rsb:info>";
  }

  @Override
  public String format(String input, String[] args) throws FunctionException
  {
    // The time is read on each call and the input value is ignored; with no argument the
    // pattern choice is left to Context3.format.
    Context3 now = Context3.now();
    return now.format((args != null && args.length > 0) ? args[0] : null);
  }
}
