package GardeZa;

import java.sql.Types;

/**
 * The JDBC type and the type name of a MySQL column type code (as MysqlTypes lists them), with
 * the UNSIGNED (0x20) and BINARY (0x80) column flags.
 */
class KeyParamUtil
{
	/**
	 * The java.sql.Types type of a column of the given MySQL type; binary character columns are
	 * binary types. The length is not needed to tell the type.
	 */
	public static int toSqlType(int mysqlType, int length, boolean unsigned, boolean binary)
	{
		switch (mysqlType)
		{
			case MysqlTypes.DECIMAL:
			case MysqlTypes.NEWDECIMAL:
				return Types.DECIMAL;
			case MysqlTypes.TINY:
				return Types.TINYINT;
			case MysqlTypes.SHORT:
			case MysqlTypes.YEAR:
				return Types.SMALLINT;
			case MysqlTypes.LONG:
			case MysqlTypes.INT24:
				return Types.INTEGER;
			case MysqlTypes.LONGLONG:
				return Types.BIGINT;
			case MysqlTypes.FLOAT:
				return Types.REAL;
			case MysqlTypes.DOUBLE:
				return Types.DOUBLE;
			case MysqlTypes.NULL:
				return Types.NULL;
			case MysqlTypes.TIMESTAMP:
			case MysqlTypes.DATETIME:
				return Types.TIMESTAMP;
			case MysqlTypes.DATE:
				return Types.DATE;
			case MysqlTypes.TIME:
				return Types.TIME;
			case MysqlTypes.BIT:
				return Types.BIT;
			case MysqlTypes.STRING:
				return binary ? Types.BINARY : Types.CHAR;
			case MysqlTypes.BLOB:
				return binary ? Types.LONGVARBINARY : Types.LONGVARCHAR;
			default:
				return binary ? Types.VARBINARY : Types.VARCHAR;
		}
	}

	/**
	 * The MySQL type name of a column of the given MySQL type, with UNSIGNED after a numeric type
	 * when the column is unsigned.
	 */
	public static String toTypeName(int mysqlType, int length, boolean unsigned, boolean binary)
	{
		String name;
		boolean numeric = true;
		switch (mysqlType)
		{
			case MysqlTypes.DECIMAL:
			case MysqlTypes.NEWDECIMAL:
				name = "DECIMAL"; break;
			case MysqlTypes.TINY:
				name = "TINYINT"; break;
			case MysqlTypes.SHORT:
				name = "SMALLINT"; break;
			case MysqlTypes.INT24:
				name = "MEDIUMINT"; break;
			case MysqlTypes.LONG:
				name = "INT"; break;
			case MysqlTypes.LONGLONG:
				name = "BIGINT"; break;
			case MysqlTypes.FLOAT:
				name = "FLOAT"; break;
			case MysqlTypes.DOUBLE:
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
			case MysqlTypes.NULL:
				return "NULL";
			case MysqlTypes.TIMESTAMP:
				return "TIMESTAMP";
			case MysqlTypes.DATETIME:
				return "DATETIME";
			case MysqlTypes.DATE:
				return "DATE";
			case MysqlTypes.TIME:
				return "TIME";
			case MysqlTypes.YEAR:
				return "YEAR";
			case MysqlTypes.BIT:
				return "BIT";
			case MysqlTypes.STRING:
				return binary ? "BINARY" : "CHAR";
			case MysqlTypes.BLOB:
				return binary ? "BLOB" : "TEXT";
			default:
				return binary ? "VARBINARY" : "VARCHAR";
		}
	}
}
