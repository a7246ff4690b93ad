package GardeZa;

import java.util.Stack;

/**
 * Converts a number from one radix base to another, between 2 and 62.<br/> The input base defaults to 10.
 */
public class RadixConverter extends BaseFormatter implements Formatter2 {

  // Digits up to radix of 62
  private static String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

  @Override
  public String getInfo() {
    return "<rsb:info title='[rss:attr | \" + Utilities.getClassName(this) + \"([outputformat][, inputformat])]' desc='Convert and radix base number to any other radix base number(between 2 and 62).'>" +
           "<input name='inputformat' desc=''/>" +
           "<input name='outputformat' desc=''/>" +
           "<output desc=''/>" +
    "</rsb:info>";
  }

  @Override
  public String format(String strInputData, String[] options) throws ApiException2 {
    if(options.length < 1) {
      throw new ApiException2(StringUtil.getClassName(this), "You must set at least one parameter.");
    }
    try {
      //Get Output Format
      int radixOut = StringUtil.toInt(options[0], 0);

      //Get Input Format
      int radixIn = 10;
      if(options.length > 1) {
        radixIn = StringUtil.toInt(options[1], 10);
      }

      //Format String to Base 10 from
      long val = fromRadix(strInputData, radixIn);

      //Format Base 10 to Specified Output Format
      return toRadix(val, radixOut);
    } catch (Exception ex) {
      throw new ApiException2(StringUtil.getClassName(this), StringUtil.getMessage(ex));
    }
  }

  /**
   * Converts a base 10 number to any other base up to 62
   */
  public static String toRadix(long val, int radixOut) {
    // Works on the signed long, so a negative value yields negative remainders and charAt throws.
    Long radix = val;
    if(radixOut < 2) { throw new IllegalArgumentException("Output radix must be at least 2."); }
    //use a stack to iterate, since we get digits in reverse order
    Stack<String> digitStack = new Stack<String>();
    StringBuilder output = new StringBuilder(0);
    while(radix != 0) {
      // E.g. 255 in base 16 pushes F then F and pops "FF"; 0 gives "0".
      digitStack.push(DIGITS.charAt((int)(radix % radixOut)) + "");
      radix = radix / radixOut;
    }
    while(digitStack.size() >0) {
      output.append(digitStack.pop());
    }
    return (output.length() == 0) ? "0" : output.toString();
  }

  /**
   * Converts A radix to base 10 between 2 and 62
   */
  public static long fromRadix(String target, int radix) throws ApiException2 {
    char[] charArray = target.toCharArray();
    int charArrayLen = charArray.length;
    long sum = 0;
    // Base 10 goes through StringUtil.toLong with 0 as the default.
    if(radix == 10) { return StringUtil.toLong(target, sum); }
    long x = 1;
    for (int i=charArrayLen-1; i>=0; i--) {
      // A character that is not a digit of the radix raises an error; digits are
      // case-sensitive above radix 36 and large inputs overflow silently.
      int d = DIGITS.indexOf(radix <= 36 ? Character.toUpperCase(charArray[i]) : charArray[i]);
      if(d < 0 || d >= radix) { throw new ApiException2("RadixConverter", "Invalid digit for radix " + radix + "."); }
      sum += d*x;
      x *= radix;
    }
    return sum;
  }
}
