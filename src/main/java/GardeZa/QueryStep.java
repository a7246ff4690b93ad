/*
 * Adapts a parsed statement to a file-backed provider through the hooks of the base query. setUp
 * checks whether joins are allowed. refreshColumns rewrites literals and pseudo-columns against
 * columns read from a schema file. applyFilters folds constant criteria and normalization into the
 * statement. getSource runs the statement on the connection's provider, and postProcess records
 * the resulting cursor in the connection's transaction. Any rewrite that replaces the statement's
 * buffer clears the cached column metadata.
 */
package GardeZa;

class QueryStep extends AutoCacheQuery
   {
   @Override
   protected void refreshColumns() throws Exception
      {
      super.refreshColumns();
      // for statements with a SELECT or DML part, bind the columns read from the schema file connector
      if (query2.getSelect() != null || query2.getInsert() != null || query2.getUpdate() != null
            || query2.getDelete() != null || query2.getUpsert() != null || query2.getGetDeleted() != null)
         {
         new LiteralFormatter(connection).rewriteStatement(query2);
         ConnectionProperties remote = connection.getProvider();
         Column[] editPaneColumns = null;
         // Walks the provider chain through getNext and stops at the first SchemaFileConnector; if
         // no such connector is in the chain, editPaneColumns stays null.
         while (remote != null)
            {
            if (remote instanceof SchemaFileConnector)
               {
               try
                  {
                  // A fresh connector is bound to this connection, which must be a
                  // RemoteFileService or the cast fails inside the try. Any failure leaves the
                  // columns null.
                  SchemaFileConnector editPaneFs = new SchemaFileConnector(null);
                  editPaneFs.setContext((RemoteFileService) this.connection);
                  TableRef table = this.query2.getBuffer().getFieldSpec();
                  if (table != null)
                     {
                     Column[] editPaneFsColumns = editPaneFs.getColumns(table.getCatalog(), table.getSchema(), table.getName());
                     editPaneColumns = editPaneFsColumns;
                     }
                  }
               catch (Exception e)
                  {
                  // ignore
                  }
               break;
               }
            remote = remote.getNext();
            }
         // Runs whether or not schema-file columns were found, so it can receive null.
         new PseudoColumnRewriter(editPaneColumns).rewriteStatement(query2);
         }
      }

   @Override
   protected void setUp() throws Exception
      {
      super.setUp();
      // allow single table select only
      if ((query2.getSelect() != null) && query2.getSelect().getJoinClauses().size() > 0)
         {
         // Statements with join clauses reach error 402 unless the IsJoinSupport setting is
         // enabled.
         if (!CsvProviderRegistry.config.isEnabled(ConnectionProperty.IsJoinSupport))
            SqlErrors.createException(402);
         }
      }

   @Override
   protected ResultCursor postProcess(ResultCursor rs) throws Exception
      {
      rs = super.postProcess(rs);
      Transaction results = this.connection.getTransaction();
      // One Transaction is created per connection and then reused, so each later cursor replaces
      // the statement on that same transaction.
      if (results == null)
         {
         results = new Transaction(this.connection, this.columnSpec, this.query2);
         this.connection.setTransaction(results);
         }
      results.setStatement(rs);
      return rs;
      }

   @Override
   protected ResultCursor getSource() throws Exception
      {
      ConnectionProperties fsConnector = this.connection.getProvider();
      Query query = new Query(this.query2, this.getQueryOptions());
      int queryTimeout = this.getQueryTimeout();
      // The provider gets the statement wrapped with this query's options, the bound parameters
      // and the timeout.
      ResultCursor results = fsConnector.executeQuery(query, this.parameters, queryTimeout);
      return results;
      }

   @Override
   public boolean applyFilters() throws Exception
      {
      boolean modified = false;
      if (query2.getSelect() != null)
         FunctionUtil2.resolve(this.query2.getSelect());
      if (query2.getSelect() != null)
         QueryNormalizer.normalize(this.query2.getSelect().getFieldList());
      // evaluate constants if configured
      if (!this.connection.isQueryPassthrough() && CsvProviderRegistry.config.getBoolean(ConnectionProperty.AllowEvaluateCriteria, true)
            && query2.getSelect() != null && query2.getSelect().getFilter() != null
            && query2.getSelect().getFilter().isEmpty())
         {
         TypedValue csis = query2.getSelect().getFilter().getType();
         // When the criteria evaluate to boolean false, only the column layout is fetched. When
         // they equal true, the select is reformatted through the default dialect and parsed
         // again.
         if (csis.getKind() == DataType.BOOLEAN && !csis.getBoolean(true))
            {
            // A criteria that is always false gives no rows: only the columns are fetched.
            fetchSize = QueryMode.SCHEMA_ONLY;
            }
         else if (csis.equals(true))
            {
            // allow rewrite of all constant expressions
            DialectFactory dialect = DialectFactory.getDefault();
            dialect.setNode((AbstractFieldNode) query2.getSelect());
            dialect.setExpression((BaseExpression) null);
            setQuery(SqlText.parse(dialect.format()));
            modified = true;
            }
         }
      AbstractFieldNode oldResultSpec = query2.getBuffer();
      applyNormalization(query2);
      // This is a reference comparison, so modified is set only when normalization installed a
      // different buffer object.
      if (oldResultSpec != query2.getBuffer())
         {
         modified = true;
         invalidate();
         }
      // The non-short-circuit | makes sure super.applyFilters() still runs when this method
      // already changed the statement.
      return modified | super.applyFilters();
      }

   /**
    * Drops the column metadata kept for the statement, so that a rewritten statement has its
    * columns looked up anew.
    */
   protected void invalidate()
      {
      this.columnMetadata = null;
      }

   @Override
   public void applyNormalization(SqlText optimized)
      {
      super.applyNormalization(optimized);
      /*
       * If SELECT column is *, expand it to the physical column names.
       */
      try
         {
         // The asterisk is expanded only when passthrough is off, ExpandAsteriskColumn is set and
         // the column spec has a name.
         if (!this.connection.isQueryPassthrough()
               && CsvProviderRegistry.config.getBoolean(ConnectionProperty.ExpandAsteriskColumn, false)
               && this.columnSpec != null && !StringUtil.isEmpty(this.columnSpec.getName()))
            {
            ParsedStatement updatedStatement = QueryOptimizer.rewriteQuery(optimized, this);
            if (!updatedStatement.equals(optimized))
               optimized.getBuffer().setFields(updatedStatement.getBuffer().getFieldList());
            }
         }
      catch (Exception e)
         {
         // A failed expansion is reported as a level-2 progress warning, and the statement keeps
         // its fields.
         this.connection.onProgress(MessageCatalog.format("Warning: {0}", new Object[]
            { StringUtil.getMessage(e) }), 2);
         }
      }

   }
