package GardeZa;

/**
 * Helpers on expression nodes.
 */
public final class NodeUtil
{
    private NodeUtil()
    {
    }

    /**
     * A node is anonymous when it is a named reference (such as a parameter) that stands in for a
     * value, rather than a column of its own.
     */
    public static boolean isAnonymousNode(AbstractItem node)
    {
        return node instanceof CellReference && ((CellReference) node).hasName();
    }
}
