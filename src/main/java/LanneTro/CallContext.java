package LanneTro;

import java.util.Hashtable;
import java.util.UUID;

/**
 * One request to the data layer: the statement to run and its command type (1 text, 4 stored
 * procedure). Once prepared it also holds the prepared result and the column groups of the
 * statement, and each request carries a key of its own under which its cursors are pooled.
 */
public class CallContext
{
    private final SqlStatement statement;
    private final int commandType;
    private final String cursorKey;
    private QueryResult state;
    private Hashtable groups;
    private Hashtable attributes;

    public CallContext(SqlStatement statement, int commandType)
    {
        this(statement, commandType, UUID.randomUUID().toString());
    }

    /** A request that pools its cursors under the key of an earlier one. */
    public CallContext(SqlStatement statement, int commandType, String cursorKey)
    {
        this.statement = statement;
        this.commandType = commandType;
        this.cursorKey = cursorKey;
    }

    public SqlStatement getStatement()
    {
        return statement;
    }

    public SqlStatement getNode() { return getStatement(); }

    public int getCommandType()
    {
        return commandType;
    }

    public int getIndex() { return getCommandType(); }

    public String getCursorKey()
    {
        return cursorKey;
    }

    public String getLabel() { return getCursorKey(); }

    /**
     * Keeps the result of preparing the statement, and its column sets by table name.
     */
    public void setStateAndGroups(QueryResult state, Hashtable groups)
    {
        this.state = state;
        this.groups = groups;
    }

    public QueryResult getState()
    {
        return state;
    }

    public boolean hasMetadata()
    {
        return state != null;
    }

    public QueryResult getMetadata() { return getState(); }

    public void setAttributes(Hashtable attributes)
    {
        this.attributes = attributes;
    }
}
