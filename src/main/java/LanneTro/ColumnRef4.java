package LanneTro;

/**
 * A column reference under the name the Redis statement handlers and the query rewriters use
 * for it.
 */
public class ColumnRef4 extends ColumnRef2 {

	public ColumnRef4(SqlIdentifier identifier, String name, String alias, AbstractValue value) {
		super(identifier, name, alias, value);
	}

	public ColumnRef4(String name) {
		super(name);
	}

	public ColumnRef4(String name, String alias) {
		super(null, name, alias, null);
	}

	public ColumnRef4(String name, AbstractValue value) {
		super(name, value);
	}

	public ColumnRef4(SqlIdentifier identifier, String name) {
		super(identifier, name);
	}

	public ColumnRef4(SqlIdentifier identifier, String name, String alias) {
		super(identifier, name, alias);
	}

	public ColumnRef4(SqlIdentifier identifier, String name, AbstractValue value) {
		super(identifier, name, value);
	}

	public SqlIdentifier getTableRef() { return getTable(); }

	public AbstractValue getBoundValue() { return getParent(); }

	/**
	 * The parameter marker the column's value is written with, as "@id"; the value must be a
	 * ResourceBinding, or the cast throws.
	 */
	public String getPlaceholder() { return ((ResourceBinding) getParent()).getPrefix(); }

	@Override
	public Object clone() {
		ColumnRef4 copy = new ColumnRef4(identifier, getName(), getAlias(), value);
		copy.copyFrom(this);
		return copy;
	}
}
