package GardeZa;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Generates SQL text fragments from a parsed SQL command.
 */
public class QueryTextBuilder {
	/**
	 * Keys under which the fragments built by this class are looked up; each string value is the
	 * lookup key, so renaming a value changes the contract.
	 */
	public final static  String TABLE = "Table";
	public final static  String JOIN_TABLE = "JoinTable";
	public final static  String TEMP_SELECT_TABLE = "TempSelectTable";
	public final static  String QUERY = "Query";
	public final static  String INSERT_SELECT = "InsertSelect";
	public final static  String UPSERT_SELECT = "UpsertSelect";
	public final static  String UPDATE_SELECT = "UpdateSelect";
	public final static  String DELETE_SELECT = "DeleteSelect";
	public final static  String ALIASED_QUERY = "AliasedQuery";
	public final static  String MS_QUERY = "MSQuery";
	public final static  String CRITERIA = "Criteria";
	public final static  String CRITERIA_Q = "Criteriaq";
	public final static  String CRITERIA_TEMP_DB = "CriteriaTempDB";
	public final static  String ORDER_BY = "OrderBy";
	public final static  String ORDER_BY_Q = "OrderByq";
	public final static  String GROUP_BY = "GroupBy";
	public final static  String GROUP_BY_Q = "GroupByq";
	public final static  String LIMIT = "Limit";
	public final static  String OFFSET = "Offset";
	public final static  String SELECT_COLUMNS = "SelectColumns";
	public final static  String PARAMETER_NAMES = "ParameterNames";
	public final static  String PARAMETER_VALUES = "ParameterValues";
	public final static  String PARAMETER_DATA_TYPES = "ParameterDataTypes";
	public final static  String IS_JOIN = "IsJoin";
	public final static  String IS_SCHEMA_ONLY = "IsSchemaOnly";
	public final static  String NULL_UPDATES = "NullUpdates";
	public final static  String BULK_OPERATION_COLUMNS = "BulkOperationColumns";
	public final static String TEMP_TABLE_COLUMNS = "TempTableColumns";
			
	/**
	 * Renders the table of an insert command with the configured dialect.
	 * @param cmd the insert command.
	 * @return the table SQL, or null.
	 * @throws ApiException2 if rendering fails.
	 */
	public String getTableSql(AbstractFieldNode cmd) throws ApiException2 {
		// Only an insert with a table yields text; every other command, or an insert without a
		// table, gives null rather than an empty string.
		if (cmd instanceof InsertCommand && ((InsertCommand)cmd).getSelect() != null) {
			InsertCommand ic = (InsertCommand) cmd;
			return renderWithDialect(ic.getSelect());
		} else
			return null;
	}
	/**
	 * Renders the table of an upsert command with the configured dialect.
	 * @param cmd the upsert command.
	 * @return the SQL, or null.
	 * @throws ApiException2 if rendering fails.
	 */
	public String getJoinTableSql(AbstractFieldNode cmd) throws ApiException2 {
		// Only an upsert with a table is rendered; anything else gives null.
		if (cmd instanceof UpsertQuery && ((UpsertQuery)cmd).getSelect() != null) {
			UpsertQuery uq = (UpsertQuery) cmd;
			return renderWithDialect(uq.getSelect());
		} else
			return null;
	}
	/**
	 * Renders the where part of an update command with the configured dialect.
	 * @param cmd the command.
	 * @return the SQL, or null.
	 * @throws ApiException2 if rendering fails.
	 */
	public String getTempTableSql(AbstractFieldNode cmd) throws ApiException2 {
		// Renders the update's where node, not a table; null when the command is not an update or
		// has no where.
		if (cmd instanceof UpdateQuery && ((UpdateQuery)cmd).getWhereSubquery() != null) {
			UpdateQuery uq = (UpdateQuery) cmd;
			return renderWithDialect(uq.getWhereSubquery());
		} else
			return null;
	}
	/**
	 * Renders the subquery of a delete command with the configured dialect.
	 * @param cmd the command.
	 * @return the SQL, or null.
	 * @throws ApiException2 if rendering fails.
	 */
	public String getSelectQuerySql(AbstractFieldNode cmd) throws ApiException2 {
		// Only a delete with a where subquery is rendered; otherwise null.
		if (cmd instanceof DeleteStatement && ((DeleteStatement)cmd).getWhereSubquery() != null) {
			DeleteStatement ds = (DeleteStatement) cmd;
			return renderWithDialect(ds.getWhereSubquery());
		} else
			return null;
	}
	/**
	 * Returns the table name when the SQL is an insert, update, delete or upsert.
	 * This method returns blank ("") if another SQL is passed.
	 * @param cmd the instruction to execute.
	 * @return the name of the table affected by this command.
	 * @throws ApiException2 if an error occurs.
	 */
	public String getTableName(AbstractFieldNode cmd) throws ApiException2 {
		// Stays "" when no branch matches, so callers get blank rather than null for selects and
		// incomplete commands.
		String tableName = "";
		// Branches are checked in order and the first match wins; each requires its node to be
		// non-null before reading the name.
		if (cmd instanceof InsertCommand && ((InsertCommand)cmd).getTable() != null) {
			InsertCommand ic = (InsertCommand) cmd;
			tableName = ic.getTable().getPrimaryName();
		} else if (cmd instanceof DeleteStatement && ((DeleteStatement)cmd).getWhereSubquery() != null) {
			DeleteStatement ds = (DeleteStatement) cmd;
			tableName = ds.getWhereSubquery().getPrimaryName();
		} else if (cmd instanceof UpdateQuery && ((UpdateQuery)cmd).getTable() != null) {
			UpdateQuery uq = (UpdateQuery) cmd;
			tableName = uq.getTable().getPrimaryName();
		} else if (cmd instanceof UpsertQuery && ((UpsertQuery)cmd).getTable() != null) {
			UpsertQuery uq = (UpsertQuery) cmd;
			tableName = uq.getTable().getPrimaryName();
		}
		return tableName;
	}
	/** Renders the whole command with the configured dialect. */
	public String getSql(AbstractFieldNode cmd) throws ApiException2 {
		return renderWithDialect(cmd);
	}
	/** Resolves a name through the statement parser; returns the name unchanged if it cannot be parsed. */
	public String resolveName(String name) throws ApiException2 {
		try {
			// Any parse or render failure falls through to the catch, so plain or unparsable text
			// comes back exactly as given.
			ParsedStatement parsed = ParsedStatement.parse(name);
			return DatabaseDialect.statementFormatter.renderStatement(parsed);
		} catch (Exception e) {
			// -- name is not a qualified name/column name
			return name;
		}
	}
	/**
	 * Lists the columns to select from the source; "*" when there are none.
	 * @param functions has the context functions.
	 * @param fromQuery is the from query.
	 * @return the column names.
	 * @throws ApiException2 if an error occurs.
	 */
	public String getSelectColumns(FunctionRegistry2 functions, AbstractFieldNode fromQuery) throws ApiException2 {
		StringBuffer sb = new StringBuffer();
		if (fromQuery instanceof SelectQuery) {
			if (fromQuery.getFieldList() != null) {
				List<String> lst = new ArrayList<String>();
				// Plain columns are de-duplicated by primary name through lst; the same list is
				// shared with appendFlatColumns so a column reached through a function is not
				// listed twice.
				for (NamedEntity entity : fromQuery.getFieldList()) {
					if (entity instanceof NamedSymbolExpression) {
						continue; // -- skip over symbols
					} else if (entity instanceof FunctionSymbol) {
						// -- a function named like the source keeps its call form, otherwise only its columns are listed
						FunctionSymbol func = (FunctionSymbol) entity;
						// Nested output is not recorded in lst, so a column inside the matching
						// function may still appear again as a plain column.
						if (functions.isSameName(fromQuery.getDisplayName(), func.getPrimaryName()))
							appendNestedColumns(func, sb);
						else
							appendFlatColumns((FunctionSymbol) entity, sb, lst);
					} else {
						if (lst.contains(entity.getPrimaryName()))
							continue; // skip existing
						lst.add(entity.getPrimaryName());
						if (sb.length() > 0)
							sb.append(",");
						sb.append(entity.getPrimaryName());
					}
				}
			}
		}
			
		// -- default to show all fields
		if (sb.length() == 0) sb.append("*");
		return sb.toString();
	}
	/**
	 * Where clause method renders the fields with its values in the where clause of the SQL statement.
	 * @param cmd the query.
	 * @param colMeta is the column info.
	 * @param quotesNames if the names in the where column should be quoted with a []. false = do not use a [].
	 * @return the where clause, excluding any parentheses on the outside.
	 * @throws ApiException2 if an error occurs.
	 */
	public String getWhereClause(AbstractFieldNode cmd, ColumnMetaDataList colMeta, boolean quotesNames) throws ApiException2 {
		StringBuilder where = new StringBuilder();
		if (cmd instanceof SelectQuery) {
			if (cmd.getFilter() != null)
				appendCondition(cmd.getFilter(), where, colMeta, cmd.getFieldList(), quotesNames);
		}
		String whereClause = where.toString();
		// Strips the outer pair of parentheses added by appendCondition, e.g. "((a = 1))" becomes
		// "(a = 1)". Results of two characters or fewer are returned as they are.
		if (whereClause.length() > 2) {
			whereClause = whereClause.substring(1, whereClause.length() - 1);
		}
		return whereClause;
	}
	/**
	 * Renders the filter of the query as a condition, taking the column data types into account.
	 * @param cmd the query.
	 * @param colMeta the column info.
	 * @return the filter SQL.
	 * @throws ApiException2 if an error occurs.
	 */
	public String getFilterSql(AbstractFieldNode cmd, ColumnMetaDataList colMeta) throws ApiException2 {
		StringBuilder where = new StringBuilder();
		if (cmd instanceof SelectQuery) {
			if (cmd.getFilter() != null)
				appendConditionWithTypes(cmd.getFilter(), where, DatabaseDialect.defaults.getConnectionProperties(), cmd.getFieldList(), colMeta);
		}
		return where.toString();
	}
	/**
	 * OrderBy SQL method, it prints the Order By Clause of the query SQL Statement.
	 * Example: [CompanyName] ASC
	 * @param cmd the row source command.
	 * @return the order by.
	 * @throws ApiException2 if an error occurs.
	 */
	public String getOrderBySql(AbstractFieldNode cmd, boolean quote) throws ApiException2 {
		StringBuilder orderby = new StringBuilder();
		// Any row source qualifies here, unlike the group-by method, which needs a select.
		if (cmd instanceof AbstractRowSource) {
			AbstractRowSource selectColumns = (AbstractRowSource) cmd;
			if (selectColumns.fetchRows() != null) {
				int idx = 0;
				for (SourceSpec name : selectColumns.fetchRows() ) {
					// idx counts items so the separator goes before every item but the first.
					if (idx++ != 0) orderby.append(", ");
					if (quote) orderby.append("[" + name.getName() + "]");
					else orderby.append(name.getName());
					// Any sort type other than Asc is written as DESC.
					orderby.append(" " + (name.getType() == SortOrder.Asc ? "ASC" : "DESC"));
				}
			}
		}
		return orderby.toString();
	}
	/**
	 * GroupBy SQL method, it prints the GroupBy Clause of the query SQL Statement.
	 * @param cmd the select command.
	 * @return the group by.
	 * @throws ApiException2 if an error occurs.
	 */
	public String getGroupBySql(AbstractFieldNode cmd, boolean quote) throws ApiException2 {
		StringBuilder groupby = new StringBuilder();
		if (cmd instanceof SelectQuery) {
			SelectQuery selectColumns = (SelectQuery) cmd;
			if (selectColumns.getSortKeys() != null) {
				int idx = 0;
				for (AbstractItem node : selectColumns.getSortKeys() ) {
					// Sort keys that are not named entities are skipped and do not count towards
					// the separator.
					if (node instanceof NamedEntity) {
						if (idx++ != 0) groupby.append(", ");
						if (quote) groupby.append("[" + ((NamedEntity)node).getPrimaryName() + "]");
						else groupby.append(((NamedEntity)node).getPrimaryName());
					}
				}
			}
		}
		return groupby.toString();
	}
	/**
	 * Retrieves the limit value for a select command.
	 * @param cmd the command.
	 * @return if it is a select query and the limit is set returns the limit value, otherwise it returns empty.
	 * @throws ApiException2 if an error occurs.
	 */
	public String getLimitValue(AbstractFieldNode cmd) throws ApiException2 {
		String limit = "";
		// Both the row-source and the select check must hold; a negative value means unset and
		// yields "".
		if (cmd instanceof AbstractRowSource && cmd instanceof SelectQuery)
			if (((AbstractRowSource)cmd).limitValue() >= 0)
				limit = ((AbstractRowSource)cmd).limitValue() + "";
		return limit;
	}
	/**
	 * Retrieves the offset value for a select command.
	 * @param cmd the command.
	 * @return if it is a select query and the offset is set returns the offset value, otherwise it returns empty.
	 * @throws ApiException2 if an error occurs.
	 */
	public String getOffsetValue(AbstractFieldNode cmd) throws ApiException2 {
		String offset = "";
		if (cmd instanceof AbstractRowSource && cmd instanceof SelectQuery)
			if (((AbstractRowSource)cmd).offsetValue() >= 0)
				offset = ((AbstractRowSource)cmd).offsetValue() + "";
		return offset;
	}
	/**
	 * Column names retrieves the column names. Example: "A,B,C"
	 * @param parameters the query parameters &#064;1,&#064;2...
	 * @return the column names.
	 * @throws ApiException2 if an error occurs.
	 */
	public String getColumnNames(ExecutionContext parameters) throws ApiException2 {
		String columnNames = "";
		if (parameters == null)
			return columnNames;
		// Joins the parameter names with commas, e.g. names A, B, C give "A,B,C"; no parameters
		// give "".
		for (int i = 0; i < parameters.size(); i++) {
			if (i > 0)
				columnNames += ",";
			ParameterDeclaration parameterInfo = parameters.get(i);
			columnNames += parameterInfo.getName();
		}
		return columnNames;
	}
	/**
	 * Joins the labels of the parameters.
	 * @param parameters the query parameters &#064;1,&#064;2...
	 * @return a delimited list.
	 * @throws ApiException2 if an error occurs.
	 */
	public String joinColumnNames(ExecutionContext parameters) throws ApiException2 {
		String columnNames = "";
		if (parameters == null)
			return columnNames;
		// Labels are collected in parameter order and joined by the shared utility.
		String[] arr = new String[parameters.size()];
		for (int i = 0; i < arr.length; i++) {
			ParameterDeclaration parameterDefinition = parameters.get(i);
			arr[i] = parameterDefinition.getLabel();
		}
		return StringUtil2.join(",", arr, true);
	}
	/**
	 * Lists the formatted type names of the parameters, separated by commas.
	 * @param parameters the parameter objects.
	 * @return the list.
	 * @throws ApiException2 if an error occurs.
	 */
	public String getEscapedColumnNames(ExecutionContext parameters) throws ApiException2 {
		String columnNames = "";
		if (parameters == null)
			return columnNames;
		for (int i = 0; i < parameters.size(); i++) {
			if (i > 0)
				columnNames += ",";
			ParameterDeclaration parameterInfo = parameters.get(i);
			// Each entry is the parameter's type name passed through the handler's formatting, not
			// the parameter name.
			columnNames += NameNormalizer.binaryFormatCode(parameterInfo.getTypeName());
		}
		return columnNames;
	}
	/**
	 * Source name returns the source name (entity) of the command.
	 * @param cmd the command itself.
	 * @return the name of the source, or empty for other commands.
	 * @throws ApiException2 if an error occurs.
	 */
	public String getSourceName(AbstractFieldNode cmd) throws ApiException2 {
		String sourceName = "";
		if (cmd instanceof SelectQuery
				|| cmd instanceof InsertCommand
				|| cmd instanceof UpsertQuery
				|| cmd instanceof DeleteStatement
				|| cmd instanceof UpdateQuery
				|| cmd instanceof SelectFromClause)
			sourceName = cmd.getDisplayName();
		return sourceName;
	}
	/**
	 * Tells whether the select query has join clauses.
	 * @param cmd the SQL to examine.
	 * @return "true" if there are join clauses, otherwise "false".
	 * @throws ApiException2 if an error occurs.
	 */
	public String hasParameters(AbstractFieldNode cmd) throws ApiException2 {
		String result = "false";
		// Returns the text "true" or "false" rather than a boolean; it is true only when at least
		// one join clause exists.
		if (cmd instanceof SelectQuery && ((SelectQuery)cmd).getJoinClauses() != null && ((SelectQuery)cmd).getJoinClauses().size() > 0)
			result = "true";
		return result;
	}
	/**
	 * Returns the join type name of the last join clause, or "false" when there is none.
	 * @param cmd the sql command.
	 * @return the join type name.
	 * @throws ApiException2 if an error occurs.
	 */
	public String getParameterValue(AbstractFieldNode cmd) throws ApiException2 {
		// Returns "false" when there is no join.
		String parameterValue = "false";
		if (cmd instanceof SelectQuery && ((SelectQuery)cmd).getJoinClauses() != null && ((SelectQuery)cmd).getJoinClauses().size() > 0) {
			for (JoinRef join : ((SelectQuery)cmd).getJoinClauses()) {
				// The comma appended here is overwritten by the next assignment, so only the last
				// join's type name is returned.
				if (parameterValue.length() > 0) {
					parameterValue += ",";
				}
				parameterValue = join.getJoinTypeName();
			}
		}
		return parameterValue;
	}
	/**
	 * Lists the columns of an update that have no value set.
	 * @param cmd the SQL command to be parsed.
	 * @return the unresolved columns list
	 * @throws ApiException2 if an error occurs.
	 */
	public String getUnresolvedColumns(AbstractFieldNode cmd) throws ApiException2 {
		boolean unresolved = false;
		StringBuffer columns = new StringBuffer(200);
		if (cmd instanceof UpdateQuery) {
			UpdateQuery update = (UpdateQuery) cmd;
			for (NamedEntity column : update.getFieldList()) {
				// Reset per column so one unresolved column does not mark those after it.
				unresolved = false;
				if (column.isResolvable()) {
					unresolved = true;
				} else if (column.isAnonymous()) {
					// check whether it has a value set
					CellReference val = (CellReference) column.getOuter();
					if (val == null || val.getValue() == null)
						unresolved = true;
				}
				if (unresolved) {
					if (columns.length() > 0)
						columns.append(",");
					columns.append(column.getPrimaryName());
				}
			}
		}
		return columns.toString();
	}
	/**
	 * Name list sql method return the list of columns enclosed with [].
	 * @param cmd the insert, update, upsert or delete.
	 * @return the name list.
	 * @throws ApiException2 if an error occurs.
	 */
	public String getNameListSql(AbstractFieldNode cmd) throws ApiException2 {
		// Uses the command's own field names, whereas getKeyListSql reads them from the table or
		// where node.
		CloneableList<String> nameList = null;
		if (cmd instanceof InsertCommand && ((InsertCommand)cmd).getTable() != null) {
			InsertCommand ic = (InsertCommand) cmd;
			nameList = ic.getFieldNames();
		} else if (cmd instanceof UpdateQuery && ((UpdateQuery)cmd).getWhere() != null) {
			UpdateQuery uq = (UpdateQuery) cmd;
			nameList = uq.getFieldNames();
		} else if (cmd instanceof UpsertQuery && ((UpsertQuery)cmd).getTable() != null) {
			UpsertQuery upq = (UpsertQuery) cmd;
			nameList = upq.getFieldNames();
		} else if (cmd instanceof DeleteStatement && ((DeleteStatement)cmd).getWhereSubquery() != null) {
			DeleteStatement ds = (DeleteStatement) cmd;
			nameList = ds.getWhereSubquery().getFieldNames();
		}
		// Each name is wrapped in brackets and comma-joined, e.g. a, b give "[a],[b]"; an
		// unmatched command gives "".
		if (nameList != null) {
			StringBuilder cols = new StringBuilder();
			for (String c : nameList) {
				if (cols.length() > 0) cols.append(",");
				cols.append("[" + c + "]");
			}
			return cols.toString();
		} else
			return "";
	}
	/**
	 * Key list sql method return the list of columns of the affected table enclosed with [].
	 * @param cmd the insert, update, upsert or delete.
	 * @return the list of columns.
	 * @throws ApiException2 if an error occurs.
	 */
	public String getKeyListSql(AbstractFieldNode cmd) throws ApiException2 {
		CloneableList<String> key = null;
		if (cmd instanceof InsertCommand && ((InsertCommand)cmd).getSelect() != null) {
			InsertCommand ic = (InsertCommand) cmd;
			key = ic.getSelect().getFieldNames();
		} else if (cmd instanceof UpdateQuery && ((UpdateQuery)cmd).getWhereSubquery() != null) {
			UpdateQuery uq = (UpdateQuery) cmd;
			key = uq.getWhereSubquery().getFieldNames();
		} else if (cmd instanceof UpsertQuery && ((UpsertQuery)cmd).getSelect() != null) {
			UpsertQuery upq = (UpsertQuery) cmd;
			key = upq.getSelect().getFieldNames();
		} else if (cmd instanceof DeleteStatement && ((DeleteStatement)cmd).getWhereSubquery() != null) {
			DeleteStatement ds = (DeleteStatement) cmd;
			key = ds.getWhereSubquery().getFieldNames();
		}
		if (key != null) {
			StringBuilder cols = new StringBuilder();
			for (String c : key) {
				if (cols.length() > 0) cols.append(",");
				cols.append("[" + c + "]");
			}
			return cols.toString();
		} else
			return "";
	}
	/**
	 * Append the flattened list of all referenced columns recursively.
	 * @param fn the function.
	 * @param sb the column list.
	 * @param columnList the columns already added.
	 */
	private void appendFlatColumns(FunctionSymbol fn, StringBuffer sb, List<String> columnList) {
		// Recurses through nested function arguments; arguments that are not named entities are
		// ignored.
		for (AbstractItem entity : fn.getArguments()) {
			if (entity instanceof NamedEntity) {
				NamedEntity ne = (NamedEntity) entity;
				if (ne instanceof FunctionSymbol) {
					appendFlatColumns((FunctionSymbol) ne, sb, columnList);
				} else { // --Column
					if (columnList.contains(ne.getPrimaryName()))
						continue; // skip existing
					columnList.add(ne.getPrimaryName());
					if (sb.length() > 0)
						sb.append(",");
					sb.append(ne.getPrimaryName());
				}
			}
		}
	}
	/**
	 * Append the field list with the outer function(...).
	 * @param fn the function.
	 * @param sb is the field list.
	 */
	private void appendNestedColumns(FunctionSymbol fn, StringBuffer sb) {
		// Separates this call from earlier output in the shared buffer.
		if (sb.length() > 0) sb.append(",");
		boolean firstColumn = true;
		sb.append(fn.getPrimaryName() + "(");
		for (AbstractItem entity : fn.getArguments() ) {
			if (entity instanceof NamedEntity) {
				NamedEntity ne = (NamedEntity) entity;
				if (ne instanceof FunctionSymbol) {
					// The nested call is rendered on its own and then written as one argument,
					// e.g. "f(g(x))".
					if (!firstColumn) sb.append(",");
					else firstColumn = false;
					StringBuffer nested = new StringBuffer();
					appendNestedColumns((FunctionSymbol)ne, nested);
					sb.append(nested);
				} else { // --Column
					if (!firstColumn) sb.append(",");
					else firstColumn = false;
					sb.append(ne.getPrimaryName());
				}
			}
		}
		sb.append(")");
	}
	/**
	 * Append the full condition with the column metadata to adjust its data type.
	 * @param cond the node expression.
	 * @param where a string builder of the where.
	 * @param colMeta the column meta.
	 * @param fields the field list.
	 * @param quotes if the names should be quoted.
	 * @throws ApiException2 if an error occurs.
	 */
	private void appendCondition(AbstractItem cond, StringBuilder where, ColumnMetaDataList colMeta, CloneableList<NamedEntity> fields, boolean quotes) throws ApiException2 {
		// Every logical node is wrapped in parentheses, so the operator's precedence never depends
		// on the database.
		if (cond instanceof LogicalExpression) {
			LogicalExpression logicNode = (LogicalExpression) cond;
			where.append("(");
			appendCondition(logicNode.getLeft(), where, colMeta, fields, quotes);
			where.append(" ");
			// Only And and Or are written; any other operator leaves just the spaces between the
			// operands.
			switch (logicNode.getOperator()) {
				case And:
					where.append("AND ");
					break;
				case Or:
					where.append("OR ");
					break;
			}
			appendCondition(logicNode.getRight(), where, colMeta, fields, quotes);
			where.append(")");
		} else {
			// -- it's a comparison condition
			ComparisonExpression comparison = (ComparisonExpression) cond;
			String colName = comparison.getColumnName();
			// Maps an alias back to the primary name; if several fields match, the last one wins.
			// Function fields are skipped.
			for (NamedEntity field : fields) {
				if (field instanceof FunctionSymbol) continue;
				if (field.getAlternateName().equals(colName))
					colName = field.getPrimaryName();
			}
			where.append("(");
			if (quotes) {
				where.append("[" + colName + "]");
			} else {
				where.append(colName);
			}
			where.append(" ").append(comparison.getOperatorName().toUpperCase()).append(" ");
			AbstractItem rhs = comparison.getRightOperand();
			// A literal is retyped from the column metadata; columns missing from colMeta are
			// treated as strings.
			if (comparison.isRightLiteral()) {
				// a literal on the right side is re-typed from the column's system data type:
				// string columns keep a string, all others get a number
				CellReference lit = (CellReference) comparison.getRightOperand();
				if (lit != null && lit.getValue() != null) {
					DataType t = DataType.STRING;
					String dataType = "string";
					if (colMeta.containsKey(colName)) {
						// The SystemDataType value must be present for known columns, or
						// toLowerCase fails.
						dataType = colMeta.getExtraInfoByName(colName, "SystemDataType").toLowerCase();
					}
					if (!dataType.equals("string")) {
						t = DataType.NUMBER;
					}
					rhs = new CellReference(t, lit.getStringValue());
				}
			}
			if (SourceUtil.isLiteral(rhs))
				where.append(((CellReference)rhs).getName());
			else {
				// Any failure converting a non-literal operand becomes an ApiException2.
				try {
					where.append(SqlTokenizer.toText(rhs.getType()));
				} catch (Exception e) {
					throw new ApiException2("", ErrorUtil.describe(e));
				}
			}
			where.append(")");
		}
	}
	/**
	 * Append the full condition with its data types.
	 * @param cond the node expression.
	 * @param where a string builder of the where.
	 * @param props are the connection properties.
	 * @param fieldNames is a list of fields.
	 * @param colMeta the column meta.
	 * @throws ApiException2 if an error occurs.
	 */
	private void appendConditionWithTypes(AbstractItem cond, StringBuilder where, IdentifierQuoting props, CloneableList<NamedEntity> fieldNames, ColumnMetaDataList colMeta) throws ApiException2 {
		if (cond instanceof LogicalExpression) {
			LogicalExpression logicNode = (LogicalExpression) cond;
			where.append("(");
			appendConditionWithTypes(logicNode.getLeft(), where, props, fieldNames, colMeta);
			where.append(" ");
			switch (logicNode.getOperator()) {
				case And:
					where.append("AND ");
					break;
				case Or:
					where.append("OR ");
					break;
			}
			appendConditionWithTypes(logicNode.getRight(), where, props, fieldNames, colMeta);
			where.append(")");
		} else {
			// -- it's a comparison condition
			ComparisonExpression comparison = (ComparisonExpression) cond;
			// Assumes the left operand is a named entity; any other type fails the cast.
			String colName = ((NamedEntity)comparison.getLeftOperand()).getPrimaryName();
			for (NamedEntity field : fieldNames) {
				if (field instanceof FunctionSymbol) continue;
				if (colName != null && colName.equals(field.getAlternateName()))
					colName = field.getPrimaryName();
			}
			// Without metadata the type defaults to VARCHAR. With metadata it is the column's
			// java.sql.Types code.
			int p = Types.VARCHAR;
			if (colMeta.containsKey(colName)) {
				p = colMeta.getColumnType(colName);
			}
			where.append("(");
			appendOperand(comparison, where, props, p);
			// A comparison with no operator name writes only the left operand inside the
			// parentheses.
			if (comparison.getOperatorName() != null && comparison.getOperatorName().length() > 0) {
				where.append(" ").append(comparison.getOperatorName().toUpperCase()).append(" ");
				// -- right operand
				appendRightOperand(comparison, where, comparison.getRightOperand(), props, p);
			}
			where.append(")");
		}
	}
	/**
	 * Assemble the left operand for the comparison statement.
	 * @param comparison the comparison statement.
	 * @param where the SQL command.
	 * @param props the database connection properties.
	 * @param sqlType the SQLType.
	 * @throws ApiException2 if an error occurs.
	 */
	private void appendOperand(ComparisonExpression comparison, StringBuilder where, IdentifierQuoting props, int sqlType) throws ApiException2 {
		if (comparison.getLeftOperand() instanceof FunctionSymbol) {
			DialectFactory generator;
			try {
				generator = DialectFactory.getDefault();
				// renderOperand is invoked for its effect on the generator; the text appended
				// comes from executeList.
				generator.renderOperand(comparison.getLeftOperand());
			} catch (Exception e) {
				throw new ApiException2("", ErrorUtil.describe(e));
			}
			try {
				where.append(generator.executeList());
			} catch (Exception e) {
				throw new ApiException2("", ErrorUtil.describe(e));
			}
		} else if (comparison.isLeftLiteral()) {
			where.append(((CellReference) comparison.getLeftOperand()).toLabel(props));
		} else {
			TypedValue value = null;
			try {
				value = comparison.getLeftOperand().getType();
			} catch (Exception e) {
				throw new ApiException2("", ErrorUtil.describe(e));
			}
			// Date and time wrapping applies only when the right side is neither a literal nor a
			// function.
			if (((sqlType == Types.TIMESTAMP) || (sqlType == Types.DATE)) && !comparison.isRightLiteral() && !(comparison.getRightOperand() instanceof FunctionSymbol))
				where.append("TIMESTAMP(" + SqlTokenizer.toText(value, props) + ")");
			else if ((sqlType == Types.TIME) && !comparison.isRightLiteral() && !(comparison.getRightOperand() instanceof FunctionSymbol))
				where.append("TIME(" + SqlTokenizer.toText(value, props) + ")");
			else
				where.append(SqlTokenizer.toText(value, props));
		}
	}
	/**
	 * Assemble the right operand for the comparison statement.
	 * @param comparison the comparison.
	 * @param where the SQL text.
	 * @param rhs the right hand side.
	 * @param props the database connection properties.
	 * @param sqlType the SQLType.
	 * @throws ApiException2 if an error occurs.
	 */
	private void appendRightOperand(ComparisonExpression comparison, StringBuilder where, AbstractItem rhs, IdentifierQuoting props, int sqlType) throws ApiException2 {
		if (comparison.getRightOperand() instanceof FunctionSymbol) {
			try {
				DialectFactory generator = DialectFactory.getDefault();
				where.append(generator.renderOperand(comparison.getRightOperand()));
			} catch (Exception e) {
				throw new ApiException2("", ErrorUtil.describe(e));
			}
		} else if (SourceUtil.isLiteral(rhs)) {
			where.append(((CellReference) rhs).toLabel(props));
		} else {
			TypedValue value, value2 = null;
			{
				try {
					value = rhs.getType();
				} catch (Exception e) {
					throw new ApiException2("", ErrorUtil.describe(e));
				}
				value2 = value;
			}
			// Boolean columns get 1 or 0; the conversion falls back to false.
			if (sqlType == Types.BOOLEAN) {
				// boolean columns compare against 1 or 0
				TypedValue typedValue;
				try {
					typedValue = new TypedValue(DataType.BOOLEAN, value.toBool(false) ? "1" : "0");
				} catch (Exception e) {
					throw new ApiException2("", ErrorUtil.describe(e));
				}
				where.append(typedValue.asString(""));
			} else if ((sqlType == Types.TIMESTAMP || sqlType == Types.DATE || sqlType == Types.TIME) && !comparison.isRightLiteral() && !(comparison.getRightOperand() instanceof FunctionSymbol)) {
				// Parses the value and reformats it as "yyyy-MM-dd HH:mm:ss". DATE and TIMESTAMP
				// both use TIMESTAMP(...).
				CalendarDate dt = CalendarDate.parse(value.asString(""));
				TypedValue value3;
				try {
					value3 = new TypedValue(DataType.STRING, dt.format("yyyy-MM-dd HH:mm:ss"));
				} catch (Exception e) {
					throw new ApiException2("", ErrorUtil.describe(e));
				}
				if (sqlType == Types.TIMESTAMP || sqlType == Types.DATE)
					where.append("TIMESTAMP(" + SqlTokenizer.toText(value3, props) + ")");
				else
					where.append("TIME(" + SqlTokenizer.toText(value3, props) + ")");
			} else
				where.append(SqlTokenizer.toText(value, props));
		}
	}
	/**
	 * Render the node with the configured SQL dialect, SQLite by default.
	 * @param rs statement
	 * @return the rendered string.
	 * @throws ApiException2 if an error.
	 */
	private String renderWithDialect(AbstractFieldNode rs) throws ApiException2 {
		try {
			// The dialect setting may be absent (SQLite is used), a translator object, or a
			// dialect name; any other type fails the String cast and is rethrown as ApiException2.
			Object dialectName = CsvProviderRegistry.capabilities.getSetting(ConnectionProperty.Dialect);
			if (null == dialectName) {
				return DialectFactory.forName("Sqlite").render(rs);
			}
			if (dialectName instanceof SqlTranslator) {
				return DialectFactory.forMapper((SqlTranslator)dialectName).render(rs);
			}
			else {
				return DialectFactory.forName((String)dialectName).render(rs);
			}
		} catch (Exception e) {
			throw new ApiException2("", ErrorUtil.describe(e));
		}
	}
}
