package LanneTro;

/**
 * The statement factory used to retrieve statements
 * for a given command text.
 */
public class StatementFactory implements ConnectionFactory {

  /**
   * Opens a statement using a database-specific factory.
   */
  @Override
  public BaseStatement connect(RedisConnection2 cn, int options, String sql) throws Exception {
    // create our return value
    BaseStatement result = null;

    // Read before SQL rewriting and used to decide whether parse errors are raised.
    boolean isOffline = cn.getBooleanProperty("offline", false);

    // double any backslashes when the SQL is not escaped
    if (!cn.getBooleanProperty("EscapedSQL", true) && sql != null) {
      StringBuilder sb = new StringBuilder();
      for (int x = 0; x < sql.length(); x++) {
        char curChar = sql.charAt(x);
        if (curChar == '\\') {
          sb.append('\\');
        }
        sb.append(curChar);
      }
      sql = sb.toString();
    }

    SqlStatement parsed = null;

    // plain command text
    if (options == 1) {
      SqlStatement[] queries = SqlStatement.parseAll(sql);

      // store queries if more than 1
      if (queries.length == 1) {
        parsed = queries[0];
        result = createStatementFor(cn, queries[0]);
      } else if (queries.length > 1) {
        parsed = queries[0];
        BaseStatement[] statements = new BaseStatement[queries.length];
        int x = 0;
        while (x < statements.length) {
          statements[x] = createStatementFor(cn, queries[x]);
          x++;
        }
        result = new MultiStatement(cn, statements);
      }
    }

    // is this a stored procedure call?
    else if (options == 4) {
      result = new StoredProcedureCommand();
      // Text that is not wrapped in "{...}" is kept whole as an SP query; wrapped text has its
      // braces removed and is parsed.
      if (sql == null || sql.length() <= 2 || !sql.trim().startsWith("{") || !sql.endsWith("}")) {
        parsed = new SqlStatement(sql, null, CommandType.SP);
      } else {
        parsed = SqlStatement.parse(sql.trim().substring(1, sql.trim().length() - 1).trim());
      }
    }

    // make sure we got a statement
    if (result == null) {
      throw Messages2.createError("CDataStatement",
              "Invalid statement for the command type specified. " + sql);
    }

    // in offline mode parse errors are not raised since there is no way to 'fix' them
    if (!isOffline && !cn.isParseSql() && parsed != null && parsed.getError() != null
            && parsed.getType() != CommandType.SP) {
      throw parsed.getError();
    }

    // init at the query level and return
    result.connection = cn;
    result.query = parsed;
    result.flags = options;
    return result;
  }

  /**
   * Returns the appropriate statement for the type of query.
   */
  public BaseStatement createStatementFor(RedisConnection2 cn, SqlStatement query) throws Exception {
    boolean isOffline = cn.getBooleanProperty("offline", false);

    // if we let update grams through, do so now
    boolean offlineUg = cn.getBooleanProperty("allowupdategrams", false);

    cn.getSettingsSource();

    // statements
    BaseStatement result = null;

    // if the settings say we do updategrams, do so
    if (offlineUg && query.getXml() != null) {
      result = new UpdateGramStatement();
    } else if (query.getCommit() != null) {
      result = new NoOpHandler();
    } else if (query.getReplicate() != null) {
      result = new CacheSyncCommand();
    } else if (query.getKill() != null) {
      result = new ConfigFileReader();
    } else if (query.getMemoryQuery() != null) {
      result = new MetaQueryStatement();
    } else if (query.getCacheAwareQuery() != null) {
      result = new CacheAwareQuery();
    } else if (query.getLoadMemoryQuery() != null) {
      result = new TableScanStatement();
    } else if (query.getQueryCache() != null) {
      result = new CachedQueryStatement();
    } else if (query.getReset() != null) {
      result = new CacheInitStep();
    } else if (StatementFactory.isSysProcedure(cn, query)) {
      result = new TableRecordSource();
    } else if (isOffline) {
      result = new JsonFunctionQuery();
    } else if (StatementFactory.isCachedQueryKeyword(query)) {
      result = new CachedQuery();
    } else if (StatementFactory.isSqliteKeyword(query)) {
      result = new SqliteQuery();
    } else if (query.getCache() != null) {
      result = new CacheStatement();
    } else if (query.getCheckCache() != null) {
      result = new SchemaStatement();
    } else if (query.getXmlExport() != null) {
      result = new QueryExporter();
    } else if (query.getSelect() != null) {
      // if this is a single table select, convert it immediately
      if (query.getSelect().isSingleTable()) {
        result = new TableSelectCommand();
      } else if (StatementFactory.isScopeIdentity(query, query.getSelect().getTableName())) {
        result = new ScopeIdentityQuery();
      } else if (cn.getBooleanProperty("IncludeDualTable", false)
              && query.getSelect().getTableName().toLowerCase().equals("dual")) {
        result = new QueryProvider();
      } else {
        result = new SelectPlanStep();
      }
    } else if (query.getUpdate() != null) {
      result = new AbstractQuery();
    } else if (query.getInsert() != null) {
      result = new DataModificationCommand();
    } else if (query.getDelete() != null) {
      result = new DeleteQuery();
    } else if (query.getUpsert() != null) {
      result = new QueryCursor();
    } else if (query.getExec() != null) {
      result = new CommandParameterBinder();
    } else if (query.getDeleted() != null) {
      result = new DeletedRowsStatement();
    } else if (query.getCreate() != null) {
      result = new QueryTask();
    } else if (query.getDrop() != null) {
      result = new SystemTablesReader();
    } else if (query.getAlterTable() != null) {
      result = new SystemTablesLoader();
    } else if (query.getDeleted() != null) {
      result = new DeletedRowsStatement();
    } else if (cn.getBooleanProperty("autocache", false)) {
      result = new CacheStatement();
    } else if (query.isProcedureCall()) {
      result = new StoredProcedureCommand();
    } else if (cn.getBooleanProperty(ConnectionOptionNames.QUERY_PASSTHROUGH, false)) {
      result = new DefaultQueryExecutor();
    }

    // figure out why we didn't get a return value
    if (result == null) {
      if (query.error != null) {
        throw query.error;
      } else {
        throw Messages2.createError("CDataStatement",
                "Invalid statement for the command type specified. " + query.getSql());
      }
    }

    // init the statement and return
    result.init(cn, query, 1);
    return result;
  }

  /**
   * Returns true if the query is a system stored procedure.
   */
  private static boolean isSysProcedure(RedisConnection2 cx, SqlStatement query) {
    if (query.getSelect() != null) {
      String procName = query.getSelect().getTableName();
      if (!StringUtil.isEmpty(procName)) {
        procName = procName.toLowerCase();
        if (procName.startsWith("sys_")) {
          return ColumnFactory.isSystemTable(procName);
        }
      }
    }
    return false;
  }

  /**
   * Returns true if the query is SCOPE_IDENTITY.
   */
  private static boolean isScopeIdentity(SqlStatement q, String procName) {
    // True only when the table name is empty and the single column is a SCOPE_IDENTITY() call.
    return ((procName != null) && procName.equals("")) && (q.getSelect() != null)
            && (q.getSelect().getColumns().size() == 1)
            && (q.getSelect().getColumnRefs().get(0) instanceof FunctionCall2)
            && ((QualifiedObject) q.getSelect().getColumns().get(0)).getName().toUpperCase().equals("SCOPE_IDENTITY");
  }

  private static boolean isCachedQueryKeyword(SqlStatement q) {
    if (q.getParsed() == null) {
      return false;
    }
    String kw = q.getParsed().getKeyword();

    return kw != null && TableNameSuffix.isCacheTable(kw);
  }

  private static boolean isSqliteKeyword(SqlStatement q) {
    if (q.getParsed() == null) {
      return false;
    }
    String kw = q.getParsed().getKeyword();

    return kw != null && TableNameSuffix.isTempTable(kw);
  }
}
