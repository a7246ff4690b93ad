package GardeZa;

public class EmptyFormatter extends BaseFormatter implements Formatter2 {

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "(value)]' "
        + "desc='Returns the parameter when the attribute value is empty, and the attribute value otherwise.'>"
        + "<ns prefix='String'         name='http://www.vendor.example/formatters/string' />"
        + "<input name='value' desc='The value used when the attribute value is empty.' required='true'/>"
        + "<output desc='The attribute value or the parameter.'/>"
        + "</rsb:info>";
  }

  @Override
  public String format(String input, String[] args) throws ApiException2 {
    String result = input;
    if (args.length < 1)
      throw new ApiException2(StringUtil.nameOf(this), "You must set one parameter.");
    if (input.length() <= 0)
      result = args[0];
    return result;
  }
}
