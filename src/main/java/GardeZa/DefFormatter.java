package GardeZa;

public class DefFormatter extends BaseFormatter implements Formatter2 {

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this)
        + "([default][, value])]' desc='Returns the second parameter when the attribute is defined, and the first parameter when it is not.'>"
        + "<ns prefix='String'         name=http://www.vendor.example/formatters/string />"
        + "<input name='default' desc='The value returned when the attribute is not defined.'/>"
        + "<input name='value' desc='The value returned when the attribute is defined. Default is the attribute value.'/>"
        + "<output desc='The chosen value.'/>"
        + "</rsb:info>";
  }

  @Override
  public String format(String value, String[] parameters) throws ApiException2 {
    String result = parameters.length < 2 ? value : parameters[1];
    if (value == null) {
      result = parameters.length < 1 ? "" : parameters[0];
    }
    return result;
  }
}
