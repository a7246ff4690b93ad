package LanneTro;

import java.util.List;

/**
 * Wraps one expression so that it is evaluated by the engine rather than passed to the server,
 * as for the new values of an UPDATE with joins. Functions under it are evaluated locally.
 */
public class ValueOfFunction extends FunctionOperator {

	/**
	 * The name of the wrapping function, under which the planner builds it.
	 */
	public static final String FUNCTION_NAME = "EVALUATE";

	public ValueOfFunction(String name, TreeNode3 parent) {
		super(name, parent);
	}

	/**
	 * The value is the wrapped expression's value.
	 */
	@Override
	protected Value filterRow(Value value) {
		return value;
	}

	@Override
	protected Value mapRow(Value value) {
		return value;
	}

	@Override
	protected ColumnInfo2 getOutputColumn() {
		List<StatusSource> arguments = getArguments();
		return arguments.get(0).getColumn(-1);
	}
}
