package GardeZa;

/**
 * TDS type information of a column or value: a one-byte type code plus length, collation,
 * precision and scale. The public constants are shared templates, so the factories copy them
 * instead of changing them.
 */
public class ColumnValue2 {

	public static ColumnValue2 INT = new ColumnValue2((byte) 0x38);
	public static ColumnValue2 BIT = new ColumnValue2((byte) 0x32);
	public static ColumnValue2 INT2 = new ColumnValue2((byte) 0x34);
	public static ColumnValue2 REAL = new ColumnValue2((byte) 0x3B);
	public static ColumnValue2 FLOAT = new ColumnValue2((byte) 0x3E);
	public static ColumnValue2 DATETIME = new ColumnValue2((byte) 0x3D);
	public static ColumnValue2 BIGINT = new ColumnValue2((byte) 0x7F);
	public static ColumnValue2 INTN = new ColumnValue2((byte) 0x26);
	public static ColumnValue2 BITN = new ColumnValue2((byte) 0x68);
	public static ColumnValue2 DECIMALN = new ColumnValue2((byte) 0x6A);
	public static ColumnValue2 FLTN = new ColumnValue2((byte) 0x6D);
	public static ColumnValue2 DATETIMEN = new ColumnValue2((byte) 0x6F);
	public static ColumnValue2 TIME = new ColumnValue2((byte) 0x29);
	public static ColumnValue2 DATETIME2 = new ColumnValue2((byte) 0x2A);
	public static ColumnValue2 NVARCHAR = new ColumnValue2((byte) 0xE7, Collation.fromCode(38735446068L));
	public static ColumnValue2 NTEXT = new ColumnValue2((byte) 0x63, Collation.fromCode(38735446068L));

	public static ColumnValue2 INTEGER = INT;
	public static ColumnValue2 ROW_STAT = INT;
	public static ColumnValue2 BOOLEAN = BITN;
	public static ColumnValue2 VARCHAR = NVARCHAR;

	public byte typeCode;
	public long length;
	public Asn1Encodable collation;
	public short precision;
	public short scale;
	public XmlSchemaInfo schemaInfo;
	public UdtInfo udtInfo;

	public ColumnValue2() {
	}

	/**
	 * Collation is always null here, so character types built this way carry none.
	 */
	public ColumnValue2(byte typeCode, int length, short precision, short scale)
	{
		this.typeCode = typeCode;
		this.length = length;
		this.collation = null;
		this.precision = precision;
		this.scale = scale;
	}

	private ColumnValue2(byte typeCode, Asn1Encodable collation)
	{
		this.typeCode = typeCode;
		this.length = 0L;
		this.collation = collation;
		this.precision = 0;
		this.scale = 0;
	}

	private ColumnValue2(byte typeCode)
	{
		this(typeCode, null);
	}

	// length is given in characters, stored in bytes (two per character)
	public static ColumnValue2 varchar(short length, Asn1Encodable collation)
	{
		ColumnValue2 type = NVARCHAR.copy();
		type.length = (length * 2);
		type.collation = collation;
		type.precision = 0;
		type.scale = 0;
		return type;
	}

	public static ColumnValue2 withCollation(short length, Asn1Encodable collation) { return varchar(length, collation); }

	/**
	 * Only "sysname" is recognised, as nvarchar(128); any other name fails with code 20.
	 */
	public static ColumnValue2 of(String typeName) throws CodecException
	{
		if (typeName.equals("sysname")) {
			return varchar((short)128, NVARCHAR.collation);
		}
		throw new CodecException(20, MessageFormatter2.unsupportedType(typeName));
	}

	public static ColumnValue2 create(short length, Asn1Encodable collation) { return varchar(length, collation); }

	public static ColumnValue2 longVarchar(Asn1Encodable collation)
	{
		ColumnValue2 type = NTEXT.copy();
		// NTEXT gets a fixed maximum byte length rather than a caller-supplied one.
		type.length = 2147483646L;
		type.collation = collation;
		type.precision = 0;
		type.scale = 0;
		return type;
	}

	public static ColumnValue2 decimal(byte precision, byte scale)
	{
		ColumnValue2 type = DECIMALN.copy();
		type.length = 17L;
		type.precision = (short)precision;
		type.scale = (short)scale;
		type.collation = null;
		return type;
	}

	public static ColumnValue2 intN(short length)
	{
		ColumnValue2 type = INTN.copy();
		type.length = length;
		type.precision = 0;
		type.scale = 0;
		type.collation = null;
		return type;
	}

	public static ColumnValue2 ofType(short length) { return intN(length); }

	public static ColumnValue2 bitN(Boolean isNull)
	{
		ColumnValue2 type = BITN.copy();
		// A null bit reports length 0; otherwise 1 byte.
		type.length = (isNull.booleanValue() ? 0L : 1L);
		type.precision = 0;
		type.scale = 0;
		type.collation = null;
		return type;
	}

	public static ColumnValue2 dateTimeN(short length)
	{
		ColumnValue2 type = DATETIMEN.copy();
		// Only 4 selects the short form; any other value becomes 8.
		if (length == 4)
			type.length = 4L;
		else {
			type.length = 8L;
		}
		type.precision = 0;
		type.scale = 0;
		type.collation = null;
		return type;
	}

	public static ColumnValue2 floatN(byte bits)
	{
		ColumnValue2 type = FLTN.copy();
		// Up to 24 mantissa bits gives a 4-byte float with 7 digits, more gives 8 bytes and 15.
		type.length = (bits <= 24 ? 4L : 8L);
		type.precision = (byte)(bits <= 24 ? 7L : 15L);
		type.scale = 0;
		type.collation = null;
		return type;
	}

	public static ColumnValue2 timeN(byte scale)
	{
		ColumnValue2 type = TIME.copy();
		// Storage grows with fractional digits: scale 0-2 uses 3 bytes, 3-4 uses 4, 5 and above 5.
		if (scale <= 2)
			type.length = 3L;
		else if (scale <= 4)
			type.length = 4L;
		else {
			type.length = 5L;
		}
		type.precision = 0;
		type.scale = ((byte)(scale < 1 ? 1L : Math.min(7, scale)));
		type.collation = null;
		return type;
	}

	public static ColumnValue2 dateTime2N(short scale)
	{
		ColumnValue2 type = DATETIME2.copy();
		// Same thresholds as timeN plus 3 bytes for the date part: 6, 7 or 8 bytes.
		if (scale <= 2)
			type.length = 6L;
		else if (scale <= 4)
			type.length = 7L;
		else {
			type.length = 8L;
		}
		type.precision = 0;
		type.scale = ((byte)(scale < 1 ? 1L : Math.min(7, scale)));
		type.collation = null;
		return type;
	}

	/**
	 * Shallow copy: the collation object is shared.
	 */
	public ColumnValue2 copy()
	{
		ColumnValue2 type = new ColumnValue2();
		type.typeCode = this.typeCode;
		type.length = this.length;
		type.collation = this.collation;
		type.precision = this.precision;
		type.scale = this.scale;
		return type;
	}
}
