package GardeZa;

/**
 * One column of an operation's description, as rsbGetInfo lists it in a data row: its name and
 * alias, description and data type, and its size, key and nullable flags as text.
 */
class CryptoException5
{
	public String name;
	public String alias;
	public String description;
	public String dataType;
	public String size;
	public String isKey;
	public String nullable;
}
