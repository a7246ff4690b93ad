/*
 * Answers a query with a result set holding no rows, using the base task's settings and the
 * SchemaColumnDefs.REFERENTIAL_CONSTRAINTS_COLUMNS column set.
 */
package LanneTro;

import java.util.ArrayList;

final class EmptyListOperation extends TaskBase {

    public EmptyListOperation(AbstractSelectQuery queryNode, NamedEntryList entryList) {
        super(queryNode, entryList, SchemaColumnDefs.REFERENTIAL_CONSTRAINTS_COLUMNS);
    }

    @Override
    public QueryResult execute() throws Exception {
        return new QueryResultSet(new ArrayList(), settings, null, null);
    }
}
