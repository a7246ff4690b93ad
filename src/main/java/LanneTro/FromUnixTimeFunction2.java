/*
 * FROM_UNIXTIME function that turns its first argument into a date wrapped in Context3. The
 * argument is read as seconds unless an optional second argument converts to false, in which case
 * it is read as milliseconds.
 */
package LanneTro;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class FromUnixTimeFunction2 extends AbstractFunction
{
	public FromUnixTimeFunction2()
	{
		super("FROM_UNIXTIME", 93, 1, 2);
	}

	@Override
	public Object evaluate(Object[] parameters) throws Exception
	{
		checkArgCount(parameters);
		long timestamp = sharedRegistry.toLong(parameters[0], -1L);
		boolean seconds = true;
		if (parameters.length > 1)
		{
			seconds = sharedRegistry.toBoolean(parameters[1], true);
		}
		if (seconds)
		{
			// Seconds become milliseconds, e.g. 86400 becomes 86400000, one day after the epoch.
			timestamp = timestamp * 1000L;
		}
		return toTimestamp(timestamp);
	}

	private Context3 toTimestamp(long timestamp) throws Exception
	{
		try
		{
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
			calendar.setTimeInMillis(timestamp);
			return new Context3(calendar.getTime());
		}
		catch (Exception e)
		{
			// Any failure comes back as a Function error that carries the original message.
			throw ErrorFactory3.createError("Function", e.getMessage(), new Object[0]);
		}
	}
}
