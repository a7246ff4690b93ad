package GardeZa;

class Messages2 extends QueryCommand {

    private int parameterIndex;

    @Override
    protected ResultCursor runQuery() throws Exception {
        CacheManager cache = connection.getMetadataCache();
        Session targetDbCon = null;
        if (connection.getBooleanProperty("offline", false) || connection.getBooleanProperty("autocache", false)) {
            targetDbCon = cache.cacheDatabase;
        } else {
            targetDbCon = cache.cacheConnection;
        }        
        
        SqlText query = getSqlText();

        try {
            String commandText = query.getProcedure().getCommandText();
            this.parameterIndex = 0;
            return executeQuery(targetDbCon, commandText, bindParameters(targetDbCon, query.getProcedure().getParameters(), this.parameterIndex));

        } catch (Exception ex) {
            targetDbCon.reset();
            throw SqlErrors.passThrough(ex);
        }
    }
}
