/*
 * Evaluates a comparison predicate through one strategy object chosen once, in the constructor,
 * from the wrapped condition's operator. accept runs the superclass pass and then the strategy's
 * init, which can compile a LIKE pattern and fix a shortcut to TRUE. combine and combineAlt both
 * hand operand values to strategy.evaluate, which handles nulls before the operator-specific
 * compare. toSql renders the condition as text, with a separate form for a constant IN list.
 */
package LanneTro;

import java.util.regex.Pattern;

public class CompareCondition extends BinaryExpression implements TreeNode3 {
	
	private static char ESCAPE_CHAR = '\\';
	
	/**
	 * Matches one regex metacharacter so LIKE text can be escaped; % and _ are not in the set, so
	 * they survive for likeToRegex to translate.
	 */
	private static Pattern SPECIAL_CHARS_PATTERN = Pattern.compile("[\\\\\\{\\}\\(\\)\\[\\]\\.\\+\\*\\?\\^\\$\\|]");
	
	private BinaryExpression2 condition;
	
	private String columnName;
	
	private boolean nullable;
	
	private ComparisonStrategy strategy;
	
	public CompareCondition(BinaryExpression2 condition, TreeNode3 parent,
			Constraint col, boolean nullable) {
		super(condition.getLeftColumnName(), parent);
		
		this.condition = condition;
		setExpression(condition);
		
		// The column name is the alias of the constraint's identifier; it stays null without a
		// constraint or identifier, and hasColumnName and getColumnName then fall back to the
		// superclass.
		SqlIdentifier sqlId = col == null ? null : col.getIdentifier();
		this.columnName = sqlId == null ? null : sqlId.getAlias();
		this.nullable = nullable; 
		
		// A constant condition uses ConstantInStrategy whatever its operator; otherwise EQUAL and
		// CONTAINS share EqualStrategy, and an unlisted operator gets DefaultStrategy, whose
		// compare gives UNKNOWN.
		if (isConstantCondition()) {
			this.strategy = new ConstantInStrategy();
		} else {
			ComparisonOperator op = this.condition.getOperator();
			if (op.equals(ComparisonOperator.EQUAL) || op.equals(ComparisonOperator.CONTAINS)) {
				this.strategy = new EqualStrategy();
			} else if (op.equals(ComparisonOperator.BIGGER)) {
				this.strategy = new GreaterStrategy();
			} else if (op.equals(ComparisonOperator.BIGGER_EQUAL)) {
				this.strategy = new GreaterEqualStrategy();
			} else if (op.equals(ComparisonOperator.SMALLER)) {
				this.strategy = new LessStrategy();
			} else if (op.equals(ComparisonOperator.SMALLER_EQUAL)) {
				this.strategy = new LessEqualStrategy();
			} else if (op.equals(ComparisonOperator.NOT_EQUAL)) {
				this.strategy = new NotEqualStrategy();
			} else if (op.equals(ComparisonOperator.IS)) {
				this.strategy = new IsStrategy();
			} else if (op.equals(ComparisonOperator.IS_NOT)) {
				this.strategy = new IsNotNullStrategy();
			} else if (op.equals(ComparisonOperator.LIKE)) {
				this.strategy = new LikeStrategy();
			} else if (op.equals(ComparisonOperator.IN)) {
				this.strategy = new InStrategy();
			} else if (op.equals(ComparisonOperator.NOT_IN)) {
				this.strategy = new NotInStrategy();
			} else {
				this.strategy = new DefaultStrategy();
			}
		}
	}
	
	public ComparisonOperator getOperator() {
		return condition.getOperator();
	}
	
	public boolean isConstantCondition() {
		return condition instanceof ProtocolRecord;
	}

	// Only the constant condition compares against a list, the one an IN subquery gives.
	public boolean expectsList() { return isConstantCondition(); }

	@Override
	public void accept(DataSourceSession session) throws Exception {
		super.accept(session);
		// The strategy reads operands through the node, so super.accept must run first;
		// LikeStrategy throws here when the right side is not a constant non-null pattern.
		strategy.init(this, session.getStatus(), getLeft(), getRight());
	}
	
	@Override
	public boolean isPredicate() {
		return true;
	}
	
	@Override
	public boolean isNullable() {
		return super.isNullable() || nullable;
	}
	
	@Override
	public boolean hasColumnName() {
		return columnName != null || super.hasColumnName();
	}
	
	@Override
	public String getColumnName() {
		return columnName != null ? columnName : super.getColumnName();
	}

	Condition toSql(QueryClauseTracker sqlBuffer) throws Exception {
		if (isConstantCondition()) {
			StatusSource rh = getRight();
			// Only an InListCondition on the right gets the "left IN (...)" form; when describe
			// returns null, IN (NULL) is written and containsNull is passed as false, otherwise
			// containsNull stays null.
			if (rh instanceof InListCondition) {
				Boolean containsNull = null;
				String inList = ((InListCondition) rh).describe(sqlBuffer);
				if (inList == null) {
					containsNull = false;
					inList = "IN (NULL)";
				}
				StringBuilder strBuff = new StringBuilder();
				strBuff.append(SqlBuilder.getInstance().formatExpression(condition.getLeftExpression()));
				strBuff.append(" ").append(inList);
				return new Condition(strBuff.toString(), containsNull);
			}
		}
		// Every other case, including a constant condition with another right side, formats the
		// whole condition.
		return new Condition(SqlBuilder.getInstance().formatCondition(condition));
	}
	
	@Override
	protected Value combine(Value val1, Value val2) {
		return strategy.evaluate(val1, val2);
	}

	@Override
	protected Value combineAlt(Value val1, Value val2) {
		return combine(val1, val2);
	}
	
	private abstract class ComparisonStrategy {
		
		/**
		 * Set by init; when true, evaluate returns TRUE without looking at the values.
		 */
		private boolean hasNullOperand = false;
		
		protected boolean isEitherNull(Value v1, Value v2) {
			return v1.isNull() || v2.isNull();
		}
		
		protected abstract TriStateValue compare(Value v1, Value v2);
		
		public void prepare(MetadataProvider catalog, StatusSource lh, StatusSource rh) throws Exception {}
		
		public void init(StatusSource node, MetadataProvider startupCatalog, StatusSource lh, StatusSource rh) throws Exception {
			prepare(startupCatalog, lh, rh);
			// If an operand's isClosed is true but the node has a column name or is nullable, the
			// flag stays false and normal evaluation applies.
			this.hasNullOperand = (lh.isClosed() || rh.isClosed()) && !node.hasColumnName() && !node.isNullable();
		}
		
		/**
		 * The shortcut is checked first, then a null in either value gives UNKNOWN, so compare
		 * sees only non-null values unless a subclass overrides isEitherNull. For EQUAL, NULL and
		 * 5 give UNKNOWN; 5 and 5 give TRUE.
		 */
		public NullValue evaluate(Value v1, Value v2) {
			if (hasNullOperand) {
				return TriStateValue.TRUE;
			} else if (isEitherNull(v1, v2)) {
				return TriStateValue.UNKNOWN;
			} else {
				return this.compare(v1, v2);
			}
		}
		
	}
	
	private class DefaultStrategy extends ComparisonStrategy {
		@Override
		protected TriStateValue compare(Value v1, Value v2) {
			return TriStateValue.UNKNOWN;
		}
	}
	
	private class EqualStrategy extends ComparisonStrategy {
		@Override
		protected TriStateValue compare(Value v1, Value v2) {
			return v1.compareTo(v2) == 0 ? TriStateValue.TRUE : TriStateValue.FALSE;
		}
	}
	
	/**
	 * IS reuses the equality compare with the null shortcut off, so null operands reach compareTo
	 * instead of yielding UNKNOWN.
	 */
	private class IsStrategy extends EqualStrategy {
		@Override
		protected boolean isEitherNull(Value lh, Value rh) {
			return false;
		}
	}
	
	private class GreaterStrategy extends ComparisonStrategy {
		@Override
		protected TriStateValue compare(Value v1, Value v2) {
			return v1.compareTo(v2) > 0 ? TriStateValue.TRUE : TriStateValue.FALSE;
		}
	}
	
	private class GreaterEqualStrategy extends ComparisonStrategy {
		@Override
		protected TriStateValue compare(Value v1, Value v2) {
			return v1.compareTo(v2) >= 0 ? TriStateValue.TRUE : TriStateValue.FALSE;
		}
	}
	
	private class LessStrategy extends ComparisonStrategy {
		@Override
		protected TriStateValue compare(Value v1, Value v2) {
			return v1.compareTo(v2) < 0 ? TriStateValue.TRUE : TriStateValue.FALSE;
		}
	}
	
	private class LessEqualStrategy extends ComparisonStrategy {
		@Override
		protected TriStateValue compare(Value v1, Value v2) {
			return v1.compareTo(v2) <= 0 ? TriStateValue.TRUE : TriStateValue.FALSE;
		}
	}
	
	private class NotEqualStrategy extends ComparisonStrategy {
		@Override
		protected TriStateValue compare(Value v1, Value v2) {
			return v1.compareTo(v2) != 0 ? TriStateValue.TRUE : TriStateValue.FALSE;
		}
	}
	
	private class IsNullStrategy extends ComparisonStrategy {
		@Override
		protected boolean isEitherNull(Value lh, Value rh) {
			return false;
		}
		
		@Override
		protected TriStateValue compare(Value v1, Value v2) {
			return v1.isNull() ? TriStateValue.FALSE : TriStateValue.TRUE;
		}
	}
	
	/**
	 * Used for IS_NOT: only the left value matters, giving FALSE when it is null and TRUE
	 * otherwise.
	 */
	private class IsNotNullStrategy extends ComparisonStrategy {
		@Override
		protected boolean isEitherNull(Value lh, Value rh) {
			return false;
		}
		
		@Override
		protected TriStateValue compare(Value v1, Value v2) {
			return v1.isNull() ? TriStateValue.FALSE : TriStateValue.TRUE;
		}
	}
	
	private class LikeStrategy extends ComparisonStrategy {
		
		private Pattern pattern;
		
		private String escapeRegex(String str) {
			return SPECIAL_CHARS_PATTERN.matcher(str).replaceAll("\\\\$0");
		}
		
		/**
		 * Escaping runs first so literal regex characters match themselves; then % becomes .* and
		 * _ becomes ., and escaped brackets and caret are restored to act as regex syntax.
		 * Example: a%[bc]_ escapes to a%\[bc\]_ and ends as ^a.*[bc].$ .
		 */
		private String likeToRegex(String str) {
			String reg = escapeRegex(str)
				.replace("%", ".*")
				.replace("_", ".")
				.replace(ESCAPE_CHAR + "[", "[")
				.replace(ESCAPE_CHAR + "]", "]")
				.replace(ESCAPE_CHAR + "^", "^");
		
			return "^" + reg + "$";
		}
		
		@Override
		public void prepare(MetadataProvider catalog, StatusSource lh, StatusSource rh) throws Exception {
			// The pattern is compiled once at init from the constant right side, with DOTALL so %
			// spans line breaks and CASE_INSENSITIVE; a non-constant or null pattern throws.
			if (rh.isConstant() && !rh.isNull()) {
				String likePattern = likeToRegex(rh.getValue().toString());
				pattern = Pattern.compile(likePattern, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
			} else {
				throw new Exception("Absent LIKE pattern");
			}
		}
		
		@Override
		protected boolean isEitherNull(Value lh, Value rh) {
			// Only a null left value gives UNKNOWN, since prepare already required a non-null
			// constant pattern.
			return lh.isNull();
		}
		
		@Override
		protected TriStateValue compare(Value v1, Value v2) {
			return pattern.matcher(v1.getValue().toString()).matches() ? TriStateValue.TRUE : TriStateValue.FALSE;
		}
	}
	
	private class InStrategy extends ComparisonStrategy {
		
		@Override
		protected boolean isEitherNull(Value lh, Value rh) {
			// IN handles nulls in compare instead: a null left value gives FALSE rather than
			// UNKNOWN.
			return false;
		}
		
	    protected boolean containsValue(Value expr, Value rh) {
	    	// A right value that is not a RuleSequence contains nothing, so a non-null left gives
	    	// FALSE for IN and TRUE for NOT IN.
	    	if (!(rh instanceof RuleSequence)) {
	    		return false;
	    	}
	        
	        for (Value val : (RuleSequence) rh) {
	            if (val.compareTo(expr) == 0) {
	                return true;
	            }
	        }
	        return false;
	    }
	    
		@Override
		protected TriStateValue compare(Value v1, Value v2) {
			return !v1.isNull() && containsValue(v1, v2) ? TriStateValue.TRUE : TriStateValue.FALSE;
		}
	}
	
	private class NotInStrategy extends InStrategy {
		@Override
		protected TriStateValue compare(Value v1, Value v2) {
			// NOT IN gives FALSE for a null left value or a match, TRUE otherwise.
			return v1.isNull() || containsValue(v1, v2) 
					? TriStateValue.FALSE : TriStateValue.TRUE;
		}
	}
	
	/**
	 * Inherits InStrategy.compare, which reaches this class's containsValue through dynamic
	 * dispatch.
	 */
	private class ConstantInStrategy extends InStrategy {
		
		@Override
		protected boolean isEitherNull(Value lh, Value rh) {
			// A null right value gives UNKNOWN; a null left value still reaches compare and gives
			// FALSE.
			return rh.isNull();
		}
		
	    protected boolean containsValue(Value expr, Value rh) {
	        return ((JweComponents) rh).contains(expr);
		}
	}
}
