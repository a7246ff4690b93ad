package GardeZa;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The connections that are open in this process: a connection is added when it has connected and
 * removed when its resources are released.
 */
public class ConnectionTracker {
  private static final Set<AbstractCsvConnection> openConnections =
      Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<AbstractCsvConnection, Boolean>()));

  public static void add(AbstractCsvConnection connection) {
    openConnections.add(connection);
  }

  public static void remove(AbstractCsvConnection connection) {
    openConnections.remove(connection);
  }
}
