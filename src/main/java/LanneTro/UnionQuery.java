/*
 * Resolves the column list of a query whose context is a ChainedSource with left and right sides,
 * for SelectBuilder. resolveColumns checks that both sides expose the same number of columns, then
 * resolves a single UnionSubquery operator and binds each node it yields as a column. Selection,
 * filtering and join expansion are left empty and from-items pass through unchanged, while
 * applyLimits copies the source's limit and offset into the session.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Iterator;

public class UnionQuery extends SelectBuilder
{

    UnionQuery(RedisSession context, ExecModel extractor, ChainedSource source, ElementNode<RedisSession> node)
    {
        super(context, extractor, source, node);
    }

    /**
     * The sides are compared only when both column lists are non-null: sizes 3 and 2 throw, while
     * a missing list skips the check. errorList must hold at least one identifier, because its
     * first entry names the wildcard column the subquery is built from.
     */
    @Override
    protected void resolveColumns(ExpressionList<QualifiedObject> selectList, ArrayList<SqlIdentifier> errorList) throws Exception
    {
        ChainedSource cs = (ChainedSource)getContext();

        ExpressionList leftItems = cs.getLeft().getColumns();
        ExpressionList rightItems = cs.getRight().getColumns();

        if (leftItems != null && rightItems != null && leftItems.size() != rightItems.size())
            throw new Exception("Queries combined using a UNION operator must have an equal number of expressions in their target lists");

        SqlIdentifier cl = errorList.get(0);

        QualifiedObject eo = new WildcardName(cl);

        // Each node yielded by resolveNodes is cast to ConnectionHandle2 before bindColumn.
        Iterator iterator = resolveNodes(new UnionSubquery(0, eo.getName(), eo.getAlias(), cl), null, null, false, errorList).iterator();

        while (iterator.hasNext())
        {
            bindColumn((ConnectionHandle2)iterator.next(), errorList);
        }
    }

    @Override
    protected void resolveSelect(AbstractStatement clause, ArrayList<SqlIdentifier> errorList) throws Exception
    {
    }

    @Override
    protected void resolveFilter(AbstractStatement clause, ArrayList<SqlIdentifier> errorList) throws Exception
    {
    }

    @Override
    protected SqlIdentifier expandFromItem(AbstractStatement clause, SqlIdentifier columnIdentifier)
    {
        return columnIdentifier;
    }

    @Override
    protected void expandJoinChain(ArrayList<SqlIdentifier> errorList)
    {
    }

    @Override
    protected void applyLimits(AbstractStatement clause, DataSourceSession session) throws Exception
    {
        // Casts clause to ChainedSource, so any other statement type fails here with
        // ClassCastException.
        ChainedSource cs = (ChainedSource)clause;
        session.setLimit(cs.getSourceFilterValue());
        session.setOffset(cs.getSortFilterValue());
    }

    /**
     * Operator for the combined column list; index sets both its timeout and its order, and
     * entityId becomes its request.
     */
    class UnionSubquery extends BaseOperator
    {
        /**
         * True only while resolve runs, so isRoot reports false during resolution and true
         * otherwise; the finally block clears it even when resolution throws.
         */
        private boolean resolving = false;

        public UnionSubquery(int index, String gid, String name, SqlIdentifier entityId)
        {
            super(new ResourceBinding(new ColumnValue(DataType2.UNKNOWN, name)), null, gid, name);
            setTimeout(index);
            setOrder(index);
            setRequest(entityId);
        }

        @Override
        public void accept(DataSourceSession session) throws Exception
        {
        }

        @Override
        public Operator resolve(Context2 context) throws Exception
        {
            try
            {
                resolving = true;
                return super.resolve(context);
            }
            finally
            {
                resolving = false;
            }
        }

        @Override
        public boolean isRoot()
        {
            return !resolving;
        }

        /**
         * The copy is built with getState() as its index, along with the current name, text and
         * request.
         */
        @Override
        protected AbstractValueNode duplicate2() throws Exception
        {
            return new UnionSubquery(getState(), getName2(), getText(), getRequest());
        }
    }
}
