/*
 * Formatter that compares an attribute value numerically with its first parameter and returns one
 * of two strings. getInfo describes the parameters in markup, and format does the comparison, with
 * true and false as the default results.
 */
package GardeZa;

/**
 *  Checks if an attribute value is equal to a number.
 */
public class IsEqualFormatter extends BaseFormatter implements Formatter2 {

  /**
   * Returns this formatter's declarative info.
   */
  @Override
  public String getInfo() {
    return
        "<rsb:info title='[rss:attr | isequal(value[, ifequal][, ifnotequal])]' " +
        "desc='Returns true (or ifequal) if the attribute value is equal to the " +
        "parameter value, false (or ifnotequal) otherwise.'>" +

        "<ns prefix=Math             " +
        "name=http://www.vendor.example/formatters/math />" +

        // INPUT ---------------------
        "<input name='value' desc='The numeric value to compare with the attribute value.' required='true' />" +
        "<input name='ifequal'    desc='The optional value returned if the attribute value is equal to the parameter value.' default='true'  />" +
        "<input name='ifnotequal' desc='The optional value returned if the attribute value is not equal to the parameter value.' default='false' />" +

        // OUTPUT --------------------
        "<output desc='The string true/false or ifequal/ifnotequal as described.'/>" +
        "</rsb:info>";
  }

  /**
   * Applies this formatter.
   */
  @Override
  public String format(String value, String[] params) throws ApiException2 {
    // The comparison value is required, so an empty params array raises ApiException2 named after
    // this formatter.
    if (params.length < 1)
      throw new ApiException2(StringUtil.nameOf(this), "You must set one parameter.");

    // Both sides are parsed as doubles with 0.0 passed as fallback and compared with exact ==.
    // Value "5" against "5.0" gives ifequal, while "6" with params ["5", "yes", "no"] gives "no".
    double val = StringUtil.parseDouble(value, 0.0);
    double val2 = StringUtil.parseDouble(params[0], 0.0);
    String ifequal = params != null && params.length > 1 ? params[1] : "true";
    String ifnotequal = params != null && params.length > 2 ? params[2] : "false";

    return (val == val2) ? ifequal : ifnotequal;
  }

}
