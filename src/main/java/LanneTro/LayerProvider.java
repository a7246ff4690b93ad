package LanneTro;

import java.util.TreeMap;

/**
 * A store of the layers of data of each object: the lists of rows added for it, by key.
 */
interface LayerProvider {

  /** Adds a list of rows to the layer of the object under the key; live says it is a live update. */
  public void add(SqlIdentifier object, ConnectionHandle2 xdata, FlaggedList list, boolean liveUpdate);

  /** The layer of the object, or null when it has none. */
  public TreeMap<ConnectionHandle2, FlaggedList> getLayer(SqlIdentifier object, int everyMs) throws Exception;
}
