/*
 * Transforms one object into another and exposes its encoding and parameters.
 */
package GardeZa;

public interface EncodedTransform
{
    FunctionSymbol getEncoding();
    
    ScalarFunction getParameters();
    
    Object transform(final Object p0) throws Exception;
}
