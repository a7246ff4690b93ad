/*
 * Runs a data-changing statement through the driver connection and turns its result into a list of
 * records. executeStatement refuses the work on a read-only data source unless the connection is
 * internal. It then runs the prepared or freshly built handle, records the update count,
 * invalidates cached queries for the target and returns the rows. When the query names a target
 * table and the session holds LastResultInfo, postProcess tags each of those records with an
 * operation, a message and an optional batch. Either way it hands the list to the connection's
 * identity result, and normalizeQuery lets non-internal connections rewrite the query first.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.List;

class DataModificationCommand extends BaseStatement {

    private int rowCount = 0;

    @Override
    protected QueryResult executeStatement() throws Exception {
        if (connection.getBooleanProperty("readonly", false)
            && !connection.isInternal()) {
            throw Messages2.createException("ExecuteException", "The read-only data source supports only SELECT queries.", new Object[0]);
        }

        Connection3 conn = this.connection.getDriverConnection();
        QueryResult resultList = null;

        if (preparedHandle != null) {
            resultList = conn.execute(preparedHandle, parameters, timeoutSeconds);
        } else {
            // Without a prepared handle the parser context is built here before executing, since
            // notifyCompletion reads its target right after.
            this.parserContext = this.buildContext();
            resultList = conn.execute(new PreparedHandle(query, flags), parameters, timeoutSeconds);
        }

        // A null result counts as zero rows changed.
        rowCount = resultList == null ? 0 : resultList.getUpdateCount();
        // Cache invalidation happens before the rows are read, and even when no row changed.
        this.notifyCompletion();
        try {
            return new ListCursor(readRows(resultList), rowCount);
        } finally {
            // The driver result is closed whether or not reading succeeded; a failed close,
            // including on a null result, is ignored so it cannot hide the rows or the original
            // error.
            try { resultList.close(); } catch (Exception ex2) {}
        }
    }

    @Override
    protected void refreshContext() throws Exception {
        // The datetime format is checked before normalizing, and the parser context is rebuilt
        // only when normalization reports that the statement changed.
        this.validateDatetimeFormat();
        boolean statementModified = this.normalizeQuery();
        if (statementModified) this.parserContext = this.buildContext();
    }

    @Override
    protected void onPrepare() throws Exception {
        super.onPrepare();
    }

    @Override
    protected QueryResult postProcess(QueryResult resultList) throws Exception {
        resultList = super.postProcess(resultList);
        ResultSetWrapper2 idres = new ResultSetWrapper2(
            this.connection,
            this.parserContext,
            query
        );

        // Annotation needs all three: a query with a target table, a list-shaped result, and
        // session data under LastResultInfo; otherwise the result passes through unchanged.
        if (this.getNormalizationOptions()
            && (resultList instanceof ListCursor)
            && this.connection.getSessionData().containsKey("LastResultInfo")) {
            // Go through the list of results and append Operation and an error text to each row.
            MetadataRow[] pg_metas = null;
            List rowsChanged = new ArrayList();
            pg_metas = this.connection.getSessionData().getRecords("LastResultInfo");

            // The session records, not the statement's own rows, become the new result list; if
            // getRecords returns null the list stays empty but the original row count is kept.
            if (pg_metas != null) {
                for (MetadataRow pg_meta : pg_metas) {
                    // batchid is read for each record, so every record gets the same Batch value,
                    // and none gets one when the property is unset.
                    Object batchInd = this.getProperty("batchid");

                    if (batchInd != null) {
                        pg_meta.addProperty("Batch", batchInd.toString());
                    }

                    pg_meta.addProperty("Operation", this.getOperationName());
                    pg_meta.addProperty("Message", this.getErrorText(pg_meta));
                    rowsChanged.add(pg_meta);
                }
            }

            resultList = new ListCursor(rowsChanged, resultList.getRowCount());
        }

        if (resultList instanceof ListCursor) {
            // The identity result is given a new ListCursor built from the result rather than the
            // instance returned to the caller.
            idres.setPendingCommand(new ListCursor((ListCursor)resultList));
        }

        // Set on every call, replacing whatever the previous statement left on the connection.
        this.connection.setIdentityResult(idres);

        return resultList;
    }

    @Override
    public boolean normalizeQuery() throws Exception {
        // Internal connections skip the rewrite; for others, setQuery is called only when rewrite
        // reports a change.
        if (!this.connection.isInternal()) {
            CellFormatter ziper = new CellFormatter(this.connection);

            if (ziper.rewrite(query)) {
                this.setQuery(query);
            }
        }

        // The base normalization runs in every case, and its result is what refreshContext uses to
        // decide whether to rebuild the parser context.
        return super.normalizeQuery();
    }

    protected boolean getNormalizationOptions() {
        // True only when the query, its table reference and that reference's target are all
        // non-null.
        return query != null && query.getTableRef() != null && query.getTableRef().getTarget() != null;
    }

    private List<MetadataRow> readRows(QueryResult rows) throws Exception {
        // A list cursor already holds records and is returned directly; other results are read row
        // by row.
        if (rows instanceof ListCursor) {
            return ((ListCursor) rows).getItems();
        } else {
            List pg_resultset = new ArrayList();
            while (rows != null && rows.next()) {
                MetadataRow pg_meta = RecordFactory.create();

                for (ColumnInfo2 column : rows.getColumns()) {
                    // Each column becomes a property named by toPropertyName holding the value's
                    // string form, and null values stay null; for example a column value 42 is
                    // stored as "42".
                    Object crValue = rows.getValue(column.getIndex());
                    String crName = column.getName();
                    String crValStr = null;
                    if (crValue != null) crValStr = crValue.toString();

                    pg_meta.addProperty(StringUtil.toPropertyName(crName), crValStr);
                }
                pg_resultset.add(pg_meta);
            }

            return pg_resultset;
        }
    }

    private void notifyCompletion() throws FunctionException {
        CacheManager cache = this.connection.getCacheManager();

        // Without a query cache nothing is done; otherwise entries for the statement's target are
        // invalidated so later reads see the change.
        if (cache.queryCache != null) {
            cache.queryCache.invalidate(this.parserContext.getTarget());
        }
    }

    private String getOperationName() {
        // The first matching type check decides the label; no match leaves it empty.
        String operation = "";
        if (this instanceof DataModificationCommand) {
            operation = "INSERTED";
        } else if (this instanceof AbstractQuery) {
            operation = "UPDATED";
        } else if (this instanceof DeleteQuery) {
            operation = "DELETED";
        } else if (this instanceof QueryCursor) {
            operation = "UPSERTED";
        }
        return operation;
    }

    private String getErrorText(MetadataRow pgRecord) throws Exception {
        String errText = "";
        String success = pgRecord.getStringProperty("Success");
        String errMsg = pgRecord.getStringProperty("ErrorMessage");
        String errStatus = pgRecord.getStringProperty("ErrorStatusCode");
        // Example: Success "FALSE" with no message and no status gives "FAILED"; status "400" with
        // message "Bad request" gives "400:Bad request"; a successful record with no message gives
        // "".
        if (StringUtil.equalsIgnoreCase("false", success) || !StringUtil.isEmpty(errMsg)) {
            errText = StringUtil.isEmpty(errStatus) ? "FAILED" :
                (errStatus + ":" + errMsg);
        }
        return errText;
    }
}
