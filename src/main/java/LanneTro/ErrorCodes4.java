package LanneTro;

/**
 * The messages of the TDS remoting server: data types of the wire format, schema rowsets,
 * rules and user grants. Every message is its own English key.
 */
public class ErrorCodes4 extends Messages2
{
	public static final String IO_ERROR = "Failed to write to the stream.";
	public static final String NULL_DATABASE = "The database name cannot be null.";
	public static final String missingRuleName = "The rule name cannot be empty.";
	public static final String missingUserName = "The user name cannot be empty.";
	public static final String missingPassword = "The password cannot be empty.";
	public static final String INVALID_PACKET = "The packet is not valid.";
	public static final String TLS_NOT_READY = "The TLS session is not established.";
	public static final String TLS_DECRYPT_FAILED = "Failed to decrypt the TLS record.";
	public static final String FRAGMENT_ERROR = "Failed to read the packet fragment: ";
	public static final String INVALID_TRANSACTION = "There is no active transaction.";

	public static String unknownTransaction(long descriptor)
	{
		return format("The transaction {0} is not active.", Long.valueOf(descriptor));
	}

	public static String wrongPacketType(short expected, byte found)
	{
		return format("The packet type {1} was received where type {0} was expected.", Short.valueOf(expected), Byte.valueOf(found));
	}

	public static String invalidPacketType(byte type)
	{
		return format("The packet type {0} is not valid.", Byte.valueOf(type));
	}

	public static String unsupportedCommand(String type)
	{
		return format("The command {0} is not supported.", type);
	}

	public static String invalidStatement(String handle)
	{
		return format("The statement {0} is not valid.", handle);
	}

	public static String noPreparedStatement(String procedure)
	{
		return format("No prepared statement was found for {0}.", procedure);
	}

	public static String transactionActive()
	{
		return format("A transaction is already active.");
	}

	public static String formatTypeError(String typeName) { return notSupported(typeName); }
	public static String unknownTypeMessage(String typeName) { return notSupported(typeName); }

	public static String formatLengthError(int length, String typeName)
	{
		return format("The length {0} is not valid for the data type '{1}'.", Integer.valueOf(length), typeName);
	}

	public static String formatCode(byte type)
	{
		return format("The data type {0} is not valid.", Byte.valueOf(type));
	}

	public static String unsupportedColumn(String rowset)
	{
		return format("The schema rowset '{0}' is not supported.", rowset);
	}

	public static String unsupportedFunction(String function)
	{
		return format("The function '{0}' is not supported.", function);
	}

	public static String duplicateRule(String rule)
	{
		return format("The rule '{0}' already exists.", rule);
	}

	public static String invalidGrant(String userName)
	{
		return format("Login failed for user '{0}'.", userName);
	}
}
