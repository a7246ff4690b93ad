package GardeZa;

/**
 * Adapts a NetworkClient to a checked-exception-free API: every ProtocolException from the client
 * is rethrown as DriverRuntimeException, and log callbacks from the client are forwarded to an
 * optional listener.
 */
public class ConfigWrapper implements LogListener3
{

	/**
	 * The internal {@link NetworkClient} which this {@link ConfigWrapper} wraps.
	 */
	private NetworkClient engine = null;

	/**
	 * The listener which will receive log-related notifications from this {@link ConfigWrapper}.
	 * Note: this may be <code>null</code>.
	 */
	private ResponseListener listener = null;

	/**
	 * Creates a new {@link ConfigWrapper}.
	 */
	public ConfigWrapper()
	{
		this( null );
	}

	/**
	 * Creates a new {@link ConfigWrapper} with the specified
	 * {@link ResponseListener}.
	 *
	 * @param listener
	 *            The <code>listener</code> which will receive log-related
	 *            notifications from this {@link ConfigWrapper}.
	 */
	public ConfigWrapper( ResponseListener listener )
	{
		this.listener = listener;

		try
		{
			// The wrapper passes itself twice, so it receives the client's callbacks; the listener
			// field is already set so those callbacks can be forwarded.
			engine = new NetworkClient( this, this );

			// The defaults below are applied with closed set to true and closed is reset to false
			// afterwards; if one of these setters throws, the remaining ones are skipped silently.
			engine.closed = true;
			engine.onSecurityChanged( false );
			engine.setMaxLength( 0 );
			engine.setName( "" );
			engine.setMode( 0 );
			engine.setStatus( 0 );
		}
		catch ( ProtocolException pe ) {}

		// Runs even when initialization failed. If the NetworkClient constructor itself threw,
		// engine is still null here and this line throws NullPointerException.
		engine.closed = false;
	}

	/**
	 * Sets the {@link ResponseListener} which will receive log-related
	 * notifications from this {@link ConfigWrapper}.
	 *
	 * @param listener
	 *            The {@link ResponseListener} which will receive log-related
	 *            notifications from this {@link ConfigWrapper}.
	 */
	public void setListener( ResponseListener listener )
	{
		this.listener = listener;
	}

	/**
	 * Returns whether caching is enabled on the wrapped client.
	 *
	 * @return <code>true</code> if caching is enabled; otherwise <code>false</code>.
	 */
	public boolean isCacheEnabled( )
	{
		return engine.isCacheEnabled();
	}

	/**
	 * Enables or disables caching on the wrapped client.
	 *
	 * @param value
	 *            <code>true</code> to enable caching; otherwise <code>false</code>.
	 */
	public void setCacheEnabled( boolean value )
	{
		// Every setter below follows the same pattern: return on success, otherwise wrap the
		// ProtocolException in an unchecked DriverRuntimeException.
		ProtocolException exception = null ;

		try
		{
			engine.setCacheEnabled(value);
			return;
		}
		catch ( ProtocolException pe )
		{
			exception = pe ;
		}

		throw new DriverRuntimeException( exception );
	}

	/**
	 * Returns whether trimming is enabled on the wrapped client.
	 *
	 * @return <code>true</code> if trimming is enabled; otherwise <code>false</code>.
	 */
	public boolean isTrimmed( )
	{
		return engine.isTrimmed();
	}

	/**
	 * Enables or disables trimming on the wrapped client.
	 *
	 * @param value
	 *            <code>true</code> to enable trimming; otherwise <code>false</code>.
	 */
	public void setTrimmed( boolean value )
	{
		ProtocolException exception = null;

		try
		{
			engine.setTrimmed(value);

			return;
		}
		catch ( ProtocolException pe )
		{
			exception = pe;
		}

		throw new DriverRuntimeException( exception );
	}


	public void setBytes( byte[] bytes )
	{
		ProtocolException exception = null ;

		try
		{
			// The array is cloned so later changes by the caller do not reach the client; null is
			// passed through unchanged.
			engine.setBytes((bytes != null) ? ((byte[])bytes.clone()) : null );
			return;
		}
		catch ( ProtocolException pe )
		{
			exception = pe ;
		}

		throw new DriverRuntimeException( exception );
	}


	/**
	 * Sends only count bytes starting at ix, copied into a new array by StringUtil4.copyRange.
	 */
	public void setBytesRange( byte[] bytes, int ix, int count )
	{
		ProtocolException exception = null ;

		try
		{
			engine.setBytes( StringUtil4.copyRange( bytes, ix, count ) );
			return;
		}
		catch ( ProtocolException pe )
		{
			exception = pe ;
		}

		throw new DriverRuntimeException( exception );
	}


	public void setText( String text )
	{
		ProtocolException exception = null ;

		try
		{
			// The text is encoded with the client's current encoding, so changing the encoding
			// afterwards does not re-encode bytes already set.
			engine.setBytes( StringUtil4.toBytes( text, engine.getEncoding() ) );
			return;
		}
		catch ( ProtocolException pe )
		{
			exception = pe ;
		}

		throw new DriverRuntimeException( exception );
	}


	public boolean isStrict( )
	{
		return engine.isStrict();
	}


	public void setStrict( boolean strict )
	{
		ProtocolException exception = null ;

		try
		{
			engine.setStrict( strict );
			return;
		}
		catch ( ProtocolException pe )
		{
			exception = pe ;
		}

		throw new DriverRuntimeException( exception );
	}


	public String getLabel( )
	{
		return engine.getLabel();
	}


	public void setLabel( String label )
	{
		ProtocolException exception = null ;

		try
		{
			engine.setLabel( label );
			return;
		}
		catch ( ProtocolException pe )
		{
			exception = pe ;
		}

		throw new DriverRuntimeException( exception );
	}


	public int getMaxLength( )
	{
		return engine.getMaxLength();
	}


	public void setMaxLength( int length )
	{
		ProtocolException exception = null ;

		try
		{
			engine.setMaxLength( length );
			return;
		}
		catch ( ProtocolException pe )
		{
			exception = pe ;
		}

		throw new DriverRuntimeException( exception );
	}


	public String getName( )
	{
		return engine.getName();
	}


	public void setName( String name )
	{
		ProtocolException exception = null ;

		try
		{
			engine.setName( name );
			return;
		}
		catch ( ProtocolException pe )
		{
			exception = pe ;
		}

		throw new DriverRuntimeException( exception );
	}


	public int getMode( )
	{
		return engine.getMode();
	}


	public void setMode( int mode )
	{
		ProtocolException exception = null ;

		try
		{
			engine.setMode( mode );
			return;
		}
		catch ( ProtocolException pe )
		{
			exception = pe ;
		}

		throw new DriverRuntimeException( exception );
	}


	public int getStatus( )
	{
		return engine.getStatus();
	}


	public void setStatus( int status )
	{
		ProtocolException exception = null ;

		try
		{
			engine.setStatus( status );
			return;
		}
		catch ( ProtocolException pe )
		{
			exception = pe ;
		}

		throw new DriverRuntimeException( exception );
	}


	/**
	 * Returns the client's value for the named configuration property; client failures surface as
	 * DriverRuntimeException.
	 */
	public String lookup( String name )
	{
		ProtocolException exception = null ;

		try
		{
			return engine.getConfigProperty( name );
		}
		catch ( ProtocolException pe )
		{
			exception = pe ;
		}

		throw new DriverRuntimeException( exception );
	}


	public void reset( )
	{
		ProtocolException exception = null;

		try
		{
			engine.reset();
			return;
		}
		catch ( ProtocolException pe )
		{
			exception = pe ;
		}

		throw new DriverRuntimeException( exception );
	}


	public void flush( )
	{
		ProtocolException exception = null ;

		try
		{
			engine.flush();
			return;
		}
		catch ( ProtocolException pe )
		{
			exception = pe ;
		}

		throw new DriverRuntimeException( exception );
	}


	public void writeBytes( byte[] bytes )
	{
		ProtocolException exception = null ;

		try
		{
			engine.writeBytes( bytes );
			return;
		}
		catch ( ProtocolException pe )
		{
			exception = pe ;
		}

		throw new DriverRuntimeException( exception );
	}

	/**
	 * Closes this {@link ConfigWrapper}.
	 */
	public void close( )
	{
		ProtocolException exception = null ;

		try
		{
			// A null engine makes close a no-op instead of throwing.
			if ( engine != null )
			{
				engine.toggleSync();
			}

			return;
		}
		catch ( ProtocolException pe )
		{
			exception = pe ;
		}

		throw new DriverRuntimeException( exception );
	}


	/**
	 * Callbacks from the client; each is dropped when no listener is set, so notifications sent
	 * before setListener are lost.
	 */
	public void logData( byte[] data, String remark, int level )
	{
		if ( listener != null )
		{
			listener.logData( data, remark, level );
		}
	}


	public void logMessage( int level, String message )
	{
		if ( listener != null )
		{
			listener.logMessage( level, message );
		}
	}


	public void onDone( )
	{
		if ( listener != null )
		{
			listener.onDone();
		}
	}

}
