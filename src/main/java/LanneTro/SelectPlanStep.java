package LanneTro;

/**
 * Query step that rewrites data commands before they run and hands results to the connection's
 * result cache.
 */
class SelectPlanStep extends CacheAwareSelect
{
      @Override
      protected void refreshContext() throws Exception {
            // super class implementation
            super.refreshContext();

            // only a select, insert, update, delete or upsert command is handled
            if (query.getSelect() == null
                    && query.getInsert() == null
                    && query.getUpdate() == null
                    && query.getDelete() == null
                    && query.getUpsert() == null
                    && query.getDeleted() == null) {
                  // nothing to do
                  return;
            }

            // create a new formatter and apply it to the query
            CellFormatter formatter = new CellFormatter(connection);
            // Formatting comes before column lookup, so the rewriter sees the formatted query.
            formatter.rewrite(query);

            // column metadata of the target object
            ColumnInfo2[] attributes = null;

            // walk the driver chain
            Connection3 io = connection.getDriver();

            // Only the first MetadataTables in the driver chain is used; the loop stops there
            // whether or not the lookup worked.
            while (io != null) {
                  // if there is the metadata service
                  if (io instanceof MetadataTables) {
                        // get the metadata client
                        try {
                              // create the client
                              MetadataTables mdcl = new MetadataTables(null);
                              // the client uses this session
                              mdcl.attach((RedisSession) connection);

                              // get the target object name
                              SqlIdentifier toid = query.getParsed().getTarget();

                              // if it has the schema and the object
                              if (toid != null) {
                                    // read the columns by the schema and the object name
                                    attributes = mdcl.readColumns(toid.getSchema(), toid.getTable(), toid.getColumn());
                              }
                        } catch (Exception ex) {
                              // go on without column metadata
                        }

                        // and find no more
                        break;
                  }

                  // next chain
                  io = io.getDelegate();
            }

            // create a new rewriter
            PseudoColumnRewriter rewriter = new PseudoColumnRewriter(attributes);
            // Runs even when no metadata was found, with a null array in that case.
            rewriter.rewrite(query);
      }

      @Override
      protected void onPrepare() throws Exception {
            // super class implementation
            super.onPrepare();

            // if we don't support joins and this command has one or more join
            if (query.getSelect() != null
                    && query.getSelect().getJoins().size() > 0
                    && !ClassCache.current.isSet(ConfigKey.IsJoinSupport)) {
                  // report error 402
                  ErrorCodes2.createException(402);
            }
      }

      @Override
      protected QueryResult postProcess(QueryResult res) throws Exception {
            // super class implementation
            res = super.postProcess(res);

            // get the existing objects cache of the connection
            ResultSetWrapper2 emcl = connection.getResultCache();

            // if the objects cache doesn't exists
            if (emcl == null) {
                  // create and register
                  emcl = new ResultSetWrapper2(connection, parserContext, query);
                  connection.setResultCache(emcl);
            }

            // start the caching process
            emcl.setCommand(res);

            // return the final result
            return res;
      }

      /**
       * Runs the prepared statement on the connection's driver with the current parameters and
       * timeout.
       */
      @Override
      protected QueryResult getNormalizationOptions() throws Exception {
            // the driver that executes the request
            Connection3 io = connection.getDriver();

            // create the parser request
            PreparedHandle hnd = new PreparedHandle(
                    query, getFlags());

            // to read timeout
            int timeout = getTimeoutSeconds();

            // return options
            return io.execute(hnd, parameters, timeout);
      }

      @Override
      public boolean normalizeQuery() throws Exception {
            // we could perform an expression rewrite
            boolean rewrite = false;

            // Only a select is checked and normalized here; other commands go straight to criteria
            // handling and normalization.
            if (query.getSelect() != null) {
                  SelectChecker.check(query.getSelect());
            }

            // normalize the select expressions
            if (query.getSelect() != null) {
                  QueryNormalizer.normalizeColumnAliases(
                          query.getSelect().getColumnRefs());
            }

            // if want and can evaluate criteria
            if (!connection.isPassthrough()
                    && ClassCache.current.getFlag(ConfigKey.AllowEvaluateCriteria, true)
                    && query.getSelect() != null
                    && query.getSelect().getCriteria() != null
                    && query.getSelect().getCriteria().isConstant()) {
                  // get the criteria value
                  ColumnValue value = query.getSelect().getCriteria().getValue();

                  // if it is a false BOOL constant
                  if (value.getType() == DataType2.BOOLEAN && !value.getBoolean(true)) {
                        // A constant false criteria gives no rows, so the timeout is cut to 2
                        // seconds and the query is left unchanged.
                        timeoutSeconds = 2;
                  } // else if the criteria is always true
                  else if (value.equals(true)) {
                        // create a builder
                        SqlBuilder sb = SqlBuilder.create();

                        // include this query select
                        sb.setSelect((AbstractStatement) query.getSelect());

                        // reset the criteria
                        sb.setWhere((Expression) null);

                        // create a new statement to replace the old one
                        setQuery(SqlStatement.parse(sb.build()));

                        // set the rewrite status
                        rewrite = true;
                  }
            }

            // get a copy of the current statement
            AbstractStatement stmt1 = query.getParsed();

            // normalize the current query
            applyNormalization(query);

            // if there is changes
            if (stmt1 != query.getParsed()) {
                  // this is a parser result rewrite
                  rewrite = true;

                  // remove the cache on rewrite
                  clearCache();
            }

            // return
            return rewrite | super.normalizeQuery();
      }

      /**
       * Drops the column metadata read for the statement's tables, so that it is read again for
       * the rewritten statement.
       */
      protected void clearCache() {
            columnsByName = null;
      }

      @Override
      public void applyNormalization(SqlStatement query) {
            // before from the default normalizer
            super.applyNormalization(query);

            // Star expansion is off by default and needs a schema name; any failure is logged as a
            // warning and the query runs unexpanded.
            try {
                  // if want and client select can be rewrited
                  if (!connection.isPassthrough()
                          && ClassCache.current.getFlag(ConfigKey.ExpandAsteriskColumn, false)
                          && parserContext != null
                          && !StringUtil.isNullOrEmpty(parserContext.getSchemaName())) {
                        // rewrite all
                        SqlStatement per = StarExpander.expandStars(query, this);

                        // if there is a changes
                        if (!per.equals(query)) {
                              // replace the select for the cache
                              query.getParsed().setExpressions(per.getParsed().getExpressions());
                        }
                  }
            } catch (Exception ex) {
                  connection.log(MessageCatalog.format("Warning: {0}", new Object[]{StringUtil.describe(ex)}), 2);
            }
      }

}
