/*
 * Static helpers that wrap platform calls for time, array copying, thread monitors, host name
 * resolution, map access and socket endpoints. Local address lookup runs from getLocalHostName
 * through resolveHostAddress to resolveAddress, and each step turns lookup failures into
 * PacketException. The socket and server-socket accessors treat a null socket as empty, returning
 * 0 or an empty string.
 */
package LanneTro;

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

class NetworkUtils {
  public static long currentTimeMillis() {
    return System.currentTimeMillis();
  }

  public static void copyBytes(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
    System.arraycopy(src, srcPos, dest, destPos, length);
  }

  public static Thread currentThread() {
    return Thread.currentThread();
  }
  
  /**
   * The caller must hold the monitor of lockObj, otherwise Object.notifyAll throws
   * IllegalMonitorStateException.
   */
  public static void notifyAll(Object lockObj) {
    lockObj.notifyAll();
  }

  public static void notifyWaiters(Object lockObj) { notifyAll(lockObj); }

  public static long currentMillis() { return currentTimeMillis(); }
  
  /**
   * Needs the monitor of lockObj. A timeout of 0 waits until notified. An interrupt ends the wait
   * early and is swallowed, which leaves the thread's interrupt flag cleared.
   */
  public static void waitFor(Object lockObj, int timeoutInMilliseconds) {
    try {
      lockObj.wait(timeoutInMilliseconds);
    }
    catch (InterruptedException err) {
      // ignore
    }
  }
  
  public static String getLocalHostName() throws PacketException {
    try {
			return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException err) {
      throw new PacketException(err);
    }
  }
  
  public static boolean isIPv6(InetAddress addr) {
		if (addr instanceof Inet6Address) {
			return true;
		}
		return false;
  }

  /**
   * Resolves a hostname into an IPv4 or IPv6 address.
   *
   * @param hostname the hostname to resolve.
   * @param ipv6 Specifies whether to return an IPv6 address or an IPv4.
   * @return The IP address of this hostname.
   */
  public static InetAddress resolveAddress(String hostname, boolean ipv6) {
		try {
			InetAddress[] addrs = InetAddress.getAllByName(hostname);
			for (int i = 0; i < addrs.length; i++) {
				if (ipv6 == true && isIPv6(addrs[i])) {
					return addrs[i];
				}
				if (ipv6 == false && !isIPv6(addrs[i])) {
					return addrs[i];
				}		
			}
		} catch(Exception e) {
			throw new PacketException(e);
		}
		// Reached only when no address of the requested family exists, for example with ipv6 true
		// on a host that has only IPv4 addresses.
		throw new PacketException(0, "Could not detect an IPv" + (ipv6 ? "6" : "4") + " address for hostname \"" + hostname + "\".");
  }
  
  public static String resolveHostAddress(String hostname, boolean ipv6) throws PacketException {
		InetAddress addr = resolveAddress(hostname, ipv6);
		return addr.getHostAddress();
  }
  
  /**
   * Each entry is InetAddress.toString, which has the form hostname/address rather than the bare
   * address. A failure or an empty lookup result yields a single empty string.
   */
  public static String[] getAllAddresses(String host_name) {
  	String[] addresses = { "" };

	  try {
  		InetAddress[] addrs = null;
	  	addrs = InetAddress.getAllByName(host_name);
			if (addrs.length > 0)
				addresses = new String[addrs.length];
				
			for (int i = 0; i < addrs.length; i++) {
				addresses[i] = addrs[i].toString();
	  	}
  	} catch (Exception e) {
  		addresses = new String[] { "" };
  	}

  	return addresses;
	}
  
  /**
   * Resolves the machine's own name, so the result depends on what the local host name maps to.
   * Failures surface as PacketException.
   */
  public static String getLocalHostAddress(boolean ipv6) throws PacketException {
    String hostname = getLocalHostName();

    return resolveHostAddress(hostname, ipv6);
  }

  public static String getLocalIPv4Address() {
    return getLocalHostAddress(false);
  }
  
  
  public static Object mapGet(Map table, Object key) {
    return table.get(key);
  }
  
  public static void mapPut(Map table, Object key, Object value) {
    table.put(key, value);
  }
  
  /**
   * A Hashtable is cloned first, so its key iterator walks a snapshot that later puts on the
   * original do not affect. Other map types are iterated live.
   */
  public static KeyEnumerator mapKeysIterator(Map table) {
    if (table instanceof Hashtable) {
      table = (Map)(((Hashtable)table).clone());
    }
    return iteratorOf(table.keySet());
  }
  
  public static KeyEnumerator iteratorOf(Collection coll) {
    return new IteratorReader(coll.iterator());
  }
  
  public static int mapSize(Map table) {
    return table.size();
  }
  
  /**
   * A null socket reports port 0 instead of throwing.
   */
  public static int localPort(ServerSocket srvSocket) {
  	if (srvSocket == null) {
  		return 0;
  	}
  	
    return srvSocket.getLocalPort();
  }
  
  public static String localAddress(ServerSocket srvSocket) {
  	if (srvSocket == null) {
  		return "";
  	}
  	
    // Only a null socket gets the empty string; a live socket reports the host address it is bound
    // to.
    return srvSocket.getInetAddress().getHostAddress();
  }

  public static int getLocalPort(ServerSocket srvSocket) { return localPort(srvSocket); }

  public static String getLocalAddress(ServerSocket srvSocket) { return localAddress(srvSocket); }
  
  public static String remoteAddress(Socket socket) {
  	if (socket == null) {
  		return "";
  	}
  	
    return socket.getInetAddress().getHostAddress();
  }
  
  public static int remotePort(Socket socket) {
  	if (socket == null) {
  		return 0;
  	}
  	
    return socket.getPort();
  }
  
  /**
   * Always returns a reader. Only UnsupportedEncodingException is caught, so an unknown charset
   * name falls through to the fallback below.
   */
  public static BufferedReader newReader(InputStream in, java.lang.String charsetName) {
    InputStreamReader reader = null;
    
    try {
      reader = new InputStreamReader(in, charsetName);
    }
    catch (UnsupportedEncodingException err)  {
      // fall back to the default charset
      reader = new InputStreamReader(in);
    }
    
    return new BufferedReader(reader);
  }
}
