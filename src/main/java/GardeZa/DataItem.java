package GardeZa;

import java.util.HashMap;
import java.util.Vector;

/**
 * An RsbItem under the names the request and response classes use.
 */
public class DataItem extends RsbItem {

    /**
     * True makes the item hash based, as a row filled with assign is.
     */
    public void setMarked(boolean hashBased) { setVectorBased(hashBased); }

    public void assign(Vector values) throws ApiException2 { setValueList(values); }

    public void assign(HashMap indexKeys) throws ApiException2 { setKeyIndexMap(indexKeys); }
}
