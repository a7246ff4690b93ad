/*
 * Implements NEGATE for one argument and returns the negated value in the argument's numeric type;
 * null gives null, and non-numeric types raise an error.
 */
package LanneTro;

import java.math.BigDecimal;

public class NegateFunction extends AbstractFunction
{
  public NegateFunction()
  {
    super("NEGATE", -99, 1, 1);
  }

  /**
   * Evaluates the function. This acts on one parameter.
   * @param args Object[]
   * @return Object
   */

  public Object evaluate(Object[] args) throws Exception
  {
    checkArgCount(args);

    if (args[0] == null)
    {
      return null;
    }
    else if (args[0] instanceof Short)
    {
      // 0 minus a short is an int, so a Short argument returns an Integer: Short 5 gives Integer
      // -5.
      return 0 - ( (Short) args[0]).shortValue();
    }
    else if (args[0] instanceof Integer)
    {
      // Integer and Long negation wraps at the minimum value, so Integer.MIN_VALUE comes back
      // unchanged.
      return new Integer( 0 - ( (Integer) args[0]).intValue());
    }
    else if (args[0] instanceof Long)
    {
      return new Long(0 - ( (Long) args[0]).longValue());
    }
    else if (args[0] instanceof Double)
    {
      return new Double(0 - ( (Double) args[0]).doubleValue());
    }
    else if (args[0] instanceof Float)
    {
      return new Float(0 - ( (Float) args[0]).floatValue());
    }
    else if (args[0] instanceof BigDecimal)
    {
      BigDecimal result = (BigDecimal)args[0];
      return (new BigDecimal("0")).subtract(result);
    }
    else
    {
      throw ErrorMessages.createError("Function",
      ErrorMessages.getMessage("Invalid dataTypes for Function NEGATE."));
    }
  }
}
