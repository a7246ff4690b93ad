/*
 * Runs a cache query on a cache session and post-processes its result. runQuery sets sqlCommand,
 * which postProcess reads later, so runQuery must run first. It picks the session, checks the
 * parsed buffer, and sends select, rename or raw statements to executeStatement and OwnerCondition
 * statements to executeUpdate; it rejects any other statement. Around each call, a cache name is
 * registered with ConnectionRegistry when none is set and is released once the call ends.
 */
package GardeZa;

class CacheQueryCommand2 extends AbstractDataStatement {
    /**
     * True when query2's cache statement is a SelectQuery or OwnerCondition; runQuery writes it
     * and postProcess reads it.
     */
    private boolean sqlCommand;
    
    private Session cache = null;
    public void setCache(Session conn) {
        cache = conn;
    }

    /**
     * A name given through setCacheName is used as is and is never unregistered here; only names
     * that resolveCacheName registers are released.
     */
    private String cacheName = null;
    public String getCacheName() {
        return cacheName;
    }
    public void setCacheName(String newName) {
        this.cacheName = newName;
    }
    
    @Override
    protected ResultCursor runQuery() throws Exception {
    
		// For these statement types the affected rows are logged afterwards instead of updating the offline table.
		sqlCommand =
			(query2.getCache() != null) && 
			(query2.getCache().getStatement() instanceof SelectQuery || query2.getCache().getStatement() instanceof OwnerCondition);
    	
        String newcn = null;
        CacheManager mdc = connection.getMetadataCache();
        // If there is neither an explicit session nor a configured cacheConnection, the command
        // fails at once.
        Session conn = cache == null ? mdc.cacheConnection : cache;

        if (conn == null) {
            throw ErrorFactory2.create("ExecutionException", "Cannot execute command: Cache has not been configured.", new Object[0]);
        }
        
        SubQuery select = (SubQuery) query2.getBuffer();
        // A buffer with no statement is still accepted when it is a rename or a raw statement;
        // these go to executeStatement below.
        if (select.getStatement() == null && !select.isRename() && !select.isRawStatement()) {
            throw ErrorFactory2.create("ExecutionException", "Invalid query [{0}].", new Object[]{query2.getText()});
        }
        
        if (select.getStatement() != null && !(select.getStatement() instanceof SelectQuery)) {
            if (select.getStatement() instanceof OwnerCondition) {
                try {
                    newcn = resolveCacheName();
                    return mdc.executeUpdate(cacheName, conn, select, parameters);
                } finally {
                    if (!StringUtil.isNullOrEmpty(newcn)) {
                        ConnectionRegistry.unregister(newcn);
                        cacheName = null;
                    }
                }
            }
            throw ErrorFactory2.create("CacheStatement", "Unsupported cache query: {0}", new Object[]{getDialect().format(select.getStatement())});
        }

        try {
            newcn = resolveCacheName();
            return mdc.executeStatement(cacheName, conn, select, parameters);
        } finally {
            // newcn is non-null only when this call registered the name, so a preset name
            // survives. Clearing cacheName lets the next run register a new one.
            if (!StringUtil.isNullOrEmpty(newcn)) {
                ConnectionRegistry.unregister(newcn);
                cacheName = null;
            }
        }
    }

    @Override
    protected ResultCursor postProcess(ResultCursor res) throws Exception {
    	
    	// Affected rows, read before the result is processed further.
        int updates = res.getColumnCount();
        
        if (sqlCommand) {
        	connection.log(MessageCatalog.format("Cache: {0} rows inserted or updated.", updates), 1);
        } else {
            // Offline updates are recorded only on the non-logging path, and only when the
            // connection's offline property is true.
            if (connection.getBoolean("offline", false)) {
                long rows = EnvironmentUtils.getRowCount(res);
                TypeCodes.recordOfflineUpdate(connection, query2, fetchSize, rows, startTime);
            }
        }
    	
        res = super.postProcess(res);
        // A QueryResultSet is closed, ignoring errors, and replaced by a ResultSlice built from
        // the column count read at the start.
        if (res != null && res instanceof QueryResultSet) {
            try {
                res.close();
            } catch (Exception e) {}

            // Replace the result with the affected row count.
            res = new ResultSlice(updates);
        }
        return res;
    }
    
    private String resolveCacheName() {
        if (StringUtil.isNullOrEmpty(cacheName)) {
            cacheName = ConnectionRegistry.register(this, DateValue2.now());
            
            ConnectionRegistry.setEnabled(cacheName, true);
            return cacheName;
        }
        return null;
    }
}
