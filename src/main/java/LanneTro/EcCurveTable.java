package LanneTro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The names (keys) of a field map as a list that can be put in name order and read by position.
 */
class EcCurveTable {
    private List<String> names = new ArrayList<String>();

    public EcCurveTable(HashMap map) {
        for (Object key : map.keySet()) {
            names.add(String.valueOf(key));
        }
    }

    /**
     * Puts the names in ascending order; HashMap gives them in no fixed order.
     */
    public void sort() {
        Collections.sort(names);
    }

    public void load() { sort(); }

    public int size() {
        return names.size();
    }

    public String getName(int index) {
        return names.get(index);
    }

    public String get(int index) { return getName(index); }
}
