package LanneTro;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The connections that are open in this process: a connection is added when it has opened and
 * released when its resources are released.
 */
public class ConnectionTracker {
  private static final Set<RedisConnection2> openConnections =
      Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<RedisConnection2, Boolean>()));

  public static void add(RedisConnection2 connection) {
    openConnections.add(connection);
  }

  public static void release(RedisConnection2 connection) {
    openConnections.remove(connection);
  }
}
