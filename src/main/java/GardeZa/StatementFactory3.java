/*
 * Builds statement objects from SQL text for a connection. createStatement reads the connection
 * flags and picks a dialect. It then either parses one or more statements (option 1) or treats the
 * text as a stored-procedure call (option 4). It attaches the connection and the parsed text to
 * the result. createStatementFor maps one parsed statement to a concrete statement class through
 * an ordered chain of checks. The private helpers decide the system-table, SCOPE_IDENTITY,
 * temp-table and table-variable cases.
 */
package GardeZa;

public class StatementFactory3 implements Handler2 {

	/**
	 * Creates a new statement based on the query text.
	 *
	 * @param command  the current connection
	 * @param queryOptions Specifies how to compile queryText.
	 * @param queryText The string of text to compile.
	 */
	@Override
	public AbstractDataStatement createStatement(AbstractCsvConnection command, int queryOptions, String queryText) throws Exception {
		AbstractDataStatement dataStatement = null;
		
		boolean offline = command.getBooleanProperty("offline", false);

		boolean EscapedSQL = true;
		EscapedSQL = command.getBooleanProperty("EscapedSQL", true);
		// Example: with EscapedSQL false, the text a\b becomes a\\b before parsing.
		if (!EscapedSQL && queryText != null){
			// double every backslash
            StringBuilder sb = new StringBuilder();  
            for (int i=0;i<queryText.length();i++){
                        char c = queryText.charAt(i);  
                        if (c == '\\') {
                        	sb.append('\\');
                        }
                        sb.append(c);
            }
			queryText = sb.toString();
		}
		ParsedStatement query2 = null;

		// A dialect from the registry is used only if it is a SqlTranslator; anything else falls
		// back to the default dialect.
		Object sqlDialect = CsvProviderRegistry.capabilities.getValue(ConnectionProperty.Dialect);
		SqlTranslator dialect = sqlDialect instanceof SqlTranslator ? (SqlTranslator)sqlDialect : ParsedStatement.defaultDialect();
		// Several statements are wrapped in one CompositeStatement, and query2 still records only
		// the first. Text that parses to no statements leaves dataStatement null, so the error
		// below is thrown.
		if (queryOptions == 1) {
			Object o = null;
			ParsedStatement[] ps = ParsedStatement.parseAllWith(queryText, dialect);
			if (ps.length == 1) {
				query2 = ps[0];
				dataStatement = createStatementFor(command, ps[0]);
			} else if (ps.length > 1) {
				query2 = ps[0];
				AbstractDataStatement[] statements = new AbstractDataStatement[ps.length];
				for (int i=0; i<statements.length; i++) {
					statements[i] = createStatementFor(command, ps[i]);
				}
				dataStatement = new CompositeStatement(command, statements);
			}
		} else if (queryOptions == 4) {
			dataStatement = new StoredProcedureStatement();
			// Only text wrapped in braces is parsed, with the braces removed. For example, {call
			// p} is parsed as call p. Because endsWith checks the untrimmed text, a trailing space
			// sends the text to the SP branch instead.
			if (queryText != null && queryText.length() > 2 && queryText.trim().startsWith("{") && queryText.endsWith("}")) {
				query2 = ParsedStatement.parseWith(queryText.trim().substring(1, queryText.trim().length() - 1).trim(), dialect);
			} else {
				query2 = new ParsedStatement(queryText,null,DialectKind.SP);
			}
		}

		// Any queryOptions value other than 1 or 4 also ends up here.
		if (dataStatement == null) {
			throw ErrorFactory2.create("CDataStatement", "Invalid statement for the command type specified. " + queryText, new Object[0]);
		}
		
		// Parse errors are ignored when offline, when the connection allows them, and for SP
		// actions.
		if (!offline && !command.allowsParseErrors() && query2 != null && query2.getParseError() != null && query2.getAction() != DialectKind.SP) {
			throw query2.getParseError();
		}
		
		dataStatement.connection = command;
		dataStatement.query2 = SqlText.of(query2);
		dataStatement.queryOptions = queryOptions;

		return dataStatement;
	}

	/**
	 * Creates a new statement for a parsed statement.
	 *
	 * @param command A reference to the current connection.
	 * @param parsedStatement The parsed statement.
	 * @return the new statement.
	 */
	public AbstractDataStatement createStatementFor(AbstractCsvConnection command, ParsedStatement parsedStatement) throws Exception {
		AbstractDataStatement dataStatement = null;

		// The connection is opened before any statement type is chosen.
		boolean offline2 = command.getBooleanProperty("offline", false);
		boolean allowupdategrams = command.getBooleanProperty("allowupdategrams", false);

		command.ensureOpen();

		boolean foundSQL = false;
		// The checks run in order and the first match wins, so the special commands take priority
		// over the system-table, offline and SQL-kind checks below.
		if (allowupdategrams && parsedStatement.getUpdategram() != null) {
			dataStatement = new UpdategramExecutor();
		} else if (parsedStatement.getDirective() != null) {
			dataStatement = new DirectiveStatement();
		} else if (parsedStatement.getReplicate() != null) {
			dataStatement = new ReplicateCommand();
		 } else if (parsedStatement.getControl() != null) {
			dataStatement = new ControlStatement();
		} else if (parsedStatement.getCatalogMeta() != null) {
			dataStatement = new CatalogMetaStatement();
		} else if (parsedStatement.getMessages() != null) {
			dataStatement = new Messages2();
		} else if (parsedStatement.getServiceCommand() != null) {
			dataStatement = new ServiceCommandStatement();
		} else if (parsedStatement.getQueryCache() != null) {
			dataStatement = new CacheQueryCommand2();
		} else if (parsedStatement.getCacheReset() != null) {
			dataStatement = new CacheResetTask();
		} else if (isSysTableQuery(command, parsedStatement)) {
			dataStatement = new SystemTableStatement();
		} else if (offline2) {
			dataStatement = new JsonFunctionQuery();
		} else if (!foundSQL) {			
			// The statement's target name is checked before its kind, so a temp table or table
			// variable target takes priority.
			if (isTempTableName(parsedStatement)) {
				dataStatement = new CacheQueryCommand();
			} else if (isTableVariableName(parsedStatement)) {
				dataStatement = new SqliteSourceLoader();
			} else if (parsedStatement.getCache() != null) {
				dataStatement = new CacheStatement();
			} else if (parsedStatement.getProvider() != null) {
				dataStatement = new ProviderFactory();
			} else if (parsedStatement.getExport() != null) {
				dataStatement = new CsvExportQuery();
			} else if (parsedStatement.getSelect() != null) {
				if (parsedStatement.getSelect().hasModifier()) {
					dataStatement = new ModifiedSelectStatement();		
				} else if (isScopeIdentityQuery(parsedStatement, parsedStatement.getSelect().getName())) {
					dataStatement = new ScopeIdentityStatement();
				} else if (command.getBooleanProperty("IncludeDualTable", false) && parsedStatement.getSelect().getName().toLowerCase().equals("dual")) {
					dataStatement = new DualTableAdapter();
				} else {
					dataStatement = new QueryStep();		
				}
			} else if (parsedStatement.getUpdate() != null) {
				dataStatement = new KeyedUpdateCommand();
			} else if (parsedStatement.getBatch() != null) {
				dataStatement = new BatchExecutor();
			} else if (parsedStatement.getDelete() != null) {
				dataStatement = new DeleteStatement2();
			} else if (parsedStatement.getSync() != null) {
				dataStatement = new SyncTask();
			} else if (parsedStatement.getParameterBinding() != null) {
				dataStatement = new ParameterBindingCommand();
			} else if (parsedStatement.getKeyGeneration() != null) {
				dataStatement = new KeyGenerationTask();					
			} else if (parsedStatement.getExecute() != null) {
				dataStatement = new ExecuteTask();					
			} else if (parsedStatement.getSystemTables() != null) {
				dataStatement = new SystemTablesLoader();
			} else if (parsedStatement.getSysTables() != null) {
				dataStatement = new SysTablesStatement();
			} else if (parsedStatement.getKeyGeneration() != null) {
				dataStatement = new KeyGenerationTask();					
			} else if (command.getBooleanProperty("autocache", false)) {
				dataStatement = new CacheStatement();
			} else if (parsedStatement.isStoredProcedure())  {
				dataStatement = new StoredProcedureStatement();		
			} else if (command.getBooleanProperty(ConnectionKeys.queryPassthrough, false)) {
				dataStatement = new CachedResourceLoader();
			} 
		}
		// A stored parse error is thrown in place of the generic message, so the caller sees the
		// real cause.
		if (dataStatement == null) {
			// report the parse error if there is one
			if (parsedStatement.error != null)
				throw parsedStatement.error;
			throw ErrorFactory2.create("CDataStatement", "Invalid statement for the command type specified. " + parsedStatement.getText(), new Object[0]);
		}
		dataStatement.init(command, SqlText.of(parsedStatement), 1);
		return dataStatement;
	}

	/**
	 * The name must start with sys_ in lower case and also be listed by
	 * NameNormalizer.isSystemTable.
	 */
	private static boolean isSysTableQuery(AbstractCsvConnection command, ParsedStatement parsedStatement) {
		if (parsedStatement.getSelect() != null) {
			String tableName = parsedStatement.getSelect().getName();
			if (!StringUtil2.isNullOrEmpty(tableName)) {
				String lcTableName = tableName.toLowerCase();
				if (lcTableName.startsWith("sys_"))
				{
					if (NameNormalizer.isSystemTable(lcTableName))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Matches a select with an empty table name and one function column named SCOPE_IDENTITY in
	 * any case, such as SELECT SCOPE_IDENTITY().
	 */
	private static boolean isScopeIdentityQuery(ParsedStatement parsedStatement, String identifier) {
		return (identifier != null && identifier.equals("")) && (parsedStatement.getSelect() != null && parsedStatement.getSelect().getColumns().size() == 1) && (parsedStatement.getSelect().getColumns().get(0) instanceof FunctionSymbol) && parsedStatement.getSelect().getColumns().get(0).getName().toUpperCase().equals("SCOPE_IDENTITY");
	}

	/**
	 * Statements without a target are never treated as temp-table statements.
	 */
	private static boolean isTempTableName(ParsedStatement parsedStatement) {
		if (parsedStatement.getTarget() == null) 
			return false;
		String tableName = parsedStatement.getTarget().getName();
		return tableName != null && FunctionUtil2.isTempTable(tableName); 
	}

	private static boolean isTableVariableName(ParsedStatement parsedStatement) {
		if (parsedStatement.getTarget() == null) 
			return false;
		String tableName = parsedStatement.getTarget().getName();
		return tableName != null && FunctionUtil2.isTableVariable(tableName); 
	}
}
