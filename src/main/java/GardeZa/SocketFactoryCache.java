/*
 * Caches one SSL socket factory together with the flag and parameters it was stored with, so a
 * caller can reuse it when both match.
 */
package GardeZa;

import javax.net.ssl.SSLSocketFactory;

class SocketFactoryCache
{
	private SSLSocketFactory factory;
	private SecurityParams params;
	private boolean flag;

	public SocketFactoryCache()
	{
		this.factory = null;
		this.params = null;
		this.flag = false;
	}

	public SSLSocketFactory getFactory()
	{
		return factory;
	}

	
	public boolean matches(boolean flag0, SecurityParams ctx0)
	{
		// A hit needs a stored factory, an equal flag and the very same params object, since
		// params are compared by reference, not equals.
		return ((factory != null)
				&& (flag == flag0)
				&& (params == ctx0));
	}

	
	
	public void store(SSLSocketFactory factory0, boolean flag0, SecurityParams ctx0) throws CloneNotSupportedException
	{
		factory = factory0;
		flag = flag0;
		params = ctx0;
	}
}
