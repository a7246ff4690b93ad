package LanneTro;

import java.sql.Types;

/**
 * The JDBC type and the type name of a MySQL column type code (as TypeNode lists them), with
 * the UNSIGNED (0x20) and BINARY (0x80) column flags.
 */
class TypeMapper
{
	/**
	 * The java.sql.Types type of a column of the given MySQL type; binary character columns are
	 * binary types. The length is not needed to tell the type.
	 */
	public static int getBits(int mysqlType, int length, boolean unsigned, boolean binary)
	{
		switch (mysqlType)
		{
			case TypeNode.DECIMAL:
			case TypeNode.NEWDECIMAL:
				return Types.DECIMAL;
			case TypeNode.TINY:
				return Types.TINYINT;
			case TypeNode.SHORT:
			case TypeNode.YEAR:
				return Types.SMALLINT;
			case TypeNode.LONG:
			case TypeNode.INT24:
				return Types.INTEGER;
			case TypeNode.LONGLONG:
				return Types.BIGINT;
			case TypeNode.FLOAT:
				return Types.REAL;
			case TypeNode.DOUBLE:
				return Types.DOUBLE;
			case TypeNode.NULL:
				return Types.NULL;
			case TypeNode.TIMESTAMP:
			case TypeNode.DATETIME:
				return Types.TIMESTAMP;
			case TypeNode.DATE:
				return Types.DATE;
			case TypeNode.TIME:
				return Types.TIME;
			case TypeNode.BIT:
				return Types.BIT;
			case TypeNode.STRING:
				return binary ? Types.BINARY : Types.CHAR;
			case TypeNode.BLOB:
				return binary ? Types.LONGVARBINARY : Types.LONGVARCHAR;
			default:
				return binary ? Types.VARBINARY : Types.VARCHAR;
		}
	}

	/**
	 * The MySQL type name of a column of the given MySQL type, with UNSIGNED after a numeric type
	 * when the column is unsigned.
	 */
	public static String getTypeName(int mysqlType, int length, boolean unsigned, boolean binary)
	{
		String name;
		boolean numeric = true;
		switch (mysqlType)
		{
			case TypeNode.DECIMAL:
			case TypeNode.NEWDECIMAL:
				name = "DECIMAL"; break;
			case TypeNode.TINY:
				name = "TINYINT"; break;
			case TypeNode.SHORT:
				name = "SMALLINT"; break;
			case TypeNode.INT24:
				name = "MEDIUMINT"; break;
			case TypeNode.LONG:
				name = "INT"; break;
			case TypeNode.LONGLONG:
				name = "BIGINT"; break;
			case TypeNode.FLOAT:
				name = "FLOAT"; break;
			case TypeNode.DOUBLE:
				name = "DOUBLE"; break;
			default:
				numeric = false;
				name = nonNumericName(mysqlType, binary);
		}
		return (numeric && unsigned) ? name + " UNSIGNED" : name;
	}

	private static String nonNumericName(int mysqlType, boolean binary)
	{
		switch (mysqlType)
		{
			case TypeNode.NULL:
				return "NULL";
			case TypeNode.TIMESTAMP:
				return "TIMESTAMP";
			case TypeNode.DATETIME:
				return "DATETIME";
			case TypeNode.DATE:
				return "DATE";
			case TypeNode.TIME:
				return "TIME";
			case TypeNode.YEAR:
				return "YEAR";
			case TypeNode.BIT:
				return "BIT";
			case TypeNode.STRING:
				return binary ? "BINARY" : "CHAR";
			case TypeNode.BLOB:
				return binary ? "BLOB" : "TEXT";
			default:
				return binary ? "VARBINARY" : "VARCHAR";
		}
	}
}
