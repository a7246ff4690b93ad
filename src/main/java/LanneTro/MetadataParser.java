package LanneTro;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The description of an operation gathered from the rows rsbGetInfo gives: the summary row holds
 * its title, description, methods, properties and connection; each data row one column, kept by
 * its trimmed name; each input row one parameter (name, description, required flag and default).
 */
class MetadataParser implements RecordConsumer
{
	public String title = "";
	public String description = "";
	public String methods = "";
	/** The operation's properties, which say for instance whether it is a singleton. */
	public String properties = "";
	public String connection = "";
	public Hashtable columns = new Hashtable();
	public Vector parameters = new Vector();

	@Override
	public void accept(MetadataRow row) throws FunctionException
	{
		String type = row.getValue("info:type");
		if ("summary".equals(type))
		{
			title = row.getValue("info:title");
			description = row.getValue("info:description");
			methods = row.getValue("info:methods");
			properties = row.getValue("info:properties");
			connection = row.getValue("info:connection");
		}
		else if ("data".equals(type))
		{
			ConfigSource2 column = new ConfigSource2();
			column.columnName = row.getValue("info:name");
			column.displayName = row.getValue("info:alias");
			column.description = row.getValue("info:description");
			column.dataType = row.getValue("info:datatype");
			column.size = row.getValue("info:columnsize");
			column.isKey = row.getValue("info:iskey");
			column.nullable = row.getValue("info:isnullable");
			columns.put(StringUtil.normalize(column.columnName), column);
		}
		else if ("input".equals(type))
		{
			ParamInfo param = new ParamInfo();
			param.name = row.getValue("info:name");
			param.description = row.getValue("info:description");
			param.required = row.getValue("info:required");
			param.defaultValue = row.getValue("info:default");
			parameters.add(param);
		}
	}
}
