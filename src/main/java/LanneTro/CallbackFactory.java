/*
 * Builds an SslConnection for a client and target by subclassing JsseSocketAdapter so that its
 * certificate, trace and error hooks all forward to the SslFirewallClient. create tries the
 * preferred builder and calls the JSSE builder only when that returns null. Both builders make
 * adapters with the same forwarding. Each builder turns any Throwable from construction into a
 * null result, so create returns null when both attempts fail.
 */
package LanneTro;

class CallbackFactory 
{
	public static SslConnection create(final SslFirewallClient operator, final Object target)
	{
		// A null here means construction threw, and that is the only case that triggers the
		// fallback below.
		SslConnection callback = createPreferredCallback(operator, target);
		if (callback == null)
			callback = createJsseCallback(operator, target);
		
		return callback;
	}
	
	private static SslConnection createJsseCallback(final SslFirewallClient operator, final Object target)
	{
		try
		{
			final JsseSocketAdapter callback = new JsseSocketAdapter(operator, target)
					{
						// Read and write traces are handled the same way: the encoded certificate
						// and its host, port, auth string and trust flags go to handleCertificate
						// unchanged.
						@Override
						public void traceRead(final byte[] encoded_, final String host_, final String port_, final String authString_,
								final boolean[] trustSettings_)
						{
							operator.handleCertificate(encoded_, host_, port_, authString_,
									trustSettings_);
						}
			
						@Override
						public void traceWrite(final byte[] encoded_, final String host_, final String port_, final String authString_,
								final boolean[] trustSettings_)
						{
							operator.handleCertificate(encoded_, host_, port_, authString_,
									trustSettings_);
						}
			
						@Override
						public void trace(final String propertyString_)
						{
							// Trace text is only logged and never affects the connection.
							operator.writeLog(propertyString_);
						}
			
						@Override
						public void onError(final ConfigException exception_, final Object property_,
								final Object valuesObj_)
						{
							// The exception and its property and values objects are passed through
							// untouched, so the client decides how to react.
							operator.sslCallback(exception_, property_, valuesObj_);
						}
					};
			return callback;
		}
		catch (Throwable t)
		{
		}
		return null;
	}

	/**
	 * Same forwarding as the JSSE variant; like its counterpart in the other engine, the preferred
	 * adapter is the JSSE one too.
	 */
	private static SslConnection createPreferredCallback(final SslFirewallClient operator, final Object target)
	{
		try
		{
			final JsseSocketAdapter callback = new JsseSocketAdapter(operator, target)
					{
						@Override
						public void traceRead(final byte[] encoded_, final String host_, final String port_, final String authString_,
								final boolean[] trustSettings_)
						{
							operator.handleCertificate(encoded_, host_, port_, authString_,
									trustSettings_);
						}
			
						@Override
						public void traceWrite(final byte[] encoded_, final String host_, final String port_, final String authString_,
								final boolean[] trustSettings_)
						{
							operator.handleCertificate(encoded_, host_, port_, authString_,
									trustSettings_);
						}
			
						@Override
						public void trace(final String propertyString_)
						{
							operator.writeLog(propertyString_);
						}
			
						@Override
						public void onError(final ConfigException exception_, final Object property_,
								final Object valuesObj_)
						{
							operator.sslCallback(exception_, property_, valuesObj_);
						}

					};
			return callback;
		}
		catch (Throwable t)
		{
		}
		return null;
	}
}
