/*
 * Holds the names of connection options as string constants so callers share one spelling of each.
 * The casing is not uniform: some are all lowercase, others camel case.
 * ConnectionOption.matchesKey compares names ignoring case, so either spelling matches through it.
 */
package LanneTro;

public class ConnectionOptionNames {
	public static final String TABLE_NAME_MAX_SIZE = "TableNameMaxSize";
	public static final String COMMAND_TIMEOUT = "commandtimeout";
	public static final String PROVIDER_NAME = "providername";
	public static final String CONNECTION_STRING = "connectionstring";
	public static final String STORES_UPPER_CASE_IDENTIFIERS = "StoresUpperCaseIdentifiers";
	public static final String STORES_LOWER_CASE_IDENTIFIERS = "StoresLowerCaseIdentifiers";
	public static final String CONVERT_DATETIME_TO_GMT = "convertdatetimetogmt";
	public static final String DATETIME_STRING_FORMAT = "DateTimeStringFormat";
	public static final String BOOLEAN_AS_BIT = "BooleanAsBit";
	public static final String QUERY_PASSTHROUGH = "QueryPassthrough";
	public static final String IGNORE_TYPE_ERRORS = "ignoretypeerrors";
	public static final String REPLACE_INVALID_DATES_WITH_NULL = "ReplaceInvalidDatesWithNull";
	public static final String BYTES_PER_CHARACTER = "BytesPerCharacter";
	public static final String IGNORE_QUERY_AFTER_UPDATE = "IgnoreQueryAfterUpdate";
}
