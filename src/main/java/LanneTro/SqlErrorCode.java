/*
 * Value object holding a numeric error code, an SQLSTATE string and a message, plus shared
 * predefined instances. The fields have no setters. withMessage returns a new instance with the
 * same code and state, so a predefined constant can be given a message without being changed.
 */
package LanneTro;

public class SqlErrorCode
{
	/**
	 * Sentinel code value; none of the predefined instances here uses it.
	 */
	public static final int UNKNOWN_CODE = -1;
	private int code;
	private String sqlState;
	private String message;

	public SqlErrorCode(int code, String sqlState, String message) {
		this.code = code;
		this.sqlState = sqlState;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getSqlState() {
		return sqlState;
	}

	public String getMessage() {
		return message;
	}

	public SqlErrorCode withMessage(String message) {
		return new SqlErrorCode(code, sqlState, message);
	}

	/**
	 * Returns the exception's own message, which may be null.
	 */
	public static String messageOf(Exception e)
	{
		return e.getMessage();
	}

	/**
	 * Each constant pairs a numeric code with an SQLSTATE and an empty message.
	 */
	public static SqlErrorCode ODBC_HY001 = new SqlErrorCode(1037, "HY001", "");
	public static SqlErrorCode COMM_LINK_FAILURE  = new SqlErrorCode(1043, "08S01", "");
	public static SqlErrorCode INVALID_AUTH  = new SqlErrorCode(1064, "42000", "");
	public static SqlErrorCode INVALID_AUTH_SPEC  = new SqlErrorCode(1148, "42000", "");
	public static SqlErrorCode CONN_LOST   = new SqlErrorCode(1047, "08S01", "");
	public static SqlErrorCode TRANSACTION_ERROR  = new SqlErrorCode(1314, "0A000", "");
	public static SqlErrorCode BAD_PASSWORD =  new SqlErrorCode(1045, "28000", "");
	public static SqlErrorCode CONN_REFUSED   = new SqlErrorCode(2001, "42000", "");
	/**
	 * These are aliases that refer to the same objects as the constants they are assigned from, so
	 * e.g. ACCESS_DENIED == BAD_PASSWORD is true.
	 */
	public static SqlErrorCode HANDSHAKE_FAILED = COMM_LINK_FAILURE;
	public static SqlErrorCode ACCESS_DENIED = BAD_PASSWORD;
	public static SqlErrorCode SYNTAX_ERROR = INVALID_AUTH;
	public static SqlErrorCode COMMAND_FAILED = CONN_LOST;
	public static SqlErrorCode PACKET_ERROR = TRANSACTION_ERROR;
	public static SqlErrorCode UNKNOWN_ERROR = CONN_REFUSED;
}
