package GardeZa;

import java.util.HashMap;
import java.util.List;

/**
 * DISTINCT over the one argument of an aggregate, as in COUNT(DISTINCT x): a value already seen
 * for the current row (group) passes on as the null value, which aggregates skip.
 */
public class DistinctExpr extends ResultMappingDelegate {

	/**
	 * Keyed by the id of the row. Each inner map holds the values already passed on for that row.
	 */
	private HashMap<Integer, HashMap<Object, Object>> seen = new HashMap<Integer, HashMap<Object, Object>>();

	private static ValueResult skipRow = LabeledValue.NULL_VALUE;
	private static NodeList2 defaultRow = new RowId2(0);

	public DistinctExpr(FunctionSymbol function, JoinKey parent) {
		super("DISTINCT", parent);
		assign(function);
	}

	@Override
	public void replaceArgument(StepCursor current, StepCursor replacement) throws Exception {
		// A '*' argument is rejected for DISTINCT.
		if (replacement instanceof TreeNode && CompareUtil.sameText(((TreeNode) replacement).getTitle(), "*")) {
			throw new Exception("Incorrect syntax near '*'");
		}
		super.replaceArgument(current, replacement);
	}

	@Override
	public void prepare(DataSource3 context) throws Exception {
		// The maps are emptied rather than dropped, so each new run starts with no values seen.
		super.prepare(context);
		for (HashMap<Object, Object> values : seen.values()) {
			values.clear();
		}
	}

	/**
	 * The argument stands in the row at the place of this node.
	 */
	@Override
	public void setOrdinal(int ordinal) {
		if (getArgument() != null) {
			getArgument().setOrdinal(ordinal);
		}
	}

	/**
	 * The sort key its column hands up goes on to the aggregate above, which keeps its place
	 * among the query's columns by it.
	 */
	@Override
	public void setDisplayIndex(int index) {
		setOrdinal(index);
		if (getParent() != null) {
			getParent().setDisplayIndex(index);
		}
	}

	@Override
	protected ValueResult mapFirstResult(ValueResult value) {
		// Null values are always dropped and never recorded.
		if (value == null || value.isNull()) {
			return skipRow;
		}

		// Values already seen are kept apart per row of the aggregate over the argument; without
		// such a row every value shares the one bucket of defaultRow.
		NodeList2 row = getArgument() instanceof AggregateNode ? ((AggregateNode) getArgument()).getNodeList() : defaultRow;

		if (!seen.containsKey(row.getIndex())) {
			seen.put(row.getIndex(), new HashMap<Object, Object>());
		}

		HashMap<Object, Object> values = seen.get(row.getIndex());
		if (values.containsKey(value.getValue())) {
			return skipRow;
		}
		// Only the key matters; the stored value is never read.
		values.put(value.getValue(), skipRow);
		return value;
	}

	@Override
	protected ValueResult mapSecondResult(ValueResult value) {
		return value;
	}

	@Override
	protected ColumnInfo buildType() {
		return (ColumnInfo) getArgument().getColumn(-1);
	}

	@Override
	public boolean isAggregate() {
		return false;
	}

	private StepCursor getArgument() {
		List<StepCursor> arguments = getArguments();
		return arguments == null ? null : arguments.get(0);
	}
}
