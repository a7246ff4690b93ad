package LanneTro;

/**
 * A column definition of CREATE TABLE or ALTER TABLE: the name, the type with its size and scale
 * as written, and the constraints.
 */
public class ColumnSpec
{
	public String name;
	public String typeName;
	public String size;
	public String scale;
	public boolean nullable = true;
	public boolean primaryKey = false;
	public boolean isKey = false;
	public boolean unique = false;
	public boolean autoIncrement = false;
	public String defaultValue;
	/**
	 * Further text written after the constraints; never null.
	 */
	public String extra = "";
	/**
	 * The identity clause of a generated key column, such as GENERATED ALWAYS AS IDENTITY.
	 */
	public String identityClause;

	// Where the value of the column is found in the source: its catalog, schema and table, and
	// whether that name is qualified.
	public String catalog;
	public String schema;
	public String table;
	public boolean qualified;

	public String getTypeName()
	{
		return typeName;
	}

	/**
	 * The script type name of the column type, such as string, int or datetime; names not known
	 * give string.
	 */
	public String toScriptType()
	{
		return SchemaMetadata.getTypeName(SchemaMetadata.getSqlTypeCode(typeName));
	}
}
