package GardeZa;

import java.util.Random;

public class RandomFormatter extends BaseFormatter implements Formatter2 {

  private final static Random random = new Random();

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "([max])]' "
        + "desc='Returns a random integer from 0 up to but not including the parameter.'>"
        + "<ns prefix='Math'           name=http://www.vendor.example/formatters/math />"
        + "<input name='max' desc='The exclusive upper bound.' default='100'/>"
        + "<output desc='The random integer.'/>"
        + "</rsb:info>";
  }

  @Override
  public String format(String value, String[] inputs) throws ApiException2 {
    int max = 100;
    if (inputs != null && inputs.length > 0) {
      max = StringUtil.parseIntOrDefault(inputs[0], 100);
    }
    return StringUtil.toText(random.nextInt(max));
  }
}
