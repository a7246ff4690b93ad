/*
 * Parses an attribute value as a date and returns its day of the year (1 to 366) as text.
 * getDescription builds the markup that documents the call and its optional input format. format
 * wraps every failure in an ApiException2 named after this formatter.
 */
package GardeZa;

public class DayOfYearFunction2 extends BaseFormatter implements Formatter2 {

  public DayOfYearFunction2() {}

  @Override
  public String getDescription() {
    StringBuilder sb = new StringBuilder();
    sb.append("<rsb:info title='").append("[rss:attr | ").append(StringUtil.nameOf(this)).append("([inputformat])]");
    sb.append("' desc='");
    sb.append("Returns the day of year expressed as a value between 1 and 366 for the date represented by the attribute value.");
    sb.append("'>");
    sb.append("<ns prefix='Date'           name=http://www.formatters.example/formatters/date />");
    sb.append("<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>");
    sb.append("<output desc='The number representation of the day of the year.' />");
    sb.append("</rsb:info>");
    return sb.toString();
  }

  @Override
  public String format(String value, String[] options) throws ApiException2 {

    try {

      String inputformat = null;
      // Only the first option is read, as the input format. With no options the format stays null,
      // which the description calls autodetected.
      if (options != null && options.length > 0) inputformat = options[0];

      // The date is parsed against DateValue2.now(), and getDayOfYear is turned into text. For
      // example, 1 February gives "32".
      return StringUtil.toText(StringUtil.parseDate(value, DateValue2.now(), inputformat).getDayOfYear());
    } catch (Exception e) {
      throw new ApiException2(StringUtil.nameOf(this), StringUtil.messageOf(e));
    }
  }
}
