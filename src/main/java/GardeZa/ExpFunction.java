/*
 * Implements an EXP formatter that takes exactly one argument, parses it as a float and returns
 * the constant e raised to that value, as a string.
 */
package GardeZa;

public class ExpFunction extends FunctionBase2 implements Formatter2 {
  
  public ExpFunction(){    
  }
  
  public String getDescription(){
    
    return "<rsb:info title='EXP ( float_expression )' desc='Returns the exponential value of the specified float expression. For example, EXP(LOG(20)) is 20.'>" +
    "<ns prefix=SqlMath        name=http://www.formatters.example/formatters/string />" +      
    "<input name='float_expression' desc='The float expression.' req=true />" + 
    "<output desc='The exponent of the float expression.' xs:type='float''/></rsb:info>";
  }

  public String evaluate(String[] args)
    throws ApiException2
  {
    if (args.length != 1) {
        throw ErrorFactory.create("EXP", "You must set one parameter.", new Object[0]);
      }
    
    float float_expression = 0F;
    
    float[] reff = new float[1];
    
    if (MathUtil.tryParseFloat(args[0], reff)) { 
      float_expression = reff[0];    
    }else{    
      MathUtil.throwFloatCastError("EXP", args[0]);
    }

    // The constant equals Math.E and the float widens to double, so evaluate("1") returns
    // "2.718281828459045" and evaluate("0") returns "1.0"; float_expression stays 0 unless parsing
    // succeeds.
    return java.lang.Math.pow(2.718281828459045, float_expression) + "";
  }
}
