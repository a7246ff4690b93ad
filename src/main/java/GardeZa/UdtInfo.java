package GardeZa;

/**
 * The TYPE_INFO of a user-defined type column: its data class and, for class 1, the database,
 * schema and name of the type.
 */
public class UdtInfo {
	public byte dataClass;
	public String dbName;
	public String schema;
	public String typeName;

	public UdtInfo(byte dataClass, String dbName, String schema, String typeName) {
		this.dataClass = dataClass;
		this.dbName = dbName;
		this.schema = schema;
		this.typeName = typeName;
	}
}
