package GardeZa;

/**
 * The and formatter: [rss:attr | and(value)] is "true" only when both the attribute value and the
 * argument are true.
 */
public class ProviderAccessor extends BaseFormatter implements Formatter2 {

  public ProviderAccessor() {
    super();
  }

  @Override
  public String getDescriptor() {
    return "<rsb:info title='[rss:attr | and(value)]' desc='Returns the AND of two values.  The values provided on each side must be 1/0, yes/no or true/false.'><ns prefix=Math             name=http://www.vendor.example/formatters/math /><input name='value' desc='The boolean value to compare by.' required='true' /><output desc='The binary AND of the two inputs.'/></rsb:info>";
  }

  @Override
  public String format(String input, String[] arguments)
      throws ApiException2 {
    // Only arguments[0] is used; any further arguments are ignored.
    if (arguments.length < 1) {
      throw new ApiException2(StringUtil.nameOf(this),
          "You must provide one parameter.");
    }

    // A false input decides the result without reading the argument; an input that cannot be
    // read as a boolean counts as false.
    try {
      if (!StringUtil.toBoolean(input, false)) {
        return "false";
      }
    } catch (Exception e) {
      return "false";
    }

    // A parse failure on the argument yields "false" rather than an error.
    try {
      if (StringUtil.toBoolean(arguments[0], false)) {
        return "true";
      }
      return "false";
    } catch (Exception e) {
      return "false";
    }
  }
}
