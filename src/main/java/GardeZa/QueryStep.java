package GardeZa;

class QueryStep extends AutoCacheQuery
   {
   @Override
   protected void refreshColumns() throws Exception
      {
      super.refreshColumns();
      // for statements with a SELECT or DML part, bind the columns read from the schema file connector
      if (statement.getSelect() != null || statement.getInsert() != null || statement.getUpdate() != null
            || statement.getDelete() != null || statement.getUpsert() != null || statement.getGetDeleted() != null)
         {
         new LiteralFormatter(context).apply(statement);
         RemoteFileService remote = context.getFileService();
         Column[] editPaneColumns = null;
         while (remote != null)
            {
            if (remote instanceof SchemaFileConnector)
               {
               try
                  {
                  SchemaFileConnector editPaneFs = new SchemaFileConnector(null);
                  editPaneFs.setContext((ConnectorContext) this.context);
                  TableRef table = this.statement.getBuffer().getFieldSpec();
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
         new ColumnBinder(editPaneColumns).bind(statement);
         }
      }

   @Override
   protected void setUp() throws Exception
      {
      super.setUp();
      // allow single table select only
      if ((statement.getSelect() != null) && statement.getSelect().getJoins().size() > 0)
         {
         if (!CsvProviderRegistry.config.isEnabled(ConnectionProperty.IsJoinSupport))
            SqlErrors.createException(402);
         }
      }

   @Override
   protected ResultCursor postProcess(ResultCursor rs) throws Exception
      {
      rs = super.postProcess(rs);
      Transaction results = this.context.getResults();
      if (results == null)
         {
         results = new Transaction(this.context, this.spec, this.statement);
         this.context.setResults(results);
         }
      results.setStatement(rs);
      return rs;
      }

   @Override
   protected ResultCursor getSource() throws Exception
      {
      RemoteFileService fsConnector = this.context.getFileService();
      Query query = new Query(this.statement, this.getQueryOptions());
      int queryTimeout = this.getQueryTimeout();
      ResultCursor results = fsConnector.executeQuery(query, this.parameters, queryTimeout);
      return results;
      }

   @Override
   public boolean applyFilters() throws Exception
      {
      boolean modified = false;
      if (statement.getSelect() != null)
         FunctionUtil2.resolve(this.statement.getSelect());
      if (statement.getSelect() != null)
         QueryNormalizer.normalize(this.statement.getSelect().getFieldList());
      // evaluate constants if configured
      if (!this.context.isPassthrough() && CsvProviderRegistry.config.getBoolean(ConnectionProperty.AllowEvaluateCriteria, true)
            && statement.getSelect() != null && statement.getSelect().getFilter() != null
            && statement.getSelect().getFilter().isConstant())
         {
         EvaluatedValue csis = statement.getSelect().getFilter().evaluate();
         if (csis.getType() == DataType.BOOLEAN && !csis.isEqualTo(true))
            {
            cacheMode = 2;
            }
         else if (csis.equals(true))
            {
            // allow rewrite of all constant expressions
            DialectFactory dialect = DialectFactory.getDefault();
            dialect.setNode((AbstractFieldNode) statement.getSelect());
            dialect.setExpression((BaseExpression) null);
            replaceStatement(ParsedStatement.parse(dialect.format()));
            modified = true;
            }
         }
      AbstractFieldNode oldResultSpec = statement.getBuffer();
      execute(statement);
      if (oldResultSpec != statement.getBuffer())
         {
         modified = true;
         invalidate();
         }
      return modified | super.applyFilters();
      }

   @Override
   public void execute(ParsedStatement optimized)
      {
      super.execute(optimized);
      /*
       * If SELECT column is *, expand it to the physical column names.
       */
      try
         {
         if (!this.context.isPassthrough()
               && CsvProviderRegistry.config.getBoolean(ConnectionProperty.ExpandAsteriskColumn, false)
               && this.spec != null && !StringUtil.isEmpty(this.spec.getName()))
            {
            ParsedStatement updatedStatement = QueryOptimizer.expandWildcards(optimized, this);
            if (!updatedStatement.equals(optimized))
               optimized.getBuffer().copyFrom(updatedStatement.getBuffer().getFieldList());
            }
         }
      catch (Exception e)
         {
         this.context.addMessage(MessageCatalog.format("Warning: {0}", new Object[]
            { StringUtil.getMessage(e) }), 2);
         }
      }

   }
