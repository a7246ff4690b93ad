/*
 * Abstract JSON tree node holding a node type, a name, a raw string value with its value type, a
 * list of children and an attached data object. The full constructor checks both type codes
 * against their limits and fills the children with deepCopy of each source element, which
 * subclasses implement. The shorter constructors pass null or default values down to it.
 * toJsonText renders the raw value according to its value type.
 */
package LanneTro;

import java.util.Vector;

public abstract class JsonElement2<T> {
	/**
	 * Copies of the JsonTypes codes. setNodeType accepts 0 up to but not including
	 * NODE_TYPE_LIMIT, and setValueType accepts values below VALUE_TYPE_LIMIT.
	 */
	public static int NODE_DEFAULT = JsonTypes.NODE_DEFAULT;
	public static int NODE_OBJECT = JsonTypes.NODE_OBJECT;
	public static int NODE_ARRAY = JsonTypes.NODE_ARRAY;
	public static int NODE_TYPE_LIMIT = JsonTypes.NODE_TYPE_LIMIT;
	public static int VALUE_DEFAULT = JsonTypes.VALUE_DEFAULT;
	public static int VALUE_STRING = JsonTypes.VALUE_STRING;
	public static int VALUE_NUMBER = JsonTypes.VALUE_NUMBER;
	public static int VALUE_BOOLEAN = JsonTypes.VALUE_BOOLEAN;
	public static int VALUE_NULL = JsonTypes.VALUE_NULL;
	public static int VALUE_TYPE_LIMIT = JsonTypes.VALUE_TYPE_LIMIT;
	private int nodeType;
	private String name;
	private String value;
	private int valueType;
	private Vector<T> children;
	private T data;

	public JsonElement2() throws FunctionException {
		this(NODE_DEFAULT, null, null, VALUE_DEFAULT);
	}

	public JsonElement2(int nodeType) throws FunctionException {
		this(nodeType, null, null, VALUE_DEFAULT);
	}

	public JsonElement2(int nodeType, String name) throws FunctionException {
		this(nodeType, name, null, VALUE_DEFAULT);
	}

	public JsonElement2(int nodeType, String name, String value) throws FunctionException {
		this(nodeType, name, value, VALUE_DEFAULT);
	}

	public JsonElement2(int nodeType, String name, String value, int valueType) throws FunctionException {
		this(nodeType, name, value, valueType, null);
	}

	public JsonElement2(int nodeType, String name, String value, int valueType, Vector<T> source)
			throws FunctionException {
		setNodeType(nodeType);
		setName(name);
		setRawValue(value);
		setValueType(valueType);

		// Each source element goes through deepCopy, so the source vector itself is never stored.
		children = new Vector<T>();
		if (source != null) {
			for (int i = 0; i < source.size(); i++) {
				T child = deepCopy(source.get(i));
				children.add(child);
			}
		}
	}

	public abstract T deepCopy(T element) throws FunctionException;

	/**
	 * Returns the live vector; the add, remove and clear helpers act through it.
	 */
	public Vector<T> getChildren() {
		return children;
	}

	public T getChild(int index) {
		return children.get(index);
	}

	public void addChild(T child) throws FunctionException {
		getChildren().add(child);
	}

	public void removeChild(int index) throws FunctionException {
		getChildren().remove(index);
	}

	public void clearChildren() throws FunctionException {
		getChildren().clear();
	}

	public void setData(T data) throws FunctionException {
		this.data = data;
	}

	public T getData() {
		return data;
	}

	public int getNodeType() {
		return nodeType;
	}

	public void setNodeType(int nodeType) throws FunctionException {
		if (nodeType >= 0 && nodeType < NODE_TYPE_LIMIT) {
			this.nodeType = nodeType;
		} else {
			throw new FunctionException("JsonElement Error", "Invalid JsonElement node type.");
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) throws FunctionException {
		// A name that StringUtil.isEmpty treats as empty is stored as "".
		if (StringUtil.isEmpty(name)) {
			this.name = "";
		} else {
			this.name = name;
		}
	}

	public String getRawValue() {
		return value;
	}

	public String toJsonText() {
		// Cases are checked in order. A null type or null value gives null, and a non-empty string
		// is quoted by StringUtil.quote. An empty value gives a pair of quotes when typed as a
		// string or on a default node. Anything else, such as a number value 42, is returned raw
		// as 42.
		if (valueType == VALUE_NULL || value == null) {
			return "null";
		} else if (valueType == VALUE_STRING && !StringUtil.isEmpty(value)) {
			return StringUtil.quote(value);
		} else if ((valueType == VALUE_STRING || nodeType == NODE_DEFAULT) && "".equals(value)) {
			return "\"\"";
		} else {
			return value;
		}
	}

	public void setRawValue(String value) {
		this.value = value;
	}

	public int getValueType() {
		return valueType;
	}

	public void setValueType(int valueType) throws FunctionException {
		if (valueType >= 0 && valueType < VALUE_TYPE_LIMIT)
			this.valueType = valueType;
		else
			throw new FunctionException("JsonElement Error", "Invalid JsonElement value type.");
	}
}
