package GardeZa;

import java.util.Hashtable;

/**
 * An implementation of an EXPR scalar function.
 * 
 */
public class ExprFunction2 implements Formatter2 {

  /** A cache of parsed expressions. */
  private Hashtable<String, Expression2> expressionCache = new Hashtable<String, Expression2>();

  @Override
  public String getHelp() {
    StringBuilder sb = new StringBuilder();
    sb.append("<rsb:info title='EXPR ( expression )' ");
    sb.append("desc='Evaluates the expression.'>");
    sb.append("<ns prefix=SqlMath        name=");
    sb.append("http://www.vendor.example/formatters/string />");
    sb.append("<input name='expression' desc='The expression.");
    sb.append(" Operators allowed are +, -, *, /, ==, !=, >, <, >=,");
    sb.append(" and <=.' required='true' />");
    sb.append("<output desc='The value of the expression.' xs:type=");
    sb.append("'string'/");
    sb.append('>');
    sb.append("</rsb:info>");
    return sb.toString();
  }

  @Override
  public String invoke(String[] paramValues) throws ApiException2 {

    if (paramValues.length < 1) {
      throw ErrorFactory.create("EXPR", "You must set one parameter.");
    }

    String expr = paramValues[0];
    Expression2 expColEx = null;

    // Parsed expressions are cached by their exact text, so repeated calls with the same
    // expression parse it once; the cache is never trimmed.
    if (expressionCache.containsKey(expr)) {
      expColEx = expressionCache.get(expr);
    } else {
      try {
        expColEx = Expression2.parse(expr);
        expressionCache.put(expr, expColEx);
      } catch (Exception ex) {
        throw new ApiException2("EXPR", StringUtil.getMessage(ex));
      }
    }

    // Every parameter after the first is handed to the expression as an argument; with only the
    // expression, the argument array is empty.
    String[] newParams = new String[paramValues.length - 1];

    System.arraycopy(paramValues, 1, newParams, 0, paramValues.length - 1);

    try {
      return expColEx.evaluate(newParams);
    } catch (CodedException ex) {
      throw new ApiException2("EXPR", StringUtil.getMessage(ex));
    }

  }

}
