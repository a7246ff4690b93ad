/*
 * Static numeric helpers. The parse methods report success by their return value and write the
 * result into element 0 of a caller's array. Other methods give random numbers, round half away
 * from zero or floor to a signed count of decimals, and convert between degrees and radians. The
 * remaining ones throw cast and sign errors built through ErrorFactory.
 */
package GardeZa;

import java.util.Random;

public class MathUtil
{

	/*
	 * These helper methods attempt to parse a string as a double, int or float,
	 * storing the result in the first array element.
	 */
	public static boolean tryParseDouble(String strNumber, double[] pNumber)
	{
		// On a parse failure, including a null string, element 0 is left unchanged and false is
		// returned.
		boolean bResult = true;
		try
		{
			pNumber[0] = Double.parseDouble(strNumber);
		}
		catch (Exception ex)
		{
			bResult = false;
		}

		return bResult;
	}

	public static boolean tryParseInt(String strNumber, int[] pNumber)
	{
		boolean bResult = true;
		try
		{
			pNumber[0] = Integer.parseInt(strNumber);
		}
		catch (Exception ex)
		{
			bResult = false;
		}

		return bResult;
	}
	
	public static boolean tryParseFloat(String strNumber, float[] pNumber)
	{
		boolean bResult = true;
		try
		{
			pNumber[0] = Float.parseFloat(strNumber);
		}
		catch (Exception ex)
		{
			bResult = false;
		}

		return bResult;
	}

	public static double randomDouble()
	{
		// Each call uses a generator with a distinct seed, so calls in the same millisecond differ.
		return new Random().nextDouble();
	}

	public static double randomDoubleFromSeed(long lSeed)
	{
		// A fresh Random is seeded on each call, so the same seed always gives the same value.
		Random r = new Random(lSeed);
		return r.nextDouble();
	}

	/**
	 * A negative c rounds to tens, hundreds and so on. Example: c = 2 and d = 3.14159 gives
	 * round(314.159) / 100 = 3.14, and c = -2 and d = 1250 gives round(12.5) * 100 = 1300.
	 */
	public static double roundToDecimals(int c, double d)
	{
		if (c == 0)
			return round(d);
		else if (c > 0)
		{
			double temp = Math.pow(10.0, c);
			return round(d * temp) / temp;
		}
		else
		{
			double temp = Math.pow(10.0, Math.abs(c));
			return round(d / temp) * temp;
		}
	}

	public static double round(double d)
	{
		// Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3, whereas Math.round gives -2
		// for -2.5.
		return (d < 0 ? -1 : 1)
				* Math.floor(Math.abs(d) + 0.5D);
	}

	public static double ceil(double d)
	{
		return Math.ceil(d);
	}

	/**
	 * Floors toward negative infinity at the given place. Example: c = 1 and d = -1.25 gives
	 * floor(-12.5) / 10 = -1.3.
	 */
	public static double floorToDecimals(int c, double d)
	{
		if (c == 0)
			return Math.floor(d);
		else if (c > 0)
		{
			double temp = Math.pow(10.0, c);
			return Math.floor(d * temp) / temp;
		}
		else
		{
			double temp = Math.pow(10.0, Math.abs(c));
			return Math.floor(d / temp) * temp;
		}

	}

	public static double toDegrees(double dRadians)
	{
		return dRadians * (180D / Math.PI);
	}
	
	public static double toRadians(double dDegrees)
	{
		return dDegrees * (Math.PI / 180D);
	}

	/**
	 * Each of these methods always throws; the cell value fills {0} in the message.
	 */
	public static void throwFloatCastError(String sqlError, String cellValue)
			throws ApiException2
	{
		throw ErrorFactory.create(sqlError,
				"Unable to cast [{0}] to a float.", new Object[] { cellValue });
	}

	public static void throwIntegerCastError(String sqlError,
			String cellValue) throws ApiException2
	{
		throw ErrorFactory.create(sqlError,
				"Unable to cast [{0}] to an integer.", new Object[] { cellValue });
	}

	public static void throwNumberCastError(String sqlError,
			String cellValue) throws ApiException2
	{
		throw ErrorFactory.create(sqlError,
				"Unable to cast [{0}] to number.", new Object[] { cellValue });
	}

	public static void throwPositiveError(String sqlError, String cellValue)
			throws ApiException2
	{
		throw ErrorFactory.create(sqlError,
				"This argument requires a positive number. Provided: [{0}].", new Object[] { cellValue });
	}

	public static long toLong(double dValue)
	{
		// Truncates toward zero as a double-to-long cast does: NaN gives 0 and values out of range
		// clamp to the long bounds.
		return (new Double(dValue)).longValue();
	}
}
