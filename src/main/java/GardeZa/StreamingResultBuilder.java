package GardeZa;

/**
 * Executor for the sides of a set operation: the limits are read from the ChainedFilter the tree
 * stands for instead of a SelectQuery.
 */
public class StreamingResultBuilder extends QueryExecutor
{
    StreamingResultBuilder(RemoteFileService connection, ProtocolHandler factory, DataSource3 connector)
    {
        super(connection, factory, connector);
    }

    /**
     * Both limits assume the tree's source is a ChainedFilter; any other source fails the cast.
     */
    @Override
    protected int getFirstLimit(NodeTree<RemoteFileService> tree)
    {
        return ((ChainedFilter) tree.getSource()).limitValue();
    }

    @Override
    protected int getSecondLimit(NodeTree<RemoteFileService> tree)
    {
        return ((ChainedFilter) tree.getSource()).offsetValue();
    }
}
