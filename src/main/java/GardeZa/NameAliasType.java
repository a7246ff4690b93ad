/*
 * Mutable record of a name, alias and ColumnType; filterColumns receives lists of these.
 */
package GardeZa;

class NameAliasType
{
	public String name;
	public String alias;
	public ColumnType type;
	
}
