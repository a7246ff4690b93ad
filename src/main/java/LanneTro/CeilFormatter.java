package LanneTro;

public class CeilFormatter extends AttributeFormatter implements
    FunctionDescriptor {
  public CeilFormatter() {
    super();
  }

  /*---- Public Functions ----*/
  @Override
  public String describe() {
    return ("<rsb:info title='[rss:attr | " + FunctionUtil.nameOf(this)
        + "()]' desc='Returns the smallest integer greater than or "
        + "equal to a numeric attribute value.'>"
        + "<ns prefix=Math             name=http://www.formatlib.example/formatters/math />"
        + "<output desc='The smallest integer greater than or equal to the specified attribute value.'/>"
        + "</rsb:info>");
  }

  @Override
  public String format(String value, String[] args) throws FunctionException {
    // Unparsable input falls back to 0.
    double parsedValue = FunctionUtil.parseDoubleOrDefault(value, 0);

    // For example, 2.1 gives 3, -2.1 gives -2, and 5 stays 5.
    return FunctionUtil.formatDouble(Math.ceil(parsedValue));
  }
}
