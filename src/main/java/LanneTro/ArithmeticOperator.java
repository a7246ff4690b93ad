package LanneTro;

/**
 * Operators, in the order they are declared.
 */
public enum ArithmeticOperator
{
  CONCAT, 
  PLUS, 
  MINUS, 
  MULTIPLY, 
  DIVIDE, 
  MODULUS
}
