/*
 * Converts a number written in one radix into another, with digits taken in order from a
 * 62-character table. format reads the output radix from args[0] and an optional input radix from
 * args[1], which defaults to 10. It parses through fromRadix and renders through toRadix, and any
 * exception on the way is rethrown as FunctionException.
 */
package LanneTro;

import java.util.Stack;

public class RadixConverter extends AttributeFormatter implements FunctionDescriptor {
  private static String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | \" + Utilities.getClassName(this) + \"([outputformat][, inputformat])]' desc='Convert and radix base number to any other radix base number(between 2 and 62).'><input name='inputformat' desc=''/><input name='outputformat' desc=''/><output desc=''/></rsb:info>";
  }

  @Override
  public String format(String input, String[] args)
    throws FunctionException
  {
    if (args.length < 1) {
      throw new FunctionException(StringUtil.getClassName(this), "You must set at least one parameter.");
    }
    try {
      int outputRadix = StringUtil.parseInt(args[0], 0);
      // An output radix below 2 is rejected in toRadix, and the catch below wraps that exception.
      long value = fromRadix(input, args.length > 1 ? StringUtil.parseInt(args[1], 10) : 10);

      return toRadix(value, outputRadix);
    } catch (Exception e) {
      throw new FunctionException(StringUtil.getClassName(this), StringUtil.getMessage(e));
    }
  }

  public static String toRadix(long number, int radix) {
    Long remaining = Long.valueOf(number);
    if (radix < 2) { throw new IllegalArgumentException("Output radix must be at least 2."); }
    Stack stack = new Stack();
    StringBuilder builder = new StringBuilder(0);
    // Digits are produced least significant first, and the stack reverses them: 255 in radix 16
    // pushes F twice and pops FF. Zero skips the loop and returns "0".
    while (remaining.longValue() != 0L) {
      // Negative numbers yield negative remainders and charAt throws.
      stack.push(DIGITS.charAt((int)(remaining.longValue() % radix)) + "");
      remaining = Long.valueOf(remaining.longValue() / radix);
    }
    while (stack.size() > 0) {
      builder.append((String)stack.pop());
    }
    return builder.length() == 0 ? "0" : builder.toString();
  }

  public static long fromRadix(String text, int radix) throws FunctionException
  {
    char[] chars = text.toCharArray();
    int length = chars.length;
    long result = 0L;
    // Radix 10 bypasses the digit table and is parsed by StringUtil.parseLong.
    if (radix == 10) {
      return StringUtil.parseLong(text, 0L);
    }

    long weight = 1L;
    // Scans right to left, multiplying the weight by the radix at each step. In radix 16, ff
    // uppercases to FF and gives 15*1 + 15*16 = 255. Empty text gives 0, and values past the long
    // range wrap around.
    for (int j = length - 1; j >= 0; j--) {
      // A character that is not a digit of the radix raises an error; case matters above radix 36.
      int digit = DIGITS.indexOf(radix <= 36 ? Character.toUpperCase(chars[j]) : chars[j]);
      if (digit < 0 || digit >= radix) { throw new FunctionException("RadixConverter", "Invalid digit for radix " + radix + "."); }
      result += digit * weight;
      weight *= radix;
    }
    return result;
  }
}
