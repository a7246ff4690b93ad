/*
 * Rewrites SELECT statements so that star wildcards become explicit column references. expandStars
 * and expandStarsFromTables use a map from table name to column set, either supplied or taken from
 * the BaseStatement, and walk FROM entries, joins, derived tables and WHERE subqueries through
 * expandQuery and expandReference. expandStarsWithSchema instead uses the column metadata of a
 * QueryResult, which buildTableMap cuts into per-table runs. needsExpansion gates both paths, and
 * a GroupedQuery is changed in place while the enclosing SqlStatement is rebuilt around it.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public final class StarExpander
{
	public static SqlStatement expandStars(SqlStatement sqlstatement, BaseStatement baseStatement)
		throws Exception {
		// Passing a null map makes expandQuery fetch one from baseStatement when it needs one.
		return expandStarsFromTables(sqlstatement, null, baseStatement);
	}

	public static SqlStatement expand(SqlStatement sqlstatement, BaseStatement baseStatement) throws Exception { return expandStars(sqlstatement, baseStatement); }

	public static SqlStatement expandStarsWithSchema(SqlStatement sqlstatement, QueryResult queryResult)
		throws Exception {
		if(sqlstatement.getSelect() != null) {
			ArrayList arraylist = new ArrayList();
			// arraylist receives the select list with each bare star split into one qualified star
			// per source table, and the map holds the matching column run for each table.
			Hashtable hashtable = buildTableMap(sqlstatement.getSelect(), queryResult, arraylist);
			if(sqlstatement.getSelect() != null && needsExpansion(sqlstatement.getSelect())) {
				AbstractSelectQuery selectQuery = sqlstatement.getSelect();
				if(selectQuery instanceof GroupedQuery) {
					ExpressionList columns = ((GroupedQuery)selectQuery).getColumns();
					ExpressionList ExpressionList1 = new ExpressionList();
					for(int i = 0; i < columns.size(); i++) {
						QualifiedObject column = (QualifiedObject)columns.get(i);
						if(column instanceof WildcardName) {
							SqlIdentifier SqlIdentifier1 = column.getTable();
							if(SqlIdentifier1 != null) {
								// A qualified star takes its columns from the run recorded under
								// its table's reference name; with no such run it adds nothing.
								String s = StringUtil.normalizeKey(SqlIdentifier1.getReferenceName());
								if(hashtable.containsKey(s)) {
									ColumnSet2 preparedcolumnset = (ColumnSet2) hashtable.get(s);
									for(int k = 0; k < preparedcolumnset.size(); k++)
										ExpressionList1.add(new ColumnRef4(SqlIdentifier1, preparedcolumnset.getColumnName(k)));
	
								}
							} else {
								// A bare star is replaced by the runs of every qualified star in
								// the split list, in select-list order.
								for(Iterator iterator = arraylist.iterator(); iterator.hasNext();) {
									QualifiedObject listedColumn = (QualifiedObject)iterator.next();
									if((listedColumn instanceof WildcardName) && listedColumn.getTable() != null) {
										// The table map is keyed by lower-cased names.
										ColumnSet2 preparedcolumnset1 = (ColumnSet2) hashtable.get(listedColumn.getTable().getReferenceName().toLowerCase());
										// A star without an entry in the map is skipped.
										if(preparedcolumnset1 == null)
											continue;
										if(preparedcolumnset1.size() != 0) {
											// Generated references are qualified from the run's
											// first column metadata; an empty run adds nothing and
											// leaves the previous qualifier in place.
											ColumnInfo2 columnmetadata1 = preparedcolumnset1.get(0);
											SqlIdentifier1 = new SqlIdentifier(columnmetadata1.getCatalogName(), columnmetadata1.getSchemaName(), columnmetadata1.getTableName(), columnmetadata1.getTableAlias());
										}
										for(int l = 0; l < preparedcolumnset1.size(); l++)
											ExpressionList1.add(new ColumnRef4(SqlIdentifier1, preparedcolumnset1.getColumnName(l)));
	
									}
								}
	
							}
						} else {
							// Columns that are not stars pass through unchanged.
							ExpressionList1.add(column);
						}
					}
	
					// The query object is modified in place, and only the statement around it is
					// new.
					selectQuery.setColumns(ExpressionList1);
					return new SqlStatement(sqlstatement.getHead(), selectQuery, sqlstatement.getTail());
				}
			}
		}
		return sqlstatement;
	}

	public static SqlStatement expandStarsFromTables(SqlStatement sqlstatement, Hashtable<String,ColumnSet2> hashtable, BaseStatement baseStatement)
		throws Exception {
		// A statement with nothing to expand is returned as the same object.
		if(sqlstatement.getSelect() != null && needsExpansion(sqlstatement.getSelect())) {
			AbstractSelectQuery selectQuery = expandQuery(sqlstatement.getSelect(), hashtable, baseStatement);
			return new SqlStatement(sqlstatement.getHead(), selectQuery, sqlstatement.getTail());
		}
		return sqlstatement;
	}

	private static boolean needsExpansion(AbstractSelectQuery selectQuery) {
		boolean flag;
		// Any query whose isEncrypted is true needs expansion; otherwise it is needed only when a
		// derived table in the FROM chain or a subquery in WHERE needs it, so the test recurses
		// through nested queries.
		if(selectQuery.isEncrypted()) {
			flag = true;
		} else {
			flag = hasNestedStar(selectQuery.getFromTable());
			if(!flag)
				flag = hasStarInExpression(selectQuery.getWhere());
		}
		return flag;
	}

	private static boolean hasNestedStar(SqlIdentifier SqlIdentifier1)
	{
		boolean flag = false;
		if(SqlIdentifier1 != null) {
			// A derived table is checked first, then each table along the join chain, stopping at
			// the first hit.
			if(SqlIdentifier1.isSubquery())
				flag = needsExpansion(SqlIdentifier1.getSubquery());
			if(!flag) {
				while(SqlIdentifier1.hasJoin()) {
					SqlIdentifier joinedTable = SqlIdentifier1.getJoin().getTable();
					flag = hasNestedStar(joinedTable);
					if(flag)
						return flag;
					SqlIdentifier1 = joinedTable;
				}
	
			}
		}
		return flag;
	}

	private static boolean hasStarInExpression(Expression TableSource1)
	{
		boolean flag = false;
		// Only WHERE clauses of these two kinds carry a subquery to inspect; any other expression,
		// or null, gives false.
		if(TableSource1 instanceof WrapperValue)
			flag = needsExpansion(((WrapperValue)TableSource1).getQuery());
		else
		if(TableSource1 instanceof ProtocolRecord)
			flag = needsExpansion(((ProtocolRecord)TableSource1).getQuery());
		return flag;
	}

	/**
	 * Returns the reference, rebuilt when its derived table or join changed, and records the
	 * columns each source contributes in hashtable2 under its normalized alias; arraylist keeps
	 * the order sources were met so a bare star can list them in FROM order.
	 */
	private static SqlIdentifier expandReference(SqlIdentifier SqlIdentifier1, Hashtable<String,ColumnSet2> hashtable, BaseStatement baseStatement, Hashtable<String,ExpressionList<QualifiedObject>> hashtable2, List<String> arraylist)
		throws Exception {
		SqlIdentifier SqlIdentifier2 = SqlIdentifier1;
		if(SqlIdentifier1.isSubquery()) {
			// The derived table is expanded first, so its own stars are resolved before its
			// columns are read; each outer column is then that name qualified by the derived
			// table's alias.
			AbstractSelectQuery selectQuery = expandQuery(SqlIdentifier1.getSubquery(), hashtable, baseStatement);
			String s = StringUtil.normalizeKey(SqlIdentifier1.getAlias());
			ExpressionList ExpressionList2 = new ExpressionList();
			for(QualifiedObject column : selectQuery.getColumns()) {
				SqlIdentifier aliasTable = new SqlIdentifier(SqlIdentifier2.getAlias());
				ExpressionList2.add(new ColumnRef4(aliasTable, column.getName()));
			}

			arraylist.add(s);
			hashtable2.put(s, ExpressionList2);
			// The reference is rebuilt with the expanded subquery in place of the original.
			SqlIdentifier2 = new SqlIdentifier(SqlIdentifier1.getCatalog(), SqlIdentifier1.getSchemaName(), SqlIdentifier1.getTableName(), SqlIdentifier1.getAlias(), SqlIdentifier1.getJoin(), SqlIdentifier1.getNested(), selectQuery, SqlIdentifier1.getSource());
		} else
		if(SqlIdentifier1.isNested()) {
			// For a nested entry only the inner columns are recorded; the outer identifier is what
			// gets returned.
			expandReference(SqlIdentifier1.getNested(), hashtable, baseStatement, hashtable2, arraylist);
		} else
		{
			String s1 = StringUtil.normalizeKey(SqlIdentifier1.getTableName());
			// The map is taken from baseStatement only when none was passed.
			if(null == hashtable && baseStatement != null)
				hashtable = baseStatement.getTableColumns();
			if(hashtable != null && hashtable.containsKey(s1)) {
				ColumnSet2 preparedcolumnset = hashtable.get(s1);
				ExpressionList ExpressionList1 = new ExpressionList();
				for(int i = 0; i < preparedcolumnset.size(); i++) {
					String s3 = preparedcolumnset.getProperty(i, "InternalTableName");
					// Pseudo columns are left out of a star's expansion.
					if(!StringUtil.equalsIgnoreCase(preparedcolumnset.getProperty(i, "IsPseudoColumn"), "true")) {
						// The qualifier is the column's internal table name, else its table name;
						// a name not matching the referenced table becomes that table's name, and
						// an alias overrides both, so table orders aliased o yields o.id.
						if(StringUtil.isNullOrEmpty(s3))
							s3 = preparedcolumnset.getTableName(i);
						if(!StringUtil.equalsIgnoreCase(s3, s1))
							s3 = s1;
						if(SqlIdentifier1.hasAlias())
							s3 = SqlIdentifier1.getAlias();
						ExpressionList1.add(new ColumnRef4(new SqlIdentifier(s3), preparedcolumnset.getColumnName(i)));
					}
				}
	
				// Entries are keyed by the normalized alias and listed in the order the tables
				// were met.
				arraylist.add(StringUtil.normalizeKey(SqlIdentifier1.getAlias()));
				hashtable2.put(StringUtil.normalizeKey(SqlIdentifier1.getAlias()), ExpressionList1);
			}
		}
		if(SqlIdentifier1.hasJoin()) {
			Constraint join = SqlIdentifier1.getJoin();
			SqlIdentifier SqlIdentifier4 = join.getTable();
			// The joined table is expanded into its own map and list and then merged in after the
			// outer entries; on a duplicate key the entry already recorded stays.
			Hashtable hashtable1 = new Hashtable();
			ArrayList arraylist1 = new ArrayList();
			SqlIdentifier SqlIdentifier5 = expandReference(SqlIdentifier4, hashtable, baseStatement, hashtable1, arraylist1);
			Constraint expandedJoin = new Constraint(join.getJoinType(), SqlIdentifier5, join.getCondition(), join.getJoinOption(), join.getHints());
			// The reference is rebuilt around a join that points at the expanded table.
			SqlIdentifier2 = new SqlIdentifier(SqlIdentifier2.getCatalog(), SqlIdentifier2.getSchemaName(), SqlIdentifier2.getTableName(), SqlIdentifier2.getAlias(), expandedJoin, SqlIdentifier2.getNested(), SqlIdentifier2.getSubquery(), SqlIdentifier2.getSource());
			if(hashtable1.size() > 0) {
				for(Iterator iterator1 = arraylist1.iterator(); iterator1.hasNext();) {
					String s2 = (String)iterator1.next();
					ExpressionList ExpressionList3 = (ExpressionList)hashtable1.get(s2);
					if(!hashtable2.containsKey(s2)) {
						hashtable2.put(s2, ExpressionList3);
						arraylist.add(s2);
					}
				}
	
			}
		}
		return SqlIdentifier2;
	}

	private static AbstractSelectQuery expandQuery(AbstractSelectQuery selectQuery, Hashtable<String,ColumnSet2> hashtable, BaseStatement baseStatement)
		throws Exception {
		// Only a GroupedQuery needing expansion is rewritten here; a ChainedSource is handled
		// below, and anything else returns unchanged.
		if((selectQuery instanceof GroupedQuery) && needsExpansion(selectQuery)) {
			GroupedQuery groupedQuery = (GroupedQuery)selectQuery;
			ExpressionList ExpressionList1 = groupedQuery.getColumns();
			Expression TableSource1 = groupedQuery.getFilter();
			Expression TableSource3 = groupedQuery.getWhere();
			ExpressionList ExpressionList4 = groupedQuery.getGroupBy();
			ExpressionList ExpressionList5 = groupedQuery.getOrderBy();
			ExpressionList ExpressionList6 = groupedQuery.getTables();
			groupedQuery.getHaving();
			groupedQuery.getLimit();
			groupedQuery.getOffset();
			groupedQuery.isForUpdate();
			ExpressionList ExpressionList7 = new ExpressionList();
			ExpressionList ExpressionList9 = new ExpressionList();
			Hashtable hashtable1 = new Hashtable();
			ArrayList arraylist = new ArrayList();
			if(hashtable == null && baseStatement != null)
				hashtable = baseStatement.getTableColumns();
			// With no table map, or an empty one, the query is returned unchanged.
			if(hashtable != null && hashtable.size() > 0) {
				// FROM entries are expanded first because that fills hashtable1 and arraylist,
				// which the star loop below reads.
				for(SqlIdentifier SqlIdentifier1 : (ExpressionList<SqlIdentifier>) ExpressionList6)
					ExpressionList9.add(expandReference(SqlIdentifier1, hashtable, baseStatement, hashtable1, arraylist));

				for(int i = 0; i < ExpressionList1.size(); i++) {
					QualifiedObject column = (QualifiedObject)ExpressionList1.get(i);
					if(column instanceof WildcardName) {
						SqlIdentifier SqlIdentifier2 = column.getTable();
						if(SqlIdentifier2 != null) {
							// A qualified star is looked up by its alias; when no entry has that
							// key, findTable resolves the name and the alias of the table it finds
							// is tried instead.
							String s = StringUtil.normalizeKey(SqlIdentifier2.getAlias());
							if(!hashtable1.containsKey(s)) {
								SqlIdentifier SqlIdentifier4 = selectQuery.findTable(s);
								s = StringUtil.normalizeKey(SqlIdentifier4.getAlias());
							}
							if(hashtable1.containsKey(s)) {
								for(QualifiedObject expandedColumn : (ExpressionList<QualifiedObject>) hashtable1.get(s))
									ExpressionList7.add(expandedColumn);
							}
						} else
						if(hashtable1.size() > 0) {
							for(Iterator iterator3 = arraylist.iterator(); iterator3.hasNext();) {
								String s1 = (String)iterator3.next();
								for(QualifiedObject expandedColumn : (ExpressionList<QualifiedObject>) hashtable1.get(s1))
									ExpressionList7.add(expandedColumn);
							}

						}
					} else {
						ExpressionList7.add(column);
					}
				}
	
				// A subquery in WHERE is expanded recursively and wrapped again in the same kind
				// of expression.
				if(TableSource3 instanceof WrapperValue) {
					WrapperValue wrapper = (WrapperValue) TableSource3;
					TableSource3 = new WrapperValue(expandQuery(wrapper.getQuery(), hashtable, baseStatement));
				} else
				if(TableSource3 instanceof ProtocolRecord) {
					ProtocolRecord record = (ProtocolRecord) TableSource3;
					TableSource3 = new ProtocolRecord(record.getTarget(), expandQuery(record.getQuery(), hashtable, baseStatement), record.isCyclic(), record.getOperator());
				}
				// Results are written back into the same query object; filter, GROUP BY and ORDER
				// BY are set back to the values read above.
				groupedQuery.setColumns(ExpressionList7);
				groupedQuery.setFilter(TableSource1);
				groupedQuery.setWhere(TableSource3);
				groupedQuery.setGroupBy(ExpressionList4);
				groupedQuery.setOrderBy(ExpressionList5);
				groupedQuery.setTables(ExpressionList9);
				return groupedQuery;
			} else {
				return selectQuery;
			}
		}
		if(!(selectQuery instanceof ChainedSource) || !needsExpansion(selectQuery)) {
			return selectQuery;
		} else {
			ChainedSource ChainedSource1 = (ChainedSource)selectQuery;
			// Both sides of a chained query are expanded separately and joined again with the
			// original operator and set operator.
			AbstractSelectQuery SelectQueryDef2 = expandQuery(ChainedSource1.getFirst(), hashtable, baseStatement);
			AbstractSelectQuery SelectQueryDef3 = expandQuery(ChainedSource1.getSecond(), hashtable, baseStatement);
			ChainedSource ChainedSource2 = new ChainedSource(SelectQueryDef2, ChainedSource1.getOperator());
			ChainedSource2.setContext(ChainedSource1.getSetOperator());
			ChainedSource2.setSecond(SelectQueryDef3);
			return ChainedSource2;
		}
	}

	/**
	 * Maps lower-cased table reference names to the run of consecutive result columns each star
	 * covers; an absent query, or one whose isEncrypted is false, yields an empty map and leaves
	 * arraylist untouched.
	 */
	public static Hashtable<String,ColumnSet2> buildTableMap(AbstractSelectQuery selectQuery, QueryResult QueryResult1, ArrayList<QualifiedObject> arraylist)
		throws Exception {
		Hashtable hashtable = new Hashtable();
		if(selectQuery == null)
			return hashtable;
		if(!selectQuery.isEncrypted()) {
			return hashtable;
		} else {
			int i = 0;
			// i is the position in the result metadata at which the next select item starts.
			ColumnInfo2 aColumnMetaData[] = QueryResult1.getColumns();
			// a bare star is replaced by one qualified star per source table
			for(QualifiedObject column : selectQuery.getColumns()) {
				if(column instanceof WildcardName) {
					if(((WildcardName)column).getTable() == null) {
						arraylist.add(new WildcardName((SqlIdentifier)selectQuery.getFromTable().clone()));
						if(selectQuery.hasJoins()) {
							for(Constraint join : selectQuery.getJoins())
								arraylist.add(new WildcardName((SqlIdentifier)join.getTable().clone()));
						}
						continue;
					}
					arraylist.add(column);
					continue;
				}
				arraylist.add(column);
			}

			// Walks the split list against the metadata, where an item that is not a star takes
			// one column and a star takes a run; for SELECT * FROM a JOIN b with metadata a.x,
			// a.y, b.x, the stars a.* and b.* take runs x, y and x, keyed a and b, and i ends at
			// 3.
			for(QualifiedObject column : arraylist) {
				if(column instanceof WildcardName) {
					ColumnSet2 preparedcolumnset = new ColumnSet2();
					String s = null;
					boolean flag = false;
					int j = i;
					for(; j < aColumnMetaData.length; j++) {
						ColumnInfo2 columnmetadata = aColumnMetaData[j];
						String s1 = columnmetadata.getTableName();
						String s2 = columnmetadata.getProperty("InternalTableName");
						// Columns with no table name at all are skipped and push the start
						// forward.
						if(s1 == null && s2 == null) {
							i++;
							continue;
						}
						// The first named column sets the run's table, and flag records whether it
						// matched by internal name so later columns are compared the same way; a
						// qualified star matching neither name gets an empty run.
						if(j == i) {
							if(column.getTable() != null) {
								flag = namesEqual(column.getTable().getTableName(), s2);
								if(!StringUtil.equalsIgnoreCase(column.getTable().getTableName(), s1) && !flag)
									break;
							}
							s = flag ? s2 : s1;
						} else {
							if(flag)
								s1 = s2;
							// The run ends at a column of another table or at a column name
							// already in the run.
							if(!namesEqual(s, s1))
								break;
							preparedcolumnset.getColumnNames();
							if(preparedcolumnset.containsColumn(columnmetadata.getColumnName()))
								break;
						}
						preparedcolumnset.add(columnmetadata);
					}
	
					// A run is kept under the name its star's own table goes by, so the two sides of a
					// self-join, which share a table name, stay apart.
					SqlIdentifier SqlIdentifier1 = s != null && column.getTable() != null ? column.getTable() : selectQuery.findTable(s);
					if(SqlIdentifier1 != null)
						s = SqlIdentifier1.getReferenceName();
					if(!StringUtil.isNullOrEmpty(s)) {
						String s3 = s.toLowerCase();
						// Only the first run recorded for a name is kept.
						if(!hashtable.containsKey(s3))
							hashtable.put(s3, preparedcolumnset);
					}
					// The next item starts where this run stopped.
					i = j;
				} else {
					i++;
				}
			}
	
			return hashtable;
		}
	}

	private static boolean namesEqual(String s, String s1) {
		// Null-safe, case-insensitive comparison in which null equals only null.
		if(s == null)
			return s1 == s;
		else
			return s.equalsIgnoreCase(s1);
	}
}
