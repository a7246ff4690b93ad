/*
 * Runs a parsed statement against the connection's cache store. refreshContext resolves the target
 * table, rebuilds the statement for the Sqlite dialect with that target, expands star select lists
 * and sets parserContext. getColumns then describes that table, and executeStatement sends the
 * query, flags, parameters and timeout to the store.
 */
package LanneTro;

import java.util.Hashtable;

class SqliteQuery extends BaseStatement {

	@Override
	protected Hashtable<String, ColumnSet2> getColumns() throws Exception {
		Hashtable resultSetColumns = new Hashtable();
		
		// Until refreshContext has set a target, the map stays empty; after that, it has one entry
		// keyed by the lower-cased table name.
		if(this.parserContext != null) {
			RedisCachedDataProvider provider = connection.getCacheManager().getStore();
			resultSetColumns.put(parserContext.getName().toLowerCase(), new ColumnSet2(
					provider.describeTable(null, null, parserContext.getName())));
		}
		
		return resultSetColumns;
	}

	@Override
	protected void refreshContext() throws Exception {
		String resultName = query.getParsed().getTargetName();
		// When the statement names no target, parserContext and query are left as they were.
		if(resultName != null) {
			resultName = SchemaMetadata.stripTableSuffix(resultName);
			
			if(StringHelper.equalsIgnoreCase("LastResultInfo", resultName)){
				BulkRowsTable resultTable = connection.getResultTable();
				if(!resultTable.hasEntry("LastResultInfo")) {
					resultTable.initialize();
				}
			}
			
			this.parserContext = new SqlIdentifier(resultName);
			SqlBuilder builder = SqlBuilder.forDialect("Sqlite");
			builder.withStatement(this.query.getParsed());
			builder.withTarget(this.parserContext);
			// The query is re-parsed from the builder's text, so the later steps work on the
			// Sqlite form.
			this.query = SqlStatement.parse(builder.build());
			
			if(this.query.getSelectList() != null && parserContext != null && ! StringHelper.isNullOrEmpty(parserContext.getName())) {
				SqlStatement expanded = StarExpander.expand(this.query, this);
				if(!expanded.equals(this.query)) {
					this.query = expanded;
				}
			}
			
			validateDatetimeFormat();
		}
	}

	@Override
	protected QueryResult executeStatement() throws Exception {
		return connection.getCacheManager().getStore().execute(new PreparedHandle(query, flags), parameters, timeoutSeconds);
	}

}
