package GardeZa;

public class RsbDateFunction extends BaseFormatter implements Formatter2 {

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this)
        + "([outputformat][, inputformat])]' desc='Returns the date specified by the attribute value formatted as specified by the parameter if one was provided.'>"
        + "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />"
        + "<input name='outputformat' desc='The optional output format specifier.'/>"
        + "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>"
        + "<output desc='The formatted date.'/>"
        + "</rsb:info>";
  }

  @Override
  public String format(String attribute, String[] params) throws ApiException2 {
    try {
      String outputFormat = null;
      String inputFormat = null;
      if (params != null) {
        if (params.length > 0) {
          outputFormat = params[0];
        }
        if (params.length > 1) {
          inputFormat = params[1];
        }
        if (StringUtil.isEmpty(outputFormat)) {
          outputFormat = inputFormat;
        }
      }
      return StringUtil.parseDate(attribute, DateValue2.now(), inputFormat).format(outputFormat);
    } catch (Exception e) {
      throw new ApiException2(StringUtil.nameOf(this), StringUtil.messageOf(e));
    }
  }
}
