package LanneTro;

import java.io.BufferedReader;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

/**
 * Thin wrappers over JDK calls.
 */
class ArrayUtil {
  public static Thread currentThread() {
    return Thread.currentThread();
  }

  public static void copy(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
    System.arraycopy(src, srcPos, dest, destPos, length);
  }

  public static void copyRange(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
    copy(src, srcPos, dest, destPos, length);
  }

  public static void wakeAll(Object lockObj) {
    synchronized (lockObj) { lockObj.notifyAll(); }
  }

  public static Object getValue(Map table, Object key) {
    return table.get(key);
  }

  public static Object get(Map table, Object key) {
    return getValue(table, key);
  }

  /**
   * Stores the value under key; a null value removes the key, as a Hashtable holds no nulls.
   */
  public static void setValue(Map table, Object key, Object value) {
    if (value == null)
      table.remove(key);
    else
      table.put(key, value);
  }

  public static void put(Map table, Object key, Object value) {
    setValue(table, key, value);
  }

  public static int size(Map table) {
    return table.size();
  }

  public static int count(Map table) {
    return size(table);
  }

  /**
   * Walks the keys of a copy of a Hashtable, so the table may change meanwhile; other maps are
   * walked live.
   */
  public static KeyIterator keys(Map table) {
    if (table instanceof Hashtable)
      table = (Map) ((Hashtable) table).clone();
    return new KeyIterator(table.keySet().iterator());
  }

  public static AsyncResult keysOf(Map table) {
    return keys(table);
  }

  public static AsyncResult iterate(Collection coll) {
    return new IteratorAsyncResult(coll.iterator());
  }

  public static String getRemoteAddress(Socket socket) {
    if (socket == null)
      return "";
    return socket.getInetAddress().getHostAddress();
  }

  public static String getHost(Socket socket) {
    return getRemoteAddress(socket);
  }

  public static int getRemotePort(Socket socket) {
    if (socket == null)
      return 0;
    return socket.getPort();
  }

  public static int getPort(Socket socket) {
    return getRemotePort(socket);
  }

  /**
   * Resolves a hostname into the text of its first IPv6 or IPv4 address.
   */
  public static String resolveHost(String hostname, boolean ipv6) throws UnknownHostException {
    InetAddress[] addrs = InetAddress.getAllByName(hostname);
    for (int i = 0; i < addrs.length; i++) {
      if (ipv6 == (addrs[i] instanceof Inet6Address))
        return addrs[i].getHostAddress();
    }
    throw new UnknownHostException("Could not detect an IPv" + (ipv6 ? "6" : "4") + " address for hostname \"" + hostname + "\".");
  }

  /**
   * Returns the addresses of the host, or a single empty string when it does not resolve.
   */
  public static String[] resolveAll(String hostname) {
    try {
      InetAddress[] addrs = InetAddress.getAllByName(hostname);
      String[] addresses = new String[addrs.length];
      for (int i = 0; i < addrs.length; i++)
        addresses[i] = addrs[i].getHostAddress();
      return addresses.length > 0 ? addresses : new String[] { "" };
    } catch (Exception e) {
      return new String[] { "" };
    }
  }

  public static void notifyWaiters(Object lockObj) {
    wakeAll(lockObj);
  }

  public static void wakeUp(Object lockObj) {
    wakeAll(lockObj);
  }

  public static void waitOn(Object lockObj, int timeout) {
    ArrayUtil2.waitOn(lockObj, timeout);
  }

  public static BufferedReader openReader(InputStream in, String charsetName) {
    return NetworkUtils.newReader(in, charsetName);
  }
}
