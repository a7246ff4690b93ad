/*
 * Subquery node whose result must have one column and at most one row. The single value becomes a
 * CodedValue read with the first column's data type, and an empty result gives NullValue.INSTANCE.
 * createNode builds the same type, so copies keep this check.
 */
package LanneTro;

public class SingleValueFunction extends AbstractSubQuery {
    SingleValueFunction(WrapperValue plan, String name, TreeNode3 node,
                        ExecModel executor, RedisSession session) {
        super(plan, name, node, executor, session, true);
    }

    @Override
    protected AbstractValueNode createNode(WrapperValue plan, String name, TreeNode3 node,
                                   ExecModel executor, RedisSession session) {
        return new SingleValueFunction(plan, name, node, executor, session);
    }

    @Override
    protected boolean checkResult(QueryResult result) throws Exception {
        return result.getColumnCount() == 1 && result.getRowCount() <= 1;
    }

    @Override
    protected Operator buildResult(QueryResult result) throws Exception {
        return result.next() ? new CodedValue(result
                .getValue(0, result.getColumns()[0].getDataType())) : NullValue.INSTANCE;
    }
}
