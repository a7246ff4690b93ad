/*
 * Contract for storing tree nodes with their slot lists per table, loading them back by level, and
 * clearing the store.
 */
package GardeZa;

import java.util.TreeMap;

public interface PageStore {

    void store(TableRef ref, TreeNode node, FlaggedList slots, boolean forceFlush);

    TreeMap<TreeNode, FlaggedList> load(TableRef ref, int level) throws Exception;

    void clear();
}
