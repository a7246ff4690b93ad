package GardeZa;

/**
 * The messages of the TDS remoting server: packets, data types, statements, server variables,
 * grants and trusted pairs. Every message is its own English key, looked up through
 * Messages.format, which fills in the {0}-style arguments.
 */
public class MessageFormatter2
{
	public static final String INVALID_PACKET = "The packet is not valid.";
	public static final String TLS_NOT_READY = "The TLS session is not established.";
	public static final String TLS_DECRYPT_FAILED = "Failed to decrypt the TLS record.";
	public static final String FRAGMENT_ERROR = "Failed to read the packet fragment: ";
	public static final String NO_DATABASE = "No database is selected.";
	public static final String INVALID_TRANSACTION = "There is no active transaction.";
	public static final String endOfDataMessage = "Unexpected end of data.";
	public static final String missingDatabase = "The database name cannot be empty.";
	public static final String missingGrantName = "The grant name cannot be empty.";
	public static final String missingName = "The name cannot be empty.";
	public static final String missingValue = "The value cannot be empty.";

	public static String format(String procedure, String parameter)
	{
		return Messages.format("The parameter {1} of the procedure {0} must be specified.", procedure, parameter);
	}

	public static String unsupportedType(String typeName)
	{
		return Messages.format("The data type {0} is not supported.", typeName);
	}

	public static String unknownType(byte typeCode)
	{
		return Messages.format("The data type {0} is not valid.", Byte.valueOf(typeCode));
	}

	public static String invalidValue(String typeName)
	{
		return Messages.format("The value is not valid for the data type {0}.", typeName);
	}

	public static String unsupportedBefore(String feature, String version)
	{
		return Messages.format("The operation {0} is not supported for TDS version {1}.", feature, version);
	}

	public static String unknownOption(byte option)
	{
		return Messages.format("The option {0} is not valid.", Byte.valueOf(option));
	}

	public static String unknownRequest(short requestType)
	{
		return Messages.format("The request type {0} is not valid.", Short.valueOf(requestType));
	}

	public static String unknownTransaction(long descriptor)
	{
		return Messages.format("The transaction {0} is not active.", Long.valueOf(descriptor));
	}

	public static String wrongPacketType(short expected, byte found)
	{
		return Messages.format("The packet type {1} was received where type {0} was expected.", Short.valueOf(expected), Byte.valueOf(found));
	}

	public static String invalidPacketType(byte type)
	{
		return Messages.format("The packet type {0} is not valid.", Byte.valueOf(type));
	}

	public static String unsupportedCommand(String type)
	{
		return Messages.format("The command {0} is not supported.", type);
	}

	public static String notSupported(String procedure)
	{
		return Messages.format("The procedure {0} is not supported.", procedure);
	}

	public static String invalidStatement(String handle)
	{
		return Messages.format("The statement {0} is not valid.", handle);
	}

	public static String noPreparedStatement(String procedure)
	{
		return Messages.format("No prepared statement was found for {0}.", procedure);
	}

	public static String transactionActive()
	{
		return Messages.format("A transaction is already active.");
	}

	public static String unsupported(String statement)
	{
		return Messages.format("The statement {0} is not supported.", statement);
	}

	public static String missingSelect(String statement)
	{
		return Messages.format("The statement {0} must be a SELECT.", statement);
	}

	public static String unsupportedColumn(String column)
	{
		return Messages.format("The column {0} is not supported.", column);
	}

	public static String objectNotFound(String name)
	{
		return Messages.format("The object {0} was not found.", name);
	}

	public static String unknownName(String name)
	{
		return Messages.format("The name {0} is not known.", name);
	}

	public static String functionNotFound(String name)
	{
		return Messages.format("The function {0} was not found.", name);
	}

	public static String duplicateName(String name)
	{
		return Messages.format("The name {0} already exists.", name);
	}

	public static String missingName(String name)
	{
		return Messages.format("The name {0} does not exist.", name);
	}

	public static String duplicateGrant(String name)
	{
		return Messages.format("The grant {0} already exists.", name);
	}

	public static String invalidPair(String name)
	{
		return Messages.format("The name and value pair for {0} is not trusted.", name);
	}
}
