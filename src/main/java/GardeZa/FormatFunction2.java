package GardeZa;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FormatFunction2
  implements Formatter2
{
  @Override
  public String getDescription()
  {
    return "<rsb:info title='FORMAT(value, format)' desc='Returns the value formatted with the specified format.'><ns prefix=SqlString         name=http://www.vendor.example/formatters/string /><input name='value' desc='The string to format.' req='true' /><input name='format' desc='The string specifying the syntax of the date format.' req='true'/><output desc='The formatted string.'/></rsb:info>";
  }
  
  @Override
  public String evaluate(String[] params)
    throws ApiException2
  {
    // Exactly two parameters are needed: value then pattern.
    if ((params == null) || (params.length != 2)) {
      throw ErrorFactory.create(StringUtil.nameOf(this), "Two parameters are required.", new Object[0]);
    }
    String value = params[0];
    String format = params[1];
    // Date formatting is tried first; if the value does not parse as a date, it is parsed with the
    // default locale number format and formatted with a DecimalFormat pattern. If both fail the
    // value is returned unchanged.
    try
    {
      CalendarDate date = CalendarDate.parse(value);
      return date.format(format);
    }
    catch (Exception ex) {}
    try
    {
      NumberFormat nf = NumberFormat.getNumberInstance();
      Number num = nf.parse(value);
      NumberFormat df = new DecimalFormat(format);
      value = df.format(num);
    }
    catch (Exception ignored) {}
    return value;
  }
}
