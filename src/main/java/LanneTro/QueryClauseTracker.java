/*
 * Sorts clause objects into per-type buckets by their runtime class and remembers the
 * lowest-ordered ClauseType seen, together with a row-locking mode. addClauses is the entry point:
 * it registers the clauses, stores the locking mode and, for a prepared query, moves the current
 * source to the parent of its node. Callers then read buckets through getClauses and check
 * isEmpty.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class QueryClauseTracker
{
    public enum ClauseType
    {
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

    /**
     * Starts at FullSupport, the last constant, so registering any type can only keep it or lower
     * it.
     */
    private ClauseType currentClause = ClauseType.FullSupport;
    private Hashtable<ClauseType, List<Object>> clausesByType = new Hashtable<ClauseType, List<Object>>();
	private AbstractStatement rootQuery;
	private AbstractStatement currentSource;
	private CompletionState rowLockMode = CompletionState.None;

    public QueryClauseTracker(AbstractStatement query)
    {
        rootQuery = query;
        currentSource = query;
    }

    void addClauses(List<Object> clauses, CallContext preparedQuery, CompletionState rowLocking)
    {
        registerClauses(clauses);
        rowLockMode = rowLocking;
        if (preparedQuery != null)
            currentSource = preparedQuery.getNode().getParent();
    }

    private void registerClauses(java.util.List<Object> clauses)
    {
        if (clauses == null)
            return;

        for (Object obj : clauses)
        {
            ClauseType type = classify(obj);

            List clauseList = getClauses(type);
            if (clauseList == null)
            {
                clauseList = new ArrayList<Object>();
                clausesByType.put(type, clauseList);
            }
            clauseList.add(obj);
            // Keeps the earliest-declared type: after Where then Formula, Where.compareTo(Formula)
            // is negative, so currentClause stays Where.
            if (currentClause.compareTo(type) > 0)
                currentClause = type;
        }
    }

    /**
     * First match wins: binary and logical expressions become Where, function calls Formula,
     * constraints Join, column references OrderBy, and anything else FullSupport.
     */
    private ClauseType classify(Object obj)
    {
        ClauseType type = ClauseType.FullSupport;
        if (obj instanceof BinaryExpression2 || obj instanceof LogicalExpression2)
        {
            type = ClauseType.Where;
        }
        else if (obj instanceof FunctionCall2)
        {
            type = ClauseType.Formula;
        }
        else if (obj instanceof Constraint)
        {
            type = ClauseType.Join;
        }
        else if (obj instanceof ColumnRef)
        {
            type = ClauseType.OrderBy;
        }
        return type;
    }

	public boolean isEmpty()
	{
		return clausesByType.size() == 0;
	}

    public List<Object> getClauses(ClauseType type)
    {
        // Returns null, not an empty list, for a type never registered; registerClauses relies on
        // that to create buckets.
        return clausesByType.containsKey(type) ? clausesByType.get(type) : null;
    }

	public CompletionState getRowLockMode() { 	return rowLockMode;	}

	/**
	 * The statement the clauses were taken from.
	 */
	public AbstractStatement getSource() { return rootQuery; }
}
