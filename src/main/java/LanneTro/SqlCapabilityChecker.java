/*
 * Decides how much of a SELECT the source can run, as one of three completion states. The
 * constructor turns capability names into boolean flags once. analyze sends index-1 select
 * statements to checkStatement, which walks the select list, tables, joins, where, group by,
 * having, distinct, order by, limit and offset. Each step lowers a shared Result through
 * updateStatus, where None outranks Partial and Partial outranks Complete, so no later step raises
 * a lowered state. analyze holds this instance's lock while it stores the request and runs the
 * check.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Checks whether query operations are supported by the source. Can be extended for
 * any source level checks for new query types.
 */
public class SqlCapabilityChecker implements QueryEvaluator {
    /**
     * These three values are compared with the configured capability level. Partial, the default,
     * makes any WHERE clause at least Partial. NoFormula also requires both operands of a binary
     * predicate to pass isColumnSupported.
     */
    public static String FULL_LEVEL       = "Full";

    public static String PARTIAL_LEVEL    = "Partial";

    public static String NO_FORMULA_LEVEL = "NoFormula";

    /**
     * Each flag below is set once in the constructor from isCapabilityEnabled and read by the
     * matching is...Supported check.
     */
    protected boolean count;

    protected boolean avg;

    protected boolean max;

    protected boolean min;

    protected boolean sum;

    protected boolean countDistinct;

    protected boolean stdev;

    protected boolean stdevp;

    protected boolean variance;

    protected boolean varp;

    protected boolean leftJoins;

    protected boolean rightJoins;

    protected boolean fullJoins;

    protected boolean innerJoins;

    protected boolean crossJoins;

    protected boolean naturalJoins;

    protected boolean commaJoins;

    protected boolean subqueries;

    protected boolean having;

    protected boolean orderBy;

    protected boolean groupBy;

    protected boolean limit;

    protected boolean offset;

    /**
     * Configured capability level, compared against the level constants above.
     */
    protected String capability;

    protected RedisSession schema;

    /**
     * Last request passed to analyze; it is written while holding the instance lock.
     */
    protected CallContext request;

    /**
     * Result of the most recent checkStatement; markResult also creates it on demand.
     */
    private Result                    result;

    /**
     * Reasons collected by addReason. The list is created lazily, kept across calls, and attached
     * to the result only when checkStatement ends in Partial.
     */
    private List<Object> reasons;

    public SqlCapabilityChecker() {
        // The aggs group enables the nine simple aggregates but not countdistinct, which has only
        // its own switch.
        boolean aggs = isCapabilityEnabled("aggs");
        count = aggs || isCapabilityEnabled("count");
        avg = aggs || isCapabilityEnabled("avg");
        max = aggs || isCapabilityEnabled("max");
        min = aggs || isCapabilityEnabled("min");
        sum = aggs || isCapabilityEnabled("sum");
        countDistinct = isCapabilityEnabled("countdistinct");

        stdev = aggs || isCapabilityEnabled("stdev");
        stdevp = aggs || isCapabilityEnabled("stdevp");
        variance = aggs || isCapabilityEnabled("var");
        varp = aggs || isCapabilityEnabled("varp");

        // joins enables all seven join kinds, while outerjoins enables only left and right joins.
        // With outerjoins alone, leftJoins and rightJoins are true and fullJoins stays false.
        boolean joins = isCapabilityEnabled("joins");
        boolean outerjoins = isCapabilityEnabled("outerjoins");
        leftJoins = joins || outerjoins || isCapabilityEnabled("leftjoins");
        rightJoins = joins || outerjoins || isCapabilityEnabled("rightjoins");
        fullJoins = joins || isCapabilityEnabled("fulljoins");
        innerJoins = joins || isCapabilityEnabled("innerjoins");
        crossJoins = joins || isCapabilityEnabled("crossjoins");
        naturalJoins = joins || isCapabilityEnabled("natualjoins");
        commaJoins = joins || isCapabilityEnabled("commajoins");

        subqueries = isCapabilityEnabled("subqueries");

        having = isCapabilityEnabled("having");
        orderBy = isCapabilityEnabled("orderby");
        groupBy = isCapabilityEnabled("groupby");
        limit = isCapabilityEnabled("limit");
        offset = isCapabilityEnabled("offset");

        // PARTIAL_LEVEL is passed as the fallback value.
        capability = ClassCache.instance.getValue(ConfigKey.SQLCapabilityCriteria, PARTIAL_LEVEL);
    }

    @Override
    public Fetcher analyze( CallContext request) throws Exception {
        // The lock covers storing the request and the whole check, because checkStatement
        // overwrites the result field shared by all callers.
        synchronized (this) {
            this.request = request;
            // Only the call with index 1 is examined; any other index is reported as Complete.
            if (request.getIndex() == 1) {
                SqlStatement command = request.getNode();
                // An unparsed statement is None. A parsed statement without a select part falls
                // through to Complete.
                if (command.getParsed() == null) {
                    return new Result(CompletionState.None);
                }
                if (command.getSelect() != null) {
                    AbstractSelectQuery select = command.getSelect();
                    return checkStatement(select);
                }
            }
            return new Result(CompletionState.Complete);
        }
    }

    @Override
    public void setSchema(RedisSession schema) {
        this.schema = schema;
    }

    @Override
    public RedisSession getSchema() {
        return schema;
    }

    protected Fetcher checkStatement(AbstractSelectQuery select) {
        // The check starts from Complete. Chained sources and table queries drop to None at once,
        // so no later step can change their outcome.
        result = new Result(CompletionState.Complete);
        if (select instanceof ChainedSource) {
            result.updateStatus(CompletionState.None);
        } else if (select instanceof TableQuery) {
            result.updateStatus(CompletionState.None);
        }
        // SELECT COUNT(*), A, B from H
        for (Iterator<QualifiedObject> iter = select.getSelectItems().iterator(); iter.hasNext();) {
            QualifiedObject selectSymbol = iter.next();
            // Any unsupported select item, aggregate or not, only lowers the result to Partial.
            if (!isExpressionSupported(selectSymbol)) {
                result.updateStatus(CompletionState.Partial);
            }
        }

        // For a grouped query, every getTables entry must be a plain item (neither subquery nor
        // function), otherwise the result is None. Other queries need a supported WHERE instead,
        // and a null WHERE counts as supported.
        if (select instanceof GroupedQuery) {
            GroupedQuery groupBy = (GroupedQuery) select;
            final Iterator<SqlIdentifier> i = groupBy.getTables().iterator();
            while (i.hasNext()) {
                if (!isSelectItemSupported(i.next())) {
                    result.updateStatus(CompletionState.None);
                }
            }
        } else if (!isPredicateSupported(select.getWhere())) {
            result.updateStatus(CompletionState.None);
        }

        ExpressionList joins = select.getJoins();
        if (joins != null) {
            for (Iterator<Constraint> iter = joins.iterator(); iter.hasNext();) {
                if (!isJoinSupported(iter.next())) {
                    result.updateStatus(CompletionState.None);
                    // Later joins need no check once the state is None, since no later update can
                    // change it.
                    break;
                }
            }
        }
        // Several comma-listed tables are None whenever comma joins are enabled.
        if (select instanceof GroupedQuery) {
            GroupedQuery groupBy = (GroupedQuery) select;
            ExpressionList groupCols = groupBy.getTables();
            if ((groupCols != null) && groupCols.size() > 1) {
                if (commaJoins) {
                    result.updateStatus(CompletionState.None);
                }
            }
        }
        // Unsupported parts of where, group by, having, order by, limit and offset
        // only make the result partial.
        if (select.getWhere() != null) {
            if (StringUtil.isEqual(PARTIAL_LEVEL, this.capability)) {
                /*
                 * if partial criteria is requested the result is always marked partial,
                 * because the source capabilities are unknown.
                 */
                result.updateStatus(CompletionState.Partial);
                isPredicateSupported((AbstractValue) select.getWhere());
            } else {
                // At any level other than Partial, only a predicate that fails
                // isPredicateSupported makes the result Partial.
                if (!isPredicateSupported((AbstractValue) select.getWhere())) {
                    result.updateStatus(CompletionState.Partial);
                }
            }
        }
        // Each GROUP BY column is checked separately, but all of them get the same answer from the
        // single groupBy flag.
        if (select.getGroupBy() != null) {
            for (final Iterator<AbstractValue> i = select.getGroupBy().iterator(); i.hasNext();) {
                if (!isGroupBySupported(i.next())) {
                    result.updateStatus(CompletionState.Partial);
                }
            }
        }

        if (select instanceof GroupedQuery) {
            GroupedQuery groupBy = (GroupedQuery) select;
            // A grouped query without HAVING passes, since isHavingSupported accepts null.
            if (!isHavingSupported(groupBy.getHaving())) {
                result.updateStatus(CompletionState.Partial);
            }
        }

        // DISTINCT is no capability a source states, so the engine removes the repeated rows.
        if (select.isDistinct()) {
            result.updateStatus(CompletionState.Partial);
        }

        if (select.getOrderBy() != null) {
            for (Iterator<ColumnRef> i = select.getOrderBy().iterator(); i.hasNext();) {
                if (!isOrderBySupported(i.next())) {
                    result.updateStatus(CompletionState.Partial);
                }
            }
        }

        if (select.getLimit() != null) {
            if (!isLimitSupported(select.getLimit())) {
                result.updateStatus(CompletionState.Partial);
            }
        }

        if (select.getOffset() != null) {
            if (!isOffsetSupported(select.getOffset())) {
                result.updateStatus(CompletionState.Partial);
            }
        }

        // Collected reasons are attached only to a Partial outcome; a Complete or None result
        // keeps null details.
        if (result.getPrimaryValue() == CompletionState.Partial) {
            result.setDetails(this.reasons);
        }
        return result;
    }

    /**
     * Maps each join type to its flag; any other join type is reported unsupported.
     */
    protected boolean isJoinSupported(Constraint join) {
        switch (join.getJoinType()) {
            case LEFT: {
                return this.leftJoins;
            }
            case RIGHT: {
                return this.rightJoins;
            }
            case FULL: {
                return this.fullJoins;
            }
            case INNER: {
                return this.innerJoins;
            }
            case CROSS: {
                return this.crossJoins;
            }
            case NATURAL: {
                return this.naturalJoins;
            }
            case COMMA: {
                return this.commaJoins;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * return true if a particular expression is supported
     */
    protected boolean isExpressionSupported(QualifiedObject object) {
        // Aggregates are checked by name against their flags, with COUNT_BIG sharing the count
        // flag. Next comes the source dialect, when both a schema and a dialect are set. Last,
        // nested function arguments are checked recursively; non-function arguments are not
        // inspected. Example: with sum enabled, SUM(ABS(x)) passes the SUM flag check and is true
        // only if the dialect maps both SUM and ABS.
        if (object instanceof FunctionCall2) {
            String name = object.getName();
            String pushDownName = object.getSchemaName();

            if (!this.count) {
                if (StringUtil.isEqual("COUNT", name) || StringUtil.isEqual("COUNT_BIG", name)) {
                    return false;
                }
            }
            if (!this.avg && StringUtil.isEqual("AVG", name)) {
                return false;
            }
            if (!this.max && StringUtil.isEqual("MAX", name)) {
                return false;
            }
            if (!this.min && StringUtil.isEqual("MIN", name)) {
                return false;
            }
            if (!this.sum && StringUtil.isEqual("SUM", name)) {
                return false;
            }
            if (!this.countDistinct && StringUtil.isEqual("COUNT_DISTINCT", name)) {
                return false;
            }
            if (!this.stdev && StringUtil.isEqual("STDEV", name)) {
                return false;
            }
            if (!this.stdevp && StringUtil.isEqual("STDEVP", name)) {
                return false;
            }
            if (!this.variance && StringUtil.isEqual("VAR", name)) {
                return false;
            }
            if (!this.varp && StringUtil.isEqual("VARP", name)) {
                return false;
            }
            // Check the aggregate function if it is mapped
            if (this.schema != null) {
                Dialect types = this.schema.getDialect();
                if ((types != null) && !types.supportsFunction(pushDownName, name)) {
                    return false;
                }
            }
            for (AbstractValue exp : ((FunctionCall2) object).getArguments()) {
                if (exp instanceof FunctionCall2) {
                	FunctionCall2 function = (FunctionCall2)exp;
                	boolean supported = isExpressionSupported(function);
                	if (!supported) {
                		return false;
                	}
                }
            }
            return true;
        } else if (object instanceof SubqueryNode) {
            return this.subqueries;
        } else if (object instanceof ColumnRef4) {
            return true;
        } else if (object instanceof ReferenceNode) {
            return false;
        } else if (object instanceof ValueHolder) {
            return false;
        }
        return false;
    }

    /**
     * returns true if a particular item is supported
     */
    protected boolean isSelectItemSupported(SqlIdentifier item) {
        // Only plain items pass; a subquery or function item makes a grouped query None in
        // checkStatement.
        if (item.isSubquery()) {
            return false;
        }
        if (item.isFunction()) {
            return false;
        }
        return true;
    }

    /**
     * returns true if predicate is supported
     */
    protected boolean isPredicateSupported(AbstractValue predicate) {
        // Both sides are evaluated before they are combined, so every nested predicate is walked
        // even when the left side already fails.
        if (predicate instanceof LogicalExpression2) {
            LogicalExpression2 predicateCriteria = (LogicalExpression2) predicate;
            boolean left = isPredicateSupported(predicateCriteria.getLeft());
            boolean right = isPredicateSupported(predicateCriteria.getRight());
            if (left && right) {
                return true;
            }
            return false;
        } else if (predicate instanceof NegatedExpression) {
            // A negated predicate is supported exactly when its operand is; a supported operand
            // falls through to the final true.
            boolean expression = isPredicateSupported(((NegatedExpression) predicate).getOperand());
            if (!expression) {
                return false;
            }
        } else if (predicate instanceof WrapperValue) {
            // Both wrapper kinds are treated as subqueries and follow that flag.
            return this.subqueries;
        } else if (predicate instanceof ValueWrapper) {
            return this.subqueries;
        } else if ((predicate instanceof BinaryExpression2) && StringUtil.isEqual(NO_FORMULA_LEVEL, this.capability)) {
            boolean left = isColumnSupported(((BinaryExpression2) predicate).getLeftOperand());
            boolean right = isColumnSupported(((BinaryExpression2) predicate).getRightOperand());
            if (left && right) {
                // if both left and right are supported expressions
                return true;
            }
            return false;
        }
        return true;
    }

    protected boolean isColumnSupported(AbstractValue column) {
        // A function operand passes only when the source dialect maps its schema name and name.
        // With no schema or no dialect, it is rejected.
        if (column instanceof FunctionCall2) {
            FunctionCall2 function = (FunctionCall2) column;
            /*
             * Scalar functions are only allowed when the source dialect maps them.
             */
            if (this.schema != null) {
                Dialect types = this.schema.getDialect();
                if ((types != null) && types.supportsFunction(function.getSchemaName(), function.getName())) {
                    return true;
                }
            }

            return false;
        } else if (column instanceof ValueWrapper) {
            return this.subqueries;
        }

        return true;
    }

    protected boolean isHavingSupported(Expression expr) {
        // A missing HAVING is supported; a present one needs both the having flag and a supported
        // predicate.
        if ((expr != null)) {
            if (!this.having) {
                return false;
            }
            return isPredicateSupported((AbstractValue) expr);
        }
        return true;
    }

    /**
     * Order by, group by and limit ignore their argument and answer from their flag alone.
     */
    protected boolean isOrderBySupported(ColumnRef column) {
        return this.orderBy;
    }

    protected boolean isGroupBySupported(AbstractValue column) {
        return this.groupBy;
    }

    protected boolean isLimitSupported(AbstractValue limit) {
        return this.limit;
    }

    protected boolean isOffsetSupported(AbstractValue offset) {
        // a literal negative offset is always supported
        if (offset != null) {
            if (offset.isLiteral()) {
                ColumnValue value = offset.getValue();
                try {
                    // If reading the value throws, the exception is swallowed and the offset flag
                    // decides.
                    if (value.getInt(-1) < 0) {
                        return true;
                    }
                } catch (Exception e) {
                }
            }
        }

        return this.offset;
    }

    /**
     * Decides every flag in the constructor. Because it is called from there, a subclass override
     * runs before the subclass's own field initializers.
     */
    protected boolean isCapabilityEnabled(String capability) {
        if (ConnectionPropertyInfo.isSqlKeyword(capability)) {
            return true;
        }
        return false;
    }

    protected String[] getCapabilityNames() {
        return ConnectionPropertyInfo.getSeparators();
    }

    /**
     * The list is created on first use and keeps growing across checks on this instance.
     */
    protected void addReason(Object reason) {
        if (this.reasons == null) {
            this.reasons = new ArrayList<>();
        }
        this.reasons.add(reason);
    }

    /**
     * Creates a Complete result if none exists yet, then applies the state with the same
     * precedence that checkStatement uses.
     */
    protected Fetcher markResult(CompletionState state) {
        if (this.result == null) {
            this.result = new Result(CompletionState.Complete);
        }
        this.result.updateStatus(state);
        return this.result;
    }

    /**
     * Completion state of a capability check.
     */
    public class Result implements Fetcher {
        private CompletionState status;

        private List<Object> details;

        public Result(final CompletionState status) {
            this.status = status;
        }

        /**
         * None is applied unconditionally and so is never undone. Example: Complete, then Partial,
         * then None, then Partial or Complete still leaves None.
         */
        public void updateStatus(final CompletionState status) {
            if (status == CompletionState.Partial) {
                // Partial should override all others except for "None"
                if (this.status == CompletionState.None) {
                    return;
                }
            } else if (status == CompletionState.Complete) {
                // Complete never overrides "None" or "Partial"
                if ((this.status == CompletionState.None) || (this.status == CompletionState.Partial)) {
                    return;
                }
            }
            this.status = status;
        }

        @Override
        public CompletionState getPrimaryValue() {
            return this.status;
        }

        @Override
        public CallContext getSecondaryValue() {
            // No request is carried, so the secondary value is always null.
            return null;
        }

        @Override
        public List<Object> getItems() {
            // Null unless setDetails was called.
            return this.details;
        }

        public void setDetails(List<Object> reasons) {
            this.details = reasons;
        }
    }

    /**
     * Returns a new instance of the given handler's class.
     *
     * @return QueryEvaluator
     */
    public static QueryEvaluator newInstance3(QueryEvaluator supportedAnnotationsHandler) throws Exception {
        // Creates a fresh evaluator through the no-argument constructor of the handler's runtime
        // class, so the copy recomputes its flags and has its own result state. A null handler
        // yields null, and constructor or reflection failures surface as exceptions.
        if (supportedAnnotationsHandler == null) {
            return null;
        }
        return (QueryEvaluator) supportedAnnotationsHandler.getClass().newInstance();
    }

    /**
     * Delegates unchanged to newInstance3.
     */
    public static QueryEvaluator newInstance(QueryEvaluator handler) throws Exception { return newInstance3(handler); }
}
