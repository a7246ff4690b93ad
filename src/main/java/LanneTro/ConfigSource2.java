package LanneTro;

/**
 * One column of a table description, as the OData service lists it: its name and display name,
 * description and data type, and its size, key and nullable flags as text.
 */
class ConfigSource2
{
	public String columnName;
	public String displayName;
	public String description;
	public String dataType;
	public String size;
	public String isKey;
	public String nullable;
}
