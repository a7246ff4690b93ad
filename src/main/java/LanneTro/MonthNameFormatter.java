/*
 * Formats an attribute holding a month number as the English month name, and describes itself as
 * an rsb:info block.
 */
package LanneTro;

public class MonthNameFormatter extends AttributeFormatter
  implements FunctionDescriptor
{
  @Override
  public String describe()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("<rsb:info title='[rss:attr | ").append(StringUtil.functionName(this)).append("()]' desc=");
    sb.append("'Returns the name of the month for the numeric value specified by the attribute value.'");
    sb.append(">");
    sb.append("<ns prefix='Date'           name=http://www.formatters.example/formatters/date />");
    sb.append("<output desc='The name of the month.' />");
    sb.append("</rsb:info>");
    return sb.toString();
  }
  
  @Override
  public String format(String attrValue, String[] parameters)
    throws FunctionException
  {
    String[] months = { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };
    // The 1-based number is shifted to an array index, so "3" gives March; numbers outside 1 to
    // 12, such as "0" or "13", return the attribute value unchanged.
    int monthNumber = StringUtil.toInt(attrValue, 1);
    monthNumber--;
    if (monthNumber < 0 || monthNumber >= months.length) {
      return attrValue;
    }
    return months[monthNumber];
  }
}
