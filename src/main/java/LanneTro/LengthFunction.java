package LanneTro;

/**
 * Formatter that returns the character count as text.
 */
public class LengthFunction extends AttributeFormatter implements FunctionDescriptor{
  
  /**
   * Constructor for the LengthFunction object.
   */
  public LengthFunction() {
    super();
  }

  
  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | getlength()]' desc='Returns the number of characters in the attribute value.'>" 
        + "<ns prefix=" + "String"
        + "         name=http://www.vendor.example/formatters/string />" 
        + "<output desc='The number of characters.'/>"
        + "</rsb:info>";
  }

  /**
   * 
   * @param param the attribute value
   * @return    the number of characters
   * @throws FunctionException  if there is a problem invoking the function 
   */
  @Override
  public String format(String param, String[] args) throws FunctionException {
    // Null is reported as length 0 instead of failing.
    if (StringHelper.isNullOrEmpty(param)) {
      return StringHelper.formatInt(0);
    }

    return StringHelper.formatInt(param.length());
  }

}
