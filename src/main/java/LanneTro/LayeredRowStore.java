package LanneTro;

import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeMap;

/** This class is a HashMap that contains several layers of
 *  data for a single object, plus an overlay store for
 *  entries that are not live updates.
 */
public class LayeredRowStore extends HashMap<SqlIdentifier, TreeMap<ConnectionHandle2, FlaggedList>> implements LayerProvider {
  private LayeredRowStore overlay;
  
  /**
   * Merges the live layer with the overlay into a fresh map; returns null when both are absent or
   * nothing qualifies.
   */
  private TreeMap<ConnectionHandle2, FlaggedList> mergeLayers(TreeMap<ConnectionHandle2, FlaggedList> targetLayer, TreeMap<ConnectionHandle2, FlaggedList> sourceLayer, int everyMs) throws Exception {
    if (targetLayer == null && sourceLayer == null) {
      return null;
    }
    
    FlaggedList target, other;
    TreeMap<ConnectionHandle2, FlaggedList> copiedLayer = new TreeMap<>(new KeyComparator());
    ConnectionHandle2 xdata;
    if (targetLayer != null) {
      // keys of the main layer; unflagged entries are taken from the overlay when it has them.
      for (ConnectionHandle2 key : targetLayer.keySet()) {
        target = targetLayer.get(key);
        // An unflagged live entry survives only if the overlay has the same key, and the overlay's
        // list then replaces it.
        if (target.isFlagged() == false) {
          if (sourceLayer != null && sourceLayer.containsKey(key)) {
            target = sourceLayer.get(key);
          } else {
            continue;
          }
        }
        // copy (make sure you use a copy of the key because it could change)
        xdata = key.withParameter(key.getFlags(), key.getParameters());
        // Example: a key state of 1000 with everyMs 250 gives a timeout of 750 on the copy; the
        // stored key keeps its state.
        xdata.setTimeout(xdata.getState() - everyMs);
        copiedLayer.put(xdata, target);
        // Only when the live list was kept are flagged overlay rows appended to it; this writes
        // into the stored live list, not a copy.
        if (sourceLayer != null && target == targetLayer.get(key) && sourceLayer.containsKey(key) && (other = sourceLayer.get(key)).isFlagged()) {
          for (RowDescriptor row : other) {
            target.add(row);
          }
        }
      }
    }
    if (sourceLayer != null) {
      for (ConnectionHandle2 key : sourceLayer.keySet()) {
        // keys that are only present in the overlay layer.
        if (targetLayer != null && targetLayer.containsKey(key))
          continue;
        // Overlay-only keys are taken only when flagged.
        if ((target = sourceLayer.get(key)).isFlagged()) {
          // copy (make sure you use a copy of the key because it could change)
          // and shift its state by everyMs.
          xdata = key.withParameter(key.getFlags(), key.getParameters());
          xdata.setTimeout(xdata.getState() - everyMs);
          copiedLayer.put(xdata, target);
        }
      }
    }
    return copiedLayer.size() > 0 ? copiedLayer : null;
  }
  
  @Override
  public void add(SqlIdentifier object, ConnectionHandle2 xdata, FlaggedList list, boolean liveUpdate) {
    // Non-live entries go to the overlay, which stores them as live so they merge there instead of
    // recursing again.
    if (liveUpdate == false) {
      // add to our overlay store
      if (overlay == null)
        overlay = new LayeredRowStore();
      // adding it as live update ensures it only gets there once.
      overlay.add(object, xdata, list, true);
    } else if (containsKey(object)) {
      // earlier edit got added
      TreeMap<ConnectionHandle2, FlaggedList> layer = get(object);
      if (layer.containsKey(xdata) == false)
        layer.put(xdata, list);
      else {
        FlaggedList cLayer = layer.get(xdata);
        for (RowDescriptor row : list) {
          cLayer.add(row);
        }
        // Merging any unflagged list clears the flag on the existing list.
        if (list.isFlagged()) {
          // flagged lists leave the existing flag as it is.
        } else
          cLayer.clearFlag();
      }
    } else {
      TreeMap<ConnectionHandle2, FlaggedList> layer = new TreeMap<>(new KeyComparator());
      layer.put(xdata, list);
      // first layer for this item
      put(object, layer);
    }
  }
  
  /** Gets the layer.
   * 
   * @param object The item to get the layer from
   * @param everyMs Amount subtracted from the state of every copied key.
   */
  @Override
  public TreeMap<ConnectionHandle2, FlaggedList> getLayer(SqlIdentifier object, int everyMs) throws Exception {
    return mergeLayers(containsKey(object) ? get(object) : null, overlay == null ? null : overlay.containsKey(object) ? overlay.get(object) : null, everyMs);
  }
  
  /**
   * Keys match by name, then request path, both ignoring case; keys equal under this rule share
   * one entry.
   */
  private class KeyComparator implements Comparator<ConnectionHandle2> {
    @Override
    public int compare(ConnectionHandle2 a, ConnectionHandle2 b) {
      if (a == b)
        return 0;
      int toReturn = StringUtils2.compareIgnoreCase(a.getName2(), b.getName2());
      if (toReturn != 0)
        return toReturn;
      return StringUtils2.compareIgnoreCase(a.getRequest().getPath(), b.getRequest().getPath());
    }
  }

}
