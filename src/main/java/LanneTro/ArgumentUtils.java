package LanneTro;

import java.util.Vector;

/**
 * Argument helpers of the JSON aggregate functions.
 */
class ArgumentUtils {

    /**
     * The values that the JSONPath in args[1] selects from the JSON document in args[0].
     */
    public static Vector selectValues(String[] args) throws FunctionException {
        return JsonSumFunction.evaluatePath(args);
    }

    public static Vector toVector(String[] args) throws FunctionException {
        return selectValues(args);
    }
}
