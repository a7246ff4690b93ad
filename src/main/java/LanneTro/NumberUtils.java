/*
 * Static number helpers for function code: parsing that reports success instead of throwing,
 * rounding, flooring and truncating to a number of decimal places, random values, angle
 * conversion, and raising FunctionException errors for bad arguments.
 */
package LanneTro;

import java.util.Random;

public class NumberUtils
{

    /**
     * Returns the result through value[0] and reports success as a boolean; on any exception, such
     * as a null or malformed s, it returns false and leaves value[0] unchanged.
     */
    public static boolean tryParseDouble(String s, double[] value)
    {
        boolean result = false;
        try
        {
            value[0] = Double.parseDouble(s);
            result = true;
        }
        catch (Exception e)
        {
        }
        return result;
    }

    /**
     * Same contract for int; "12.5" and "3000000000" both fail and return false.
     */
    public static boolean tryParseInt(String s, int[] value)
    {
        boolean result = false;
        try
        {
            value[0] = Integer.parseInt(s);
            result = true;
        }
        catch (Exception e)
        {
        }
        return result;
    }

    public static boolean tryParse(String s, double[] value) { return tryParseDouble(s, value); }

    public static boolean tryParse(String s, int[] value) { return tryParseInt(s, value); }

    public static boolean tryParseFloat(String s, float[] value)
    {
        boolean result = false;
        try
        {
            value[0] = Float.parseFloat(s);
            result = true;
        }
        catch (Exception e)
        {
        }
        return result;
    }

    public static double randomUnit()
    {
        // Each call uses a generator with a distinct seed, so calls in the same millisecond differ.
        return new Random().nextDouble();
    }

    /**
     * The same seed gives the same result on every call.
     */
    public static double randomFromSeed(long seed)
    {
        Random random = new Random(seed);
        return random.nextDouble();
    }

    /**
     * Positive places round to that many decimals, and negative places round to tens, hundreds and
     * so on: roundTo(-2, 1250) gives 1250/100 = 12.5, rounded to 13, times 100 = 1300.
     */
    public static double roundTo(int places, double value)
    {
        if (places == 0)
        {
            return roundHalfUp(value);
        }

        if (places > 0)
        {
            double pl = Math.pow(10, places);
            return roundHalfUp(value * pl) / pl;
        }

        double pl = Math.pow(10, Math.abs(places));
        return roundHalfUp(value / pl) * pl;
    }

    /**
     * Halves round away from zero because the magnitude is rounded and the sign restored
     * afterwards: 2.5 gives 3 and -2.5 gives -3.
     */
    public static double roundHalfUp(double value)
    {
        int sign = value < 0 ? -1 : 1;
        return sign * Math.floor(Math.abs(value) + 0.5d);
    }

    public static double round(int places, double value) { return roundTo(places, value); }

    /**
     * Cuts off the digits past the given decimal toward zero: truncate(1, -1.25) gives -1.2.
     */
    public static double truncate(int places, double value) { return value < 0 ? -floorTo(places, -value) : floorTo(places, value); }

    public static double ceil(double value)
    {
        return Math.ceil(value);
    }

    /**
     * Rounds toward negative infinity at the chosen place: floorTo(1, -1.25) gives floor(-12.5) =
     * -13, then -1.3; floorTo(-1, 57) gives floor(5.7) = 5, then 50.
     */
    public static double floorTo(int places, double value)
    {
        if (places == 0)
        {
            return Math.floor(value);
        }

        if (places > 0)
        {
            double pl = Math.pow(10, places);
            return Math.floor(value * pl) / pl;
        }

        double pl = Math.pow(10, Math.abs(places));
        return Math.floor(value / pl) * pl;
    }

    public static double toDegrees(double value)
    {
        //180/PI accurate to 16 digits
        return value * 57.29577951308232d;
    }

    public static double toRadians(double value)
    {
        //PI/180 accurate to 16 digits
        return value * 0.017453292519943295d;
    }

    /**
     * Each throw helper raises the error ErrorFactory2.createError builds from the function name,
     * a message with a {0} slot and arg, so it never returns normally.
     */
    public static void throwCastToFloat(String functionName, String arg) throws FunctionException {
        throw ErrorFactory2.createError(functionName, "Unable to cast [{0}] to a float.",
                new Object[] {arg});
    }

    public static void throwCastToInt(String functionName, String arg) throws FunctionException {
        throw ErrorFactory2.createError(functionName, "Unable to cast [{0}] to an integer.",
                new Object[] {arg});
    }

    public static void throwCastToNumber(String functionName, String arg) throws FunctionException {
        throw ErrorFactory2.createError(functionName, "Unable to cast [{0}] to number.",
                new Object[] {arg});
    }

    public static void throwNotPositive(String functionName, String arg) throws FunctionException {
        throw ErrorFactory2.createError(functionName, "This argument requires a positive number. Provided: [{0}].",
                new Object[] {arg});
    }

    /**
     * These aliases forward to the throw helpers above with the same arguments.
     */
    public static void reportInvalid(String functionName, String arg) throws FunctionException { throwCastToNumber(functionName, arg); }

    public static void invalidNumber(String functionName, String arg) throws FunctionException { throwCastToNumber(functionName, arg); }

    public static void invalidInteger(String functionName, String arg) throws FunctionException { throwCastToInt(functionName, arg); }

    public static void reportNegative(String functionName, String arg) throws FunctionException { throwNotPositive(functionName, arg); }

    /**
     * Drops the fraction toward zero; NaN gives 0, and values beyond the long range give
     * Long.MIN_VALUE or Long.MAX_VALUE.
     */
    public static long toLong(double v)
    {
        return (new Double(v)).longValue();
    }
}
