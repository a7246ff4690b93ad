/*
 * Holds a column's name, alias, schema, table and precision, which can be bound to a ColumnMap.
 * Before binding, setters and getters use the local fields, which start as empty strings and 0.
 * bind pushes those fields into the map. After that, each setter writes to the map first and then
 * to the local field, and each getter reads from the map.
 */
package LanneTro;

public class ColumnDescriptor3 implements Cloneable {
	private ColumnMap target = null;
	private String name;
	private String alias;
	private String schema;
	private String table;
	private int precision = 0;

	public ColumnDescriptor3() {
		table = "";
		schema = "";
		alias = "";
		name = "";
		precision = 0;
	}

	public void bind(ColumnMap colMap) {
		// The map is stored before the copy-in, so getters read from the new map right away.
		target = colMap;

		// Initialize the values to whatever the user may have set them
		// to in case we are switching to a new set.
		target.setSchema(schema);
		target.setAlias(alias);
		target.setPrecision(precision);
		target.setName(name);
		target.setTable(table);
	}

	public ColumnMap getTarget() {
		return target;
	}

	public void setName(String newName)
		throws DriverException
	{
		if(target != null)
			target.setName(newName);
		// The map is written before the local field, so if the map setter throws, the local copy
		// keeps its old value.
		name = newName;
	}

	public void setAlias(String newAlias)
		throws DriverException
	{
		if(target != null)
			target.setAlias(newAlias);
		alias = newAlias;
	}

	public void setSchema(String newSchema)
		throws DriverException
	{
		if(target != null)
			target.setSchema(newSchema);
		schema = newSchema;
	}

	public void setTable(String newTable)
		throws DriverException
	{
		if(target != null)
			target.setTable(newTable);
		table = newTable;
	}

	public void setPrecision(int newPrec)
		throws DriverException
	{
		if(target != null)
			target.setPrecision(newPrec);
		precision = newPrec;
	}

	public String getName()
	{
		// Once bound, values changed directly on the map show up here even though the local field
		// is not updated.
		return target == null ? name : target.getName();
	}

	public String getAlias()
	{
		return target == null ? alias : target.getAlias();
	}

	public String getSchema()
	{
		return target == null ? schema : target.getSchema();
	}

	public String getTable()
	{
		return target == null ? table : target.getTable();
	}

	public int getPrecision()
	{
		return target == null ? precision : target.getPrecision();
	}

	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		// Object.clone copies fields one by one, so a clone refers to the same bound ColumnMap as
		// the original.
		return super.clone();
	}
}
