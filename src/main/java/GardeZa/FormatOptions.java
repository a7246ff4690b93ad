package GardeZa;

import java.util.Vector;

/**
 * Node of a JSON tree: a value, object or array with a name, raw value text, a value type, its
 * children and its parent; it writes itself out as compact or indented JSON text.
 */
public class FormatOptions {
    // Node types
    public static final int TYPE_VALUE = 0;
    public static final int TYPE_OBJECT = 1;
    public static final int TYPE_ARRAY = 2;
    public static final int TYPE_LIMIT = 3;
    public static final int VALUE = TYPE_VALUE;
    public static final int OBJECT = TYPE_OBJECT;
    public static final int ARRAY = TYPE_ARRAY;

    // Value types: a default (raw) value is written as it stands, a string value is quoted.
    public static final int VALUE_DEFAULT = 0;
    public static final int VALUE_STRING = 1;
    public static final int VALUE_NUMBER = 2;
    public static final int VALUE_BOOLEAN = 3;
    public static final int VALUE_NULL = 4;
    public static final int VALUE_LIMIT = 5;
    public static final int VALUE_RAW = VALUE_DEFAULT;
    public static final int UNQUOTED = VALUE_DEFAULT;
    public static final int QUOTED = VALUE_STRING;
    // Text content of an XML element is written as a JSON string.
    public static final int TEXT = VALUE_STRING;

    private int type;
    private String name;
    private String value;
    private int valueType;
    private Vector<FormatOptions> children;
    private FormatOptions parent = null;

    public FormatOptions(int type) throws ApiException2 {
        this(type, null, null, VALUE_DEFAULT);
    }

    public FormatOptions(int type, String name) throws ApiException2 {
        this(type, name, null, VALUE_DEFAULT);
    }

    public FormatOptions(int type, String name, String value) throws ApiException2 {
        this(type, name, value, VALUE_DEFAULT);
    }

    public FormatOptions(int type, String name, String value, int valueType) throws ApiException2 {
        this(type, name, value, valueType, null);
    }

    /**
     * The source children are copied into a list of this node's own, so clearing the source node
     * afterwards leaves them here.
     */
    public FormatOptions(int type, String name, String value, int valueType, Vector<FormatOptions> source)
            throws ApiException2 {
        setType(type);
        setName(name);
        setValue(value);
        setValueType(valueType);

        children = new Vector<FormatOptions>();
        if (source != null) {
            for (int i = 0; i < source.size(); i++) {
                FormatOptions child = source.get(i);
                child.setParent(this);
                children.add(child);
            }
        }
    }

    public Vector<FormatOptions> getChildren() {
        // The live list is returned, so changes to it change this node.
        return children;
    }

    public FormatOptions getChild(int index) {
        return children.get(index);
    }

    public void addChild(FormatOptions child) throws ApiException2 {
        getChildren().add(child);
    }

    public void clear() throws ApiException2 {
        getChildren().clear();
    }

    public FormatOptions getParent() {
        return parent;
    }

    public void setParent(FormatOptions parent) {
        this.parent = parent;
    }

    public int getType() {
        return type;
    }

    public int getNodeType() {
        return getType();
    }

    public void setType(int type) throws ApiException2 {
        // Valid node types are 0 up to but not including TYPE_LIMIT.
        if (type >= 0 && type < TYPE_LIMIT)
            this.type = type;
        else
            throw new ApiException2("JsonElement Error", "Invalid JsonElement node type.");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws ApiException2 {
        // Null or empty names are both stored as "".
        if (StringUtil.isEmpty(name))
            this.name = "";
        else
            this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getValueType() {
        return valueType;
    }

    public void setValueType(int valueType) throws ApiException2 {
        if (valueType >= 0 && valueType < VALUE_LIMIT)
            this.valueType = valueType;
        else
            throw new ApiException2("JsonElement Error", "Invalid JsonElement value type.");
    }

    /**
     * Null type or null value gives null; non-empty strings are quoted; an empty string gives ""
     * for string values or value nodes; anything else is written raw.
     */
    public String toJsonText() {
        if (valueType == VALUE_NULL || value == null)
            return "null";
        else if (valueType == VALUE_STRING && !StringUtil.isEmpty(value))
            return StringUtil.quote(value);
        else if ((valueType == VALUE_STRING || type == TYPE_VALUE) && "".equals(value))
            return "\"\"";
        else
            return value;
    }

    public void writeTo(String tab, StringBuilder json, boolean pretty) {
        appendJson(tab, json, pretty);
    }

    public void appendTo(String tab, StringBuilder json, boolean pretty) {
        appendJson(tab, json, pretty);
    }

    public void render(String tab, StringBuilder json, boolean pretty) {
        appendJson(tab, json, pretty);
    }

    public void appendJson(String tab, StringBuilder json, boolean pretty) {
        boolean kids = (getChildren().size() > 0);
        // In pretty mode each node starts on a new line with CRLF, and children are indented two
        // spaces deeper than their parent.
        String sep = pretty ? "\r\n" : "";

        if (json.length() > 0)
            json.append(sep);

        // An unnamed value is written as bare text, such as an array element.
        if (type == TYPE_VALUE && StringUtil.isEmpty(getName())) {
            json.append(tab);
            json.append(toJsonText());
            return;
        }

        // The key is written only when something already precedes it in json, so the root is
        // written without a key.
        if (json.length() > 0) {
            if ((type == TYPE_OBJECT || type == TYPE_ARRAY) && getName().length() == 0) {
                json.append(tab);
            }
            else {
                json.append(tab).append('"');
                // The name "~empty~" writes an empty key "".
                if (!getName().equals("~empty~"))
                    json.append(getName());
                json.append("\":");
                if (pretty)
                    json.append(" ");
            }
        }

        if (type == TYPE_ARRAY)
            json.append("[");
        else if (type == TYPE_OBJECT)
            json.append("{");

        // A node with no children closes its bracket at once, unless an object's raw value already
        // ends in '}'.
        if (!kids) {
            if (type == TYPE_VALUE || value != null)
                json.append(toJsonText());

            if (type == TYPE_ARRAY && StringUtil.isEmpty(value))
                json.append("]");
            else if (type == TYPE_OBJECT && (StringUtil.isEmpty(value) || value.lastIndexOf('}') != value.length() - 1))
                json.append("}");
            return;
        }

        // Children are separated by commas, with no trailing comma.
        for (int i = 0; i < getChildren().size(); i++) {
            if (i > 0)
                json.append(",");
            getChild(i).appendJson(pretty ? tab + "  " : "", json, pretty);
        }

        if (type == TYPE_ARRAY)
            json.append(sep).append(tab).append("]");
        else
            json.append(sep).append(tab).append("}");
    }

    /** Finishing a node empties its children, as clear does. */
    public void finish() throws ApiException2 { clear(); }
}
