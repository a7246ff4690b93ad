package GardeZa;

/**
 * An aggregate node of a query plan: it keeps running state per group in the rows it is attached
 * to, and tells whether it averages and whether it counts (a count accepts a '*' argument).
 */
public interface AggregateNode {

    /**
     * Attaches the rows the aggregate accumulates into, at the group index given.
     */
    void attach(NodeList2 nodes, int groupIndex, boolean skipNulls);

    boolean isAverage();

    boolean isCount();

    NodeList2 getNodeList();

    /**
     * Turns the state the aggregate accumulated in the rows of a group into its final value.
     */
    void finalizeRow(NodeList2 nodes);
}
