/*
 * Lists the binary operators: concatenation and the five arithmetic operations.
 */
package GardeZa;

public enum Operator
{
  CONCAT, 
  PLUS, 
  MINUS, 
  MULTIPLY, 
  DIVIDE, 
  MODULUS
}
