/*
 * Formatter that compares two dates and returns the result as a signed number in text form. The
 * comparison date defaults to now, and the optional input format applies both to it and to the
 * attribute value. describe returns the help markup for the formatter, and format does the work.
 */
package GardeZa;

public class DateCompareFunction extends BaseFormatter implements Formatter2 {
  public DateCompareFunction() {
  }

  @Override
  public String describe() {
    return ("<rsb:info title='[rss:attr | " + Utils.nameOf(this) + "([value][, inputformat])]' " +
            "desc='Returns a signed number indicating the relative values " +
            "of dates represented by the attribute value and parameter value.'>" +

            "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />" +

            "<input name='value' desc='The optional string representation " +
            "of the date that will be compared with the attribute value. " +
            "Default is now.'/>" +

            "<input name='inputformat' desc='The optional input format specifier. " +
            "Default is autodetected.'/>" +

            "<output desc='A signed number that will be less than 0 if date " +
            "represented by attribute value is after the date represented " +
            "by parameter value, 0 if they are they same, greater than 0 if  " +
            "if date represented by attribute value is before the date " +
            "represented by parameter value.'/>" +

            "</rsb:info>");
  }

  @Override
  public String format(String attributeValue, String[] args) throws ApiException2 {
    String value = "";

    try {
      CalendarDate date_to_compare = CalendarDate.now();
      String inputformat = null;

      if(args != null) {
        if(args.length > 1) {
          inputformat = args[1];
        }

        if(args.length > 0) {
          if(!Utils.isEmpty(args[0])){
            date_to_compare = CalendarDate.parsePattern(args[0], inputformat);
          }
        }
      }

      // The attribute is parsed with the current time as the extra argument to Utils.parseDate,
      // using the same input format.
      CalendarDate attr_date = Utils.parseDate(attributeValue, CalendarDate.now(), inputformat);

      // The sign is whatever CalendarDate.compareTo returns, with the parameter date as the
      // receiver and the attribute date as the argument.
      int comp = date_to_compare.compareTo(attr_date);

      value = Utils.formatInt(comp);
    }
    catch(Exception x) {
      throw new ApiException2(Utils.nameOf(this), Utils.errorMessage(x));
    }

    return value;
  }

}
