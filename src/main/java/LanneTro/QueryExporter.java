package LanneTro;

/**
 * QueryExporter is a specialized query execution step that has the ability
 * to push the query data into a different location.
 */
class QueryExporter extends SelectPlanStep {

    private SqlIdentifier format;
    private String connectionUrl;
    private String providerName;
    private String dataSource;


    @Override
    protected void refreshContext() throws Exception {
        TableQuery tableQuery = query.getXmlExport();

        this.format = tableQuery.getSource();
        this.connectionUrl = tableQuery.conditionText();

        String url = this.connectionUrl;
        SqlIdentifier id = this.format;

        // The URL comes from the condition text, else from the target identifier's name, schema or
        // catalog, the first non-empty one winning.
        if (StringUtil.isNullOrEmpty(url)) url = id.getName();
        if (StringUtil.isNullOrEmpty(url)) url = id.getSchema();
        if (StringUtil.isNullOrEmpty(url)) url = id.getCatalog();

        String[] parts = splitUrl(url);
        if (parts != null && parts.length == 2) {
            this.providerName = parts[0];
            this.dataSource = parts[1];
        }
        if (!StringUtil.isNullOrEmpty(providerName)) {
            // With a provider, the query is replaced by one built from the export's base query in
            // the configured dialect, before super.refreshContext() runs.
            query = SqlStatement.parse(SqlBuilder
                    .forDialect(ClassCache.current.get(ConfigKey.Dialect))
                    .build(tableQuery.toBase()));
        }

        super.refreshContext();
    }


    @Override
    protected QueryResult executeStatement() throws Exception {
        QueryResult sourceRows = super.executeStatement();
        // No provider means a plain select: the source rows are returned untouched.
        if (StringUtil.isNullOrEmpty(providerName)) {
            return sourceRows;
        }

        Connection3 targetProvider = createCsvSource(providerName, dataSource);
        targetProvider.open();
        ColumnInfo2[] columnList = sourceRows.getColumns();

        // The target table is created first, then a single insert is prepared and reused for every
        // row.
        SqlStatement sql = SqlStatement.parse(buildColumnsXml(format, columnList));
        targetProvider.executeCommand(new CallContext(sql, 1), null, 0);

        sql = SqlStatement.parse(buildValuesXml(format, columnList));
        CallContext valuesContext = new CallContext(sql, 1);
        targetProvider.prepareCommand(valuesContext);

        ParameterList queryParams = buildColumnList(columnList);

        int totalCount = 0;
        while (sourceRows.next()) {
            // Parameter i takes column i of the current row, relying on buildColumnList and
            // buildValuesXml both following the column order.
            for (int i = 0; i < queryParams.size(); i++) {
                ParamValue param = queryParams.get(i);
                param.setValue(sourceRows.getValue(i));
            }
            QueryResult count = targetProvider.executeCommand(valuesContext, queryParams, 0);
            totalCount += count.getUpdateCount();
        }
        targetProvider.close();
        return new ListCursor(totalCount);
    }


    private static String buildColumnsXml(SqlIdentifier tableName, ColumnInfo2[] columns) throws Exception {
        SqlBuilder builder = SqlBuilder.create();
        builder.add(new CreateTableStatement2(null));
        builder.add(tableName);
        // One column definition per source column, in result order, with name, type, size, scale
        // and nullability copied.
        ExpressionList columnsList = new ExpressionList<>();
        for (int i = 0; i < columns.length; i++) {
            ColumnInfo2 column = columns[i];

            ColumnSpec columnDefinition = new ColumnSpec();

            columnDefinition.name = column.getName();
            columnDefinition.typeName = "" + column.getTypeName();
            columnDefinition.size = "" + column.getSize();
            columnDefinition.scale = "" + column.getScale();
            columnDefinition.nullable = column.isNullable();

            columnsList.add(columnDefinition);
        }

        builder.setColumnDefinitions(columnsList);
        return builder.toSql();
    }

    private static String buildValuesXml(SqlIdentifier tableName, ColumnInfo2[] columns) throws Exception {
        SqlBuilder builder = SqlBuilder.create();
        builder.add((AbstractStatement) new InsertStatement2(null));
        builder.add(tableName);
        ExpressionList values = new ExpressionList<>();
        for (int i = 0; i < columns.length; i++) {
            ColumnInfo2 column = columns[i];
            // Each column gets a ? placeholder; the same list serves as both the column list and
            // the values list.
            values.add(new ColumnRef2(column.getName(), new ResourceBinding("?")));
        }
        builder.setColumns(values);
        builder.setValues(values);
        return builder.toSql();
    }

    private static ParameterList buildColumnList(ColumnInfo2[] columns) {
        ParameterList queryParams = new ParameterList();
        for (int i = 0; i < columns.length; i++) {
            ColumnInfo2 column = columns[i];
            queryParams.add(new ParamValue(column.getName(), column.getType(), null));
        }
        return queryParams;
    }


    private static Connection3 createCsvSource(String providerName, String dataSource) throws Exception {
        if (providerName.equalsIgnoreCase("csv")) {
            Connection3 dbo = new CsvFileWriter(null);

            // The session gets the whole data source as _connection, then each parsed token's
            // first part as a name and its third as the value; a parse exception ends reading and
            // keeps the properties already set.
            RedisConnection2 connection = new ManagedResource("Data Export Provider");
            connection.setProperty("_connection", dataSource);

            ConnectionStringParser tokens = new ConnectionStringParser(dataSource);

            try {
                for (; ; ) {
                    Triple2 token = tokens.next();
                    if (token == null) {
                        break;
                    }
                    connection.setProperty(token.first, token.third);
                }
            } catch (Exception e) {
            }
            dbo.setSession(connection);

            return dbo;
        }

        // Any provider other than csv, in any letter case, is rejected.
        throw new FunctionException("", Messages2.format("Invalid database URL: '{0}'", new Object[]{providerName}));
    }

    private static String[] splitUrl(String connectionString) {
        if (connectionString != null) {
            String urlCaseInsensitive = connectionString.toLowerCase();
            int pos = urlCaseInsensitive.indexOf("://");
            if (pos > -1) {
                return new String[]{connectionString.substring(0, pos), connectionString.substring(pos + 3, connectionString.length())};
            }
        }
        return null;
    }
}
