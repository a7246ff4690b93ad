package LanneTro;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.Map;

/**
 * Thin wrappers over JDK calls; ArrayUtil holds the same ones.
 */
class ArrayUtil2 {
  public static void put(Map table, Object key, Object value) {
    ArrayUtil.put(table, key, value);
  }

  public static Object get(Map table, Object key) {
    return ArrayUtil.get(table, key);
  }

  public static KeyIterator keys(Map table) {
    return ArrayUtil.keys(table);
  }

  public static void copy(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
    ArrayUtil.copy(src, srcPos, dest, destPos, length);
  }

  public static void signal(Object lockObj) {
    ArrayUtil.wakeAll(lockObj);
  }

  /**
   * Waits on the object's monitor for up to timeout milliseconds; an interrupt ends the wait.
   */
  public static void waitOn(Object lockObj, int timeout) {
    try {
      lockObj.wait(timeout);
    } catch (InterruptedException e) {
      // the caller checks its own state after waking
    }
  }

  public static long nextSeed() {
    return new java.util.Random().nextLong();
  }

  public static BufferedReader newReader(InputStream in, String charsetName) {
    return NetworkUtils.newReader(in, charsetName);
  }
}
