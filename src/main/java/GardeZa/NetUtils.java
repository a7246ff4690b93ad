/*
 * Static helpers that wrap JDK calls for time, array copying, thread monitors, host-name
 * resolution, maps, sockets and stream readers. Checked lookup failures become ProtocolException,
 * or an empty-string result in resolveAllAddresses. The local-address helpers chain
 * getLocalHostName into resolveHostAddress, which calls resolveAddress to pick an address of one
 * IP family.
 */
package GardeZa;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

class NetUtils
{
	public static long currentMillis()
	{
		return System.currentTimeMillis();
	}

	public static void copyBytes(byte[] src, int srcOffset, byte[] dest,
	  int destOffset, int length)
	{
		System.arraycopy(src, srcOffset, dest, destOffset, length);
	}

	public static Thread currentThread()
	{
		return Thread.currentThread();
	}

	/**
	 * The caller must hold obj's monitor, or notifyAll throws IllegalMonitorStateException.
	 */
	public static void notifyAll(Object obj) {
		obj.notifyAll();
	}

	/**
	 * An interrupt is swallowed, and the thread's interrupted status is not restored, so an
	 * interrupt ends the wait early. Like notifyAll, the call needs obj's monitor.
	 */
	public static void waitFor(Object obj, int timeout) {
		try
		{
			obj.wait(timeout);
		}
		catch (InterruptedException e)
		{
		}
	}

	public static String getLocalHostName() throws ProtocolException
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException ex)
		{
			throw new ProtocolException(ex);
		}
	}

	public static boolean isIPv6(InetAddress addr)
	{
		return (addr instanceof Inet6Address);
	}

	/**
	 * Returns the first address of the requested family in the order getAllByName gives them. For
	 * example, if a host resolves to [IPv4, IPv6] and ipv6mode is true, the second address is
	 * returned.
	 */
	public static InetAddress resolveAddress(String hostname,
	  boolean ipv6mode)
	{
		InetAddress i = null;
		boolean ok = false;

		try
		{
			for (InetAddress base: InetAddress.getAllByName(hostname))
			{
				if (ipv6mode && isIPv6(base))
				{
					ok = true;
					i = base;
					break;
				}
				else if (!ipv6mode && !isIPv6(base))
				{
					ok = true;
					i = base;
					break;
				}
			}
		}
		catch (Exception ex)
		{
			// A lookup failure is rethrown wrapped. A successful lookup with no address of the
			// wanted family instead falls through to the code-0 exception below.
			throw new ProtocolException(ex);
		}

		if (!ok)
			throw new ProtocolException(0, "Could not detect an IPv" + 
			  (ipv6mode ? "6" : "4") + " address for hostname \"" + hostname +
			  "\".");

		return i;
	}

	/*
	 * Resolves the address of the given hostname (IPv6 if ipv6 is true
	 * else IPv4).
	 */

	public static String resolveHostAddress(String hostname, boolean ipv6)
	  throws ProtocolException
	{
		return resolveAddress(hostname, ipv6).getHostAddress();
	}

	/**
	 * Resolves all addresses for given hostname
	 */
	public static String[] resolveAllAddresses(String hostname)
	{
		// The one-element {""} array is the result both when lookup throws and when it yields no
		// addresses.
		String[] ret = new String[]{""};

		try
		{
			InetAddress[] ia = InetAddress.getAllByName(hostname);
			if (ia.length > 0)
				ret = new String[ia.length];

			for (int i = 0; i < ia.length; i++)
				ret[i] = ia[i].getHostAddress();
		}
		catch (Exception ex)
		{
			// will return default
			ret = new String[]{""};
		}

		return ret;
	}

	public static String getLocalHostAddress(boolean ipv6mode)
	  throws ProtocolException
	{
		return resolveHostAddress(getLocalHostName(), ipv6mode);
	}

	public static String getLocalIPv4Address()
	{
		return getLocalHostAddress(false);
	}

	public static Object mapGet(Map map, Object key)
	{
		return map.get(key);
	}

	public static void mapPut(Map map, Object key, Object value)
	{
		map.put(key, value);
	}

	/**
	 * If map is a Hashtable, the key set of a clone is iterated.
	 */
	public static KeyEnumeration keyIterator(Map map)
	{
		// For a Hashtable the keys come from a shallow clone, so later puts and removes on the
		// original do not disturb the enumeration. Other maps are enumerated through their live
		// key set.
		if (map instanceof Hashtable)
		{
			map = (Map)((Hashtable)map).clone();
		}

		return iteratorOf(map.keySet());
	}

	public static KeyEnumeration iteratorOf(Collection c)
	{
		return new IteratorAdapter(c.iterator());
	}

	public static int mapSize(Map map)
	{
		return map.size();
	}
	
	public static int serverPort(ServerSocket server)
	{
		// A null socket gives port 0 here and "" for the address helpers, instead of a
		// NullPointerException.
		return (server == null) ? 0 : server.getLocalPort();
	}
	
	public static String serverHostAddress(ServerSocket server)
	{
		return (server == null) ? "" : server.getInetAddress().getHostAddress();
	}

	public static String socketHostAddress(Socket socket)
	{
		return (socket == null) ? "" : socket.getInetAddress().getHostAddress();
	}
	
	public static int socketPort(Socket server)
	{
		return (server == null) ? 0 : server.getPort();
	}

	public static String getHostAddress(Socket socket) { return socketHostAddress(socket); }

	public static int getPort(Socket socket) { return socketPort(socket); }
	
	public static BufferedReader newReader(InputStream in, String enc)
	{
		InputStreamReader reader = null;
		
		try
		{
			reader = new InputStreamReader(in, enc);
		}
		catch (UnsupportedEncodingException e)
		{
			// An unknown encoding name falls back to the platform default charset without any
			// report to the caller.
			reader = new InputStreamReader(in);
		}
		
		return new BufferedReader(reader);
	}
}
