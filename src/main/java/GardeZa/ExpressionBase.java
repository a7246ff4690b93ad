/*
 * Declares the single operation every expression provides: evaluating itself to an AbstractItem.
 */
package GardeZa;

abstract class ExpressionBase
{
  public abstract AbstractItem evaluate() throws Exception;
}
