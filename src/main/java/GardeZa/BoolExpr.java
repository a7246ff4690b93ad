/*
 * Builds SQL boolean conditions while folding constant truth values. Each expression has optional
 * SQL text and a value that is true, false or unknown (null). combine short-circuits AND and OR
 * when either side is a constant and otherwise joins both SQL texts in parentheses. negate wraps
 * the SQL in NOT and flips a known value.
 */
package GardeZa;

public class BoolExpr {

	private String sql;
	private Boolean value; // null = unknown

	public static BoolExpr TRUE_EXPR = new BoolExpr(null, Boolean.valueOf(true));

	public static BoolExpr FALSE_EXPR = new BoolExpr(null, Boolean.valueOf(false));

	public static BoolExpr UNKNOWN_EXPR = new BoolExpr(null, null);

	public BoolExpr(String sql)
	{
		this(sql, null);
	}

	public BoolExpr(String sql, Boolean value)
	{
		this.sql = sql;
		this.value = value;
	}

	public String getSql()
	{
		return sql;
	}

	public BoolExpr combine(BoolExpr other, LogicalOperator op)
	{
		if (op == LogicalOperator.And)
		{
			// Constants decide the result here: TRUE is neutral for And and FALSE absorbs it, and
			// the reverse holds for Or.
			if (this.equals(TRUE_EXPR)) return other;
			else if (other.equals(TRUE_EXPR)) return this;
			else if (this.equals(FALSE_EXPR) || other.equals(FALSE_EXPR)) return FALSE_EXPR;
		}
		else
		{
			if (this.equals(FALSE_EXPR)) return other;
			else if (other.equals(FALSE_EXPR)) return this;
			else if (this.equals(TRUE_EXPR) || other.equals(TRUE_EXPR)) return TRUE_EXPR;
		}

		// If either side has no SQL text, the result can't be written out. For example,
		// UNKNOWN_EXPR combined with new BoolExpr("a=1") gives UNKNOWN_EXPR.
		if (this.sql == null || other.sql == null) return UNKNOWN_EXPR;
		else
		{
			// Any operator other than Or is written as AND.
			String sOp = (op == LogicalOperator.Or ? "OR" : "AND");
			return new BoolExpr("(" + this.sql + " " + sOp + " " + other.sql + ")");
		}
	}

	public BoolExpr negate()
	{
		String tsql = sql != null ? "NOT (" + sql + ")" : null;

		if (this.equals(TRUE_EXPR)) return (tsql == null) ? FALSE_EXPR : new BoolExpr(tsql, Boolean.valueOf(false));
		else if (this.equals(FALSE_EXPR)) return (tsql == null) ? TRUE_EXPR : new BoolExpr(tsql, Boolean.valueOf(true));
		else
			return (sql != null) ? new BoolExpr(tsql) : UNKNOWN_EXPR;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality compares only the truth values. So any two unknown expressions are equal
		// whatever their SQL, and new BoolExpr("x", true) equals TRUE_EXPR.
		return (obj instanceof BoolExpr) && this.value == ((BoolExpr)obj).value;
	}
}
