package GardeZa;

import java.util.List;

/**
 * Wraps one expression so that it is evaluated by the engine rather than passed to the server,
 * as for the new values of an UPDATE with joins. Functions under it are evaluated locally.
 */
public class OperatorExpr extends ResultMappingDelegate {

	/**
	 * The name of the wrapping function; the same name, under which the planner builds it.
	 */
	public static final String NAME = "EVALUATE";

	public static final String EVALUATE = NAME;

	public OperatorExpr(String name, JoinKey parent) {
		super(name, parent);
	}

	/**
	 * The value is the wrapped expression's value.
	 */
	@Override
	protected ValueResult mapFirstResult(ValueResult value) {
		return value;
	}

	@Override
	protected ValueResult mapSecondResult(ValueResult value) {
		return value;
	}

	@Override
	protected ColumnInfo buildType() {
		List<StepCursor> arguments = getArguments();
		return (ColumnInfo) arguments.get(0).getColumn(-1);
	}

	@Override
	public boolean isAggregate() {
		return false;
	}
}
