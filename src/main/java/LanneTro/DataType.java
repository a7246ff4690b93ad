/*
 * Describes a value type as a one-byte type code plus byte length, collation, precision and scale.
 * Static prototypes hold each code with zero length, and some, such as CHAR and NVARCHAR, hold the
 * default collation. Each of... factory copies a prototype and then sets length, collation,
 * precision and scale, so the shared prototypes are left as they were. Lengths are derived from
 * the arguments, for example doubled for national character types or picked from a scale band for
 * time types.
 */
package LanneTro;

public class DataType {
	private static Collation DEFAULT_COLLATION = new Collation("SQL_Latin1_General_CP1_CI_AS", 38735446068L);

	public static DataType NULL_TYPE = new DataType((byte) 0x1F);
	public static DataType INT1 = new DataType((byte) 0x30);
	public static DataType BIT = new DataType((byte) 0x32);
	public static DataType INT2 = new DataType((byte) 0x34);
	public static DataType INT4 = new DataType((byte) 0x38);
	public static DataType DATETIME4 = new DataType((byte) 0x3A);
	public static DataType FLT4 = new DataType((byte) 0x3B);
	public static DataType MONEY = new DataType((byte) 0x3C);
	public static DataType DATETIME = new DataType((byte) 0x3D);
	public static DataType FLT8 = new DataType((byte) 0x3E);
	public static DataType MONEY4 = new DataType((byte) 0x7A);
	public static DataType INT8 = new DataType((byte) 0x7F);
	public static DataType GUID = new DataType((byte) 0x24);
	public static DataType INTN = new DataType((byte) 0x26);
	public static DataType DECIMAL = new DataType((byte) 0x37);
	public static DataType NUMERIC = new DataType((byte) 0x3F);
	public static DataType BITN = new DataType((byte) 0x68);
	public static DataType DECIMALN = new DataType((byte) 0x6A);
	public static DataType NUMERICN = new DataType((byte) 0x6C);
	public static DataType FLTN = new DataType((byte) 0x6D);
	public static DataType MONEYN = new DataType((byte) 0x6E);
	public static DataType DATETIMEN = new DataType((byte) 0x6F);
	public static DataType DATE = new DataType((byte) 0x28);
	public static DataType TIME = new DataType((byte) 0x29);
	public static DataType DATETIME2 = new DataType((byte) 0x2A);
	public static DataType DATETIMEOFFSET = new DataType((byte) 0x2B);
	public static DataType CHAR = new DataType((byte) 0x2F, DEFAULT_COLLATION);
	public static DataType BINARY = new DataType((byte) 0x27, DEFAULT_COLLATION);
	public static DataType VARIANT = new DataType((byte) 0x2D);
	public static DataType UNIQUE_ID = new DataType((byte) 0x25);
	public static DataType VARBINARY = new DataType((byte) 0xA5);
	public static DataType BIGVARCHAR = new DataType((byte) 0xA7, DEFAULT_COLLATION);
	public static DataType BIGBINARY = new DataType((byte) 0xAD);
	public static DataType BIGCHAR = new DataType((byte) 0xAF, DEFAULT_COLLATION);
	public static DataType NVARCHAR = new DataType((byte) 0xE7, DEFAULT_COLLATION);
	public static DataType NCHAR = new DataType((byte) 0xEF, DEFAULT_COLLATION);
	public static DataType XML = new DataType((byte) 0xF1);
	public static DataType UDT = new DataType((byte) 0xF0);
	public static DataType TEXT = new DataType((byte) 0x23, DEFAULT_COLLATION);
	public static DataType IMAGE = new DataType((byte) 0x22);
	public static DataType NTEXT = new DataType((byte) 0x63, DEFAULT_COLLATION);
	public static DataType SSVARIANT = new DataType((byte) 0x62);


	public DataType() {
	}
	/**
	 * Only the exact, case-sensitive name sysname is known. It maps to NVARCHAR of 128 characters,
	 * that is 256 bytes, with the default collation, and any other name raises ProtocolException
	 * with code 20.
	 */
	public static DataType fromSysname(String typeName)
		throws ProtocolException
	{
		if (typeName.equals("sysname")) {
			return ofNVarChar((short)128, DEFAULT_COLLATION);
		}
		throw new ProtocolException(20, ErrorCodes4.unknownTypeMessage(typeName));
	}

	/**
	 * Takes length, precision and scale as given without checks, and always leaves collation null.
	 */
	public DataType(byte typeCode, int length, short precision, short scale)
	{
		this.typeCode = typeCode;
		this.length = length;
		this.collation = null;
		this.precision = precision;
		this.scale = scale;
	}

	/**
	 * Prototype constructor, where length, precision and scale all start at zero.
	 */
	private DataType(byte typeCode, Collation collation)
	{
		this.typeCode = typeCode;
		this.length = 0L;
		this.collation = collation;
		this.precision = 0;
		this.scale = 0;
	}

	private DataType(byte typeCode)
	{
		this(typeCode, null);
	}

	public static DataType ofBigChar(short length, Collation collation)
	{
		DataType type = BIGCHAR.copy();
		type.length = length;
		type.collation = collation;
		type.precision = 0;
		type.scale = 0;
		return type;
	}

	public static DataType ofBigVarChar(short length, Collation collation)
	{
		DataType type = BIGVARCHAR.copy();
		type.length = length;
		type.collation = collation;
		type.precision = 0;
		type.scale = 0;
		return type;
	}

	// 65535 marks the unbounded (MAX) length
	public static DataType ofMaxVarChar(Collation collation) {
		DataType type = BIGVARCHAR.copy();
		type.length = 65535L;
		type.collation = collation;
		type.precision = 0;
		type.scale = 0;
		return type;
	}

	public static DataType ofBigBinary(short length)
	{
		DataType type = BIGBINARY.copy();
		type.length = length;
		type.collation = null;
		type.precision = 0;
		type.scale = 0;
		return type;
	}

	public static DataType ofVarBinary(short length)
	{
		DataType type = VARBINARY.copy();
		type.length = length;
		type.collation = null;
		type.precision = 0;
		type.scale = 0;
		return type;
	}

	/**
	 * Uses the same 65535 length marker as ofMaxVarChar, here with no collation.
	 */
	public static DataType ofMaxVarBinary()
	{
		DataType type = VARBINARY.copy();
		type.length = 65535L;
		type.collation = null;
		type.precision = 0;
		type.scale = 0;
		return type;
	}

	// length is given in characters, stored in bytes (two per character)
	public static DataType ofNVarChar(short length, Collation collation)
	{
		DataType type = NVARCHAR.copy();
		type.length = (length * 2);
		type.collation = collation;
		type.precision = 0;
		type.scale = 0;
		return type;
	}

	/**
	 * Fixed length of 2147483646, one below Integer.MAX_VALUE.
	 */
	public static DataType ofNText(Collation collation)
	{
		DataType type = NTEXT.copy();
		type.length = 2147483646L;
		type.collation = collation;
		type.precision = 0;
		type.scale = 0;
		return type;
	}

	public static DataType ofMaxNVarChar(Collation collation)
	{
		DataType type = NVARCHAR.copy();
		type.length = 65535L;
		type.collation = collation;
		type.precision = 0;
		type.scale = 0;
		return type;
	}

	/**
	 * As in ofNVarChar, the character count is doubled, so 10 gives 20. The short is widened to
	 * int first, so 32767 yields 65534 without overflow.
	 */
	public static DataType ofNChar(short length, Collation collation)
	{
		DataType type = NCHAR.copy();
		type.length = (length * 2);
		type.collation = collation;
		type.precision = 0;
		type.scale = 0;
		return type;
	}

	/**
	 * Builds on DECIMALN rather than DECIMAL, and the length is 17 whatever the precision.
	 * Precision and scale are stored unchecked.
	 */
	public static DataType ofDecimal(byte precision, byte scale)
	{
		DataType type = DECIMALN.copy();
		type.length = 17L;
		type.precision = (short)precision;
		type.scale = (short)scale;
		type.collation = null;
		return type;
	}

	public static DataType ofNumeric(byte precision, byte scale)
	{
		DataType type = NUMERICN.copy();
		type.length = 17L;
		type.precision = (short)precision;
		type.scale = (short)scale;
		type.collation = null;
		return type;
	}

	public static DataType ofInt(short length)
	{
		DataType type = INTN.copy();
		type.length = length;
		type.precision = 0;
		type.scale = 0;
		type.collation = null;
		return type;
	}

	/**
	 * Unboxes isNull, so a null Boolean throws NullPointerException. A null value gets length 0,
	 * otherwise 1.
	 */
	public static DataType ofBit(Boolean isNull)
	{
		DataType type = BITN.copy();
		type.length = (isNull.booleanValue() ? 0L : 1L);
		type.precision = 0;
		type.scale = 0;
		type.collation = null;
		return type;
	}

	/**
	 * Only 4 keeps a four-byte length, and every other value, such as 2 or 16, becomes 8.
	 */
	public static DataType ofDateTime(short length)
	{
		DataType type = DATETIMEN.copy();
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

	public static DataType ofGuid(boolean isNull)
	{
		DataType type = GUID.copy();
		type.length = (isNull ? 0L : 16L);
		type.precision = 0;
		type.scale = 0;
		type.collation = null;
		return type;
	}

	/**
	 * Up to 24 bits gives a 4-byte length with precision 7, and anything larger gives 8 bytes with
	 * precision 15, so 53 gives 8 and 15.
	 */
	public static DataType ofFloat(byte bits)
	{
		DataType type = FLTN.copy();
		type.length = (bits <= 24 ? 4L : 8L);
		type.precision = (byte)(bits <= 24 ? 7L : 15L);
		type.scale = 0;
		type.collation = null;
		return type;
	}

	/**
	 * Length follows scale bands: 0 to 2 gives 3 bytes, 3 to 4 gives 4, and 5 or more gives 5. The
	 * stored scale is clamped into 1..7, so 0 becomes 1, and 9 becomes 7 while still taking 5
	 * bytes.
	 */
	public static DataType ofTime(byte scale)
	{
		DataType type = TIME.copy();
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

	/**
	 * Uses the same bands and clamping as ofTime, with each length three bytes larger, so scale 3
	 * gives 7 bytes.
	 */
	public static DataType ofDateTime2(short scale)
	{
		DataType type = DATETIME2.copy();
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
	 * Copies only typeCode, length, collation, precision and scale. metadata and valueCodec stay
	 * null in the copy.
	 */
	public DataType copy()
	{
		DataType type = new DataType();
		type.typeCode = this.typeCode;
		type.length = this.length;
		type.collation = this.collation;
		type.precision = this.precision;
		type.scale = this.scale;
		return type;
	}

	public byte typeCode;
	public TypeMetadata metadata;
	public ValueCodec valueCodec;
	public long length;
	public Collation collation;
	public short precision;
	public short scale;
}
