/*
 * Averages the values that JsonSumFunction2.extractJsonValues pulls from one or two JSON string
 * arguments, skipping nulls. It returns null when no value remains and throws a Function error
 * when parsing a value throws.
 */
package GardeZa;

import java.util.Vector;

public class JsonAvgFunction extends FunctionBase {
  public JsonAvgFunction() {
    super("JSON_AVG", 8, 1,2);
  }

  @Override
  public Object evaluate(Object[] params) throws Exception {
    validateParams(params);
    String[] jsons = new String[params.length];
    for (int i = 0; i < params.length; i++) {
      Object val = params[i];
      jsons[i] = Convert.asString(val, (String) null);
    }
    Vector values = JsonSumFunction2.extractJsonValues(jsons);

    double sum = 0;
    int count = 0;
    for (Object val : values) {
      // null values are not counted
      if (val != null) {
        count++;
        String stringVal = (String) val;
        try {
            sum += StringUtil2.parseDouble(stringVal, 0d);
        } catch (Exception ex) {
          throw ErrorMessages.createException("Function",
              ErrorMessages.format("The value {0} is not a numeric.",
                  new Object[] { stringVal }), new Object[0]);
        }
      }
    }
    if (count == 0) {
      return null;
    }
    // Values 1, null and 4 give count 2 and a sum of 5, so the result is 2.5.
    return sum / count;
  }
}
