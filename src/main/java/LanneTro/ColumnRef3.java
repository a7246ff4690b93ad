package LanneTro;

/**
 * A column as a statement names it: its name, its alias, and the table (or other qualifier) that
 * it is named with.
 */
public abstract class ColumnRef3 extends QualifiedObject {

	protected ColumnRef3(String name, String alias) {
		super(name, alias);
	}

	public String getColumnName() {
		return getName();
	}

	/**
	 * The table that the column is qualified with, or null.
	 */
	public SqlIdentifier getOwner() {
		return getSchema();
	}

	public SqlIdentifier getIdentifier() { return getOwner(); }

	/**
	 * The name of the table that the column is qualified with, or null.
	 */
	public String getTableName() {
		return getSchemaName();
	}

	public String getQualifier() { return getTableName(); }

	/**
	 * The name with its qualifier, as "table.column".
	 */
	public String getFullName() {
		return getQualifiedName();
	}

	public boolean hasAlias() {
		return getAlias() != null && getAlias().length() > 0;
	}

	/**
	 * The name the column has in the result: its alias, or its name when it has none.
	 */
	public String getOutputName() {
		return hasAlias() ? getAlias() : getName();
	}

	/**
	 * Hands the column to the visitor.
	 */
	@Override
	public void process(ElementVisitor visitor) throws Exception {
		visitor.visit(this);
	}
}
