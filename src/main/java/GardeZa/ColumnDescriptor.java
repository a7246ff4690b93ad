/*
 * Holds the description of one column: name, type code, size, flags, precision, scale,
 * nullability, table name and label, all fixed by the constructor.
 */
package GardeZa;

public final class ColumnDescriptor {
	public final String name;
	public final int sqlType;
	public final long size;
	public final byte flags;
	/**
	 * The constructor takes precision as an int and widens it to this long.
	 */
	public final long precision;
	public final int scale;
	public final int nullable;
	public final String tableName;
	public final String columnLabel;
	/**
	 * The only field that is not final; the constructor stores the passed array reference itself,
	 * so later changes to that array show here.
	 */
	public byte[] defaultValue;

	public ColumnDescriptor(String name, int sqlType, long size, byte flags, int precision, int scale, int nullable, String tableName, String columnLabel, byte[] defaultValue) {
		this.name = name;
		this.sqlType = sqlType;
		this.size = size;
		this.flags = flags;
		this.precision = precision;
		this.scale = scale;
		this.nullable = nullable;
		this.tableName = tableName;
		this.columnLabel = columnLabel;
		this.defaultValue = defaultValue;
	}
}
