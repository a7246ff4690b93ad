package GardeZa;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The description of an operation gathered from the rows rsbGetInfo gives: the summary row holds
 * its title, description, methods, properties and connection; each data row one column, kept by
 * name; each input row one parameter (name, description, required flag and default).
 */
class MetadataParser implements RowConsumer
{
	public String tableName = "";
	public String description = "";
	public String methods = "";
	/** The operation's properties, which say for instance whether it is a singleton. */
	public String kind = "";
	public String connectionName = "";
	public Hashtable columns = new Hashtable();
	public Vector params = new Vector();

	@Override
	public void handle(ConnectionSettings4 row) throws ApiException2
	{
		String type = row.getValue("info:type");
		if ("summary".equals(type))
		{
			tableName = row.getValue("info:title");
			description = row.getValue("info:description");
			methods = row.getValue("info:methods");
			kind = row.getValue("info:properties");
			connectionName = row.getValue("info:connection");
		}
		else if ("data".equals(type))
		{
			CryptoException5 column = new CryptoException5();
			column.name = row.getValue("info:name");
			column.alias = row.getValue("info:alias");
			column.description = row.getValue("info:description");
			column.dataType = row.getValue("info:datatype");
			column.size = row.getValue("info:columnsize");
			column.isKey = row.getValue("info:iskey");
			column.nullable = row.getValue("info:isnullable");
			columns.put(StringUtil.nullToEmpty(column.name), column);
		}
		else if ("input".equals(type))
		{
			FieldSet param = new FieldSet();
			param.firstValue = row.getValue("info:name");
			param.secondValue = row.getValue("info:description");
			param.thirdValue = row.getValue("info:required");
			param.fifthValue = row.getValue("info:default");
			params.add(param);
		}
	}
}
