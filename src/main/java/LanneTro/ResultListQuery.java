/*
 * Query task over the routine column layout whose execute returns a result set built on an empty
 * list.
 */
package LanneTro;

import java.util.ArrayList;

final class ResultListQuery extends TaskBase {

    public ResultListQuery(AbstractSelectQuery aq, NamedEntryList th) {
        super(aq, th, SchemaColumnDefs.ROUTINES_COLUMNS);
    }

    @Override
    public QueryResult execute() throws Exception {
        return new QueryResultSet(new ArrayList(), this.settings, null, null);
    }

}
