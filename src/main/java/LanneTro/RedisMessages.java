/*
 * Holds constant property names, a value column name and error message templates as string
 * constants; nothing here formats or uses them.
 */
package LanneTro;

public class RedisMessages
{
	/**
	 * The property names are all lower case.
	 */
	public final static String LOGICAL_DATABASE = "logicaldatabase";
	public final static String TABLE_PATTERN = "tablepattern";
	public final static String PATTERN_SEPARATOR = "patternseparator";
	public final static String ENABLE_DEFAULT_PATTERN = "enabledefaultpattern";
	public final static String VALUE = "Value";
	public final static String KEY_UNSPECIFIED = "The Redis Key is unspecified.";
	/**
	 * The messages carry numbered placeholders, from {0} up to {2}, for the values they name.
	 */
	public final static String TABLE_UNDEFINED = "The table '{0}' should defined.";
	public final static String UPDATE_NOT_SUPPORTED = "The UPDATE operation is not supported for the Key '{0}'.";
	public final static String STRING_KEY_EXISTS = "A Key '{0}' with string type already exists.";
	public final static String KEY_NOT_EXIST = "The Key '{0}' does not exist.";
	public final static String KEY_TYPE_REQUIRED = "The Key '{0}' must specify the data type.";
	public final static String INVALID_OPERATOR = "'{0}' is an invalid operator.";
	public final static String INVALID_COLUMN_NAME = "'{0}' is an invalid column name.";
	public final static String INVALID_COMPARISON_TYPE = "'{0}' is an invalid comparison type.";
	public final static String KEY_EXISTS = "The Key '{0}' already exists.";
	public final static String INVALID_INDEX = "The index '{0}' is invalid.";
	public final static String TYPE_NOT_SUPPORTED = "The operation is not supported for type '{0}'.";
	public final static String VALUE_EXISTS = "The value '{0}' already exists for '{1}'.";
	public final static String INDEX_AND_VALUE_REQUIRED = "The index and value should be specified for '{0}'.";
	public final static String KEY_PATTERN_MISMATCH = "The\u00a0RedisKey\u00a0'{0}' does not match the pattern '{1}' for the table '{2}'.";
}
