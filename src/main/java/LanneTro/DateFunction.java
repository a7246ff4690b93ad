/*
 * Reformats an attribute value as a date. format takes an optional output format and an optional
 * input format, parses the attribute with StringUtil.parseDate and formats the result. describe
 * returns the markup text that documents these two parameters.
 */
package LanneTro;

/**
 * The date function formats an attribute value as date and specified format.
 */
public class DateFunction extends AttributeFormatter implements FunctionDescriptor {
  @Override
  public String describe() {
    // The returned string is fixed metadata with a title, a namespace, two inputs and an output
    // description; nothing in format reads it.
    return "<rsb:info title='[rss:attr | todate([outputformat][,inputformat])]' desc='Returns th" +
        "e date specified by the attribute value formatted as specified by the parameter if one was p" +
        "rovided.'><ns prefix='Date'           name=http://www.vendor.example/formatters/date /><input n" +
        "ame='outputformat' desc='The optional output format specifier. Valid specifiers include d (" +
        "short date pattern), D (long date pattern), f (long date/short time pattern), F (long date" +
        "/time pattern), g (general short date/time pattern), G (general short date/long time patt" +
        "ern), r or R (RFC1123 pattern), s (sortable date/time pattern), t (short time pattern), " +
        "T (long time pattern), file (Windows file time), MM/dd/yy, etc.' default=' ' /><input nam" +
        "e='inputformat' desc='The optional input format specifier. Default is autodetected.'/><outp" +
        "ut desc='The current system date formatted as specified.'/></rsb:info>";
  }

  @Override
  public String format(String attribute, String[] params) throws FunctionException {
    try {
      String outputFormat = null;
      String inputFormat = null;
      if (params != null) {
        if (params.length > 0) {
          outputFormat = params[0];
        }
        if (params.length > 1) {
          inputFormat = params[1];
        }
        // When StringUtil.isEmpty reports the output format empty, the input format is used for
        // both; for params {"", "yyyy-MM-dd"}, outputFormat becomes "yyyy-MM-dd". With null
        // params, both formats stay null.
        if (StringUtil.isEmpty(outputFormat)) {
          outputFormat = inputFormat;
        }
      }
      // inputFormat is null when only one param is given, and Context3.now() is passed along with
      // the attribute.
      return StringUtil.parseDate(attribute, Context3.now(), inputFormat).
          format(outputFormat);
    }
    catch (Exception e) {
      // Any failure is rethrown as a FunctionException that carries this function's name and the
      // cause's message.
      throw new FunctionException(StringUtil.nameOf(this), StringUtil.messageOf(e));
    }
  }
}
