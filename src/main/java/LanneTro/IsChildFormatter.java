package LanneTro;

/**
 * The ischild formatter: tells whether the path in the attribute value lies under the parent path
 * given as the first parameter.
 */
public class IsChildFormatter extends AttributeFormatter implements FunctionDescriptor {
  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | ischild(parentpath[, truevalue][, falsevalue])]' desc='Returns the second parameter when the path in the attribute value lies under the parent path, and the third otherwise.'>" +
      "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
      "<input name='parentpath' desc='The parent path.' required='true'/>" +
      "<input name='truevalue'  desc='The value returned when the test holds.' default='true'/>" +
      "<input name='falsevalue' desc='The value returned otherwise.' default='false'/>" +
      "<output desc='truevalue or falsevalue.'/>" +
      "</rsb:info>";
  }

  @Override
  public String format(String value, String[] params) throws FunctionException {
    if (params.length < 1) {
      throw new FunctionException(StringUtil.functionName(this), "You must set at least one parameter.");
    }
    String ifTrue = params.length > 1 ? params[1] : "true";
    String ifFalse = params.length > 2 ? params[2] : "false";
    String parent = params[0].replace('\\', '/');
    String child = value.replace('\\', '/');
    if (!parent.endsWith("/")) {
      parent = parent + "/";
    }
    if (child.length() > parent.length() && child.regionMatches(true, 0, parent, 0, parent.length())) {
      return ifTrue;
    }
    return ifFalse;
  }
}
