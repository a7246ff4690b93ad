/*
 * Implements SocketOps with JDK socket and file calls. Datagram and multicast creation first try
 * to apply the reuse-address option and, if any step throws, fall back to a plain constructor.
 */
package GardeZa;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.URLEncoder;

public class SocketFactory extends SocketIoHelper implements SocketOps
{
	public SocketFactory()
	{
		super();
	}

	@Override
	public boolean isClosedDatagram(DatagramSocket socket)
	{
		try
		{
			// The result is the socket's reuse-address setting. Any throwable while reading it
			// yields false.
			return socket.getReuseAddress();
		}
		catch (Throwable ex)
		{
		}

		return false;
	}
	
	@Override
	public DatagramSocket createDatagramSocket(InetAddress bind,
	  int port, boolean reuse) throws IOException
	{
		try
		{
			// The socket is created unbound because reuse-address must be set before bind to take
			// effect. If any step fails, the fallback binds directly without that option.
			DatagramSocket socket = new DatagramSocket(null);
			socket.setReuseAddress(reuse);
			socket.bind(new InetSocketAddress(bind, port));

			return socket;
		}
		catch (Throwable ex)
		{
		}

		return new DatagramSocket(port, bind);
	}

	@Override
	public MulticastSocket createMulticastSocket(InetAddress bind,
	  int port, boolean reuse) throws IOException
	{
		try
		{
			// Only the port is used here, so the bind address has no effect on multicast sockets.
			MulticastSocket socket = new MulticastSocket(port);
			socket.setReuseAddress(reuse);

			return socket;
		}
		catch (Throwable ex)
		{
		}

		return new MulticastSocket(port);
	}

	@Override
	public String readFileText(String path) throws IOException
	{
		// Returns the path form-URL-encoded in UTF-8, for example "a b/c" becomes "a+b%2Fc". It
		// does not read the file.
		return URLEncoder.encode(path, "UTF8");
	}

	@Override
	public String transformString(String str, String pattern, String replace)
	{
		// The pattern is a regular expression, and "$" and "\" in the replacement are treated
		// specially.
		return str.replaceAll(pattern, replace);
	}

	@Override
	public File[] listRoots()
	{
		return File.listRoots();
	}
	
	@Override
	public RandomAccessFile openRandomAccess(String path,
	  long contentSize) throws IOException
	{
		RandomAccessFile raf = new RandomAccessFile(path, "rw");

		// Mode "rw" creates the file if it is missing. For contentSize 1024, a 10-byte file grows
		// to 1024 bytes and a larger one is cut to 1024. Either way the file pointer ends at 1024.
		raf.seek(contentSize);
		raf.setLength(contentSize);
		
		return raf;
	}
}
