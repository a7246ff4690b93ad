package GardeZa;

import java.util.Hashtable;
import java.util.List;

/** 
 * A fetch method that will page through results using a cursor, when a specific
 * cursor column is returned. If a cursor is not found, no further
 * paging is attempted.
 */
class PagedQueryResult extends AbstractRowSource2 {

    /** cursor defining the next page */
    private String nextCursor;
    
    /** the last cursor read */
    private String lastCursor;
    
    /**
     * Create a new paged result.
     */
    public PagedQueryResult(ChainedDataSource chain, AbstractCsvConnection csv, 
            AbstractDataStatement stmt, Query q, ExecutionContext ctx, int bufferSize, Object columnMetaData,
            int index, CallType fetchType, Hashtable variables) {
        
        // delegate to the super constructor
        super(chain, csv, stmt, q, ctx, bufferSize, columnMetaData, index, fetchType, variables);

    }

    /**
     * Fetch the next page of data using the cursor keyword.
     * @return a list of rows
	 * @throws Exception if an error occurs 
     */
    @Override
    protected List<ConnectionSettings4> fetchRows() throws Exception {
        	 	
    	// return the current set if one has been obtained 
    	if(rows != null) {
    	   // A page stays cached until hasMoreRows clears it, so repeated calls return the same
    	   // list without another query.
    	   return rows;
    	}
    	 
        // declare a temporary map for the variables to add a cursor
        Hashtable vars;
        
        // if the cursor is defined and has changed from the previous, then
        // modify a copy of the variables to include the cursor
        if(!StringUtil.isEmpty(nextCursor) && !StringUtil.areEqual(nextCursor, lastCursor)) {
            // The cursor is added to a copy so that the shared variables table never carries a
            // stale cursor into a later query.
            vars = copyHashtable(options);
            vars.put("rows@next", nextCursor);
            // The cursor is marked as consumed before the query runs, so the same cursor is not
            // sent twice even if the query fails.
            lastCursor = nextCursor;
        }
        else {
            vars = options;
        }
        
        // make sure that the timer has been started
        if(startOffset == 0) {
            startOffset = System.currentTimeMillis();
        }
        
        // now query a page of data
        nextCursor = null;
        AbstractQueryTask query = owner.newRowSource(properties, this.query, flags, mode, parameters, vars, schema);
        setQueryTask(query);
        // The rows are cached even when empty; the cursor stays null in that case.
        rows = query.fetchRows();
        
        // if data exists, then get the next page
        if(rows.size() > 0) {
            
            // get the last row
            ConnectionSettings4 last = rows.get(rows.size()-1);
            
            // extract the next cursor from the row
            nextCursor = extractNextCursor(last);
        }
        
        // keep track of the number of rows that have been fetched
        recordRowCount(nextCursor, rows.size());
        
        // now save the last time fetched
		startOffset = System.currentTimeMillis();
        
    	return rows;
    }
    
    /**
     * Determine if another page should be fetched.
     * @return true if the cursor is defined and has changed
     */
    @Override
    public boolean hasMoreRows() throws Exception {
        
        // stop fetching rows if aggregated or pushdown query
        if(!FieldWriter.isAggregate(mode) && !FieldWriter.isPushdown(mode)) {
            
            // return true as long as the cursor is defined and changes
            if(!StringUtil.isEmpty(nextCursor) && !StringUtil.areEqual(nextCursor, lastCursor)) {
                
                // clear any existing buffer of rows
                rows= null;
                // The cached page is dropped here so that the next fetchRows call queries the next
                // page.
                return true;
            }
        }

        return false;
    }

    /**
     * Get the next cursor from the row, if it is defined and differs from the
     * current cursor.
     * @param row the row to examine
     * @return the next cursor, or null
     */
    private String extractNextCursor(ConnectionSettings4 row) throws ApiException2 {
        
        // read the cursor field
        String cursor = row.getString("rows@next");
        
        // now check that the cursor has changed if one was defined
        if( (!StringUtil.isEmpty(cursor)) && (nextCursor == null || !cursor.equals(nextCursor)) ) {
        	// The same cursor returned twice counts as the end of the data, which prevents an
        	// endless loop on a server that repeats its cursor.
        	return cursor;
        }
        else {
        	return null;
        }
    }
	
    /**
     * Record the number of rows that have been fetched. On the last page the
     * statement totals are also recorded.
     * @param cursor the cursor to examine
     * @param size the number of rows fetched
     */
    private void recordRowCount(String cursor, int size) {
        
        // An empty cursor marks the last page, and only then are the statement totals recorded.
        if(StringUtil.isEmpty(cursor)) {
            
            if(connection != null) {
                
                // record the page and the statement totals
            	TypeCodes.recordFetch(columnFactory, cursor, size, startOffset);
                // rowCount holds the earlier pages, so the total adds this page's size, for
                // example 100 plus 100 plus 40 gives 240.
                TypeCodes.recordStatement(columnFactory, properties.getText(), 0, rowCount+size, columnFactory.startTime);
            }
            else {
                p_increment(size);
                TypeCodes.recordFetch(columnFactory, cursor, size, startOffset);          
            }
        }
        else {
            // this is a continuation, add to the row count
        	rowCount += size;
        	TypeCodes.recordFetch(columnFactory, cursor, size, startOffset);
        }
    }

    private void p_increment(int size) {
        rowCount += size;
    }

    /**
     * Runs the request of the page with retries, as ChainedDataSource.runCommand does, so that its
     * rows can be fetched; the first error collected is thrown.
     */
    private void setQueryTask(AbstractQueryTask task) throws Exception {
        RetryingRequestHandler handler = new RetryingRequestHandler(task.getConnection(), task);
        handler.run();
        List errors = handler.getErrors();
        if (errors.size() > 0) {
            throw (ConditionException) errors.get(0);
        }
    }
}
