/*
 * Walks a query expression tree depth-first and gathers every TypedFunctionItem it reaches into
 * one list, in the order it visits them. collectNodes creates the list, and the five helpers pass
 * it along as they recurse into one another. collectQuery handles condition nodes, collectItem
 * dispatches operands by type, collectSource descends into row sources and select queries,
 * collectClause follows table references and joins, and collectExpression handles named entities.
 * Nodes of a type that no helper tests for are skipped without error, and the list is appended to
 * without any check for repeats.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.List;

class BinaryOperation
{
    /**
     * Returns a new list each call; it is empty when nothing matches or when query is null,
     * because null fails every instanceof test in collectQuery.
     */
    public static List<NamedEntity> collectNodes(BaseExpression query)
    {
        List<NamedEntity> nodes = new ArrayList<NamedEntity>();
        collectQuery(nodes, query);
        return nodes;
    }

    private static void collectExpression(List<NamedEntity> nodes, NamedEntity expr)
    {
        // Only this method adds to the list; function symbols and identity or column items are
        // stepped through rather than collected.
        if (expr instanceof FunctionSymbol)
        {
            FunctionSymbol func = (FunctionSymbol) expr;
            for (AbstractItem arg : func.getArguments())
            {
                collectItem(nodes, arg);
            }
        }
        else if (expr instanceof IdentityItem || expr instanceof ColumnIdentifier)
        {
            // The super type is walked as an ordinary item, so whatever it turns out to be is
            // dispatched again by collectItem.
            collectItem(nodes, expr.getSuperType());
        }
        else if (expr instanceof TypedFunctionItem)
        {
            nodes.add(expr);
        }
    }

    private static void collectClause(List<NamedEntity> nodes, TableRef source)
    {
        // The nested source is visited first. For a join, the joined table comes next, then its
        // condition, then the owning item, and that fixes the order in which their matches appear
        // in the list.
        collectSource(nodes, source.getNestedRef());
        JoinRef join = source.getRowSource();
        if (join != null)
        {
            collectClause(nodes, join.getTable());
            collectQuery(nodes, join.getCondition());
            collectItem(nodes, source.getOwner());
        }
    }

    private static void collectSource(List<NamedEntity> nodes, AbstractRowSource source)
    {
        if (source instanceof ChainedFilter)
        {
            ChainedFilter rel = (ChainedFilter) source;
            collectSource(nodes, rel.getFirst());
            collectSource(nodes, rel.getSecond());
        }
        else if (source instanceof SelectQuery)
        {
            SelectQuery sel = (SelectQuery) source;

            // Projected fields are visited before the filter, and the filter before the table
            // references, so matches from the select list come first.
            for (NamedEntity proj : sel.getFieldList())
                collectExpression(nodes, proj);

            collectQuery(nodes, sel.getFilter());

            for (TableRef clause : sel.getReferences())
                collectClause(nodes, clause);
        }
    }


    private static void collectItem(List<NamedEntity> nodes, AbstractItem atom)
    {
        // The first matching branch wins, so a node that is a NamedEntity takes the expression
        // route even if it is also one of the later types.
        if (atom instanceof NamedEntity)
            collectExpression(nodes, (NamedEntity) atom);
        else if (atom instanceof WrapperNode)
            collectSource(nodes, ((WrapperNode) atom).getInner());
        else if (atom instanceof BinaryExpression2)
        {
            collectItem(nodes, ((BinaryExpression2) atom).getLeft());
            collectItem(nodes, ((BinaryExpression2) atom).getRight());
        }
        else if (atom instanceof BaseExpression)
            collectQuery(nodes, (BaseExpression) atom);
        else if (atom instanceof ArrayExpression)
        {
            ArrayExpression list = (ArrayExpression) atom;
            for (AbstractItem item : list.getItems())
                collectItem(nodes, item);
        }
    }

    private static void collectQuery(List<NamedEntity> nodes, BaseExpression query)
    {
        if (query instanceof LogicalExpression)
        {
            LogicalExpression binary = (LogicalExpression) query;
            collectItem(nodes, binary.getLeft());
            collectItem(nodes, binary.getRight());
        }
        else if (query instanceof NegatedCondition)
        {
            collectItem(nodes, ((NegatedCondition) query).getInner());
        }
        else if (query instanceof WrapperNode)
        {
            collectSource(nodes, ((WrapperNode) query).getInner());
        }
        else if (query instanceof ReferenceNode)
        {
            ReferenceNode compare = (ReferenceNode) query;
            collectItem(nodes, compare.getLeftOperand());

            AbstractItem rhs = compare.getRightOperand();
            // The right operand is assumed to be a WrapperNode; any other type fails the cast.
            if (rhs != null)
                collectSource(nodes, ((WrapperNode) rhs).getInner());
        }
        else if (query instanceof PredictExpression)
        {
           PredictExpression predict = (PredictExpression) query;
            if (predict.getLeftOperand() != null)
            {
                collectItem(nodes, predict.getLeftOperand());
                // When the mode is "PREDICT TRUE" the right operand is not visited; the target is
                // visited in every case, even when the left operand is null.
                if (!StringUtil.equalsText("PREDICT TRUE", predict.getMode()))
                    collectItem(nodes, predict.getRightOperand());
            }
            collectItem(nodes, predict.getTarget());
        }
    }
}
