package LanneTro;

/**
 * A function call of a statement: the function name, the alias of its result, its arguments and
 * the modifier written with them, if any.
 */
public class FunctionCall2 extends ColumnRef3 {

	private final ExpressionList<AbstractValue> arguments;
	private final String modifier;

	public FunctionCall2(String name, String alias, ExpressionList arguments, String modifier) {
		super(name, alias);
		this.arguments = arguments == null ? new ExpressionList<AbstractValue>() : arguments;
		this.modifier = modifier;
	}

	public FunctionCall2(String name, String alias, ExpressionList arguments) {
		this(name, alias, arguments, null);
	}

	public FunctionCall2(String name, ExpressionList arguments, String modifier) {
		this(name, null, arguments, modifier);
	}

	public FunctionCall2(String name, ExpressionList arguments) {
		this(name, null, arguments, null);
	}

	public ExpressionList<AbstractValue> getArguments() {
		return arguments;
	}

	public ExpressionList<AbstractValue> getArgs() { return getArguments(); }

	public String getFunctionName() { return getName(); }

	public String getModifier() {
		return modifier;
	}

	public String getLastArg() { return getModifier(); }

	/**
	 * The qualifier a call is written with is its alias.
	 */
	@Override
	public String getQualifier() { return getAlias(); }

	public String getColumnArg() { return getAlias(); }

	public boolean hasColumnArg() { return hasAlias(); }

	public SessionConfig getSessionConfig() { return getInfo(); }

	public SessionConfig getConfig() { return getInfo(); }

	public void setSessionConfig(SessionConfig config) { setInfo(config); }

	/**
	 * A call is found by the alias of its result.
	 */
	@Override
	public boolean matchesName(String name) {
		return name != null && name.equalsIgnoreCase(getAlias());
	}

	/**
	 * A call has no value until it is evaluated.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public ColumnValue getType() {
		return ColumnValue.getNull();
	}

	/**
	 * The copy has copies of the arguments, so rewriting them leaves this call unchanged.
	 */
	@Override
	public Object clone() {
		ExpressionList<AbstractValue> args = new ExpressionList<AbstractValue>();
		for (AbstractValue argument : arguments) {
			args.add(argument == null ? null : (AbstractValue) argument.clone());
		}
		FunctionCall2 copy = new FunctionCall2(getName(), getAlias(), args, modifier);
		copy.copyFrom(this);
		return copy;
	}
}
