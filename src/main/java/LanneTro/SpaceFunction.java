/*
 * Implements SPACE: returns the given number of blanks, so 3 gives three spaces; null, zero or a
 * negative count gives "".
 */
package LanneTro;

public class SpaceFunction extends AbstractFunction {

  public SpaceFunction() {
    super("SPACE", 12, 1, 1);
  }

  @Override
  public Object evaluate(Object[] operands) throws Exception {
    checkArgCount(operands);
    if (operands[0] == null) {
      return "";
    }

    int num = 0;
    num = sharedRegistry.toInt(operands[0], num);
    String temp = "";
    while (num > 0) {
      temp += ' ';
      num--;
    }
    return temp;
  }

}
