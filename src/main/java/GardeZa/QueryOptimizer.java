package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public final class QueryOptimizer {
	
	public static SqlText rewriteQuery(final ParsedStatement query, final AbstractDataStatement config) throws Exception {
		return QueryOptimizer.rewriteQueryWithTables(query, null, config);
	}

	/**
	 * Replaces star columns with explicit column references built from buildTableMap. A new
	 * SqlText is returned only when the root is a SelectQuery that hasNestedSelect accepts. In
	 * every other case the same query is returned, as SqlText.
	 */
	public static SqlText expandWildcards(final ParsedStatement query, final ResultCursor inputDataSource) throws Exception {
		if (query.getSelect() != null) {
			final ArrayList<NamedEntity> starCols = new ArrayList<NamedEntity>();
			final Hashtable<String, ColumnMetaDataList> knownTableRefs = buildTableMap(query.getSelect(), inputDataSource, starCols);
			
			// we only need to expand wildcards if the query is nested
			if (query.getSelect() != null && hasNestedSelect(query.getSelect())) {
				final ObjectStatement stmt = query.getSelect();
				// only a SelectQuery root is expanded
				if (stmt instanceof SelectQuery) {
					final SelectQuery select = (SelectQuery)stmt;
					final CloneableList fieldList = select.getFieldList();
					
					final CloneableList replacementFts = new CloneableList();
					for (int i = 0; i < fieldList.size(); i++) {
						final NamedEntity expr = (NamedEntity)fieldList.get(i);
						if (expr instanceof StarColumn) {
							// get the table that this wildcard refers to (if specified)
							TableRef starTable = expr.getParent();
							if (starTable != null) {
								// find this table in the table map and add its fields
								final String key = StringUtil2.toLower(starTable.displayName());
								if (knownTableRefs.containsKey(key)) {
									final ColumnMetaDataList targetTable = knownTableRefs.get(key);
									for (int j = 0; j < targetTable.getColumnCount(); j++) {
										final TypedFunctionItem replacement = new TypedFunctionItem(starTable, targetTable.getColumnName(j));
										replacementFts.add(replacement);
									}
								}
							} else {
								for (final NamedEntity starCol : starCols) {
									if (starCol instanceof StarColumn) {
										final StarColumn sc = (StarColumn)starCol;
										if (sc.getParent() == null)
											continue;
										final String key = sc.getParent().displayName().toLowerCase();
										final ColumnMetaDataList cv = knownTableRefs.get(key);
										// cv is taken directly from the map, so every qualified
										// star in starCols is expected to have an entry. Otherwise
										// cv is null here and the star is skipped.
										if (cv == null)
											continue;
										if (cv.getColumnCount() != 0) {
											final Column ci = cv.getColumn(0);
											// The table reference is rebuilt from the first
											// column's metadata. When a table has no columns,
											// starTable keeps its value from the previous
											// iteration, which may be null.
											starTable = new TableRef(ci.getCatalogName(), ci.getSchemaName(), ci.getTableName(), ci.getTableAlias());
										}
										for (int j = 0; j < cv.getColumnCount(); j++) {
											final TypedFunctionItem replacement = new TypedFunctionItem(starTable, cv.getColumnName(j));
											replacementFts.add(replacement);
										}
									}
								}
							}
						// anything other type of field should be left alone
						} else {
							replacementFts.add(expr);
						}
					}
					
					final SelectQuery replacement = new SelectQuery(replacementFts, select.getKeyInfo(),
						select.getFilter(), select.fetchRows(), select.getSortKeys(), select.isStreaming(), select.getReferences(),
						select.getTypeList(), select.isEmptyResult(), select.getLimitExpr(), select.getOffsetExpr(),
						select.isDistinct(), select.getOwner());

					// The ORDER BY spec is copied because the constructor does not take it. Without this, the
					// rebuilt query would lose it.
					replacement.setOrderSpec(select.getOrderSpec());
					return new SqlText(query.getListener(), replacement, query.isClosed());
				}
			}
		}
		
		// nothing was changed, just return the original query
		return SqlText.of(query);
	}
	
	public static SqlText rewriteQueryWithTables(final ParsedStatement query, final Hashtable<String, ColumnMetaDataList> resolvedTables, final AbstractDataStatement config) throws Exception {
		// only need to dig deeper if there's a nested query
		if (query.getSelect() != null && hasNestedSelect(query.getSelect())) {
			final ObjectStatement rewritten = rewriteSelect(query.getSelect(), resolvedTables, config);
			return new SqlText(query.getListener(), rewritten, query.isClosed());
		}
		
		// nothing was changed, just return the original query
		return SqlText.of(query);
	}
	
	
	/** true if the query is an empty query or contains a nested SELECT */
	private static boolean hasNestedSelect(final ObjectStatement query) {
		// empty queries always count as nested
		if (query.isEmptyQuery()) {
			return true;
		// normal queries
		} else {
			boolean ret = false;
			ret = QueryOptimizer.hasNestedTableRef(query.getFieldSpec());
			// Only a filter that is itself a subquery condition or a key pair is inspected.
			// Subqueries nested deeper inside other boolean expressions are not found.
			if (!ret)
				ret = QueryOptimizer.hasSubqueryRef(query.getFilter());
			return ret;
		}
	}
	
	/** true if the selected table or any of the joined tables has a nested SELECT */
	private static boolean hasNestedTableRef(final TableRef tbl) {
		// recursively walk the table reference to detect if any referenced objects
		// are nested queries
		boolean ret = false;
		if (tbl != null) {
			// check if this table reference is a nested select
			if (tbl.hasNestedRef())
				ret = QueryOptimizer.hasNestedSelect(tbl.getNestedRef());
			// if not, check if any of the joined tables are nested selects
			if (!ret) {
				TableRef target = tbl;
				// Follows the join chain one link at a time. Each recursive call walks the rest of
				// the chain too, so later joins are checked more than once.
				while (target.hasRowSource()) {
					target = target.getRowSource().getTable();
					ret = QueryOptimizer.hasNestedTableRef(target);
					if (ret)
						break;
				}
			}
		}
		return ret;
	}
	
	/** true if the filter condition contains a nested SELECT */
	private static boolean hasSubqueryRef(final BaseExpression filter) {
		boolean ret = false;
		if (filter instanceof WrapperNode) {
			ret = QueryOptimizer.hasNestedSelect(((WrapperNode)filter).getInner());
		} else if (filter instanceof ReferenceNode) {
			ret = QueryOptimizer.hasNestedSelect(((ReferenceNode)filter).getTarget());
		}
		return ret;
	}

	/**
	 * Records, in nestedTables and nestedTableOrder, the columns each table reference exposes
	 * under its lower-cased alias. It returns a table reference whose nested select and join chain
	 * have been rewritten.
	 */
	private static TableRef rewriteTableRef(final TableRef table, Hashtable<String, ColumnMetaDataList> resolvedTables, final AbstractDataStatement config, final Hashtable<String, CloneableList<NamedEntity>> nestedTables, final List<String> nestedTableOrder) throws Exception {
		// an input table reference can reference multiple types of objects:
		// 1. it can be a nested select query
		// 2. it can be a standard table
		// 3. it can be multiple tables, connected with joins
		// each of the cases must properly handle referenced tables above (including
		// when a wildcard is used which refers to a nested select), and this
		// function must return the necessary references
		TableRef curTable = table;
		
		if (curTable.hasNestedRef()) {
			final AbstractRowSource nestedRef = (AbstractRowSource)rewriteSelect(curTable.getNestedRef(), resolvedTables, config);
			// The alias, not the name, is the key, because outer star columns qualify a nested
			// select by its alias.
			final String rootTbl = StringUtil2.toLower(table.getAlias());
			
			// save this nested select
			final CloneableList currentNestedClauses = new CloneableList<NamedEntity>();
			
			// determine the nested fields and save them for later
			final CloneableList<NamedEntity> nestedFields = nestedRef.getFieldList();
			for (final NamedEntity field : nestedFields) {
				final TableRef newRef = new TableRef(curTable.getAlias());
				final TypedFunctionItem intrf = new TypedFunctionItem(newRef, field.getColumnName());
				currentNestedClauses.add(intrf);
			}
			
			// save this translation
			nestedTableOrder.add(rootTbl);
			// put replaces any earlier entry under the same alias, but nestedTableOrder still
			// gains a second entry for it.
			nestedTables.put(rootTbl, currentNestedClauses);
			
			// replace this with the original nested query
			curTable = new TableRef(table.getCatalog(), table.getSchema(),
				table.getName(), table.getAlias(), table.getRowSource(), table.getParent(), nestedRef, table.getOwner());
			
		} else if (curTable.hasParent()) {
			// collect the nested references of the parent table; the rewritten parent is not kept
			QueryOptimizer.rewriteTableRef(curTable.getParent(), resolvedTables, config, nestedTables, nestedTableOrder);
			
		} else {
			// standard table, can reference preceding nested table if wildcard is used
			final String curName = StringUtil2.toLower(curTable.getName());
			if (null == resolvedTables && config != null)
				resolvedTables = config.getColumnMetadata();
			
			// The statement's table definitions are kept under the table's alias.
			final String curKey = resolvedTables != null && !resolvedTables.containsKey(curName) ? StringUtil2.toLower(curTable.getAlias()) : curName;
			if (resolvedTables != null && resolvedTables.containsKey(curKey)) {
				final ColumnMetaDataList colCache = resolvedTables.get(curKey);
				// add each of these columns
				final CloneableList nestedClauses = new CloneableList();
				for (int i = 0; i < colCache.getColumnCount(); i++) {
					String newName = colCache.getColumn(i).getProperty("InternalTableName");
					// don't reference pseudo columns if they are not specified!
					if (!StringUtil2.equalsIgnoreCase(colCache.getColumn(i).getProperty("IsPseudoColumn"), "true")) {
						// determine the internal name of the column
						if (StringUtil2.isNullOrEmpty(newName))
							newName = colCache.getTableName(i);
						// The column reference always uses the current table name, or its alias
						// when one is present. The internal table name only affects this check.
						if (!StringUtil2.equalsIgnoreCase(newName, curName))
							newName = curName;
						if (curTable.isAliased())
							newName = curTable.getAlias();
						final TableRef newRef = new TableRef(newName);
						nestedClauses.add(new TypedFunctionItem(newRef, colCache.getColumnName(i)));
					}
				}
				
				nestedTableOrder.add(StringUtil2.toLower(table.getAlias()));
				nestedTables.put(StringUtil2.toLower(table.getAlias()), nestedClauses);
			}
		}
		
		// see if this table reference is joined to any other source
		// (we will recursively determine if any of the joined items are themselves joins)
		if (table.hasRowSource()) {
			final JoinRef oldRowSource = table.getRowSource();
			final TableRef nestedTable = oldRowSource.getTable();
			// check if the nested table or table reference makes table references which
			// must be handled for this table
			final Hashtable<String, CloneableList<NamedEntity>> nestedRefTables = new Hashtable<String, CloneableList<NamedEntity>>();
			final ArrayList<String> nestedRefTableOrder = new ArrayList<String>();
			// The joined chain collects into its own maps so it can be merged below without
			// overwriting entries this table already registered.
			final TableRef newNestedTable = rewriteTableRef(nestedTable, resolvedTables, config, nestedRefTables, nestedRefTableOrder);
			
			// recreate the join clause with any nested references
			final JoinRef newRowSource = new JoinRef(oldRowSource.getJoinType(), newNestedTable, oldRowSource.getCondition(), oldRowSource.getUsing(), oldRowSource.getFlags());
			// recreate the original table reference wrapper
			curTable = new TableRef(curTable.getCatalog(), curTable.getSchema(), curTable.getName(), curTable.getAlias(),
				newRowSource, curTable.getParent(), curTable.getNestedRef(),
				curTable.getOwner());
			
			// are there any nested references?
			if (nestedRefTables.size() > 0) {
				for (final String nestedTableName : nestedRefTableOrder) {
					final CloneableList nestedFields = nestedRefTables.get(nestedTableName);
					
					// add this new field
					if (!nestedTables.containsKey(nestedTableName)) {
						nestedTables.put(nestedTableName, nestedFields);
						nestedTableOrder.add(nestedTableName);
					}
				}
			}
		}
		
		return curTable;
	}
	
	/**
	 * Rewrites the query, replacing any wildcard fields that make use of a nested select
	 * with the value of the subquery field list. Returns a new instance of the select query.
	 */
	private static ObjectStatement rewriteSelect(final ObjectStatement query, final Hashtable<String, ColumnMetaDataList> inputResolvedTables, final AbstractDataStatement config) throws Exception {
		if (query instanceof SelectQuery && hasNestedSelect(query)) {
			// collect the parts of the existing select to build a new one
			final SelectQuery oldSelect = (SelectQuery)query;
			final CloneableList fieldList = oldSelect.getFieldList();
			final BaseExpression keyInfo = oldSelect.getKeyInfo();
			final BaseExpression filter = oldSelect.getFilter();
			final CloneableList fetchRows = oldSelect.fetchRows();
			final CloneableList sortKeys = oldSelect.getSortKeys();
			final CloneableList tableClauses = oldSelect.getReferences();
			final CloneableList hints = oldSelect.getTypeList();
			final boolean isEmptyQuery = oldSelect.isEmptyResult();
			final AbstractItem limitExpr = oldSelect.getLimitExpr();
			final AbstractItem offsetExpr = oldSelect.getOffsetExpr();
			
			final CloneableList outputFieldList = new CloneableList();
			final CloneableList tableRefs = new CloneableList();
			
			// fall back to the configured tables
			Hashtable<String, ColumnMetaDataList> resolvedTables = inputResolvedTables;
			if (null == resolvedTables && config != null)
				resolvedTables = config.getColumnMetadata();
			
			// if there are no tables, just return the input select
			if (resolvedTables == null || resolvedTables.size() <= 0)
				return query;
			
			final Hashtable<String, CloneableList<NamedEntity>> mappedResTables = new Hashtable<String, CloneableList<NamedEntity>>();
			final ArrayList<String> mappedResTableOrder = new ArrayList<String>();
			
			// re-write the main table reference, along with any column names which reference a nested select
			// (this includes if a table being joined is actually a nested select, or if the fieldList uses
			// a wildcard)
			for (final TableRef curTbl : (CloneableList<TableRef>) tableClauses) {
				final TableRef newTbl = rewriteTableRef(curTbl, resolvedTables, config, mappedResTables, mappedResTableOrder);
				tableRefs.add(newTbl);
			}
			
			// replace any wildcard table returns with actual column names (including any nested selects)
			for (int i = 0; i < fieldList.size(); i++) {
				final NamedEntity field = (NamedEntity)fieldList.get(i);
				if (field instanceof StarColumn) {
					// get the table that this wildcard refers to (if specified)
					final TableRef starTable = field.getParent();
					if (starTable != null) {
						// find this table in the table map and add its fields
						String starTableName = StringUtil2.toLower(starTable.getAlias());
						// The star may name a table rather than its alias, so the alias is
						// resolved through the statement. findTable is expected to succeed here,
						// since its result is dereferenced without a null check.
						if (!mappedResTables.containsKey(starTableName)) {
							final TableRef cntTbl = query.findFieldSpec(starTableName);
							starTableName = StringUtil2.toLower(cntTbl.getAlias());
						}
						if (mappedResTables.containsKey(starTableName)) {
							final CloneableList<NamedEntity> nestedTblFields = mappedResTables.get(starTableName);
							for (final NamedEntity newField : nestedTblFields)
								outputFieldList.add(newField);
						}
					} else {
						// insert all fields from all resolved tables here
						if (mappedResTables.size() > 0) {
							// mappedResTableOrder keeps the columns of an unqualified star in
							// table order. Hashtable iteration order would scramble them.
							for (final String starTableName : mappedResTableOrder) {
								final CloneableList<NamedEntity> nestedTableFields = mappedResTables.get(starTableName);
								for (final NamedEntity newField : nestedTableFields)
									outputFieldList.add(newField);
							}
						}
					}
				} else {
					// anything else should be left alone from outputFieldList
					outputFieldList.add(field);
				}
			}
			
			// finally, rewrite a nested select inside the WHERE clause
			BaseExpression newFilter = filter;
			// check the filter in case it is a nested reference
			if (filter instanceof WrapperNode)
			{
				final WrapperNode nestedSelect = (WrapperNode)filter;
				newFilter = new WrapperNode(// this nested query might also have a nested reference
					(AbstractRowSource)QueryOptimizer.rewriteSelect(nestedSelect.getInner(), resolvedTables, config));
			}
			else if (filter instanceof ReferenceNode)
			{
				// only the right side of the key pair is rewritten
				final ReferenceNode kf = (ReferenceNode)filter;
				newFilter = new ReferenceNode(kf.getLeft(), (AbstractRowSource)QueryOptimizer.rewriteSelect(kf.getTarget(), resolvedTables, config),
					kf.isCyclic(), kf.getOperator());
			}
			
			final SelectQuery newQuery = new SelectQuery(outputFieldList, keyInfo, newFilter, fetchRows,
				sortKeys, oldSelect.isStreaming(), tableRefs, hints, isEmptyQuery, limitExpr, offsetExpr,
				oldSelect.isDistinct(), oldSelect.getOwner());
			newQuery.setOrderSpec(oldSelect.getOrderSpec());
			return newQuery;
			
		} else if (query instanceof ChainedFilter && hasNestedSelect(query)) {
			final ChainedFilter oldQuery = (ChainedFilter)query;
			// Both branches receive the caller's original table map, not the configured fallback,
			// so each branch resolves its own fallback.
			final ObjectStatement firstSelect = QueryOptimizer.rewriteSelect(oldQuery.getFirst(), inputResolvedTables, config);
			final ObjectStatement secondSelect = QueryOptimizer.rewriteSelect(oldQuery.getSecond(), inputResolvedTables, config);
			final ChainedFilter newQuery = new ChainedFilter((AbstractRowSource)firstSelect, oldQuery.getOwner());
			newQuery.setContext(oldQuery.getContext());
			newQuery.setSecond((AbstractRowSource)secondSelect);
			return newQuery;
			
		} else
			return query;
	}
	
	/**
	 * Builds a map from lower-cased table name to that table's columns for an empty query, using
	 * the column rows returned by inputDataSource. updatedStarCols receives the field list with
	 * unqualified stars expanded per table. For a non-empty or null statement, the map is empty
	 * and updatedStarCols is left untouched.
	 */
	public static Hashtable<String, ColumnMetaDataList> buildTableMap(final ObjectStatement selStmt, final ResultCursor inputDataSource, final ArrayList<NamedEntity> updatedStarCols) throws Exception {
		final Hashtable<String, ColumnMetaDataList> resolvedTables = new Hashtable<String, ColumnMetaDataList>();
		if (selStmt == null)
			return resolvedTables;
		
		// only empty queries are mapped
		if (!selStmt.isEmptyQuery())
			return resolvedTables;
		
		// the data source for an empty query will return a list of columns and their internal table mappings
		int nextStartingMap = 0;
		final Column[] tableRecords = inputDataSource.getRows();
		for (final NamedEntity field : selStmt.getFieldList()) {
			if (field instanceof StarColumn) {
				if (((StarColumn)field).getParent() == null) {
					// An unqualified star is split into one qualified star for the main table and
					// one for each joined table, in join order. For example, SELECT * FROM a JOIN
					// b becomes a.*, b.*.
					updatedStarCols.add(new StarColumn((TableRef)selStmt.getFieldSpec().clone()));
					if (!selStmt.getJoinClauses().isEmpty()) {
						for (final JoinRef jc : selStmt.getJoinClauses())
							updatedStarCols.add(new StarColumn((TableRef)jc.getTable().clone()));
					}
				} else {
					updatedStarCols.add(field);
				}
			} else {
				updatedStarCols.add(field);
			}
		}
		
		for (NamedEntity field : updatedStarCols) {
			if (field instanceof StarColumn)
			{
				final ColumnMetaDataList currentTable = new ColumnMetaDataList();
				String currentTableName = null;
				
				// process fields until the table changes
				String pivotTableName = null;
				boolean useIntName = false;
				int i = nextStartingMap;
				// Walks the flat column rows from where the previous star column stopped, so each
				// star column takes the next contiguous run of rows. This relies on the rows being
				// ordered the same way as the entries in updatedStarCols.
				for (; i < tableRecords.length; i++) {
					final Column curRec = tableRecords[i];
					String fieldName = curRec.getTableName();
					final String tableName = curRec.getProperty("InternalTableName");
					
					// skip over any fields whose name is not set
					if (fieldName == null && tableName == null)
					{
						// A row with neither a table name nor an internal table name moves the
						// start forward. This keeps the pivot check at i == nextStartingMap aimed
						// at the first named row.
						nextStartingMap++;
						continue;
					}
					
					// determine the pivot field and table
					if (i == nextStartingMap) {
						// if the table is specified and does not match the table specified, then stop
						if (field.getParent() != null) {
							// When the star is qualified, its table name may match either the
							// visible table name or the internal one. The internal name is
							// preferred when it matches, and later rows are then compared by
							// internal name too.
							useIntName = namesMatch(field.getParent().getName(), tableName);
							// If the first row belongs to a different table, the loop breaks with
							// currentTableName still null. Nothing is recorded for this star, and
							// nextStartingMap stays where it was.
							if (!StringUtil2.equalsIgnoreCase(field.getParent().getName(), fieldName) && !useIntName)
								break;
						}
						
						// determine which field name to use
						pivotTableName = useIntName ? tableName : fieldName;
						currentTableName = pivotTableName;
	
					} else {
						// stop at the first row of a different table
						if (useIntName)
							fieldName = tableName;
						if (!namesMatch(pivotTableName, fieldName))
							break;
						
						// stop once a column repeats
						currentTable.invalidateIndex();
						// A repeated column name ends the run even when the table name is
						// unchanged. Two adjacent stars over the same table, as in SELECT a.*,
						// a.*, then each get their own run instead of one run swallowing both.
						if (currentTable.containsColumn(curRec.getColumnName()))
							break;
					}
					
					// add this field
					currentTable.addColumn(curRec);
				}
				// The key is normalised to the display name of the matching table in the statement
				// when one exists. This lets expandWildcards look it up with displayName().
				final TableRef starTable = selStmt.findFieldSpec(currentTableName);
				if (starTable != null)
					currentTableName = starTable.displayName();
				if (!StringUtil2.isNullOrEmpty(currentTableName)) {
					final String lowercaseTable = currentTableName.toLowerCase();
					// never replace the first entry for a table!
					if (!resolvedTables.containsKey(lowercaseTable))
						resolvedTables.put(lowercaseTable, currentTable);
				}
				// The next star column starts at the row that ended this run. Non-star fields
				// advance by one, on the assumption that each takes exactly one row.
				nextStartingMap = i;
			} else {
				nextStartingMap++;
			}
		}
		return resolvedTables;
	}

	/**
	 * Case-insensitive comparison in which two nulls match each other, but null never matches a
	 * non-null name.
	 */
	private static boolean namesMatch(final String n1, final String n2) {
		if (n1 == null) {
			return (n2 == n1);
		} else {
			return n1.equalsIgnoreCase(n2);
		}
	}
}
