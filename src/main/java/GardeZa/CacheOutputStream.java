package GardeZa;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes data to an output stream and to a cache stream at the same time.
 */
class CacheOutputStream extends OutputStream
{
private RequestContext context = null;

/**
 * Set to true to catch errors when writing to the cache.
 */
public boolean catchErrors = true;

private OutputStream outputStream = null;

private ValueImpl cache = null;

public CacheOutputStream(OutputStream s, ValueImpl w, RequestContext context) throws IOException
{
	super();
	
	this.outputStream = s;
	this.cache = w;
	this.context = context;
}

@Override
public void close() throws IOException
{
	if (this.outputStream != null)
	{
		// Each stream is set to null after closing, so closing twice is harmless.
		this.outputStream.close();
		this.outputStream = null;
	}
	if (this.cache != null)
	{
		this.cache.close();
		this.cache = null;
	}
}
public void closeCache() throws IOException
{
	if (this.cache != null)
	{
		this.cache.close();
		this.cache = null;
	}
}

public ValueImpl getCache()
{
	return this.cache;
}

@Override
public void flush() throws IOException
{
	if (this.outputStream != null)
	{
		this.outputStream.flush();
	}
	if (this.cache != null)
	{
		this.cache.flush();
	}
}

@Override
public void write(byte[] data) throws IOException
{
	if (this.outputStream != null)
	{
		this.outputStream.write(data);
	}
	if (this.cache != null)
	{
		if (this.catchErrors == false)
		{
			this.cache.write(data);
		}
		else
		{
			// With catchErrors set, a failing cache write is only logged and the main stream goes
			// on.
			try
			{
				this.cache.write(data);
			}
			catch (Exception ge)
			{
				this.context.logger.error("Could not write to cache stream.", ge);
			}
		}
	}
}

@Override
public void write(int n) throws IOException
{
	if (this.outputStream != null)
	{
		this.outputStream.write(n);
	}
	if (this.cache != null)
	{
		if (this.catchErrors == false)
		{
			this.cache.write(n);
		}
		else
		{
			try
			{
				this.cache.write(n);
			}
			catch (Exception ge)
			{
				this.context.logger.error("Could not write to cache stream.", ge);
			}
		}
	}
}
}
