package LanneTro;

public class FloorFormatter extends AttributeFormatter implements
    FunctionDescriptor {
  public FloorFormatter() {
    super();
  }

  @Override
  public String describe() {
    return ("<rsb:info title='[rss:attr | " + FunctionUtil.nameOf(this)
        + "()]' desc='Returns the largest integer less than or equal to the numeric attribute value.'>"
        + "<ns prefix=Math             name=http://www.formatlib.example/formatters/math />"
        + "<output desc='The largest integer less than or equal to the specified attribute value.'/>"
        + "</rsb:info>");
  }

  @Override
  public String format(String value, String[] args) throws FunctionException {
    // Unparsable input falls back to 0.
    double parsedValue = FunctionUtil.parseDoubleOrDefault(value, 0);

    return FunctionUtil.formatDouble(Math.floor(parsedValue));
  }
}
