package LanneTro;

/**
 * A reference to a column by name, optionally qualified with its table and aliased, and, where a
 * statement assigns one, the value given to it.
 */
public class ColumnRef2 extends ColumnRef3 {

	/** The table the column is qualified with, or null. */
	protected SqlIdentifier identifier;

	/** The value assigned to the column, or null. */
	protected AbstractValue value;

	public ColumnRef2(SqlIdentifier identifier, String name, String alias, AbstractValue value) {
		super(name, alias);
		this.identifier = identifier;
		this.value = value;
	}

	public ColumnRef2(String name) {
		this(null, name, null, null);
	}

	public ColumnRef2(String name, AbstractValue value) {
		this(null, name, null, value);
	}

	public ColumnRef2(String name, String alias, AbstractValue value) {
		this(null, name, alias, value);
	}

	public ColumnRef2(SqlIdentifier identifier, String name) {
		this(identifier, name, null, null);
	}

	public ColumnRef2(SqlIdentifier identifier, String name, String alias) {
		this(identifier, name, alias, null);
	}

	public ColumnRef2(SqlIdentifier identifier, String name, AbstractValue value) {
		this(identifier, name, null, value);
	}

	@Override
	public SqlIdentifier getSchema() {
		return identifier;
	}

	public SqlIdentifier getTable() { return getSchema(); }

	/**
	 * The value assigned to the column, or null.
	 */
	@Override
	public AbstractValue getParent() {
		return value;
	}

	public boolean hasValue() {
		return value != null;
	}

	/**
	 * A column stands for a parameter when its value is a named parameter reference ("@id").
	 */
	@Override
	public boolean isTemporary() {
		return value instanceof ResourceBinding && ((ResourceBinding) value).hasPrefix();
	}

	/**
	 * The name of the parameter a parameter-reference column stands for; its value must then be a
	 * ResourceBinding, or the cast throws.
	 */
	public String getReferencedName() {
		return ((ResourceBinding) value).getName();
	}

	/**
	 * The assigned value, or the null value when none is assigned.
	 */
	@Override
	public ColumnValue getValue() {
		return value == null ? ColumnValue.getNull() : value.getValue();
	}

	public SessionConfig getSessionConfig() { return getInfo(); }

	public void setSessionConfig(SessionConfig config) { setInfo(config); }

	/**
	 * A column matches its name or its alias, without regard to case.
	 */
	public boolean matches(String name) {
		return name != null && (name.equalsIgnoreCase(getName()) || name.equalsIgnoreCase(getAlias()));
	}

	@Override
	public boolean matchesName(String name) {
		return matches(name);
	}

	/**
	 * A column has no value until a row gives it one.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * The type of the assigned value, or the null type.
	 */
	@Override
	public ColumnValue getType() {
		return value == null ? ColumnValue.getNull() : value.getType();
	}

	@Override
	public Object clone() {
		ColumnRef2 copy = new ColumnRef2(identifier, getName(), getAlias(), value);
		copy.copyFrom(this);
		return copy;
	}
}
