/*
 * Returns the first n characters of the first operand, null for a null operand and an error for a
 * negative count.
 */
package GardeZa;

public class LeftFunction2 extends FunctionBase {
  public LeftFunction2() {
    super("LEFT", 12, 2, 2);
  }

  @Override
  public Object evaluate(Object[] operands) throws Exception {
    checkArguments(operands);
    if (operands[0] == null) {
      return null;
    } else {
      String s = ValueConverter.asString(operands[0], null);
      int n = -1;
      n = ValueConverter.asInt(operands[1], 0);
      if (n < 0) {
        throw ErrorMessages.create("Function", ErrorMessages.localize("The count value requires a positive number."), new Object[0]);
      } else {
        // Counts past the end return the whole string: "abc" with 5 gives "abc".
        return s.substring(0, Math.min(s.length(), n));
      }
    }
  }
}
