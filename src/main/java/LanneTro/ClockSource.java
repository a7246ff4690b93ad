/*
 * Static helpers wrapping platform calls: time, array copying, waiting on monitors, host name and
 * address lookup, map access and socket endpoint queries. Address lookups turn resolution failures
 * into Asn1Exception, while the socket helpers return 0 or an empty string for a null socket
 * instead of failing.
 */
package LanneTro;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

class ClockSource
{

	public static long CurrentMillis()
		{ return System.currentTimeMillis(); }

	public static void CopyBytes( byte[] src, int src_offset, byte[] dest, int dest_offset, int count )
		{ System.arraycopy( src, src_offset, dest, dest_offset, count ); }

	public static Thread CurrentThread()
		{ return Thread.currentThread(); }

	public static void NotifyWaiters( Object processor )
		{ processor.notifyAll(); }

	public static void WaitOn( Object processor, int timeout )
	{
		try
		{
			// Waits until notified or until the timeout in milliseconds passes; when interrupted
			// it returns normally and the caller is not told.
			processor.wait( timeout );
		}
		catch (InterruptedException xx) {}
	}

	public static String getLocalHostName() throws Asn1Exception
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException xx)
		{
			throw new Asn1Exception( xx );
		}
	}

	public static boolean isIPv6( InetAddress addr )
		{ return addr instanceof Inet6Address; }

	/**
	 * Returns the first address of the host that matches the requested IP version.
	 */
	public static InetAddress resolveAddress( String host_name,
		boolean ipv6 )
	{
		InetAddress[] addrs = null;
		try
		{
			addrs = InetAddress.getAllByName( host_name );
		}
		catch (Exception xx)
		{
			throw new Asn1Exception( xx );
		}

		// Takes the first address of the requested family in resolver order; for example, with
		// ipv6 false and results [IPv6, IPv4], the IPv4 address is returned.
		for (int i = 0; i < addrs.length; i++)
			{
				if (ipv6 && isIPv6( addrs[ i ] ))
					return addrs[ i ];
				else if (!ipv6 && !isIPv6( addrs[ i ] ))
					return addrs[ i ];
			}

		// Reached when no address of the requested family exists, which includes an empty lookup
		// result.
		throw new Asn1Exception( 0, "Could not detect an IPv" + (ipv6? "6" : "4") +
			" address for hostname \"" + host_name + "\"." );
	}

	public static String resolveHostAddress( String host_name,
		boolean ipv6 ) throws Asn1Exception
	{
		return resolveAddress( host_name, ipv6 ).getHostAddress();
	}

	/**
	 * Returns all addresses of the host as strings, or a single empty string on failure.
	 */
	public static String[] resolveAllAddresses( String host_name )
	{
		// A one-element array holding an empty string is the fallback, returned on lookup failure.
		String[] addrs_str = new String[] { "" };
		try
		{
			InetAddress[] addrs = null;
			addrs = InetAddress.getAllByName( host_name );
			// An empty lookup result keeps the one-element fallback rather than a zero-length
			// array.
			if (addrs.length > 0)
				addrs_str = new String[ addrs.length ];
			for (int i = 0; i < addrs.length; i++)
				addrs_str[ i ] = addrs[ i ].getHostAddress();
		}
		catch (Exception xx)
		{
			addrs_str = new String[] { "" };
		}

		return addrs_str;
	}

	public static Object mapGet( Map map, Object key )
		{ return map.get( key ); }

	public static void mapPut( Map map, Object key, Object val )
		{ map.put( key, val ); }

	public static KeyEnumerator mapKeys( Map m )
	{
		// iterate over a copy of a Hashtable
		if (m instanceof Hashtable)
			m = (Map) ((Hashtable) m).clone();

		return iterate( m.keySet() );
	}

	public static KeyEnumerator iterate( Collection k )
		{ return new IteratorReader( k.iterator() ); }

	public static int mapSize( Map m )
		{ return m.size(); }

	public static int getLocalPort( ServerSocket serverSocket )
	{
		if (serverSocket == null)
			return 0;

		return serverSocket.getLocalPort();
	}

	public static String getLocalAddress( ServerSocket serverSocket )
	{
		if (serverSocket == null)
			return "";

		return serverSocket.getInetAddress().getHostAddress();
	}

	public static String getRemoteAddress( Socket socket )
	{
		if (socket == null)
			return "";

		return socket.getInetAddress().getHostAddress();
	}

	public static int getRemotePort( Socket socket )
	{
		if (socket == null)
			return 0;

		return socket.getPort();
	}
}
