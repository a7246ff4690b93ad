package LanneTro;

public class AndFunction extends FormatterBase implements FunctionDescriptor {

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | and(value)]' desc='Returns the AND of two values.  The values provided on each side must be 1/0, yes/no or true/false.'>" +
           "<ns prefix=Math " +
           "            name=http://www.vendor.example/formatters/math " +
           "/>" +
           "<input name='value' desc='The boolean value to compare by.' required='true' />" +
           "<output desc='The binary AND of the two inputs.'/>" +
           "</rsb:info>";
  }


  /**
   * Returns "true" only when both the input and the first argument are true;
   * values that cannot be read as booleans give "false".
   *
   * @param s The input value.
   * @param args The arguments; the first one is compared.
   * @return "true" or "false".
   * @exception FunctionException if no argument is given.
   */
  @Override
  public String format(String s, String[] args) throws FunctionException {

    // Only the first argument is used; extra arguments are ignored.
    if (args.length < 1) throw new FunctionException(FunctionUtil.nameOf(this), "You must provide one parameter.");
    try {
      // A false input short-circuits, so the argument is not parsed at all.
      if (!FunctionUtil.parseBoolean(s, false))
        return "false";
    } catch (Exception e) {
      // An input that cannot be parsed counts as false instead of raising an error.
      return "false";
    }
    try {
      if (FunctionUtil.parseBoolean(args[0], false))
        return "true";
      else
        return "false";
    } catch (Exception e) {
      // An argument that cannot be parsed likewise gives "false".
      return "false";
    }
  }
}
