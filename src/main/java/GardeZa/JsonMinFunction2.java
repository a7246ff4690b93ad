/*
 * Implements JSON_MIN. Each argument is turned into a string, JsonSumFunction2.extractJsonValues
 * collects values from those strings, and the smallest numeric value is returned as a Double. Null
 * or empty values are skipped, and if none remain the result is null.
 */
package GardeZa;

import java.util.Vector;

public class JsonMinFunction2 extends FunctionBase
{
    public JsonMinFunction2()
    {
        super("JSON_MIN", 8, 1, 2);
    }

    @Override
    public Object evaluate(Object[] obj) throws Exception
    {
        checkArguments(obj);
        String[] jsonStrings;
        int jsonStringCount = obj.length;
        jsonStrings = new String[jsonStringCount];
        for (int jsonStringIndex = 0; jsonStringIndex < obj.length; jsonStringIndex++)
        {
            Object nextObject = obj[jsonStringIndex];
            jsonStrings[jsonStringIndex] = Convert.toStringValue(nextObject, (String) null);
        }

        Vector nextStrings = JsonSumFunction2.extractJsonValues(jsonStrings);
        Double minValue = null;

        // Values are compared as parsed doubles. For example, "3", "", "-1.5" gives -1.5, with the
        // empty value skipped.
        for (String nextString2 : (Vector<String>) nextStrings)
        {
            if (!StringUtil.isNullOrEmpty(nextString2))
            {
                try
                {
                    double currentValue = Convert.toDouble(nextString2, 0.0);
                    if (minValue == null)
                    {
                        minValue = currentValue;
                    }
                    else if (currentValue < (double) minValue)
                    {
                        minValue = currentValue;
                    }
                }
                catch (Exception ex)
                {
                    // Any exception during conversion stops the evaluation with a message naming
                    // the offending value. The minimum found so far is discarded.
                    throw ErrorMessages.format("Function", ErrorMessages.format("The value {0} is not a numeric.",
                            new Object[] {
                                    nextString2
                            }), new Object[] { });
                }
            }
        }

        return minValue;
    }
}
