package LanneTro;

/**
 * The node and value types of a JSON element (JsonElement2). A default node is a plain value; a
 * default value is written as it stands, a string value is quoted.
 */
public class JsonTypes {
	public static final int NODE_DEFAULT = 0;
	public static final int NODE_OBJECT = 1;
	public static final int NODE_ARRAY = 2;
	public static final int NODE_TYPE_LIMIT = 3;

	public static final int VALUE_DEFAULT = 0;
	public static final int VALUE_STRING = 1;
	public static final int VALUE_NUMBER = 2;
	public static final int VALUE_BOOLEAN = 3;
	public static final int VALUE_NULL = 4;
	public static final int VALUE_TYPE_LIMIT = 5;
}
