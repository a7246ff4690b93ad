/*
 * Runs one parsed SQL statement against a connection and leaves the actual data access to
 * subclasses through runQuery. init stores the connection, query and options and derives the
 * column spec. execute logs the query when verbosity is at least 2 and attaches the statement to
 * the provider. Unless prepare has bound a prepared query, it then runs setUp, configure and
 * refreshColumns, followed by runQuery and postProcess, and wraps any failure in ApiException2.
 * refreshColumns converts datetime parameters and runs filters that can replace query2, so later
 * steps must read the field again rather than keep an earlier reference.
 */
package GardeZa;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class AbstractDataStatement implements TableQuery {
  protected AbstractCsvConnection connection;
  protected ExecutionContext parameters;
  /**
   * Replaced with the connection's registry at the start of every execute call.
   */
  protected ValueSink executor;
  
  /**
   * Besides the fetch size, this value is returned as the query timeout, and formatDatetimeParams
   * passes it to QueryMode.isSchemaOnly to decide whether to skip conversion.
   */
  protected int fetchSize = 0;
  protected SqlText query2;
  protected int queryOptions;
  protected boolean readOnly;
  protected ResultCursor result;
  protected TableRef columnSpec;
  /**
   * Filled lazily by getColumnMetadata and then reused; close does not reset it.
   */
  protected Hashtable<String, ColumnMetaDataList> columnMetadata;
	/**
	 * Non-null only after prepare got results from the provider; while it is set, execute skips
	 * the setUp, configure and refreshColumns steps, and close clears it.
	 */
	protected Query preparedQuery;
  /**
   * True only inside prepare, which makes formatDatetimeParams skip the datetime conversion during
   * preparation.
   */
  private boolean executing;
  private InputStreamOpener binaryHandler;
	private Hashtable<String, Object> attributes;
  public long startTime;
  
  
  protected AbstractDataStatement() {
    // Gives the statement an empty parameter set until execute or setParameters replaces it;
    // execute may store null here.
    parameters = new ExecutionContext();
  }
  
  
  @Override
  public void setParent(EventSink2 parent) {
    // No-op.
  }

  
  @Override 
  public EventSink2 getParent() {
    return null;
  }
  
  
  /* 
   * Calls pre-execution code, executes the statement, and post-processes the result.
   */
  public ResultCursor execute(ExecutionContext params) throws Exception {
    executor = connection.getRegistry();
    parameters = params;
		// Stays 0 unless verbosity is at least 2, and the elapsed time is only logged under that
		// same condition.
		long start = 0;
    
    if(connection.getVerbosity() >= 2) {
			start = System.currentTimeMillis();
      connection.onProgress(MessageFormatter.format("Executing query: [{0}].", new Object[] {query2.getText()}), 2);
      
      if(parameters != null && parameters.size() > 0) {
        // Builds "name = value" pairs, using the index for unnamed parameters; for example a
        // parameter "a" with value 5 followed by an unnamed null gives "a = 5, 1 = null".
        StringBuffer parameterValues = new StringBuffer();
        for(int i = 0; i < parameters.size(); i++) {
          ParameterDeclaration param = parameters.get(i);
          if (i != 0) {
            parameterValues.append(", ");
          }
          parameterValues.append(param.getName() == null ? i + "" : param.getName());
          parameterValues.append(" = ");
          parameterValues.append(param.getValue() == null ? "null" : param.getValue());
        }
        connection.onProgress(MessageFormatter.format("Parameter: {0}", new Object[] {parameterValues.toString()}), 2);
      }
    }
    
    // The attach happens outside the try, so a failure here propagates unwrapped and is not logged
    // as a failed query.
    connection.getProvider().attach(this);
    
		try {
      // A prepared query has already had its columns refreshed in prepare, so the setup steps run
      // only for unprepared statements, in the order setUp, configure, refreshColumns.
      if(preparedQuery == null) {
        setUp();
        configure();
        refreshColumns();
      }
      markStartTime();
      ResultCursor buffer = runQuery();
			// A null buffer from runQuery is treated as an unsupported command; the exception
			// raised here is caught below and rewrapped like any other failure.
			if(buffer == null)
				throw ErrorFactory2.create("ExecuteException", "The query cannot be executed: {0} is not supported.", new Object[] {query2.getCommandName()});
			result = postProcess(buffer);
			
			// The check is on the raw buffer and not on the post-processed result: an already
			// closed ByteSource skips the timing log.
			if(!((buffer instanceof ByteSource) && ((ByteSource)buffer).isClosed())) {
  			if(connection.getVerbosity() >= 2) {
          TypeCodes.logQueryTime(connection, query2, this.fetchSize, -1L, start);
  			}
      }
      
			return result;
    } catch (Exception ebe) {
      // query2 may be null here if the failure came early, so the log uses a placeholder text.
      String msg = (query2 == null) ? "<NULL>" : query2.getText();
			connection.onProgress("Query Failed: [" + msg + "]. Error: " + ErrorUtil.describe(ebe), 0);
      throw new ApiException2("CDataStatement", ErrorUtil.describe(ebe));
		}
	}
  
	
  /* 
   * Prepares the statement with the provider when prepared statements are allowed.
   */
  public void prepare() throws Exception {
    // Set before anything else so that refreshColumns, through formatDatetimeParams, leaves the
    // parameters unconverted; the finally block resets it even when preparation fails.
    this.executing = true;
    try {
      ConnectionProperties provider = this.connection.getProvider();
      
      ResultCursor results = null;
      Query prepared = new Query(this.query2, this.queryOptions);
      // The provider is asked to prepare only when the AllowPreparedStatement property is true
      // (default false); otherwise results stays null and any earlier prepared query is dropped.
      boolean allowPreparedStatements = StringUtil.toBoolean(this.connection.getProperty("AllowPreparedStatement"), false);
      if(allowPreparedStatements) {
        results = provider.prepare(prepared);
      }
      
      if(results == null) {
        this.preparedQuery = null;
      } else {
        // Filters run before the query is stored, and the metadata is read afterwards from the
        // possibly rewritten query.
        refreshColumns();
        this.preparedQuery = prepared;
        // Maps each table key to its column items; it stays empty when no metadata is available.
        Hashtable columnMetaDataTypes = new Hashtable();
        if(this.columnMetadata == null) {
          this.columnMetadata = getColumnMetadata();
        }
        if(this.columnMetadata != null) {
          Enumeration<String> keys = this.columnMetadata.keys();
          while(keys.hasMoreElements()) {
            String key = keys.nextElement();
            columnMetaDataTypes.put(key, this.columnMetadata.get(key).getItems());
          }
        }        
        this.preparedQuery.bind(results, columnMetaDataTypes);
      }
    } finally {
      this.executing = false;
    }
  }
	
	
  public AbstractCsvConnection getConnection() {
    return this.connection;
  }
	
	
	@Override
	public SqlText getSqlStatement() {
		return this.query2;
	}
	
	
	@Override
	public int getQueryOptions() {
		return this.queryOptions;
	}	
	
  @Override
  public int getFetchSize() {
    return this.fetchSize;
  }
  
  public void setFetchSize(int fetchSize) {
    this.fetchSize = fetchSize;
  }

  /**
   * The timeout handed to the provider with the query: the statement's fetchSize value, the one
   * the provider's execute takes as its last argument.
   */
  @Override
  public int getQueryTimeout() { return getFetchSize(); }


	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}


	@Override
	public ExecutionContext getParameters() {
		return this.parameters;
	}


	public void setParameters(ExecutionContext newParams) {
		this.parameters = newParams;
	}
  
  
  /**
   * An exception from closing the result propagates before the prepared query's results are
   * touched, whereas failures closing those results are swallowed.
   */
  public void close() throws Exception {
    if(this.result != null) {
      this.result.close();
      this.result = null;
    }
    if(this.preparedQuery != null) {
      ResultCursor parameterizedFileConnection = this.preparedQuery.getResults();
      if(parameterizedFileConnection != null) {
        try {
          parameterizedFileConnection.close();
        } catch (Exception e) { }
      }
    }
    this.preparedQuery = null;
    if(this.attributes != null) {
			this.attributes = null;
    }
  }

  /**
   * Releases the statement; the callers' finally blocks use this name.
   */
  public void getTableName() throws Exception { close(); }
  
  
  /*
   * Initializes a newly provided statement.
   */
  public void init(AbstractCsvConnection connection, SqlText query, int queryOptions) {
		this.connection = connection;
    this.query2 = query;
		this.queryOptions = queryOptions;
		// The column spec is derived from the fields just set, so the connection, query and
		// options must be assigned first.
		this.columnSpec = this.getColumnSpec();
  }
  
  
  public void setAttribute(String key, Object newValue) {
		if(StringUtil.isNullOrEmpty(key)) {
      return;
    }
		
		if(this.attributes == null) {
			this.attributes = new Hashtable<String, Object>();
    }
		
    // Keys are case insensitive because they are stored in lower case. A null value for a missing
    // key is ignored, since the key then already reads as null.
    String searchKey = key.toLowerCase();
    
    // If the key already exists, a null value removes it; otherwise the value is set.
    if(this.attributes.containsKey(searchKey)) {
      if(newValue == null) {
				this.attributes.remove(searchKey);
      } else {
				this.attributes.put(searchKey, newValue);
      }
    } else if(newValue != null) {
			this.attributes.put(searchKey, newValue);
    }
  }
  
  
  /**
   * Lookups lower-case the key just as setAttribute does, so after setAttribute("Mode", x) a call
   * to getAttribute("MODE") returns x.
   */
  public Object getAttribute(String key) {
    if(StringUtil.isNullOrEmpty(key)) {
      return null;
    }
    
    if(this.attributes != null) {
      String searchKey = key.toLowerCase();
      return this.attributes.get(searchKey);
    } else {
			return null;
    }
  }
	
	
	public Query getPreparedQuery() {
		return this.preparedQuery;
	}
  
  
  InputStreamOpener getBinaryHandler() throws Exception {
    if(this.binaryHandler == null) {
      // Instantiated once through the no-argument constructor of the configured class and then
      // cached; when no class is configured the lookup repeats on every call and returns null.
      Object openerClass = GlobalDefaults.current.get(ConnectionProperty.BinaryDataOperation);
      if(openerClass != null) {
				this.binaryHandler = (InputStreamOpener) ((Class<?>) openerClass).newInstance();
      }
    }
    
		return this.binaryHandler;
  }
  
  
  /**
   * Builds up the specification of the resulting columns for a passed in query.
   */
  public static TableRef buildColumnSpec(AbstractCsvConnection connection, SqlText query, int options) {
		// A query without a buffer yields a table with an empty name. Passthrough returns the
		// buffer's table as is, option 1 or an EXEC returns its root table (or null), a CALL
		// returns the table itself, and any other case yields an empty name.
		if(query.getBuffer() == null) {
      return new TableRef("");
    } else if(connection.isQueryPassthrough()) {
      if(query.getBuffer() != null) {
				return query.getBuffer().getTable();
      } else
        return new TableRef("");
    } else if((options == 1) || (query.getExec() != null)) {
      TableRef result = query.getBuffer().getTable();
      if(result != null) {
       result = result.findRoot();
      }
      return result;
    } else if(query.getCall() != null) {
			return query.getBuffer().getTable();
    } else {
      return new TableRef("");
    }
  }
	
	
	@Override
	public ConnectionProperties createProvider(KindCode desiredProviderType) throws Exception {
		ConnectionProperties provider = this.connection.createProviderForType(desiredProviderType);
		// The provider is attached to this statement before it is returned, in the same way
		// execute attaches the connection's own provider.
		provider.attach(this);
		return provider;
	}

	
	protected static DialectFactory getDialect() throws ApiException2 {
		try {
      // A missing setting selects the Sqlite dialect, a SqlTranslator is wrapped directly, and any
      // other value is cast to a dialect name; every failure, including a failed cast, becomes an
      // ApiException2 with an empty code.
      Object dialect = GlobalDefaults.current.get(ConnectionProperty.Dialect);
      if(null == dialect) {
          return DialectFactory.forName("Sqlite");
      }
      if (dialect instanceof SqlTranslator) {
        return DialectFactory.forTranslator((SqlTranslator)dialect);
      }
      return DialectFactory.forName((String)dialect);
		}
		catch(Exception e) {
			throw new ApiException2("", ErrorUtil.describe(e));
		}
	}
  
  
  /*
   * Reads the default normalization options.
   */
  private static NormalizeOptions getNormalizationOptions() {
    String s = GlobalDefaults.current.getOption(ConnectionProperty.NormalizationOptions, new String[0]);
    return NormalizeOptions.parse(s);
  }
  
  
  protected void markStartTime() throws Exception {
    this.startTime = System.currentTimeMillis();
  }
  
  
  /*
   * Allows a specific data statement to post process the query results.
   */
  protected ResultCursor postProcess(ResultCursor buffer) throws Exception {
    return buffer;
  }
	
	
  protected void refreshColumns() throws Exception {
    // Datetime conversion runs first; the column spec is rebuilt only when a filter reports that
    // the query changed.
    this.formatDatetimeParams();
    
    // Apply filters and rebuild the column spec if the query changed
    if(applyFilters()) {
      this.columnSpec = this.getColumnSpec();
    }
  }
  
  
  /**
   * Hook for subclasses. Does nothing at the base statement level.
   */
  protected void configure() throws Exception {
  }
  
  
  /**
   * Hook for subclasses. Does nothing at the base statement level.
   */
  protected void setUp() throws Exception {    
  }
  
  
  /**
   * Applies the custom and preEvaluate filters.
   */
  public boolean applyFilters() throws Exception {
    // Returns true when any step changed the query. The function filter and SQL normalization are
    // skipped for passthrough connections and for queries without a buffer, while the column type
    // rewrite runs whenever the buffer exists.
    boolean retValue = false;
    
		if(!this.connection.isQueryPassthrough() && this.query2.getBuffer() != null) {
      ProviderFunctionFilter visitor = ProviderFunctionFilter.copyOf((ProviderFunctionFilter)GlobalDefaults.current.get(ConnectionProperty.CustomizedProviderFunctionFilter));
      if(visitor == null) {
        visitor = new ProviderFunctionFilter();
      }
      
      visitor.setConnection(this.connection);
      retValue |= visitor.apply(this.query2);
    
      if(GlobalDefaults.current.getBoolean(ConnectionProperty.AllowNormalizeSQL, false)) {
				// Normalization renders the buffer in the configured dialect and reparses the
				// text; this always counts as a change, and setQuery repeats the datetime
				// conversion on the new query.
				String normalized = getDialect().render(this.query2.getBuffer());
        
				setQuery(SqlText.parse(normalized));
        retValue = true;
      }
    }
    
    // This reads query2 again because normalization may have replaced it.
    if(this.query2.getBuffer() != null) {
      retValue |= this.evaluateFilter();
    }
    
    return retValue;
	}
  
  
  /** The plan hands each statement it builds for a source to its statement to normalize. */
  @Override
  public void execute(ParsedStatement statement) { applyNormalization(SqlText.of(statement)); }


  @Override
  public void applyNormalization(SqlText parsedQuery) {
    try {
      // When no options are configured, the query is left untransformed; any failure becomes a
      // warning logged at level 2, and the query is used as it is.
      NormalizeOptions normalizeOptions = getNormalizationOptions();
      if(normalizeOptions != null) {
        parsedQuery.transform(normalizeOptions);
      }
    } catch(Exception e) {
      this.connection.onProgress(
          MessageFormatter.format("Warning: {0}", new Object[] {StringUtil.errorText(e)}), 2);
    }
  }


  /**
   * Subclasses do the actual data access here; returning null makes execute fail as an unsupported
   * command.
   */
  protected abstract ResultCursor runQuery() throws Exception;
  
	/**
   * Converts datetime parameters using the source datetime string format, unless the statement
   * is being prepared.
   */
  public void formatDatetimeParams() throws Exception {
    // Conversion is skipped while preparing or while the fetch size asks for the schema only.
    boolean preparing = this.executing || QueryMode.isSchemaOnly(this.fetchSize);
    if(!preparing) {
      // The pattern comes from the SourceDatetimeStringFormat default, with the literal shown used
      // when it is unset.
      String format = GlobalDefaults.current.getString(ConnectionProperty.SourceDatetimeStringFormat, "yyyy-MM-dd'T'HH:mm:ss.fffzzz");
      TypeCodes.convertDatetimeParameters(this.query2, this.parameters, format);
    }
	}
  
  
  protected TableRef getColumnSpec() {
    // Recomputed on every call from the current query and options, so getRowKey follows any later
    // rewrite of the query.
    return buildColumnSpec(this.connection, this.query2, this.queryOptions);
  }

  /**
   * The table whose rows this statement reads, which an updatable result set writes back to.
   */
  public TableRef getRowKey() { return getColumnSpec(); }

  public SqlText getQuery() {
    return this.query2;
  }

  public SqlText getParsedStatement() { return getQuery(); }

  public SqlText getParsed() { return getQuery(); }

  public SqlText getQuery2() { return getQuery(); }

  public SqlText getCommand() { return getQuery(); }

  /**
   * The query options the statement was set up with (see init).
   */
  public int getCommandType() {
    return this.queryOptions;
  }

  public int getStatementType() { return getCommandType(); }

  public void setMode(int queryOptions) {
    // Only the stored options change; the columnSpec field is not rebuilt here.
    this.queryOptions = queryOptions;
  }
  
  
  /**
   * Returns the metadata for the columns referenced in this query. The query does not need to be executed before this call.
   */
  protected Hashtable<String, ColumnMetaDataList> getColumnMetadata() throws Exception {
    // The connection is queried only once, and only when a column spec exists; the select's tables
    // and references are resolved first so the connection sees resolved names.
    if((this.columnMetadata == null) && (this.columnSpec != null)) {
      Object userTables = null;
      Object seenColumns = null;
      if(this.query2.getSelect() != null) {
        this.query2.getSelect().resolveTables();
				if(this.query2.getSelect() instanceof SelectQuery) {
					((SelectQuery)this.query2.getSelect()).resolveReferences();
				}
			}
      
      this.columnMetadata = this.connection.getReferencedColumns(this.query2.getBuffer());
    }
    return this.columnMetadata;
  }
  
  
  protected void setQuery(SqlText query) throws Exception {
    this.query2 = query;
    // Datetime parameters are converted again for the new query with the current parameters.
    formatDatetimeParams();
    return;
  }
  
  
  protected static void checkReadOnly(AbstractCsvConnection connection, NamedEntity target, ColumnMetaDataList metaData) throws Exception {
    // The update fails only when the column is present in the metadata, is marked read-only, and
    // the connection property allowreadonlycolumnsinupdate is false (default false).
    boolean allowReadOnly = connection.getBooleanProperty("allowreadonlycolumnsinupdate", false);
    boolean readOnly = metaData.containsColumn(target.getPrimaryName()) && metaData.isReadOnly(target.getPrimaryName());
    if(readOnly && !allowReadOnly)
      throw ErrorFactory2.create("ReadOnlyException", "Column [{0}] could not be updated. This column is read-only.", new Object[] {target.getPrimaryName()});
  }
  
  
  /**
   * Rewrites the query using the column type filter.
   */
  protected boolean evaluateFilter() throws ApiException2 {
    ColumnTypeRewriter filter = new ColumnTypeRewriter(this.getConnection());
    try {
      // Any failure of the rewriter is rethrown as an ApiException2 under the code preEvaluate.
      return filter.rewriteStatement(this.query2);
    } catch(Exception error) {
      throw new ApiException2("preEvaluate", StringUtil.errorText(error));
    }
  }
}
