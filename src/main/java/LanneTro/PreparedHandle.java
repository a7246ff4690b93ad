package LanneTro;

/**
 * A request to the data layer, under the name the statement executors use for it.
 */
public class PreparedHandle extends CallContext
{
    public PreparedHandle(SqlStatement statement, int commandType)
    {
        super(statement, commandType);
    }

    public PreparedHandle(SqlStatement statement, int commandType, String cursorKey)
    {
        super(statement, commandType, cursorKey);
    }
}
