/*
 * Holds a name and a value, both empty by default, plus an EmptyPacket that starts null.
 */
package LanneTro;

class ConfigEntry 
	{
	String name;
	String value;
	EmptyPacket data = null;

	ConfigEntry()
		{
		this.name = "";
		this.value = "";
		}
	}
