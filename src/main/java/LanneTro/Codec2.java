package LanneTro;

/**
 * The empty formatter: the parameter when the attribute value is empty, the attribute value
 * otherwise.
 */
public class Codec2 extends AttributeFormatter implements FunctionDescriptor {

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtil.getFunctionName(this) + "(value)]' "
        + "desc='Returns the parameter when the attribute value is empty, and the attribute value otherwise.'>"
        + "<ns prefix='String'         name='http://www.vendor.example/formatters/string' />"
        + "<input name='value' desc='The value used when the attribute value is empty.' required='true'/>"
        + "<output desc='The attribute value or the parameter.'/>"
        + "</rsb:info>";
  }

  @Override
  public String format(String value, String[] args) throws FunctionException {
    if (args.length < 1)
      throw new FunctionException(StringUtil.getFunctionName(this), "You must set one parameter.");
    return value.length() <= 0 ? args[0] : value;
  }
}
