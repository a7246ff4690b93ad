package GardeZa;

class Messages2 extends QueryCommand {

    private int parameterIndex;

    @Override
    protected ResultCursor runQuery() throws Exception {
        CacheManager cache = connection.getMetadataCache();
        Session targetDbCon = null;
        // Offline or autocache mode reads from the cache database; otherwise it reads through the
        // cache connection.
        if (connection.getBooleanProperty("offline", false) || connection.getBooleanProperty("autocache", false)) {
            targetDbCon = cache.cacheDatabase;
        } else {
            targetDbCon = cache.cacheConnection;
        }        
        
        SqlText query = getSqlText();

        try {
            String commandText = query.getProcedure().getCommandText();
            // Binding always starts from the first argument. Afterwards parameterIndex points past
            // the last argument bound.
            this.parameterIndex = 0;
            return executeQuery(targetDbCon, commandText, bindParameters(targetDbCon, query.getProcedure().getParameters(), this.parameterIndex));

        } catch (Exception ex) {
            // The session is reset before the error is passed on, so a failed query does not leave
            // it in a half-run state.
            targetDbCon.reset();
            throw SqlErrors.passThrough(ex);
        }
    }

    /**
     * The procedure's arguments from index on, in order, as the parameters its text runs with:
     * an argument that refers to a parameter takes the statement's value of that name, any other
     * its own value. parameterIndex is left past the last argument bound.
     */
    private ExecutionContext bindParameters(Session session, CloneableList<CellReference> args, int index) throws Exception {
        ExecutionContext bound = new ExecutionContext();
        for (; args != null && index < args.size(); index++) {
            CellReference arg = args.get(index);
            Object value = arg.getStringValue();
            if (SourceUtil.isParameter(arg)) {
                ParameterDeclaration given = EnvironmentUtils.findParameter(this.parameters, arg.getName());
                // A parameter the statement does not supply is bound as null rather than failing.
                value = (given == null) ? null : given.getValue();
            }
            bound.add(new ParameterDeclaration(arg.getName(), value));
        }
        this.parameterIndex = index;
        return bound;
    }

    /**
     * Runs the text on the cache session and returns its rows, as the session does for a query
     * over the memory cache.
     */
    private ResultCursor executeQuery(Session session, String commandText, ExecutionContext params) throws Exception {
        // The row source uses this command's fetchSize.
        ResultSetImpl set = new ResultSetImpl(null, session.queryCache(commandText, fetchSize, params), -1, null);
        set.setEnabled(false);
        return set;
    }
}
