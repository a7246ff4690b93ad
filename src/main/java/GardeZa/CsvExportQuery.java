/*
 * Runs a select-into statement and, when its target names a csv location, writes the selected rows
 * to a CSV file instead of returning them. refreshColumns reads the target and URL, splits a
 * scheme and location out of them, and re-renders the inner select in the configured dialect when
 * a scheme is found, before the base refresh runs. runQuery executes the select, opens a
 * CsvFileWriter, creates a table from the result columns and inserts rows through one prepared
 * insert between begin and commit. runQuery reads the fields that refreshColumns stores, so
 * refreshColumns must run first for an export to happen.
 */
package GardeZa;

class CsvExportQuery extends QueryStep {

    @Override
    protected void refreshColumns() throws Exception {
        SelectIntoStatement exportStatement = (SelectIntoStatement) query2.getStatement();
        options = exportStatement.getTarget();
        url = exportStatement.getUrl();
        String referenceName = url;
        TableRef path = options;
        if (StringUtil.isNullOrEmpty(referenceName))
            referenceName = path.getCatalog();
        if (StringUtil.isNullOrEmpty(referenceName))
            referenceName = path.getSchema();
        if (StringUtil.isNullOrEmpty(referenceName))
            referenceName = path.getName();
        String[] result = splitUrl(referenceName);

        // Only a reference containing :// sets scheme and location; otherwise both keep their
        // earlier values, which are null before the first refresh.
        if (result != null && result.length == 2) {
            scheme = result[0];
            location = result[1];
        }

        // The source query is rendered again in the configured dialect.
        if (!StringUtil.isNullOrEmpty(scheme)) {
            // With no dialect configured, a fixed default name is used; a SqlTranslator both
            // renders and parses the text; any other value is cast to a String dialect name.
            Object dialect = GlobalDefaults.current.get(ConnectionProperty.Dialect);
            if (null == dialect) {
                setQuery(SqlText.parse(DialectFactory.forName("Sqlite").render(exportStatement.getSelect())));
            } else if (dialect instanceof SqlTranslator) {
                setQuery(SqlText.parseWith(DialectFactory.forTranslator((SqlTranslator) dialect).render(exportStatement.getSelect()), (SqlTranslator) dialect));
            } else {
                setQuery(SqlText.parse(DialectFactory.forName((String) dialect).render(exportStatement.getSelect())));
            }
        }


        super.refreshColumns();
    }

    @Override
    protected ResultCursor runQuery() throws Exception {
        ResultCursor select = super.runQuery();
        // Without a scheme, the statement acts as a plain select and its cursor is returned
        // unchanged.
        if (StringUtil.isNullOrEmpty(scheme)) return select;


        // Any scheme other than csv, in any letter case, throws here, after the select has already
        // run.
        ConnectionProperties props = openCsvSource(scheme, location);

        props.begin();

        Column[] exportColumns = select.getRows();
        ParsedStatement parsedTableSql = ParsedStatement.parse(toJsonColumns(options, exportColumns));
        Query tableSql = new Query(parsedTableSql, 1);
        props.execute(tableSql, null, 0);
        ParsedStatement parsedQuery = ParsedStatement.parse(toJsonSchema(options, exportColumns));
        Query q = new Query(parsedQuery, 1);
        props.prepare(q);


        // Holds one parameter per column, in column order, to match the ? placeholders of the
        // insert built by toJsonSchema.
        ExecutionContext params = buildTableColumns(exportColumns);
        int rowsAffected = 0;
        // Each pass copies the cursor's columns into the parameters by position, runs the prepared
        // insert and adds its update count to the total that the returned EmptyCursor carries.
        while (select.isOpen()) {
            for (int i = 0; i < params.size(); i++) {
                ParameterDeclaration p = params.get(i);
                p.setValue(select.getObject(i));
            }

            rowsAffected += props.execute(q, params, 0).getUpdateCount();
        }
        props.commit();
        return new EmptyCursor(rowsAffected);
    }

    /**
     * Builds CREATE TABLE text for the target through the default dialect; each column's type
     * name, length and scale are turned into strings, and its nullability is kept.
     */
    private static String toJsonColumns(TableRef option, Column[] columns) throws Exception {
        DialectFactory t2 = DialectFactory.getDefault();
        t2.setStatement(new CreateTableStatement(null));
        t2.setTable(option);
        CloneableList items = new CloneableList();
        for (int i = 0; i < columns.length; i++) {
            Column ci = columns[i];
            QueryNode node = new QueryNode();
            node.name = ci.getName();
            node.dataType = "" + ci.getDataTypeName();
            node.length = "" + ci.getLength();
            node.scale = "" + ci.getScale();
            node.nullable = ci.isNullable();
            items.add(node);
        }
        t2.setColumnDefinitions(items);
        return t2.getSql();
    }

    /**
     * The column list and the value list share one item list, and each item pairs a column name
     * with a ? placeholder, so values bind positionally in column order.
     */
    private static String toJsonSchema(TableRef option, Column[] columns) throws Exception {
        DialectFactory t2 = DialectFactory.getDefault();
        t2.setStatement((Statement2) new InsertCommand(null));
        t2.setTable(option);
        CloneableList items = new CloneableList();
        for (int i = 0; i < columns.length; i++) {
            Column ci = columns[i];
            items.add(new TypedFunctionItem(ci.getName(), new CellReference("?")));
        }
        t2.setColumns(items);
        t2.setValues(items);
        return t2.getSql();
    }

    private static ExecutionContext buildTableColumns(Column[] columns) {
        ExecutionContext values = new ExecutionContext();
        for (int i = 0; i < columns.length; i++) {
            Column ci = columns[i];
            values.add(new ParameterDeclaration(ci.getName(), ci.getType(), null));
        }
        return values;
    }

    private static ConnectionProperties openCsvSource(String typeName, String fileName) throws Exception {
        ConnectionProperties result;
        if (typeName.equalsIgnoreCase("csv")) {
            result = new CsvFileWriter(null);
            RemoteFileService ctx = new EvalContext("Data Export Provider");
            // The whole location is first stored as _connection; it is then read as name/value
            // settings, which are added to the same context.
            ctx.setProperty("_connection", fileName);
            ConnectionStringReader reader = new ConnectionStringReader(fileName);
            MfRecord field;
            try {
                while ((field = reader.next()) != null) {
                    ctx.setProperty(field.name, field.value);
                }
            } catch (Exception ex) {
                // a malformed setting ends the list; the settings read so far are kept
            }
            result.setContext(ctx);
        } else {
            throw new ApiException2("", ErrorFactory2.format("Invalid database URL: '{0}'", new Object[]{typeName}));
        }
        return result;
    }

    private static String[] splitUrl(String url) {
        if (url != null) {
            int sep = url.toLowerCase().indexOf("://");
            if (sep > -1) {
                return new String[]{url.substring(0, sep), url.substring(sep + 3, url.length())};
            }
        }

        return null;
    }

    private TableRef options;
    private String url;
    private String scheme;
    private String location;
}
