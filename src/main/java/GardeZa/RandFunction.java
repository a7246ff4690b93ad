/*
 * Formatter that returns a pseudorandom double as a string. When an argument is given, it is
 * parsed as an integer seed.
 */
package GardeZa;

public class RandFunction implements Formatter2 {

  @Override
  public String getDescription() {
    return "<rsb:info title='RAND ( [ integer_seed ] )' desc='Returns a pseudorandom float value from 0 through 1, exclusive.'>" +
           "<ns prefix=SqlMath        name=http://www.formatters.example/formatters/string />" + 
           "<input name='seed' desc='The optional integer expression that specifies the seed value. If seed is not specified, a seed value at random will be assigned.' />" +
           "<output desc='The random number generated.' xs:type='double'/>" +
           "</rsb:info>";                                     
  }
  
  @Override
  public String evaluate(String[] values) throws ApiException2 {
    // With no arguments the value comes from the unseeded MathUtil call; arguments after the first
    // are never read.
    if (values.length == 0 ) {
      return (MathUtil.randomDouble()) + ""; //$NON-NLS-1$
    } else {
      int[] seedOut = new int[1];
      // A first argument that does not parse as an int is reported through
      // MathUtil.throwIntegerCastError with the function name and the raw value.
      if (!MathUtil.tryParseInt(values[0], seedOut)) {
        MathUtil.throwIntegerCastError("RAND", values[0]); //$NON-NLS-1$
      }
      
      return (MathUtil.randomDoubleFromSeed(seedOut[0])) + ""; //$NON-NLS-1$
    }
  }
    
}
