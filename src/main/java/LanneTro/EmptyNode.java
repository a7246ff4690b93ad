package LanneTro;

/**
 * A result set that never has rows. Navigation always fails, the count is 0, and listeners are
 * ignored.
 */
public class EmptyNode extends AbstractResultSet
{
    //==========================================================================
    //  Methods
    //==========================================================================

    public EmptyNode() throws Exception
    {
    }

    //==========================================================================
    //  Inherited methods
    //==========================================================================

    /**
     * Moves to the next row in the node.
     */
    @Override
    public boolean moveNext() throws Exception
    {
        return false;
    }

    /**
     * Gets a value indicating whether or not the node is still being populated.
     */
    @Override
    public boolean isEmpty() throws Exception
    {
        // Returns false even though the node holds nothing, so callers never wait for it to be
        // populated.
        return false;
    }

    /**
     * Moves to the specified row in the cursor.
     */
    @Override
    public boolean seekRow(int rowIndex) throws Exception
    {
        return false;
    }

    /**
     * Gets the current row count.
     */
    @Override
    public int getRowCount()
    {
        return 0;
    }

    /**
     * Creates a copy of the node.
     */
    @Override
    public AbstractResultSet copy() throws Exception
    {
        // copyTo carries over the base-class state. The empty behaviour comes from the class
        // itself.
        EmptyNode copy = new EmptyNode();
        copyTo(copy);
        return copy;
    }

    /**
     * Sets the listener that should be notified of state changes.
     */
    @Override
    public void setListener(Visitor listener)
    {
    }

    @Override
    public void setListener(Listener listener)
    {
    }

    /**
     * The node holds no rows, so there is none to move back to.
     */
    @Override
    public boolean movePrevious() throws Exception
    {
        return false;
    }
}
