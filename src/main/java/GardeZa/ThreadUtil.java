package GardeZa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Utility class for java.
 */
class ThreadUtil {

  /**
   * Returns current time in milliseconds.
   * 
   * @return current time in milliseconds.
   */
  public static long currentTimeMillis() {
    return System.currentTimeMillis();
  }

  /**
   * Copies bytes from one array to another.
   *
   * @param pInput the source array.
   *
   * @param pOffset offset in the source array.
   *
   * @param pOutput the destination array.
   *
   * @param pStart offset in the destination array.
   *
   * @param pSize number of bytes to copy.
   */
  public static void copyBytes(byte[] pInput, int pOffset, byte[] pOutput, int pStart, int pSize) {
    System.arraycopy(pInput, pOffset, pOutput, pStart, pSize);
  }

  public static void arrayCopy(byte[] pInput, int pOffset, byte[] pOutput, int pStart, int pSize) { copyBytes(pInput, pOffset, pOutput, pStart, pSize); }

  public static void arraycopy(byte[] pInput, int pOffset, byte[] pOutput, int pStart, int pSize) { copyBytes(pInput, pOffset, pOutput, pStart, pSize); }

  public static void copy(byte[] pInput, int pOffset, byte[] pOutput, int pStart, int pSize) { copyBytes(pInput, pOffset, pOutput, pStart, pSize); }

  /**
   * Returns current thread.
   * 
   * @return current thread.
   */
  public static Thread currentThread() {
    return Thread.currentThread();
  }

  /**
   * Notifies all threads on given object.
   * 
   * @param co the object on which to notify all threads.
   */
  public static void notifyAllOn(Object co) {
    co.notifyAll();
  }

  public static void signal(Object co) { notifyAllOn(co); }

  public static void notifyWaiters(Object co) { notifyAllOn(co); }

  public static void wakeUp(Object co) { notifyAllOn(co); }

  public static void notifyLock(Object co) { notifyAllOn(co); }

  /**
   * Waits for some time on given object.
   * 
   * @param co the object on which to wait for.
   * @param delay the time out in milliseconds.
   */
  public static void waitFor(Object co, int delay) {
    try {
      // An interrupt ends the wait quietly and the thread's interrupt status is not restored; the
      // caller must hold co's monitor or wait throws.
      co.wait(delay);
    } catch (InterruptedException e) {
    }
  }

  public static void waitOn(Object co, int delay) { waitFor(co, delay); }

  public static void waitLock(Object co, int delay) { waitFor(co, delay); }

  /**
   * Waits on given object until notified.
   * 
   * @param co the object on which to wait for.
   */
  public static void waitIndefinitely(Object co) {
    try {
      co.wait(0L);
    } catch (InterruptedException e) {
    }
  }

  /**
   * Returns the local host name.
   * @return the local host name
   * @throws ErrorUtil thrown when an error occurred.
   */
  public static String localHostName()
      throws ErrorUtil {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      throw new ErrorUtil(e);
    }
  }

  public static String getLocalHostName() throws ErrorUtil { return localHostName(); }

  /**
   * Returns true if the specified address is an IPv6 address.
   * @param addr the internet address.
   * @return true if the specified address is an IPv6 address.
   */
  public static boolean isIpv6(InetAddress addr) {
    return addr instanceof Inet6Address;
  }

  /**
   * Resolves given host to an address of the desired IP version.
   * @param hostName the host name to resolve.
   * @return the resolved address.
   * @throws ErrorUtil thrown when an error occurred.
   */
  public static InetAddress resolveAddress(String hostName, boolean preferIpv6)
      throws ErrorUtil {
    InetAddress addrs[];
    try {
      addrs = InetAddress.getAllByName(hostName);
    } catch (Exception e) {
      throw new ErrorUtil(e);
    }
    for (int i = 0; i < addrs.length; i++) {
      // The first address of the requested family wins; there is no fallback to the other family,
      // so a host with only IPv4 addresses throws when IPv6 is asked for.
      if (preferIpv6 && isIpv6(addrs[i])) {
        return addrs[i];
      } else if (!preferIpv6 && !isIpv6(addrs[i])) {
        return addrs[i];
      }
    }
    throw new ErrorUtil(0, "Could not detect an IPv" + (preferIpv6 ? "6" : "4") + " address for hostname \""
        + hostName + "\".");
  }

  /**
   * Resolves given host to an address of the desired IP version.
   * @param hostName the host name to resolve.
   * @return the resolved address.
   * @throws ErrorUtil thrown when an error occurred.
   */
  public static String resolveHostAddress(String hostName, boolean preferIpv6)
      throws ErrorUtil {
    return resolveAddress(hostName, preferIpv6).getHostAddress();
  }

  /**
   * Returns all available addresses.
   * @param hostName the host name.
   * @return all available addresses.
   */
  public static String[] splitList(String hostName) { return resolveAllAddresses(hostName); }

  public static String[] resolveAllAddresses(String hostName) {
    // Lookup failure and an empty result both give a single empty string, never an empty array.
    String addrs[] = { "" };
    try {
      InetAddress tmp[] = null;
      tmp = InetAddress.getAllByName(hostName);
      if (tmp.length > 0) {
        addrs = new String[tmp.length];
      }
      for (int i = 0; i < tmp.length; i++) {
        addrs[i] = tmp[i].getHostAddress();
      }
    } catch (Exception e) {
      addrs = new String[] { "" };
    }
    return addrs;
  }

  /**
   * Returns the local address.
   * @param preferIpv6 prefer IPv6.
   * @return the local address.
   * @throws ErrorUtil thrown when an error occurred.
   */
  public static String localHostAddress(boolean preferIpv6)
      throws ErrorUtil {
    return resolveHostAddress(localHostName(), preferIpv6);
  }

  /**
   * Returns local IPv4 address.
   * @return local address.
   * @throws ErrorUtil thrown when an error occurred.
   */
  public static String localAddress()
      throws ErrorUtil {
    return localHostAddress(false);
  }

  /**
   * Returns the value associated with given key.
   * 
   * @param map the map.
   * @param key the key for which to return value.
   * @return the value mapped to key.
   */
  public static Object mapGet(Map map, Object key) {
    return map.get(key);
  }

  public static Object get(Map map, Object key) { return mapGet(map, key); }

  /**
   * Associates given key to given value.
   * 
   * @param map the map.
   * @param key the key.
   * @param value the value.
   */
  public static void mapPut(Map map, Object key, Object value) {
    // A null value removes the key, as a Hashtable holds no nulls.
    if (value == null) {
      map.remove(key);
    } else {
      map.put(key, value);
    }
  }

  public static void put(Map map, Object key, Object value) { mapPut(map, key, value); }

  /**
   * Returns the index of an item in a list.
   * 
   * @param vec the list.
   * @param obj the item for which to obtain index.
   * @return the index or -1.
   */
  public static int indexOf(Vector vec, Object obj) {
    return indexOfFrom(vec, obj, 0);
  }

  /**
   * Returns the index of an item in a list.
   * 
   * @param vec the list.
   * @param obj the item for which to obtain index.
   * @param fromIndex index from which to start searching.
   * @return the index or -1.
   */
  public static int indexOfFrom(Vector vec, Object obj, int fromIndex) {
    int index = fromIndex, size = vec.size();
    while (index < size) {
      Object tmp = vec.get(index);
      // Matching uses equals, and null matches null, so null entries can be searched for.
      if ((tmp == null && obj == null) || ((tmp != null) && tmp.equals(obj))) {
        return index;
      }
      index++;
    }
    return -1;
  }

  /**
   * Returns the last index of an item in a Vector.
   * 
   * @param vec the Vector.
   * @param obj the item for which to obtain last index.
   * @return the last index or -1.
   */
  public static int lastIndexOf(Vector vec, Object obj) {
    // The scan runs backwards from size down to 1, reading index - 1, so an empty vector returns
    // -1 at once.
    int index = vec.size();
    while (index > 0) {
      Object tmp = vec.get(index - 1);
      if ((tmp == null && obj == null) || ((tmp != null) && tmp.equals(obj))) {
        return index - 1;
      }
      index--;
    }
    return -1;
  }

  /**
   * Returns the key enumeration of a hash map.
   * 
   * @param map the map.
   * @return an enumeration of the keys.
   */
  public static Source keysEnumeration(Map map) {
    // A Hashtable is cloned first so the enumeration walks a snapshot of its keys; other maps are
    // enumerated live.
    if (map instanceof Hashtable) {
      map = (Map) ((Hashtable) map).clone();
    }
    return enumerate(map.keySet());
  }

  public static Source keys(Map map) { return keysEnumeration(map); }

  public static Source keysOf(Map map) { return keysEnumeration(map); }

  /**
   * Returns an enumeration of a collection.
   * 
   * @param col the collection.
   * @return an enumeration of a collection.
   */
  public static Source enumerate(Collection col) {
    return new IteratorCursor2(col.iterator());
  }

  /**
   * Returns size of a map.
   * 
   * @param map map.
   * @return the size of a map.
   */
  public static int mapSize(Map map) {
    return map.size();
  }

  public static int size(Map map) { return mapSize(map); }

  public static int sizeOf(Map map) { return mapSize(map); }

  /**
   * Returns server socket's port.
   */
  public static int serverPort(ServerSocket so) {
    if (so == null) {
      return 0;
    }
    return so.getLocalPort();
  }

  public static int portOf(ServerSocket so) { return serverPort(so); }

  public static int getBoundPort(ServerSocket so) { return serverPort(so); }

  /**
   * Returns server socket's host address.
   */
  public static String hostOf(ServerSocket so) { return serverHostAddress(so); }

  public static String getBoundHost(ServerSocket so) { return serverHostAddress(so); }

  public static String serverHostAddress(ServerSocket so) {
    if (so == null) {
      return "";
    }
    return so.getInetAddress().getHostAddress();
  }
  
  /**
   * Returns socket's host address.
   */
  public static String hostOf(Socket so) { return socketHostAddress(so); }

  public static String getRemoteAddress(Socket so) { return socketHostAddress(so); }

  public static String socketHostAddress(Socket so) {
    if (so == null) {
      return "";
    }
    return so.getInetAddress().getHostAddress();
  }

  /**
   * Returns socket's port.
   */
  public static int socketPort(Socket so) {
    if (so == null) {
      return 0;
    }
    return so.getPort();
  }

  public static int portOf(Socket so) { return socketPort(so); }

  public static int getRemotePort(Socket so) { return socketPort(so); }

  /**
   * Returns true if the specified file exists.
   * 
   * @param file the file name.
   * @return true if the specified file exists.
   */
  public static boolean fileExists(String file) {
    return (new File(file)).exists();
  }

  /**
   * Returns a buffered reader.
   * 
   * @param stream the input stream.
   * @return a buffered reader.
   */
  public static BufferedReader bufferedReader(InputStream stream) {
    return new BufferedReader(new InputStreamReader(stream));
  }

  /**
   * Returns a buffered reader.
   * @param stream the input stream.
   * @param csName the character encoding.
   * @return a buffered reader.
   */
  public static BufferedReader bufferedReaderWithCharset(InputStream stream, String csName) {
    InputStreamReader isr = null;
    try {
      isr = new InputStreamReader(stream, csName);
    } catch (UnsupportedEncodingException e) {
      // An unknown charset name falls back to the platform default encoding without raising an
      // error.
      isr = new InputStreamReader(stream);
    }
    return new BufferedReader(isr);
  }

  /**
   * Returns a buffered writer.
   * 
   * @param stream stream.
   * @return a buffered writer.
   */
  public static BufferedWriter bufferedWriter(OutputStream stream) {
    return new BufferedWriter(new OutputStreamWriter(stream));
  }

  /**
   * Returns a buffered writer.
   * @param stream stream.
   * @param csName character set.
   * @return a buffered writer.
   */
  public static BufferedWriter bufferedWriterWithCharset(OutputStream stream, String csName) {
    OutputStreamWriter osw = null;
    try {
      osw = new OutputStreamWriter(stream, csName);
    } catch (UnsupportedEncodingException e) {
      osw = new OutputStreamWriter(stream);
    }
    return new BufferedWriter(osw);
  }

  /**
   * Returns number of bytes available.
   */
  public static long available(InputStream stream) {
    try {
      // An I/O error is treated as zero bytes available.
      return stream.available();
    } catch (IOException e) {
    }
    return 0;
  }

  /**
   * Creates a new instance of given class.
   * @param cls the class.
   * @return the object.
   * @throws Exception thrown on error.
   */
  public static Object newInstanceOf(Class cls)
  throws Exception {
    return cls.newInstance();
  }

  public static Object createInstance(Class cls) throws Exception { return newInstanceOf(cls); }

  /**
   * Returns true if the path is non-empty, contains no NUL character and exists.
   * 
   * @param path to check.
   * @return true if this path is safe to use.
   */
  public static boolean isSafeExistingPath(String path) {
    if (path == null || path.length() == 0) {
      return false;
    }
    if (path.indexOf((char) 0) >= 0) {
      return false;
    }
    // A path is refused when it is null, empty or contains a NUL character before the file system
    // is asked.
    return (new File(path).exists());
  }

}
