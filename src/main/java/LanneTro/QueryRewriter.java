/*
 * Walks a parsed SQL statement and lets subclasses replace its parts by overriding the protected
 * rewrite hooks. By default each hook returns its input, or builds a new parent only when a child
 * comes back as a different object. Change is judged by reference identity throughout: the same
 * instance means unchanged, and a new one makes the caller rebuild the parent or call a setter on
 * the statement. rewriteNode drives the walk clause by clause and keeps the current clause and
 * statement in protected fields, saving and restoring them around nested subqueries. Lists drop
 * entries whose rewrite returns null.
 */
package LanneTro;

import java.util.Iterator;

public abstract class QueryRewriter
{
    /**
     * Marks which part of the statement the walk is in, so hooks can act differently per clause;
     * NONE means outside any walk.
     */
    public enum Clause
    {

        NONE,
        COLUMNS,
        TABLE,
        CRITERIA,
        GROUPBY,
        HAVING,
        ORDERBY
    }

    protected QueryRewriter()
    {
        clause = Clause.NONE;
    }

    /**
     * Returns true when any part was replaced. Replacements are made through setters on the parsed
     * statement, so the SqlStatement holding it sees the result.
     */
    public boolean rewrite(SqlStatement sqlFilterQuery)
        throws Exception
    {
        return rewriteNode(sqlFilterQuery.getParsed());
    }

    /**
     * Hook for select targets; the default keeps each target, so lists of them stay unchanged.
     */
    protected ColumnSpec rewriteTarget(ColumnSpec selectTarget)
        throws Exception
    {
        return selectTarget;
    }

    protected QualifiedObject rewriteExpression(QualifiedObject functionExpression)
        throws Exception
    {
        // A function call is rebuilt only when an argument changed: in f(a, b) with only b
        // rewritten, the result is a new f(a, b') with the same name, qualifier and modifier.
        if(functionExpression instanceof FunctionCall2)
        {
            FunctionCall2 functionCall = (FunctionCall2)functionExpression;
            ExpressionList arguments = functionCall.getArguments();
            ExpressionList<AbstractValue> newArguments = new ExpressionList();
            boolean anyArgumentChanged = false;
            AbstractValue argument;
            // Each argument is added in its rewritten form, so the rebuilt call holds the new
            // arguments.
            for(Iterator iterator = arguments.iterator(); iterator.hasNext();)
            {
                argument = (AbstractValue)iterator.next();
                AbstractValue newArgument = rewriteItem(argument);
                // An equal but distinct object still counts as a change, because only identity is
                // compared.
                if(newArgument != argument)
                    anyArgumentChanged = true;
                newArguments.add(newArgument);
            }

            if(anyArgumentChanged)
                return new FunctionCall2(functionCall.getName(), functionCall.getQualifier(), newArguments, functionCall.getModifier());
        } else
        if(functionExpression.getParent() != null)
        {
            AbstractValue item = functionExpression.getParent();
            AbstractValue newItem = rewriteItem(item);
            if(item != newItem)
                return new ColumnRef4(functionExpression.getName(), newItem);
        }
        return functionExpression;
    }

    /**
     * A null reference is passed through. A subquery is rewritten in place, and a changed subquery,
     * nested table or join yields a new identifier that copies every other field.
     */
    protected SqlIdentifier rewriteTableRef(SqlIdentifier tableRef)
        throws Exception
    {
        if(tableRef == null)
            return tableRef;
        // rewriteNode changes the subquery in place, so the new identifier reuses the same
        // subquery object; only the wrapper is new.
        if(tableRef.hasSubQuery() && rewriteNode(tableRef.getSubQuery()))
            tableRef = new SqlIdentifier(tableRef.getCatalog(), tableRef.getSchema(), tableRef.getTableName(), tableRef.getAlias(), tableRef.getJoin(), tableRef.getNestedTable(), tableRef.getSubQuery(), tableRef.getTableExpression());
        // Later checks read the possibly rebuilt tableRef, so each further copy keeps the changes
        // made before it.
        if(tableRef.hasNestedTable())
        {
            SqlIdentifier ref = tableRef.getNestedTable();
            SqlIdentifier newRef = rewriteTableRef(ref);
            if(ref != newRef)
                tableRef = new SqlIdentifier(tableRef.getCatalog(), tableRef.getSchema(), tableRef.getTableName(), tableRef.getAlias(), tableRef.getJoin(), newRef, tableRef.getSubQuery(), tableRef.getTableExpression());
        }
        if(tableRef.hasJoin())
        {
            Constraint join = tableRef.getJoin();
            Constraint newJoin = rewriteJoin(join);
            if(join != newJoin)
                tableRef = new SqlIdentifier(tableRef.getCatalog(), tableRef.getSchema(), tableRef.getTableName(), tableRef.getAlias(), newJoin, tableRef.getNestedTable(), tableRef.getSubQuery(), tableRef.getTableExpression());
        }
        return tableRef;
    }

    protected Constraint rewriteJoin(Constraint join)
        throws Exception
    {
        // The join must be non-null. Its condition and table are both rewritten, and a new
        // Constraint keeping type, using columns and hints is made when either changes.
        Expression expr = join.getCondition();
        Expression newExpr = rewriteCondition(expr);
        SqlIdentifier table = join.getTable();
        SqlIdentifier newTable = rewriteTableRef(table);
        if(expr != newExpr || table != newTable)
            join = new Constraint(join.getJoinType(), newTable, newExpr, join.getUsingColumns(), join.getHints());
        return join;
    }

    protected AbstractValue rewriteItem(AbstractValue expr)
        throws Exception
    {
        // The first matching type wins, so an object that is both a QualifiedObject and an
        // Expression goes to rewriteExpression. A null input matches nothing and comes back null.
        if(expr instanceof QualifiedObject)
            return (AbstractValue)rewriteExpression((QualifiedObject)expr);
        if(expr instanceof Expression)
            return (AbstractValue)rewriteCondition((Expression)expr);
        if(expr instanceof BinaryExpr)
        {
            BinaryExpr binaryExpr = (BinaryExpr)expr;
            AbstractValue leftItem = rewriteItem(binaryExpr.getLeft());
            AbstractValue rightItem = rewriteItem(binaryExpr.getRight());
            // Either side changing produces a new BinaryExpr with the same operator.
            if(leftItem != binaryExpr.getLeft() || rightItem != binaryExpr.getRight())
                return new BinaryExpr(binaryExpr.getOperator(), leftItem, rightItem);
        }
        return expr;
    }

    protected ColumnRef rewriteOrder(ColumnRef order)
        throws Exception
    {
        // A null ordering entry passes through; otherwise direction, null order and collation are
        // kept around the rewritten expression.
        if(null == order)
            return order;
        AbstractValue item = order.getExpression();
        AbstractValue newItem = rewriteItem(item);
        if(item != newItem)
            return new ColumnRef(newItem, order.getDirection(), order.getNullOrder(), order.getCollation());
        else
            return order;
    }

    protected Expression rewriteCondition(Expression condition)
        throws Exception
    {
        if(condition instanceof LogicalExpression2)
        {
            LogicalExpression2 logicExpression = (LogicalExpression2)condition;
            AbstractValue left = rewriteItem(logicExpression.getLeft());
            AbstractValue right = rewriteItem(logicExpression.getRight());
            // A null side means the hook deleted it. If the other side is a condition it replaces
            // the whole expression, so deleting the left of "left OP right" returns right alone.
            // If both sides are null, this throws.
            if(left == null)
            {
                if(right instanceof Expression)
                    return (Expression)right;
                throw new Exception(Messages3.localize("Deleting the left or right expression of SqlCondition is not supported."));
            }
            if(right == null)
            {
                if(left instanceof Expression)
                    return (Expression)left;
                throw new Exception(Messages3.localize("Deleting the left or right expression of SqlCondition is not supported."));
            }
            if(left != logicExpression.getLeft() || right != logicExpression.getRight())
                return new LogicalExpression2(left, logicExpression.getOperator(), right);
            else
                return condition;
        }
        if(condition instanceof NegatedExpression)
        {
            NegatedExpression negatedExpr = (NegatedExpression)condition;
            AbstractValue value = rewriteItem(negatedExpr.getOperand());
            // Deleting the operand deletes the whole negation; a logical parent then keeps only
            // its other side.
            if(value == null)
                return null;
            if(value != negatedExpr.getOperand())
                return new NegatedExpression(value);
            else
                return condition;
        }
        if(condition instanceof ProtocolRecord)
        {
            ProtocolRecord unaryExpr = (ProtocolRecord)condition;
            AbstractValue value = rewriteItem(unaryExpr.getOperand());
            boolean targetFound = false;
            // This form cannot lose its operand; a rebuilt record keeps the query, cyclic flag and
            // operator.
            if(value == null)
                throw new Exception(Messages3.localize("Deleting the left or right expression of SqlCondition is not supported."));
            if(value != unaryExpr.getOperand() || targetFound)
                return new ProtocolRecord(value, unaryExpr.getQuery(), unaryExpr.isCyclic(), unaryExpr.getOperator());
            else
                return condition;
        }
        if(condition instanceof WrapperValue)
        {
            WrapperValue existsExpr = (WrapperValue)condition;
            // The subquery is rewritten in place, and a new wrapper around the same query gives
            // callers a different reference to detect the change.
            if(rewriteNode(existsExpr.getQuery()))
                return new WrapperValue(existsExpr.getQuery());
        } else
        if(condition instanceof BinaryExpression2)
        {
            BinaryExpression2 binaryCondition = (BinaryExpression2)condition;
            AbstractValue left = rewriteItem(binaryCondition.getOperand());
            // A missing right side marks the one-operand form, and only the operand is rewritten.
            if(binaryCondition.getRight() == null)
            {
                if(left == null)
                    throw new Exception(Messages3.localize("Deleting the left or right expression of SqlCondition is not supported."));
                if(left != binaryCondition.getOperand())
                    return new BinaryExpression2(left, binaryCondition.getOperator(), binaryCondition.getModifier(), null, binaryCondition.getEscape());
                else
                    return condition;
            }
            AbstractValue mid = rewriteItem(binaryCondition.getRight());
            // The escape may be null; rewriteItem returns null for it, which matches the original
            // and counts as no change.
            AbstractValue right = rewriteItem(binaryCondition.getEscape());
            if(left == null || mid == null)
                throw new Exception(Messages3.localize("Deleting the left or right expression of SqlCondition is not supported."));
            if(left != binaryCondition.getOperand() || mid != binaryCondition.getRight() || right != binaryCondition.getEscape())
                return new BinaryExpression2(left, binaryCondition.getOperator(), binaryCondition.getModifier(), mid, right);
            else
                return condition;
        }
        // A null condition, such as absent criteria, reaches here and returns null, which callers
        // see as unchanged.
        return condition;
    }

    protected <T> ExpressionList<T> rewriteList(ExpressionList<T> list)
        throws Exception
    {
        // The list must not be null. Entries rewritten to null are left out, so [a, b, c] with b
        // deleted becomes [a, c] and counts as changed.
        ExpressionList<T> newGroups = new ExpressionList();
        boolean changed = false;
        Iterator iterator = list.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            T group = (T)(iterator.next());
            T newGroup = rewriteObject(group);
            if(group != newGroup)
                changed = true;
            if(newGroup != null)
                newGroups.add(newGroup);
        } while(true);
        // The original instance is returned when nothing changed, so the caller's identity check
        // sees no change.
        if(changed)
            return newGroups;
        else
            return list;
    }

    private boolean rewriteSelect(AbstractSelectQuery selectCmd)
        throws Exception
    {
        boolean changed = false;
        // A grouped query rewrites columns, tables and criteria first, then GROUP BY and HAVING,
        // with clause set before each part.
        if(selectCmd instanceof GroupedQuery)
        {
            GroupedQuery groupedQuery = (GroupedQuery)selectCmd;
            if(rewriteClauses(groupedQuery))
                changed = true;
            clause = Clause.GROUPBY;
            ExpressionList newGroupBy = rewriteList(groupedQuery.getGroupBy());
            if(newGroupBy != groupedQuery.getGroupBy())
            {
                groupedQuery.setGroupBy(newGroupBy, groupedQuery.getGroupByOption());
                changed = true;
            }
            clause = Clause.HAVING;
            Expression exp = groupedQuery.getHaving();
            Expression newExp = rewriteCondition(exp);
            if(newExp != groupedQuery.getHaving())
            {
                groupedQuery.setHaving(newExp);
                changed = true;
            }
        } else
        if(selectCmd instanceof ChainedSource)
        {
            ChainedSource multipleSelect = (ChainedSource)selectCmd;
            AbstractSelectQuery leftSelect = multipleSelect.getLeft();
            AbstractSelectQuery rightSelect = multipleSelect.getRight();
            // Both sides go into locals before combining, so the right side is rewritten even when
            // the left changed; a bare || would skip it.
            boolean left = rewriteSelect(leftSelect);
            boolean right = rewriteSelect(rightSelect);
            changed = left || right;
        }
        // Every select gets ORDER BY rewritten last. A select that is neither grouped nor chained
        // gets only this step.
        clause = Clause.ORDERBY;
        ExpressionList newOrderBy = rewriteList(selectCmd.getOrderBy());
        if(newOrderBy != selectCmd.getOrderBy())
        {
            selectCmd.setOrderBy(newOrderBy);
            changed = true;
        }
        return changed;
    }

    private boolean rewriteClauses(AbstractStatement query)
        throws Exception
    {
        boolean changed = false;
        // Each part runs regardless of earlier results, in the fixed order columns, tables,
        // criteria.
        if(rewriteColumns(query))
            changed = true;
        if(rewriteTables(query))
            changed = true;
        if(rewriteCriteria(query))
            changed = true;
        return changed;
    }

    private boolean rewriteValues(AbstractStatement query)
        throws Exception
    {
        // Insert-style statements hold their value list directly, while update-style statements
        // hold it in their table definition.
        if(query instanceof CreateTableStatement2)
        {
            CreateTableStatement2 insert = (CreateTableStatement2)query;
            ExpressionList values = insert.getValues();
            ExpressionList newValues = rewriteList(values);
            if(newValues != values)
            {
                insert.setValues(newValues);
                return true;
            }
        } else
        if(query instanceof AlterTableSpec)
        {
            AlterTableSpec update = (AlterTableSpec)query;
            BaseOperation updateValue = update.getTableDef();
            ExpressionList values = updateValue.getValues();
            ExpressionList newValues = rewriteList(values);
            if(newValues != values)
            {
                updateValue.setValues(newValues);
                return true;
            }
        }
        return false;
    }

    private boolean isRewritable(AbstractStatement command)
    {
        // Must name the same two types that rewriteValues handles, or values would be skipped or
        // visited in vain.
        return (command instanceof CreateTableStatement2) || (command instanceof AlterTableSpec);
    }

    private boolean rewriteColumns(AbstractStatement query)
        throws Exception
    {
        boolean changed = false;
        clause = Clause.COLUMNS;
        ExpressionList columns = query.getColumns();
        ExpressionList newColumns = rewriteList(columns);
        if(newColumns != query.getColumns())
        {
            query.setColumns(newColumns);
            changed = true;
        }
        return changed;
    }

    private boolean rewriteCriteria(AbstractStatement query)
        throws Exception
    {
        boolean changed = false;
        clause = Clause.CRITERIA;
        Expression exp = query.getCriteria();
        Expression newExp = rewriteCondition(exp);
        if(newExp != query.getCriteria())
        {
            query.setCriteria(newExp);
            changed = true;
        }
        return changed;
    }

    private boolean rewriteTables(AbstractStatement query)
        throws Exception
    {
        boolean changed = false;
        clause = Clause.TABLE;
        // Grouped queries hold a list of tables, while other statements hold at most one table,
        // which is skipped when absent.
        if(query instanceof GroupedQuery)
        {
            GroupedQuery sqlQuery = (GroupedQuery)query;
            ExpressionList tables = rewriteList(sqlQuery.getTables());
            if(tables != sqlQuery.getTables())
            {
                sqlQuery.setTables(tables);
                changed = true;
            }
        } else
        if(query.getTable() != null)
        {
            SqlIdentifier table = rewriteTableRef(query.getTable());
            if(table != query.getTable())
            {
                query.setTable(table);
                changed = true;
            }
        }
        return changed;
    }

    private boolean rewriteNode(AbstractStatement query)
        throws Exception
    {
        boolean changed = false;
        // Saved so that a nested subquery walk, reached from a table reference or an exists
        // wrapper, leaves the outer clause and statement as they were.
        Clause previousClause = clause;
        AbstractStatement previousQuery = this.query;
        this.query = query;
        if(query instanceof AbstractSelectQuery)
            changed = rewriteSelect((AbstractSelectQuery)query);
        else
            changed = rewriteClauses(query);
        if(isRewritable(query))
            changed |= rewriteValues(query);
        clause = previousClause;
        this.query = previousQuery;
        return changed;
    }

    private <T> T rewriteObject(T obj)
        throws Exception
    {
        // The first matching type decides which hook sees an object that fits several; anything
        // else is returned unchanged.
        if(obj instanceof QualifiedObject)
            return (T)rewriteExpression((QualifiedObject)obj);
        if(obj instanceof SqlIdentifier)
            return (T)rewriteTableRef((SqlIdentifier)obj);
        if(obj instanceof AbstractValue)
            return (T)rewriteItem((AbstractValue)obj);
        if(obj instanceof ColumnRef)
            return (T)rewriteOrder((ColumnRef)obj);
        if(obj instanceof ColumnSpec)
            return (T)rewriteTarget((ColumnSpec)obj);
        else
            return obj;
    }

    /**
     * The clause being rewritten, readable by subclass hooks; rewriteNode restores it when a walk
     * returns.
     */
    protected Clause clause;
    /**
     * The statement currently being walked; it points at the innermost subquery during nested
     * walks.
     */
    protected AbstractStatement query;
}
