/*
 * Describes one result column as read from a packet: its names, charset number, length, raw type
 * code, flag bits and decimals, all fixed at construction, plus a link to its owning ColumnSet
 * that can be changed. The is* methods each test one bit of flags. getTypeCode combines the raw
 * type with the unsigned and binary bits to give a code that tells those variants apart.
 */
package LanneTro;

public class ColumnDescriptor extends BasePacket
{
	public static final short FLAG_NOT_NULL       = 1;
	public static final short FLAG_PRIMARY_KEY    = 2;
	public static final short FLAG_UNIQUE_KEY     = 4;
	public static final short FLAG_MULTIPLE_KEY   = 8;
	public static final short FLAG_BLOB           = 0x10;
	public static final short FLAG_UNSIGNED       = 0x20;
	public static final short FLAG_ZEROFILL       = 0x40;
	public static final short FLAG_BINARY         = 0x80;
	public static final short FLAG_ENUM           = 0x100;
	public static final short FLAG_AUTO_INCREMENT = 0x200;
	public static final short FLAG_TIMESTAMP      = 0x400;
	public static final short FLAG_SET		      = (short)0x800;

	/**
	 * Offset that getTypeCode adds to some raw type codes so that flagged variants get codes of
	 * their own.
	 */
	private static final int EXTENDED_TYPE_BASE   = 500;

	public final String catalog;
	public final String schema;
	public final String table;
	public final String originalTable;
	public final String name;
	public final String originalName;
	public final short charsetNumber;
	public final int columnLength;
	public final int columnType;
	public final short flags;
	public final byte decimals;
	public final String collation;

	/**
	 * Stays null until setOwner is called, because the constructor does not set it.
	 */
	private ColumnSet owner = null;

	public ColumnDescriptor(int catalogLength, int schemaLength, String catalog, String schema, String table, String originalTable, String name, String originalName, short charsetNumber, int columnLength, int columnType, short flags, byte decimals, String collation)
	{
		this.catalog = catalog;
		this.schema = schema;
		this.table = table;
		this.originalTable = originalTable;
		this.name = name;
		this.originalName = originalName;
		this.charsetNumber = charsetNumber;
		this.columnLength = columnLength;
		this.columnType = columnType;
		this.flags = flags;
		this.decimals = decimals;
		this.collation = collation;
	}

	public ColumnSet getOwner() { 
		return owner; 
	}
	public void setOwner(ColumnSet owner) { 
		this.owner = owner; 
	}

	/**
	 * The unsigned test runs first, so an unsigned column of type 3 gives 503 even when its binary
	 * bit is set; unsigned types other than 1, 2, 3, 8 and 9 fall through to the binary test. A
	 * binary 253 gives 601 and a binary 254 gives 600, a non-binary 252 gives 752, and every other
	 * case returns columnType unchanged.
	 */
	public int getTypeCode() {
		if(isUnsigned())
		{
			switch(columnType)
			{
				case 1:
				case 2:
				case 3:
				case 8:
				case 9:
					return EXTENDED_TYPE_BASE + columnType;
			}
		}
		if(isBinary())
		{
			switch(columnType)
			{
				case 253:
					return 601;
				case 254:
					return 600;
			}
		}
		else
		{
			switch(columnType)
			{
				case 252:
					return EXTENDED_TYPE_BASE + columnType;
			}
		}
		return columnType;
	}

	/**
	 * Each test masks a single bit; every flag constant is a positive short, so a set bit always
	 * gives a result above zero.
	 */
	public boolean isNotNull() {
		return (flags & FLAG_NOT_NULL) > 0;
	}

	public boolean isUniqueKey() {
		return (flags & FLAG_UNIQUE_KEY) > 0;
	}

	public boolean isUnsigned() {
		return (flags & FLAG_UNSIGNED) > 0;
	}

	public boolean isPrimaryKey() {
		return (flags & FLAG_PRIMARY_KEY) > 0;
	}

	public boolean isAutoIncrement() {
		return (flags & FLAG_AUTO_INCREMENT) > 0;
	}

	public boolean isBinary() {
		return (flags & FLAG_BINARY) > 0;
	}

	public boolean isBlob() {
		return (flags & FLAG_BLOB) > 0;
	}
}
