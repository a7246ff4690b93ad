/*
 * A sorted map from overload groups to node lists, ordered by signature comparison. addIfAbsent
 * keeps the first list registered for a group, and getRequired asserts that the group is present
 * before reading it.
 */
package GardeZa;

import java.util.Comparator;
import java.util.TreeMap;

public class OverloadMap extends TreeMap<OverloadGroup, NodeList2>
{
    public OverloadMap() throws Exception {
        super(new KeyComparator());
    }
    
    public void addIfAbsent(final OverloadGroup overloadGroup, final NodeList2 list) throws Exception {
        if (!this.containsKey(overloadGroup)) {
            this.put(overloadGroup, list);
        }
    }
    
    public NodeList2 getRequired(final OverloadGroup overloadGroup) throws Exception {
        Asserts.assertTrue(this.containsKey(overloadGroup));
        return this.get(overloadGroup);
    }
    
    public static class KeyComparator implements Comparator<OverloadGroup>
    {
        @Override
        public int compare(final OverloadGroup overloadGroup, final OverloadGroup overloadGroup2) {
            // A null first key sorts before any non-null key and ties with another null. A
            // non-null first key defers to compareSignature, even when the second key is null.
            if (overloadGroup == null) {
                return (overloadGroup2 == null) ? 0 : -2147483647;
            }
            return overloadGroup.compareSignature(overloadGroup2);
        }
    }
}
