/*
 * Supplies the database-specific parts of Dialect2: column type names, bracket quoting, value
 * conversion before binding, and SQL text for paging, table renaming and MERGE upserts. BOOLEAN is
 * mapped to INTEGER, and mapJdbcType, convertValue and the inner MergeRewriter all follow that
 * rule, turning true and false into 1 and 0. When the parsed statement is a GroupedQuery,
 * buildQuery normalizes it and runs MergeRewriter over it before buildSelectSql renders it. The
 * rewriter turns search calls into CONTAINS and swaps charindex arguments. Timestamps outside
 * MIN_DATETIME..MAX_DATETIME are nulled or rejected during conversion.
 */
package LanneTro;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.List;

/// A concrete dialect for SQL Server
///
class LegacyDialect
		extends
		Dialect2
{

	/**
	 * A single shared catalog instance, returned by every getCatalog call and passed to
	 * buildSelectSql.
	 */
	private static final ParentContext typeSystem = new SqlServerDialect();

	/**
	 * Used only by the static initializer to parse the two range bounds, in the JVM default time
	 * zone.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss");
	/**
	 * Upper bound checked by convertValue; it is assigned once in the static block below.
	 */
	public static Timestamp MAX_DATETIME;
	public static Timestamp MIN_DATETIME;

	static {
		// Any parse exception is swallowed here, leaving the bound that failed unassigned.
		try {
			MAX_DATETIME = new Timestamp(dateFormat.parse("9999/12/31 23:59:59").getTime());
			MIN_DATETIME = new Timestamp(dateFormat.parse("1753/1/1 00:00:00").getTime());
		} catch (Exception e) {
		}
	}

	/**
	 * Returned by defaultDriverName.
	 */
	public static final String DRIVER_CLASS = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

	public LegacyDialect()
	{
	}

	@Override
	public ParentContext getCatalog()
	{
		return typeSystem;
	}

	@Override
	public String getDateTypeName()
	{
		return "date";
	}

	@Override
	public String getDateTimeTypeName()
	{
		return "datetime";
	}

	@Override
	public String getFloatTypeName()
	{
		return "float";
	}

	@Override
	public String getBigIntTypeName()
	{
		return "bigint";
	}

	@Override
	protected int getMaxPrecision()
	{
		return 38;
	}

	@Override
	public String getTimeTypeName()
	{
		return "time";
	}

	@Override
	public String getIntTypeName()
	{
		return "int";
	}

	@Override
	public String getTinyIntTypeName()
	{
		return "tinyint";
	}

	@Override
	public String getBitTypeName()
	{
		return "bit";
	}

	@Override
	public String getNVarcharMaxTypeName()
	{
		return "nvarchar(max)";
	}

	@Override
	public String getVarcharTypeName(boolean supportsMax, int length)
	{
		// Lengths above 4000 switch to nvarchar(max); otherwise the length is written as given.
		if (length > 4000) {
			return "nvarchar(max)";
		}
		return "nvarchar(" + length + ")";
	}

	@Override
	public String getAutoIncrementSyntax()
	{
		// The returned fragment carries the column type and the primary key constraint itself, so
		// callers append only a column name before it.
		return " INT IDENTITY(1,1) Primary Key ";
	}

	@Override
	public String defaultDriverName()
	{
		return LegacyDialect.DRIVER_CLASS;
	}

	@Override
	public boolean supportsIdentity()
	{
		return false;
	}

	@Override
	public boolean supportsMerge()
	{
		return true;
	}

	@Override
	public boolean supportsLimit()
	{
		// Returns false; the paging this class emits is the ROW_NUMBER wrapper built in
		// buildSelectSql.
		return false;
	}

	@Override
	public String quoteFormat()
	{
		// Consumed by formatQuoted through String.format, so %s is the placeholder for the escaped
		// name.
		return "[%s]";
	}

	@Override
	protected Dialect2 createDialect()
	{
		return new LegacyDialect();
	}

	/**
	 * Only BOOLEAN is remapped, to INTEGER; every other type passes through unchanged.
	 * MergeRewriter.rewriteItem relies on this mapping.
	 */
	@Override
	public int mapJdbcType(int sqlType)
	{
		switch (sqlType) {

			case Types.BOOLEAN:
				return Types.INTEGER;
			default:
				return sqlType;
		}
	}

	/**
	 * Boolean values under BOOLEAN become 1 or 0, matching mapJdbcType. Under DATE or TIMESTAMP,
	 * only Timestamp values are range-checked. Any other type or value class is returned as given.
	 */
	@Override
	public Object convertValue(Object value, int sqlType) throws SQLException
	{
		switch (sqlType) {
			case Types.BOOLEAN:
				if (value instanceof Boolean) {
					return ((Boolean) value) ? 1 : 0;
				}
				break;
			case java.sql.Types.DATE:
			case java.sql.Types.TIMESTAMP:
				if (value instanceof Timestamp) {
					Timestamp timestampValue = (Timestamp) value;
					// after and before are strict, so a value exactly equal to either bound
					// passes. A value in the year 1700 falls before MIN_DATETIME and reaches the
					// branch below.
					if (timestampValue.after(MAX_DATETIME)
							|| timestampValue.before(LegacyDialect.MIN_DATETIME)) {
						// When isSomething() holds, an out-of-range timestamp is silently replaced
						// by null. Otherwise DataException is thrown with the value in its
						// message.
						if (isSomething()) {

							return null;
						}
						throw new DataException(
								Messages2.format("Value [{0}] does not fall within the expected range,",
										new Object[] { value.toString() }));
					}
				}
				break;

		}
		return value;
	}

	/**
	 * Both names are inserted unquoted, so renameTable("t1", "t2") yields "sp_rename t1,t2".
	 * Callers must pass names already formatted as needed.
	 */
	@Override
	public String renameTable(String oldName, String newName)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("sp_rename ");
		sb.append(oldName);
		sb.append(",");
		sb.append(newName);
		return sb.toString();

	}

	@Override
	public String buildQuery(SqlStatement sqlStatement) throws Exception
	{
		// Only grouped queries are rewritten. Normalization with PredictTrue runs first, then
		// MergeRewriter, and both modify sqlStatement in place before it is rendered.
		if (sqlStatement.getParsed() != null) {
			if (sqlStatement.getParsed() instanceof GroupedQuery) {
				{
					NormalizationOptionsBuilder spec = new NormalizationOptionsBuilder();

					spec.set(NormalizationRule.PredictTrue,
							Boolean.valueOf(true));
					NormalizationOptions abstractTarget = spec.build();

					sqlStatement.rewrite(abstractTarget);
				}
				MergeRewriter mergeRewriter = new MergeRewriter(this);
				mergeRewriter.rewrite(sqlStatement);
			}
		}
		return buildSelectSql(sqlStatement, getOptions(), getCatalog());

	}

	/**
	 * Paging is applied only when both the source index (row count) and the sort index (offset)
	 * are positive, so a count with offset 0 takes the plain branch. The paged form needs at least
	 * one ORDER BY column, because ROW_NUMBER requires an ordering; without one, error 403 is
	 * raised.
	 */
	static String buildSelectSql(
			SqlStatement sqlStatement,
			DbConnection connection,
			ParentContext ParentContext)
			throws Exception
	{

		AbstractSelectQuery select = sqlStatement.getSelect();
		SqlBuilder sqlBuilder = SqlBuilder.forContext(ParentContext);

		sqlBuilder.setConnection(connection);
		if (select != null && select.getSourceIndex() > 0 && select.getSortIndex() > 0) {

			if (select.getOrderBy().size() <= 0) {
				throw ErrorCodes2.createException(403);
			}
			int offset = select.getSortIndex();
			int count = select.getSourceIndex();
			select.setSourceFilter(new ResourceBinding(DataType2.NUMBER,
					select.getSourceIndex() + offset + ""));
			select.setSourceFilter(new ResourceBinding(DataType2.NUMBER,
					count + ""));
			// A WHERE clause is added only when the filter renders to non-empty text; the filter
			// is rendered twice, once for the test and once for the text.
			String sCondition = "";
			if (!StringUtil.isEmpty(sqlBuilder.toSql(select.getFilter()))) {
				sCondition = " WHERE " + sqlBuilder.toSql(select.getFilter());
			}
			// The inner query numbers rows by the ORDER BY list, and the outer query keeps a
			// window of them. With offset 10 and count 5, the bounds are RowNum >= 11 AND RowNum <
			// 16, which gives rows 11 to 15 in RowNum order.
			return
					"SELECT *" +
							" FROM (" +
							"SELECT ROW_NUMBER()" +
							" OVER (" + buildOrderByClause(select, connection) + ")" + " AS RowNum, " +
							sqlBuilder.renderList(select.getSelectList()) +
							" FROM " + select.getFrom().getTableName() +
							sCondition +
							") AS RowConstrainedResult" +
							" WHERE RowNum >= " + (offset + 1) +
							" AND RowNum < " + (count + offset + 1) +
							" ORDER BY RowNum";
		} else {

			// Without paging, the parsed statement is rendered directly by the builder.
			return sqlBuilder.toSql(sqlStatement.getParsed());
		}

	}

	/**
	 * Columns are joined with commas; only the first has no prefix. Each is formatted by the
	 * connection and followed by " ASC " or " DESC ", and any type other than BoxUser.Asc counts
	 * as descending. Columns a ascending and b descending give "ORDER BY a ASC ,b DESC ".
	 */
	private static String buildOrderByClause(AbstractSelectQuery abstractSelectQuery, DbConnection connection)
	{
		String result = "ORDER BY ";
		for (int i = 0; i < abstractSelectQuery.getOrderBy().size(); i++) {
			String prefix = ",";
			ColumnRef ordColumn = abstractSelectQuery.getOrderBy().get(i);
			String colName = connection.formatIdentifier(ordColumn.getName());
			boolean isAsc = (ordColumn.getType() == BoxUser.Asc);
			if (i == 0)
				prefix = "";
			result += (prefix + colName + (isAsc ? " ASC " : " DESC "));
		}
		return result;
	}

	/**
	 * primaryKeys holds indexes into fields. Key columns form the ON condition joined by AND,
	 * non-key columns form the UPDATE SET list, and all columns are inserted. For fields [id,
	 * name] with keys [0], the result is MERGE T AS A USING S AS B ON (A.id=B.id) WHEN MATCHED
	 * THEN UPDATE SET A.name=B.name WHEN NOT MATCHED THEN INSERT (id,name) VALUES (B.id,B.name);,
	 * with identifiers formatted.
	 */
	@Override
	public String buildMergeSql(String tableFullName, String dataTableFullName, List<String> fields,
			int[] primaryKeys)
			throws Exception
	{
		StringBuilder Condition_A_B = new StringBuilder();
		StringBuilder Update_B_A = new StringBuilder();
		StringBuilder Insert_Col_B = new StringBuilder();
		StringBuilder Insert_Val_B = new StringBuilder();

		for (int i = 0; i < fields.size(); i++) {
			String field = fields.get(i);

			if (Insert_Col_B.length() > 0)
				Insert_Col_B.append(",");
			Insert_Col_B.append(formatIdentifier(field));

			boolean isPK = false;
			for (int j = 0; j < primaryKeys.length; j++) {
				// A duplicated index in primaryKeys appends the same equality to the ON condition
				// twice.
				if (primaryKeys[j] == i) {
					isPK = true;
					if (Condition_A_B.length() > 0) {
						Condition_A_B.append(" AND ");
					}
					Condition_A_B.append("A.").append(formatIdentifier(field)).append("=B.").append(formatIdentifier(field));
				}
			}

			if (isPK == false) {
				if (Update_B_A.length() > 0) {
					Update_B_A.append(",");
				}
				Update_B_A.append("A.").append(formatIdentifier(field)).append("=B.").append(formatIdentifier(field));
			}

			if (Insert_Val_B.length() > 0)
				Insert_Val_B.append(",");
			Insert_Val_B.append("B.").append(formatIdentifier(field));
		}

		StringBuilder sql = new StringBuilder();
		sql.append("MERGE ").append(tableFullName).append(" AS A")
				.append(" USING ").append(dataTableFullName).append(" AS B")
				.append(" ON (").append(Condition_A_B.toString()).append(")");
		// When every column is a key, the UPDATE SET list is empty, so the WHEN MATCHED clause is
		// left out entirely.
		if (Update_B_A.length() > 0) {
			sql.append(" WHEN MATCHED THEN");
			sql.append(" UPDATE SET ").append(Update_B_A.toString());
		}
		sql.append(" WHEN NOT MATCHED THEN");
		sql.append(" INSERT (").append(Insert_Col_B.toString()).append(")").append(" VALUES (").append(Insert_Val_B.toString()).append(");");
		return sql.toString();

	}

	@Override
	public String getSchema() throws Exception
	{
		// Returns a fixed string; no connection is queried.
		return "10.0.0";
	}

	/**
	 * Closing brackets are doubled before wrapping, so a]b becomes [a]]b]. An empty input skips
	 * the replace and is simply wrapped. A null input formats as [null], because %s prints null
	 * that way.
	 */
	@Override
	public String formatQuoted(String quoted)
	{
		if (!StringUtil.isEmpty(quoted) && quoted.indexOf(']') != -1) {
			quoted = StringUtil.replace(quoted, "]"
					, "]]");
		}
		return String.format(quoteFormat(), quoted);
	}

	/**
	 * A non-static inner class that keeps the owning dialect so it can reuse mapJdbcType and
	 * convertValue while rewriting.
	 */
	class MergeRewriter
			extends
			QueryRewriter
	{

		private Dialect2 baseDialect;

		public MergeRewriter(Dialect2 dialect)
		{
			baseDialect = dialect;
		}

		/**
		 * For charindex, the first two arguments are swapped in the existing list, and a new call
		 * is built around that same list, so charindex(a, b) becomes charindex(b, a). Other
		 * expressions are returned untouched.
		 */
		protected QualifiedObject rewriteExpression(QualifiedObject expr) throws Exception
		{
			if (expr instanceof FunctionCall2) {
				FunctionCall2 func = (FunctionCall2) expr;
				if (StringUtil.isFunctionNamed(func.getName(), "charindex")) {
					ExpressionList expressionList = func.getArgs();
					AbstractValue temp = (AbstractValue) expressionList.get(0);
					expressionList.set(0, (AbstractValue) expressionList.get(1));
					expressionList.set(1, temp);
					return new FunctionCall2(func.getName(), func.getColumnArg(), expressionList);
				}
			}
			return expr;
		}

		/**
		 * The predicate rewrite is used only when it yields a different object; otherwise the base
		 * class handles the condition.
		 */
		protected Expression rewriteCondition(Expression condition) throws Exception
		{
			Expression newCondition = null;
			if (condition instanceof BinaryExpression2)
				newCondition = rewritePredicate((BinaryExpression2) condition);
			if (newCondition != null && newCondition != condition)
				return newCondition;
			return super.rewriteCondition(condition);
		}

		/**
		 * Targets empty, unprefixed bindings whose BOOLEAN type maps to the integer type compared
		 * here. The boolean is read with false as default, passed through convertValue to become 1
		 * or 0, and rebound with the mapped type.
		 */
		protected AbstractValue rewriteItem(AbstractValue item) throws Exception
		{
			if (item instanceof ResourceBinding) {
				ResourceBinding bind = (ResourceBinding) item;
				if (bind.isEmpty() && !bind.hasPrefix()) {

					ColumnValue dataType = bind.getType();
					int jdbcType = baseDialect.mapJdbcType(TypeResolver.resolve(dataType.getSqlType()));
					if (jdbcType == TypeResolver.resolve(4) && dataType.getSqlType() == Types.BOOLEAN) {
						Boolean boolValue = dataType.getBoolean(Boolean.valueOf(false));
						Object value = baseDialect.convertValue(boolValue, TypeResolver.resolve(dataType.getSqlType()));
						item = new ResourceBinding(new ColumnValue(jdbcType, value, null));
						return item;
					}
				}
			}
			return super.rewriteItem(item);
		}

		/**
		 * Renames search to CONTAINS, keeping the column argument when present and regrouping the
		 * other arguments. It returns null for any other function, and callers treat null as
		 * "unchanged".
		 */
		private FunctionCall2 rewriteSearch(FunctionCall2 call)
		{
			if (StringUtil.isFunctionNamed(call.getName(), "search")) {
				if (call.hasColumnArg())
					return new FunctionCall2("CONTAINS", call.getColumnArg(),
							wrapSearchArguments(call.getArgs()), call.getLastArg());
				else
					return new FunctionCall2("CONTAINS", wrapSearchArguments(call.getArgs()), call.getLastArg());
			} else {
				return null;
			}
		}

		/**
		 * With more than two arguments, all but the last are grouped into one value list, so (a,
		 * b, c, q) becomes ((a, b, c), q). Null, one or two arguments are returned as they are.
		 */
		private ExpressionList<AbstractValue> wrapSearchArguments(ExpressionList<AbstractValue> arguments)
		{
			if (arguments != null && arguments.size() > 2) {
				int count = arguments.size();
				AbstractValue[] targetList = new AbstractValue[count - 1];
				for (int i = 0; i < count - 1; i++)
					targetList[i] = arguments.get(i);

				ExpressionList<AbstractValue> expressionList = new ExpressionList<AbstractValue>();
				expressionList.add(new ValueListExpression(targetList));
				expressionList.add(arguments.get(count - 1));

				return expressionList;
			} else {
				return arguments;
			}
		}

		/**
		 * A rewritten search call compared with a boolean binding gets the operator "PREDICT
		 * TRUE". If that binding holds false, the result is wrapped in NegatedExpression, so
		 * search(...) = false becomes NOT of the rewritten predicate. In all three rebuild
		 * branches, the right operand is passed to the constructor before the left.
		 */
		private Expression rewritePredicate(BinaryExpression2 condition) throws Exception
		{
			BinaryExpression2 expr = condition;
			AbstractValue left = expr.getLeft();
			AbstractValue right = expr.getRight();
			boolean leftChanged = false;
			boolean rightChanged = false;
			boolean mustNegated = false;
			String operator = expr.getCustomOperator();
			if (left instanceof FunctionCall2) {
				left = rewriteSearch((FunctionCall2) left);
				leftChanged = left != null;
				if (leftChanged) {
					if (right instanceof ResourceBinding) {
						ColumnValue dataType = ((ResourceBinding) right).getType();
						if (dataType.getType() == DataType2.BOOLEAN) {
							operator = "PREDICT TRUE";
							mustNegated = !dataType.getBoolean(Boolean.valueOf(false));
						}
					}
				}
			}
			if (right instanceof FunctionCall2) {
				right = rewriteSearch((FunctionCall2) right);
				rightChanged = right != null;
				if (rightChanged) {
					if (left instanceof ResourceBinding) {
						ColumnValue dataType = ((ResourceBinding) left).getType();
						if (dataType.getType() == DataType2.BOOLEAN) {
							operator = "PREDICT TRUE";
							mustNegated = !dataType.getBoolean(Boolean.valueOf(false));
						}
					}
				}
			}

			BinaryExpression2 bin = null;
			if (leftChanged && rightChanged) {
				bin = new BinaryExpression2(right, expr.getKind(), operator, left, expr.getEscape());
			} else if (leftChanged) {
				bin = new BinaryExpression2(expr.getRight(), expr.getKind(), operator, left, expr.getEscape());
			} else if (rightChanged) {
				bin = new BinaryExpression2(right, expr.getKind(), operator, expr.getLeft(), expr.getEscape());
			}
			if (mustNegated && bin != null)
				return new NegatedExpression(bin);
			if (mustNegated)
				return new NegatedExpression(condition);
			if (bin != null) {
				return bin;
			} else {
				return condition;
			}
		}
	}
}
