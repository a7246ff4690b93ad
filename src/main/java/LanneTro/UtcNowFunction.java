/*
 * Formatter returning the current time from Context3.now(), formatted with an optional specifier
 * taken from its first parameter; describe() builds the markup documenting the function and that
 * argument.
 */
package LanneTro;

/** Implements a formatter returning the current UTC date and time. */
public class UtcNowFunction extends BaseFunction2 
  implements FunctionDescriptor {
  
  @Override
  public String describe() {
    StringBuilder sb = new StringBuilder();
    sb.append("<rsb:info title='[rss:attr | ")
    .append(StringUtil.getFunctionName(this).toLowerCase())
    .append("([outputformat])]' desc='Returns the current system UTC date and time.'>")
    .append("<ns prefix='Date'           name=http://formatters.example/formatters/date />")
    .append("<input name='outputformat' desc='The optional format specifier. Valid specifiers include d (short date pattern), D (long date pattern), f (long date/short time pattern), ")
    .append("F (long date/time pattern),  g(general short date/time pattern), G (general short date/long time pattern), r or R (RFC1123 pattern), s (sortable date/time pattern),")
    .append(" t (short time pattern), T (long time pattern), file (Windows file time), MM/dd/yy, etc.' default=' ' />")
    .append("<output desc='Current date and time expressed as (UTCCoordinated Universal Time ).'/>")
    .append("</rsb:info>");
    return sb.toString();
  }

  @Override
  public String format(String resultTitle, String[] params)
    throws FunctionException {
      // A null or empty params array passes null as the specifier; otherwise only params[0] is
      // used and any further entries are ignored.
      return Context3.now().format(
        params == null || params.length <= 0 ? null : params[0], true
      );
  }
}
