/*
 * Presents a FunctionProvider as an item in which each attribute name has at most one string
 * value, held in the store. Reads, writes and key matching go straight to the store. Store
 * failures surface in different ways: setValue throws ApiException2, putValue and setValuesFor
 * drop it, trySetValue returns false and lookupValues returns an empty vector. Copying, appending
 * attributes and properties have no backing in the store.
 */
package GardeZa;

import java.util.HashMap;
import java.util.Vector;

public class StoreItem extends RsbItem {
    FunctionProvider store = null;
    public String name = "_dyntemp";

    public StoreItem(FunctionProvider mc) {
        this.store = mc;
        // The store's name replaces the "_dyntemp" default and appears in every error message.
        this.name = mc.getName();
    }

    public void copyFrom(RsbItem t, boolean recursive) throws ApiException2 {
        throw new ApiException2("rsb:item", "CopyFrom operation is not supported by " + this.name);
    }

    @Override
    public String getAttributeValueAt(String name, boolean flc, int index) throws ApiException2 {
        // Index 1 is the only one accepted; any other index, 0 included, throws.
        if (index == 1) {
            return this.store.get(name);
        }
        throw new ApiException2("rsb:item", "Invalid index, there is only a single value for the attribute " + name + " in item " + this.name);
    }

    @Override
    public int countAttribute(String name, boolean flc) throws ApiException2 {
        String val = this.store.get(name);
        // A null from the store counts as absent, so the result is only 0 or 1.
        if (val != null) {
            return 1;
        }
        return 0;
    }

    @Override
    public String resolveAttribute(String name, boolean flc) throws ApiException2 {
        String res = null;
        res = this.store.get(name);
        return res;
    }

    @Override
    public Vector lookupValues(String key, boolean fromLocal) {
        String obj = null;
        Vector res = new Vector();
        try {
            obj = this.store.get(key);
        } catch (ApiException2 e) {
        }
        if (obj != null) {
            res.add(obj);
        }
        return res;
    }

    @Override
    public void setValuesFor(String t, Vector value) {
        // Only the first element is stored, and a null or empty vector leaves the store unchanged.
        if (value != null && value.size() > 0) {
            try {
                this.store.put(t, (String) value.elementAt(0));
            } catch (ApiException2 e) {
            }
        }
    }

    @Override
    public void putValue(String t, String value) {
        try {
            this.store.put(t, value);
        } catch (ApiException2 e) {
        }
    }

    @Override
    public Vector listMatches(String filter, boolean b) {
        // A null filter becomes "*", and each store key is tested with StringUtil3.matches.
        if (filter == null) {
            filter = "*";
        }
        String[] keys = this.store.keys();
        Vector ret = new Vector();
        for (int i = 0; i < keys.length; i++) {
            String k = keys[i];
            boolean m = StringUtil3.matches(k, filter);
            if (m) {
                ret.add(k);
            }
        }
        return ret;
    }

    /**
     * Properties are never kept, which is why getProperty returns null and getProperties returns a
     * new empty map.
     */
    @Override
    public void setProperty(String name, String value) {
    }

    @Override
    public void removeProperty(String name, String value) {
    }

    @Override
    public boolean trySetValue(String t, String value) {
        try {
            this.store.put(t, value);
            return true;
        } catch (ApiException2 e) {
            return false;
        }
    }

    @Override
    public void setValue(String t, String value) throws ApiException2 {
        this.store.put(t, value);
    }

    @Override
    public void setAttribute(String t, String value) throws ApiException2 {
        throw new ApiException2("rsb:item", "appendAttr operation is not supported by " + this.name);
    }

    @Override
    public String getProperty(String name) {
        return null;
    }

    @Override
    public void setFilter(String text) throws ApiException2 {
        // The filter text is written as a key with a null value.
        this.store.put(text, null);
    }

    @Override
    public HashMap getProperties() {
        return new HashMap();
    }
}
