package GardeZa;

import java.util.List;

/**
 * Implemented by any class that needs to provide a list of items.
 **/
public interface ItemSource {
    /**
     * Each element of the returned list is a NodeList2 item.
     */
    public List<NodeList2> getItems();
}
