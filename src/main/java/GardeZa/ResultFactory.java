/*
 * Single-method factory that builds a Result from an expression Node.
 */
package GardeZa;

public interface ResultFactory
{
  Result create(Node expression)
    throws ApiException2;
}
