/*
 * Carries a function error that also records comparison details: both operand strings, the
 * operator (EQUALS unless set), the expression text, and start and end positions that stay -1
 * until set. Each detail has a plain getter and setter. copyFrom moves all six details from
 * another instance and leaves that instance's code and message alone.
 */
package LanneTro;

public class ComparisonError extends FunctionException {

  public static final String OPERATOR_EQUALS = "EQUALS";

  private String left = "";
  private String right = "";
  private String operator = OPERATOR_EQUALS;
  private String expression = "";
  private int start = -1;
  private int end = -1;

  public ComparisonError(String message) {
    super("", message);
  }

  public ComparisonError(String code, String message) {
    super(code, message);
  }

  /**
   * The message is read from the wrapped exception, so a null innerException fails with a
   * NullPointerException before construction finishes.
   */
  public ComparisonError(Exception innerException) {
    super("", innerException.getMessage(), innerException);
  }

  public void setStart(int start) {
    this.start = start;
  }

  public int getStart() {
    return this.start;
  }

  public void setEnd(int end) {
    this.end = end;
  }

  public int getEnd() {
    return this.end;
  }

  public void setLeft(String left) {
    this.left = left;
  }

  public String getLeft() {
    return this.left;
  }

  public void setRight(String right) {
    this.right = right;
  }

  public String getRight() {
    return this.right;
  }

  public void setOperator(String operator) {
    this.operator = operator;
  }

  public String getOperator() {
    return this.operator;
  }

  public void setExpression(String expression) {
    this.expression = expression;
  }

  public String getExpression() {
    return this.expression;
  }

  public void copyFrom(ComparisonError source) {
    start = source.getStart();
    end = source.getEnd();
    left = source.getLeft();
    right = source.getRight();
    operator = source.getOperator();
    expression = source.getExpression();
  }
}
