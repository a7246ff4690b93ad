/*
 * Sorts clause objects into per-kind lists keyed by ClauseType and tracks the earliest-declared
 * kind seen, together with a support mode and the node the clauses apply to. addClauses groups the
 * clauses first, then stores the mode. When a query is given, it switches the current source to
 * the query's filterable node, while the root source keeps the constructor's node.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class QueryClauses {

    /**
     * Starts at FullSupport, the last constant, so it can only move to earlier kinds; clauses Join
     * then Where leave Where.
     */
    private QueryClauses.ClauseType minClause;
    private Hashtable<QueryClauses.ClauseType, List<Object>> clauseMap;
    private AbstractFieldNode rootSource;
    private AbstractFieldNode currentSource;
    private SupportLevel mode;

    public QueryClauses(AbstractFieldNode sourceNode) {
        this.minClause = QueryClauses.ClauseType.FullSupport;
        this.clauseMap = new Hashtable<>();
        this.mode = SupportLevel.None;
        this.rootSource = sourceNode;
        this.currentSource = sourceNode;
    }

    void addClauses(List<Object> clauses, Query query, SupportLevel mode) {
        this.groupClauses(clauses);
        // The mode is overwritten even when clauses is null.
        this.mode = mode;
        if(query != null) {
            Filterable filterable = query.getFilterable();
            this.currentSource = filterable.getNode();
        }

    }

    private void groupClauses(List<Object> clauses) {
        if(clauses != null) {
            for (Object o : clauses) {
                QueryClauses.ClauseType type = this.classifyClause(o);
                QueryClauses.ClauseType min = type;
                // An unseen kind has no list, so its first clause creates and stores one; later
                // clauses append in input order, duplicates kept.
                List group = this.getClauses(type);
                if(group == null) {
                    group = new ArrayList();
                    this.clauseMap.put(type, group);
                }

                group.add(o);
                if(this.minClause.compareTo(min) > 0) {
                    this.minClause = min;
                }
            }

        }
    }

    private QueryClauses.ClauseType classifyClause(Object o) {
        QueryClauses.ClauseType type = QueryClauses.ClauseType.FullSupport;
        // Comparison and logical expressions are checked first and become Where; anything
        // unmatched, including null, stays FullSupport.
        if(!(o instanceof ComparisonExpression) && !(o instanceof LogicalExpression)) {
            if(o instanceof FunctionSymbol) {
                type = QueryClauses.ClauseType.Formula;
            } else if(o instanceof JoinRef) {
                type = QueryClauses.ClauseType.Join;
            } else if(o instanceof SourceSpec) {
                type = QueryClauses.ClauseType.OrderBy;
            }
        } else {
            type = QueryClauses.ClauseType.Where;
        }

        return type;
    }

    public boolean isEmpty() {
        // True until some clause is grouped, whatever the mode.
        return this.clauseMap.size() == 0;
    }

    public List<Object> getClauses(QueryClauses.ClauseType clauseType) {
        return this.clauseMap.containsKey(clauseType)?(List)this.clauseMap.get(clauseType):null;
    }

    public SupportLevel getMode() {
        return this.mode;
    }

    /**
     * The statement the clauses were taken from.
     */
    public AbstractFieldNode getSource() {
        return this.currentSource;
    }

    public static enum ClauseType {
        From,
        Where,
        Join,
        WhereS,
        Formula,
        GroupBy,
        Having,
        OrderBy,
        Offset,
        Limit,
        Select,
        Union,
        FullSupport
    }
}
