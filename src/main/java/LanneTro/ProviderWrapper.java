/*
 * Forwards settings and calls to a ResponseHandler delegate, which starts as a ProtocolClient for
 * the given host and port. setLegacyMode(true) swaps in a SshSessionListener, so settings applied
 * before the swap stay on the discarded delegate, and it must be called first. The legacy setters
 * and setLegacyConfig act only while the delegate is a SshSessionListener. setBytesWithFlag and
 * setCallback act only while it is a ProtocolClient. Otherwise these calls silently do nothing.
 */
package LanneTro;

public class ProviderWrapper
{
	public static final byte TYPE_NONE = 0;

	public static final byte TYPE_FIRST = 1;

	public static final byte TYPE_SECOND = 2;

	public static final byte TYPE_THIRD = 3;

	public static final byte TYPE_FOURTH = 4;

	public static final byte TYPE_ALL = 99;

	public static final int BUFFER_SIZE = 4096;

	private ResponseHandler delegate = null;

	/**
	 * host and port are kept so that setLegacyMode can hand them to the replacement delegate.
	 */
	private String host = null;

	private int port = 0;

	public ProviderWrapper(String host, int port)
	{
		this.host = host;
		this.port = port;
		delegate = new ProtocolClient(host, port);
	}

	/**
	 * Passing false leaves the current delegate in place, so a ProtocolClient is never restored
	 * once it has been replaced.
	 */
	public void setLegacyMode(boolean enabled)
	{
		if (enabled)
		{
			// Only host and port are copied over, and everything set on the wrapper earlier went
			// to the old delegate.
			SshSessionListener legacy = new SshSessionListener();
			delegate = legacy;
			legacy.setHost(host);
			legacy.setPort(port);
		}
	}

	public void setLegacyValue(String command)
	{
		if (delegate instanceof SshSessionListener)
		{
			((SshSessionListener)delegate).setLegacyValue(command);
		}
	}

	public void setLegacyIndex(int index)
	{
		if (delegate instanceof SshSessionListener)
		{
			((SshSessionListener)delegate).setLegacyIndex(index);
		}
	}

	public void setLegacyLabel(String label)
	{
		if (delegate instanceof SshSessionListener)
		{
			((SshSessionListener)delegate).setLegacyLabel(label);
		}
	}

	public void setLegacyPrefix(String prefix)
	{
		if (delegate instanceof SshSessionListener)
		{
			((SshSessionListener)delegate).setLegacyPrefix(prefix);
		}
	}

	public void setLegacySuffix(String suffix)
	{
		if (delegate instanceof SshSessionListener)
		{
			((SshSessionListener)delegate).setLegacySuffix(suffix);
		}
	}

	public String transform(String session)
	{
		return delegate.transform(session);
	}

	public void setStrict(boolean strict)
	{
		delegate.setStrict(strict);
	}

	public void setLimit(int count)
	{
		delegate.setLimit(count);
	}

	public void setConfig(int path, String sshHost, String options, String authOptions)
	{
		delegate.configure(path, sshHost, options, authOptions);
	}

	/**
	 * This affects only a legacy delegate; setConfig reaches the configure method that either
	 * delegate accepts.
	 */
	public void setLegacyConfig(int url, String dsn, String options, String authOptions)
	{
		if (delegate instanceof SshSessionListener)
		{
			((SshSessionListener)delegate).configureLegacy(url, dsn, options, authOptions);
		}
	}

	public void setTextValue(String value)
	{
		delegate.setTextValue(value);
	}

	public void setHandler(Session value)
	{
		delegate.setSession(value);
	}

	public void setTarget(String repoId)
	{
		delegate.setTarget(repoId);
	}

	public void setListener(Listener value)
	{
		delegate.setListener(value);
	}

	public void setBytes(byte[] data) throws FunctionException
	{
		delegate.setBytes(data);
	}

	public void setLabel(String editorId)
	{
		delegate.setLabel(editorId);
	}

	public void setTitle(String title)
	{
		delegate.setTitle(title);
	}

	public void setCount(int count)
	{
		delegate.setCount(count);
	}

	public boolean isReady()
	{
		return delegate.isReady();
	}

	public void setRequired(boolean value)
	{
		delegate.setRequired(value);
	}

	public void reset()
	{
		delegate.reset();
	}

	/**
	 * Only a ProtocolClient accepts this call, so under legacy mode the data is dropped.
	 */
	public void setBytesWithFlag(byte[] data, boolean restore)
	{
		if (delegate instanceof ProtocolClient)
		{
			((ProtocolClient)delegate).setBytesWithFlag(data, restore);
		}
	}

	public int getSize()
	{
		return delegate.getSize();
	}

	public void clear()
	{
		delegate.clear();
	}

	public void setOwner(String value)
	{
		delegate.setOwner(value);
	}

	/**
	 * Forwards to the delegate's setHost, not to a separator setter.
	 */
	public void setSeparator(String value)
	{
		delegate.setHost(value);
	}

	public void setOffset(int offset)
	{
		delegate.setOffset(offset);
	}

	public void flush()
	{
		delegate.flush();
	}

	/**
	 * Passes value to the delegate's setPort.
	 */
	public void setCapacity(int value)
	{
		delegate.setPort(value);
	}

	public int getLength()
	{
		return delegate.getLength();
	}

	public void skip()
	{
		delegate.skip();
	}

	public void finish()
	{
		delegate.finish();
	}

	public String getText()
	{
		return delegate.getText();
	}

	/**
	 * After setLegacyMode(true) the writer is ignored, because the delegate is no longer a
	 * ProtocolClient.
	 */
	public void setCallback(ResultWriter2 writer)
	{
		if (delegate instanceof ProtocolClient)
		{
			((ProtocolClient)delegate).setResultWriter(writer);
		}
	}

	public void write(byte[] data, int offset, int length)
	{
		delegate.write(data, offset, length);
	}

	public void setPattern(String pattern)
	{
		delegate.setPattern(pattern);
	}
}
