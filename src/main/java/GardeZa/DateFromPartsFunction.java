package GardeZa;

/**
 * An implementation of the DATEFROMPARTS scalar function: the date for the specified year, month
 * and day.
 */
public class DateFromPartsFunction implements Formatter2 {
  @Override
  public String getInfo() {
    return "<rsb:info title='DATEFROMPARTS ( year, month, day )' desc='Returns the date value for the specified year, month, and day.'><input name='year' req=true /><input name='month' req=true /><input name='day' req=true /><output desc='The date.' xs:type='date'/></rsb:info>";
  }

  @Override
  public String evaluate(String[] params) throws ApiException2 {
    if (params.length != 3)
      throw ErrorFactory.create(StringUtil.nameOf(this), "You must set three parameters.");

    int year, month, day;
    try {
      year = Integer.parseInt(params[0]);
    } catch (Exception e) {
      throw ErrorFactory.create(StringUtil.nameOf(this), "Year is not a valid value.");
    }
    try {
      month = Integer.parseInt(params[1]);
    } catch (Exception e) {
      throw ErrorFactory.create(StringUtil.nameOf(this), "Month is not a valid value.");
    }
    try {
      day = Integer.parseInt(params[2]);
    } catch (Exception e) {
      throw ErrorFactory.create(StringUtil.nameOf(this), "Day is not a valid value.");
    }

    CalendarDate date = new CalendarDate(year, month, day, 0, 0, 0, 0);
    return date.format("yyyy-MM-dd");
  }
}
