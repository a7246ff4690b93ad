package LanneTro;

import java.util.Hashtable;
import java.util.List;

/**
 * Reads the rows of a query that the query slicer split into several handles: the slices are read
 * one after the other, each through its own row cursor, and their pages follow one another.
 */
class SlicedResultRows implements ResultRows
{
    private AbstractStatement3 owner;
    private CallContext[] handles;
    private ParameterList params;
    private int batchLength;
    private int resultType;
    private String mode;
    private Hashtable headers;
    private int index = 0;
    private AbstractRowCursor current;

    public SlicedResultRows(AbstractStatement3 owner, CallContext[] handles, ParameterList params, int batchLength, int resultType, String mode, Hashtable headers)
    {
        this.owner = owner;
        this.handles = handles;
        this.params = params;
        this.batchLength = batchLength;
        this.resultType = resultType;
        this.mode = mode;
        this.headers = headers;
        this.current = owner.createIterator(handles[0], params, batchLength, resultType, mode, headers);
    }

    @Override
    public List getSchemaRows() throws Exception
    {
        return current.getSchemaRows();
    }

    @Override
    public ColumnSet2 getColumnInfo() throws Exception
    {
        return current.getColumnInfo();
    }

    @Override
    public List getRows() throws Exception
    {
        return current.getRows();
    }

    /**
     * Moves to the next page of the current slice, or to the first page of the next slice once
     * the current one has no more.
     */
    @Override
    public boolean next() throws Exception
    {
        if (current.next())
            return true;
        if (index + 1 < handles.length)
        {
            index++;
            current = owner.createIterator(handles[index], params, batchLength, resultType, mode, headers);
            return true;
        }
        return false;
    }

    @Override
    public void clearRows() throws Exception
    {
        current.clearRows();
    }
}
