package GardeZa;

/**
 * An implementation of the DAY scalar function: DATEPART(day, date).
 */
public class DayFunction2 implements Formatter2 {
  @Override
  public String getInfo() {
    return "<rsb:info title='DAY ( date )' desc='Returns the day of the month of the specified date.'><input name='date' desc='The date.' req=true /><output desc='The day of the month.' xs:type='int'/></rsb:info>";
  }

  @Override
  public String evaluate(String[] args) throws ApiException2 {
    if (args.length != 1) {
      throw ErrorFactory.create("DAY", "You must set one parameter.");
    }

    return new DatePartFunction2().invoke(new String[] { "day", args[0] });
  }
}
