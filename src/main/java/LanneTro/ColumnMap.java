package LanneTro;

/**
 * The shared properties of one column (name, alias, schema, table and precision) that a
 * ColumnDescriptor3 writes through to and reads from once it is bound.
 */
public class ColumnMap {
	private String name = "";
	private String alias = "";
	private String schema = "";
	private String table = "";
	private int precision = 0;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}
}
