/*
 * Returns "true" when either the input or the first argument reads as true, and "false" otherwise.
 * Arguments after the first are ignored.
 */
package GardeZa;

public class OrFunction extends BaseFormatter implements Formatter2 {
  //~ Constructors -----------------------------------------------------------------------------------------------------

  public OrFunction() {
    super();
  }

  //~ Methods ----------------------------------------------------------------------------------------------------------

  @Override
  public String getDescriptor() {
    return "<rsb:info title='[rss:attr | or(value)]' desc='Returns the OR of two values.  The values provided on each side must be 1/0, yes/no or true/false.'><ns prefix=Math             name=http://www.vendor.example/formatters/math /><input name='value' desc='The boolean value to compare by.' required='true' /><output desc='The binary OR of the two inputs.'/></rsb:info>";
  }

  @Override
  public String format(String input, String[] arguments)
      throws ApiException2 {
    // At least one argument is required, even though the input supplies the other side.
    if (arguments.length < 1) {
      throw new ApiException2(StringUtil.nameOf(this),
          "You must provide at least one parameter.");
    }

    try {
      // A parse failure on the input is swallowed so the first argument still decides. A failure
      // on the argument yields "false".
      if (StringUtil.toBoolean(input, false)) {
        return "true";
      }
    } catch (Exception e) {
    }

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
