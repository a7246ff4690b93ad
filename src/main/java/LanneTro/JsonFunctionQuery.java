package LanneTro;

import java.util.Hashtable;

/**
 * Describes how to execute a JSON function query.
 */
public class JsonFunctionQuery extends BaseStatement {

	/**
	 * The resolver to use for properly executing JSON Functions.
	 */
	private final EntityResolver nativeResolver = new JsonFunctionFilter();

	/**
	 * The names of the JSON functions.
	 */
	private static final String[] jsonFunctionNames =
		new String[] {
			"JSON_EXTRACT",
			"JSON_AVG",
			"JSON_COUNT",
			"JSON_MAX",
			"JSON_MIN",
			"JSON_SUM"
		};

	/** The cache options of the connection */
	private CacheOptions catalog;
	
	/** The store being targeted */
	private Connection3 store;
	
	/** The store being targeted by the secondary connection. */
	private Connection3 secondaryStore;
	
	/** A parsed query to execute. */
	private SqlStatement rewrittenQuery;

	/**
	 * 
	 * Sets the secondary store to query if one is provided.
	 * 
	 * @param secondaryStore the secondary store to query.
	 */
	public void setSecondaryStore(final Connection3 secondaryStore) {
		this.secondaryStore = secondaryStore;
	}

	/**
	 * Closes this step.
	 * 
	 * @throws Exception if an error occurs while closing this step.
	 */
	@Override
	public void close() throws Exception {
		if (this.store != null) {
			this.store.disconnect();
		}

		this.store = null;

		super.close();
	}

	/** A list of the columns involved in the query. */
	private Hashtable<String,ColumnSet2> schemas;

	@Override
	protected Hashtable<String,ColumnSet2> getColumns()
		throws Exception {
		// Columns are looked up once and cached for the life of this step.
		if (this.schemas == null) {
			final Hashtable<String,ColumnSet2> cols = new Hashtable<String, ColumnSet2>();

			for (SqlIdentifier ident : IdentifierCollector.collect(query.getParsed())) {
				String catalogName = ident.getSchema();
				String schemaName = ident.getTable();
				String col = ident.getColumn();
				
				// Unqualified identifiers fall back to the connection's cachecatalog and
				// cacheschema properties.
				if (catalogName == null) {
					catalogName = this.connection.getProperty("cachecatalog");
				}
				
				if (schemaName == null) {
					schemaName = this.connection.getProperty("cacheschema");
				}

				final ColumnInfo2[] columns = this.getStore().getColumns(catalogName, schemaName, col);

				// Identifiers with no matching store columns are left out of the map.
				if (columns == null || columns.length <= 0)
					continue;

				// Keys are lowercased column names, so a later identifier with the same name
				// replaces an earlier one.
				cols.put(ident.getColumn().toLowerCase(), new Column2(columns));
			}

			this.schemas = cols;
		}

		return this.schemas;
	}

	/**
	 * Prepares this step.
	 */
	@Override
	protected void onPrepare() throws Exception {
		if (query == null) {
			throw Messages2.newException("ExecutionException", 
					"Invalid query [{0}].", new Object[] {"<NULL>"});
		}
		
		if (query.getParsed() == null) {
			throw Messages2.newException("ExecutionException", 
					"Invalid query [{0}].", new Object[] {query.getSql()});
		}
	}

	/**
	 * Ensures that the query context is up to date.
	 * 
	 * @throws Exception if an error occurs while updating the context.
	 */
	@Override
	protected void refreshContext()
		throws Exception
	{
		this.catalog = this.connection.getCacheOptions();
		
		// A store is opened only when no secondary store was supplied; getStore prefers the
		// secondary one.
		if (this.secondaryStore == null && this.store == null) {
			this.store = this.connection.openCacheConnection(true);
			this.store.connect();
		}
	}

	/**
	 * Retrieves the execution results for this query.
	 * 
	 * @throws Exception if an error occurs while retrieving the results.
	 */
	@Override
	protected QueryResult executeStatement()
		throws Exception {
		
		// If this is not a SELECT query
		// then we always use the remote 
		// execution path.
		if (query.getSelect() == null) {
			return executeRemote();
		}
		
		return executeLocal();
	}

	/**
	 * Publishes the result of this step to the connection.
	 */
	@Override
	protected QueryResult postProcess(final QueryResult result)
		throws Exception {
		final QueryResult processed = super.postProcess(result);
		final ResultSetWrapper2 event = new ResultSetWrapper2(this.connection, getContext(), query);

		event.setCommand(processed);
		this.connection.setResultCache(event);

		return processed;
	}

	private QueryResult executeRemote()
		throws Exception {
		final PreparedHandle ipq = new PreparedHandle(query, this.flags);
		final Connection3 conn = this.getStore();

		return conn.execute(ipq, parameters, this.timeoutSeconds);
	}

	private QueryResult executeLocal()
		throws Exception {
		final SqlStatement newQuery;

		this.getColumns();
		if (schemas == null
			|| schemas.size() == 0)
			throw Messages2.newException("ExecutionException", "Unable to get schema.", new Object[0]);

		// Stars are expanded before rewriting so result columns line up with the select list in
		// buildResultSchema.
		this.rewrittenQuery = StarExpander.expandStarsFromTables(this.query, schemas, null);

		// Order of rewrites: resolvers first, then the limit, then the default schema; each
		// returns a clone, leaving rewrittenQuery untouched.
		newQuery = this.addJsonPath(this.addLimit(this.applyResolvers(this.rewrittenQuery, this.nativeResolver),
			this.catalog.columnNameMaxSize, this.catalog.columnNameIncludeVowels),
			this.connection.getProperty("cacheschema"));

		final Connection3 conn = this.getStore();
		final PreparedHandle ipq = new PreparedHandle(newQuery, 1);
		QueryResult qr = conn.execute(ipq, this.parameters, this.timeoutSeconds);

		// The result is mapped back through a schema built from the unrewritten query so callers
		// see their original names.
		AbstractStatement resultQuery = this.buildResultSchema((GroupedQuery) this.rewrittenQuery.getParsed(), qr.getColumns());
		qr = new ColumnMappedResultSet(qr, resultQuery, this.connection);

		return qr;
	}

	private AbstractStatement buildResultSchema(final GroupedQuery wq, final ColumnInfo2[] cols)
		throws Exception {
		
		GroupedQuery newQuery = null;
		ExpressionList resultColumns = null;
		ExpressionList select = null;

		// validate schemas
		if (cols != null
			&& wq != null
			&& wq.getColumns() != null
			&& cols.length != wq.getColumns().size()) {
			throw Messages2.newException("ExecutionException", 
					"Invalid query [{0}].", new Object[] {query.getSql()});
		}

		// Create the new query.		
		newQuery = new GroupedQuery(null);
		newQuery.setFrom(wq.getFrom());
		newQuery.setColumns(new ExpressionList<ColumnRef3>());

		select = wq.getColumns();
		resultColumns = newQuery.getColumns();

		// Translate the columns defined in the query to the columns
		// of the schema.
		final int selectCount = wq.getColumns().size();

		for (int i = 0; i < selectCount; i++) {
			final ColumnInfo2 col = cols[i];
			QualifiedObject resultCol = (QualifiedObject) select.get(i);

			if (resultCol instanceof ColumnRef4) {
				SqlIdentifier cn = resultCol.getIdentifier();
				SqlIdentifier rcn;

				if (cn != null) {
					String unaliasedName = wq.getOriginalName(cn.getColumn());
					rcn = new SqlIdentifier(cn.getSchema(), cn.getTable(), unaliasedName, unaliasedName);
				} else {
					rcn = cn;
				}

				resultCol = new ColumnRef4(rcn,
					resultCol.getName(), resultCol.getAlias());
			} else if (resultCol instanceof ReferenceNode || resultCol instanceof ValueHolder) {
				resultCol = new ColumnRef4(null,
					col.getName(), col.getAlias());
			} else if (resultCol instanceof WildcardName) {
				resultCol = new ColumnRef4(col.getAlias());
			} else if (resultCol instanceof FunctionCall2) {
				// Functions the filter resolves, i.e. non-JSON ones, take their name from the
				// store result column.
				if (this.nativeResolver.isAllowedName(null, resultCol.getName())) {
					resultCol = new ColumnRef4(null,
						col.getName(), col.getAlias());
				} else {
					ExpressionList actionArgs = ((FunctionCall2) resultCol).getArguments();

					if (actionArgs.size() > 0 && actionArgs.get(0) instanceof ColumnRef4) {
						final ColumnRef4 param;
						String cs = null;
						String ct = null;
						String cc = null;
						SqlIdentifier cn;

						// The first argument, a ColumnRef4, is renamed to its original, unaliased
						// column name.
						param = (ColumnRef4) actionArgs.get(0);
						cn = param.getIdentifier();
						if (cn != null) {
							cs = cn.getSchema();
							ct = cn.getTable();

							// Get the original column name for column references.
							cc = wq.getOriginalName(cn.getColumn());
						}

						actionArgs.set(0, new ColumnRef4(new SqlIdentifier(cs, ct, cc),
							param.getName(), param.getAlias()));
					}
				}
			}

			resultColumns.add(resultCol);
		}

		// Set metadata on the columns.
		final int colCount = resultColumns.size();
		ColumnResolver cih = null;

		for (int i = 0; i < colCount; i++) {
			final ColumnInfo2 column = cols[i];
			final QualifiedObject currentColumn;

			currentColumn = (QualifiedObject) resultColumns.get(i);
			if (currentColumn instanceof FunctionCall2) {
				// The resolver is built once, on the first function column, and reused for the
				// rest.
				if (cih == null) {
					JsonFunctionResolver jfr;

					jfr = new JsonFunctionResolver(this.connection);
					jfr.registerJsonFunctions(newQuery);
					cih = new ColumnResolver(this.connection, jfr, null, null, null, null);
					cih.visit(newQuery);
				}
				cih.visit(currentColumn);
			} else {
				// The store column's metadata is kept, but name and alias come from the query
				// column.
				final SessionConfig config = new SessionConfig(new ColumnInfo2(column.getOrdinal(),
						column.getDataType(), column.getTypeName(), currentColumn.getName(), currentColumn.getAlias(),
						column));

				currentColumn.setInfo(config);
			}
		}

		return newQuery;
	}

	/**
	 * Retrieves the store to use for executing the query.
	 * 
	 * @return The store to use for executing the query.
	 */
	private Connection3 getStore() {
		return this.secondaryStore == null ? this.store : this.secondaryStore;
	}

	private static SqlStatement applyResolvers(SqlStatement pq, EntityResolver r)
		throws Exception {
		final ConfigContext cc;
		final SettingsBuilder scb;
		final ColumnReferenceResolver rv;
		SqlStatement newQuery;

		// Works on a clone so the caller's statement is not changed.
		newQuery = (SqlStatement) pq.clone();
		scb = new SettingsBuilder();
		scb.set(ConfigKey.SourceResolvesFunctions,
			Boolean.valueOf(true));
		scb.set(ConfigKey.SourceResolvesAliases,
			Boolean.valueOf(true));
		scb.set(ConfigKey.SourceResolvesConstantColumns, Boolean.valueOf(true));

		cc = scb.build();

		rv = new ColumnReferenceResolver(newQuery, r, cc);
		rv.resolve(newQuery);

		return newQuery;
	}

	private static SqlStatement addLimit(SqlStatement pq, final int maxResults, final boolean ignoreMaxResults)
		throws Exception {
		// Returns unchanged only when maxResults is not positive and ignoreMaxResults is set;
		// otherwise a limit, possibly non-positive, is applied.
		if (!(maxResults > 0 || !ignoreMaxResults))
			return pq;

		pq = (SqlStatement) pq.clone();
		final LimitModifier lm = new LimitModifier();

		lm.setLimit(maxResults);
		lm.setStrict(!ignoreMaxResults);
		lm.apply(pq);

		return pq;
	}
	private static SqlStatement addJsonPath(SqlStatement pq, final String defaultSchema)
		throws Exception {
		// With no default schema, identifiers stay as written.
		if (FunctionUtil.isNullOrEmpty(defaultSchema))
			return pq;

		pq = (SqlStatement) pq.clone();

		final SQLSyntaxException ex = new SQLSyntaxException();
		ex.setMode(7);
		ex.setCatalog((String) null);
		ex.setSchema(defaultSchema);
		ex.apply(pq);

		return pq;
	}

	 /* Translates the user's reference to a return column in a Json function call into the correct column defined by the
	  * underlying schema.
	  */
    class JsonFunctionResolver implements LookupResolver {

        /**
        * The connection to use for resolving lookups.
        */
        private RedisConnection2 connection;

        /**
        * The cached JSON column descriptions.
        */
        private Hashtable<String, ProtocolHandler> jsonColumns;

        /**
        * Creates a new instance of this class.
        * @param conn The connection to use for constructing the results.
        *
        */
        public JsonFunctionResolver(final RedisConnection2 conn) {
            this.connection = conn;
            this.jsonColumns = new Hashtable<String, ProtocolHandler>();
        }

        /**
        * Pre-translates all JSON functions within a query.
        * @param query The query whose functions are to be translated.
        */
        public void registerJsonFunctions(final GroupedQuery query)
            throws Exception {
            ExpressionList cols = null;
            FunctionCall2 action = null;
            int colCount;
            String funcName = null;
            FunctionEvaluator resultAction = null;

            cols = query.getColumns();
            colCount = cols.size();
            jsonColumns.clear();

            // Register all JSON functions.
            for (int i = 0; i < colCount; i++) {
                if (!(cols.get(i) instanceof FunctionCall2))
                    continue;

                action = (FunctionCall2) cols.get(i);
                funcName = action.getName();

                for (int j = 0; j < jsonFunctionNames.length; j++) {
                    String colMeta = null;

                    // Names match case-insensitively; a function is registered under its
                    // normalized alias.
                    if (!FunctionUtil.equalsIgnoreCase(funcName, jsonFunctionNames[j]))
                        continue;

                    colMeta = FunctionUtil.normalizeName(action.getAlias());
                    resultAction = FunctionEvaluator.create(this.connection, query, action,
                        query.getAlias(), null, null);

                    jsonColumns.put(colMeta, resultAction);
                }
            }
        }

        /**
        * Looks up the column reference with the given value.
        * @param name The description of the column to find.
        * @return The column metadata for the given column reference.
        */
        @Override
        public ProtocolHandler findPrimary(final String name) {
            String _name;

            // Lookups normalize the same way as registration, so aliases differing only in form
            // still match.
            _name = FunctionUtil.normalizeName(name);

            if (jsonColumns.containsKey(_name))
                return this.jsonColumns.get(_name);

            return null;
        }

         /**
        * Looks up the column that defines the given value.
        * @param value The name of the column whose type is to be found.
        * @return Always null.
        */
        @Override
        public ColumnValue findSecondary(final String value) {
            return null;

        }

    }

    /**
    * Resolver that leaves JSON functions to be resolved locally.
    */
    class JsonFunctionFilter implements EntityResolver {

        /**
        * Looks up a table or view.
        * @param name The name of the table to retrieve.
        * @return Always null.
        */
        @Override
        public Database getEntity(String name) throws Exception {
            return null;
        }

        /**
        * Looks up a stored procedure.
        * @param name The name of the stored procedure to retrieve.
        * @return Always null.
        */
        @Override
        public Database getEntityByKey(String name)
            throws Exception {
            return null;
        }

        /**
        * Releases the given table; nothing to do here.
        * @param table The table to release.
        */
        @Override
        public void storeEntity(Database table)
            throws Exception {

        }

        /**
        * Determines if the source resolves the given function.
        * @param name The name of the element.
        * @param function The actual function name.
        * @return False if the function is a JSON function, true otherwise.
        */
        @Override
        public boolean isAllowedName(final String name, final String function) {
            for (int i = 0; i < jsonFunctionNames.length; i++) {
                // Returning false for JSON functions keeps them from being sent to the store, so
                // they are evaluated locally.
                if (FunctionUtil.equalsIgnoreCase(function, jsonFunctionNames[i]))
                    return false;
            }
            return true;
        }
    }

}
