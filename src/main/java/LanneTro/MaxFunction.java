/*
 * A formatter function that returns the largest of its arguments as a formatted double, with
 * describe supplying its metadata.
 */
package LanneTro;

/**
 * Returns the highest value of an element in an attribute array.
 */
public class MaxFunction implements FunctionDescriptor {
  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | arraysum]' desc='Returns the maximum value of the attribute array elements.'>"
        + "<ns prefix=String         name=http://www.vendor.example/formatters/string />"
        + "<output desc='A double value.'/>"
        + "</rsb:info>";
  }

  @Override
  public String evaluate4(String[] args, String[] hints) throws FunctionException {
    double result = 0;
    for(int i=0;i<args.length; i++) {
      // Arguments that are not numeric count as 0. Seeding result with the first element keeps the
      // answer right when every value is negative, and an empty array returns 0.
      double val = StringUtil.toDouble(args[i], 0);
      if (i==0) {
        result = val;
      } else {
        result = Math.max(result, val);
      }
    }
    return StringUtil.formatDouble(result);
  }
}
