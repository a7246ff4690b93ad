/*
 * Filter that selects query parts holding subqueries or joins and rebuilds each one as a new
 * identifier.
 */
package LanneTro;

/**
 * SubQuery converter.
 */
final class NestedQueryFilter implements TransformFilter {
    /**
     * Default constructor.
     */
    NestedQueryFilter() {
    }
    
    
    /**
     * @see TransformFilter#accepts(SqlIdentifier,QueryPartKind)
     */
    @Override
    public boolean accepts(SqlIdentifier entry, QueryPartKind kind) {
        // A simple table qualifies only when its column text is recognised as query text.
        return QueryPartKind.NestedQuery == kind
            || QueryPartKind.NestedJoin == kind
            || QueryPartKind.JoinPart == kind
            || (QueryPartKind.SimpleTable == kind
                && ExpressionParser.isQueryText(
                    entry.getColumn()));
    }
    
    /**
     * @see TransformFilter#transform(SqlIdentifier)
     */
    @Override
    public SqlIdentifier transform(SqlIdentifier entry) {
        // Returns a new identifier with the same schema, table and column, leaving the given
        // object untouched.
        return new SqlIdentifier(entry.getSchema(), 
            entry.getTable(), entry.getColumn());
    }

}
