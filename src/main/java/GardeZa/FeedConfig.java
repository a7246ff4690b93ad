/*
 * OutputStream that copies each write to a primary stream and then to a cache. Errors from the
 * primary stream always propagate. When catchErrors is true, a cache write failure is logged
 * through the request context's logger and dropped, so output to the primary stream continues.
 * close and closeCache null the fields they close, so calling either again does nothing, and
 * writes after closeCache go only to the primary stream.
 */
package GardeZa;

import java.io.IOException;
import java.io.OutputStream;

class FeedConfig extends OutputStream
{

	private RequestContext context = null;

	/**
	 * Defaults to true; when false, cache write errors propagate to the caller like primary-stream
	 * errors.
	 */
	public boolean catchErrors = true;

	private OutputStream outputStream = null;

	private ValueImpl cache = null;

	public FeedConfig(OutputStream stream, ValueImpl cache, RequestContext context)
		throws IOException
	{
		outputStream = stream;
		this.cache = cache;
		this.context = context;
	}

	@Override
	public void close ()
		throws IOException
	{
		if (outputStream != null)
		{
			outputStream.close();
			outputStream = null;
		}

		if (cache != null)
		{
			cache.close();
			cache = null;
		}
	}

	/**
	 * Ends caching only; the primary stream stays open and keeps receiving writes.
	 */
	public void closeCache ()
		throws IOException
	{
		if (cache != null)
		{
			cache.close();
			cache = null;
		}
	}

	public ValueImpl getCache ()
	{
		return (cache);
	}

	@Override
	public void flush ()
		throws IOException
	{
		if (outputStream != null)
			outputStream.flush();

		if (cache != null)
			cache.flush();
	}

	@Override
	public void write (byte[] buffer)
		throws IOException
	{
		// The primary write comes first, so if it throws, the cache does not receive this buffer.
		if (outputStream != null)
			outputStream.write(buffer);

		if (cache != null)
		{
			if (!catchErrors)
				cache.write(buffer);

			else
				try
				{cache.write(buffer);}

				catch (Exception ex)
				{context.logger.warn("Could not write to cache stream.", ex);}
		}
	}

	@Override
	public void write (int value)
		throws IOException
	{
		if (outputStream != null)
			outputStream.write(value);

		if (cache != null)
		{
			if (!catchErrors)
				cache.write(value);

			else
				try
				{cache.write(value);}

				catch (Exception ex)
				{context.logger.warn("Could not write to cache stream.", ex);}
		}
	}
}
