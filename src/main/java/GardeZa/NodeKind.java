package GardeZa;

/**
 * Column sets shared by the metadata row sources.
 */
final class NodeKind
{
    /** No columns: the set of a source whose cursor has no rows. */
    static final DeleteHandler[] EMPTY = new DeleteHandler[0];

    private NodeKind()
    {
    }
}
