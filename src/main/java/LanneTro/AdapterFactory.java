/*
 * Builds an Adapter bound to a Connection9 whose callbacks all report back to that same
 * connection. createAdapter tries one builder and uses the second only when the first yields null.
 * Each anonymous SslConnector forwards incoming and outgoing certificate data to
 * fireCertificateEvent, log text to fireStatus and failures to fireError.
 */
package LanneTro;

class AdapterFactory
{
	/**
	 * Both variants are SslConnector adapters (its com.sun.net.ssl calls hand on to javax.net.ssl);
	 * if constructing the first throws anything, the second is tried, and null is returned if both fail.
	 */
	public static Adapter createAdapter(final Connection9 handle, final Object object) {
		Adapter adapter = createIibAdapter(handle, object);
		// A null here can only come from the catch in createIibAdapter, meaning its constructor
		// threw.
		if (adapter == null) {
			adapter = createYnaAdapter(handle, object);
		}
		return adapter;
	}
	
	private static Adapter createYnaAdapter(final Connection9 handle, final Object object) {
		try {
			return new SslConnector(handle, object) {
				@Override
				public void onReceive(final byte[] array, final String s, final String s2, final String s3, final boolean[] array2) {
					// Received and sent certificate data raise the same event, so a listener
					// cannot tell the direction from the callback alone.
					handle.fireCertificateEvent(array, s, s2, s3, array2);
				}
				
				@Override
				public void onSend(final byte[] array, final String s, final String s2, final String s3, final boolean[] array2) {
					handle.fireCertificateEvent(array, s, s2, s3, array2);
				}
				
				@Override
				public void logMessage(final String s) {
					handle.fireStatus(s);
				}
				
				@Override
				public void notifyFailure(final ServiceException ex, final Object o, final Object o2) {
					handle.fireError(ex, o, o2);
				}
				
			};
		}
		catch (Throwable t) {
			// Throwable is caught, so errors such as a class that fails to load also become null
			// instead of propagating.
			return null;
		}
	}
	
	private static Adapter createIibAdapter(final Connection9 handle, final Object object) {
		try {
			return new SslConnector(handle, object) {
				@Override
				public void onReceive(final byte[] array, final String s, final String s2, final String s3, final boolean[] array2) {
					handle.fireCertificateEvent(array, s, s2, s3, array2);
				}
				
				@Override
				public void onSend(final byte[] array, final String s, final String s2, final String s3, final boolean[] array2) {
					handle.fireCertificateEvent(array, s, s2, s3, array2);
				}
				
				@Override
				public void logMessage(final String s) {
					handle.fireStatus(s);
				}
				
				@Override
				public void notifyFailure(final ServiceException ex, final Object o, final Object o2) {
					handle.fireError(ex, o, o2);
				}
			};
		}
		catch (Throwable t) {
			// Any failure here also yields null, letting createAdapter move on to the other
			// builder.
			return null;
		}
	}
}
