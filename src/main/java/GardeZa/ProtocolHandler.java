/*
 * Contract for executing a field node against a table reference and creating result cursors over a
 * row source.
 */
package GardeZa;

public interface ProtocolHandler extends ConnectionProperties
{
    public PlanNode execute(AbstractFieldNode node, TableRef curr, JoinType dir) throws Exception;

    public ResultCursor createCursor(AbstractRowSource list, ExecutionContext ctx,
        int channel, QueryClauses oop, RowFilter2 filter) throws Exception;

    public TableQuery getInfo();

}
