package LanneTro;

import java.util.Hashtable;
import java.util.Map;

/**
 * Utility class for java: threads, locks, byte copies and maps.
 */
class ThreadUtils {

  /**
   * Copies bytes from one array to another.
   *
   * @param pInput the source array.
   * @param pOffset offset in the source array.
   * @param pOutput the destination array.
   * @param pStart offset in the destination array.
   * @param pSize number of bytes to copy.
   */
  public static void copyBytes(byte[] pInput, int pOffset, byte[] pOutput, int pStart, int pSize) {
    System.arraycopy(pInput, pOffset, pOutput, pStart, pSize);
  }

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
    synchronized (co) { co.notifyAll(); }
  }

  public static void wakeAll(Object co) { notifyAllOn(co); }

  public static void notifyAll(Object co) { notifyAllOn(co); }

  public static void notifyWaiters(Object co) { notifyAllOn(co); }

  /**
   * Waits for some time on given object.
   *
   * @param co the object on which to wait for.
   * @param delay the time out in milliseconds.
   */
  public static void waitFor(Object co, int delay) {
    try {
      // An interrupt ends the wait quietly; the caller must hold co's monitor or wait throws.
      co.wait(delay);
    } catch (InterruptedException e) {
    }
  }

  public static void waitOn(Object co, int delay) { waitFor(co, delay); }

  /**
   * Returns the value stored under a key of a map.
   *
   * @param map the map.
   * @param key the key.
   * @return the value, or null when the key is absent.
   */
  public static Object lookup(Map map, Object key) {
    return map.get(key);
  }

  public static Object get(Map map, Object key) { return lookup(map, key); }

  /**
   * Stores a value under a key of a map.
   *
   * @param map the map.
   * @param key the key.
   * @param value the value.
   */
  public static void store(Map map, Object key, Object value) {
    // A null value removes the key, as a Hashtable holds no nulls.
    if (value == null) {
      map.remove(key);
    } else {
      map.put(key, value);
    }
  }

  public static int size(Map map) { return map.size(); }

  /**
   * Returns the key enumeration of a map.
   *
   * @param map the map.
   * @return an enumeration of the keys.
   */
  public static OptionalValue keys(Map map) {
    // A Hashtable is cloned first so the enumeration walks a snapshot of its keys; other maps are
    // enumerated live.
    if (map instanceof Hashtable) {
      map = (Map) ((Hashtable) map).clone();
    }
    return new IteratorAdapter(map.keySet().iterator());
  }

  public static OptionalValue newEnumerator(Map map) { return keys(map); }

  /**
   * Creates a new instance of the given class.
   */
  public static Object createInstance(Class cls) throws Exception {
    return cls.newInstance();
  }
}
