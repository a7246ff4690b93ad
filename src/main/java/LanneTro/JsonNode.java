/*
 * Tree node for building JSON text: each node has a node type, a name, a raw value, a value type,
 * children and, held in the element's data slot, its parent. deepCopy rebuilds a subtree from
 * those fields, and writeJson walks the tree recursively, appending every node to one shared
 * StringBuilder with optional CRLF breaks and two-space indentation per level.
 */
package LanneTro;

import java.util.Vector;

public class JsonNode extends JsonElement2<JsonNode> {
    // A plain value node.
    public static int NODE_VALUE = NODE_DEFAULT;

    public JsonNode() throws FunctionException {
        this(NODE_DEFAULT, null, null, VALUE_DEFAULT);
    }

    public JsonNode(int functionOp) throws FunctionException {
        this(functionOp, null, null, VALUE_DEFAULT);
    }

    public JsonNode(int functionOp, String key) throws FunctionException {
        this(functionOp, key, null, VALUE_DEFAULT);
    }

    public JsonNode(int functionOp, String key, String data) throws FunctionException{
        this(functionOp, key, data, VALUE_DEFAULT);
    }

    public JsonNode(int functionOp, String key, String data, int offset) throws FunctionException {
        // The offset argument is passed on as the value type.
        this(functionOp, key, data, offset, null);
    }

    public JsonNode(int functionOp, String key, String data, int valueType,
                    Vector<JsonNode> children) throws FunctionException {
        super(functionOp, key, data, valueType, children);
    }

    @Override
    public JsonNode deepCopy(JsonNode element) throws FunctionException {
        // Copies node type, name, raw value and value type from the argument, not from this, then
        // recurses into each child; the source's data slot is not copied.
        JsonNode jElm = new JsonNode(element.getNodeType(),
                                     element.getName(), element.getRawValue(),
                                     element.getValueType());
        for (int i = 0; i < element.getChildren().size(); i++) {
            jElm.addChild(deepCopy(element.getChild(i)));
        }

        return jElm;
    }

    /**
     * The parent node is held as the element's data.
     */
    public JsonNode getParent() {
        return getData();
    }

    public void setParent(JsonNode parent) throws FunctionException {
        setData(parent);
    }

    public String getText() {
        return getRawValue();
    }

    public int getType() {
        return getNodeType();
    }

    /**
     * Drops the children once the tree has been written.
     */
    public void close() throws FunctionException {
        clearChildren();
    }

    public void setText(String text) {
        setRawValue(text);
    }

    public void writeJson(String tab, StringBuilder json, boolean pretty) {
        boolean kids = (getChildren().size() > 0);
        String sep = pretty ? "\r\n" : "";

        // Each node after the first starts on a new line in pretty mode; the root adds no leading
        // separator.
        if (json.length() > 0) {
            json.append(sep);
        }

        // A nameless plain value, such as an array element, is written as its JSON text alone.
        if (getNodeType() == NODE_DEFAULT &&
                FunctionUtil.isNullOrEmpty(getName())) {
            json.append(tab);
            json.append(toJsonText());
            return;
        }

        // Only non-root nodes get a key: objects and arrays that are unnamed or whose parent is an
        // array get none, the rest get "name": and the name ~empty~ gives an empty key.
        if (json.length() > 0) {
            if ((getNodeType() == NODE_OBJECT || getNodeType() == NODE_ARRAY) &&
                    (getName().length() == 0 || (getData() != null && getData().getNodeType() == NODE_ARRAY))
                    ) {
                json.append(tab);
            } else {
                json.append(tab).append('"');
                if (!getName().equals("~empty~")) {
                    json.append(getName());
                }
                json.append("\":");
                if (pretty) {
                    json.append(" ");
                }
            }
        }

        if (getNodeType() == NODE_ARRAY) {
            json.append("[");
        } else if (getNodeType() == NODE_OBJECT) {
            json.append("{");
        }

        // A leaf writes its value; an array leaf is closed only when its raw value is empty, an
        // object leaf when the raw value is empty or does not already end in '}', so a raw value
        // ending in '}' adds no second brace.
        if (!kids) {
            if (getNodeType() == NODE_DEFAULT || getRawValue() != null) {
                json.append(toJsonText());
            }

            if (getNodeType() == NODE_ARRAY && FunctionUtil.isNullOrEmpty(getRawValue())) {
                json.append("]");
            } else if (getNodeType() == NODE_OBJECT &&
                       (FunctionUtil.isNullOrEmpty(getRawValue()) ||
                        getRawValue().lastIndexOf('}') != getRawValue().length() - 1)) {
                json.append("}");
            }

            return;
        } else {
            for (int i = 0; i < getChildren().size(); i++) {
                if (i > 0) {
                    json.append(",");
                }
                // Pretty output indents each level two more spaces; compact output passes an empty
                // tab.
                if (!pretty) {
                    getChild(i).writeJson("", json, pretty);
                } else {
                    getChild(i).writeJson(tab + "  ", json, pretty);
                }
            }
        }

        // In pretty mode the closing bracket goes on its own line at this node's indent.
        if (getNodeType() == NODE_ARRAY) {
            json.append(sep).append(tab).append("]");
        } else if (getNodeType() == NODE_OBJECT || kids) {
            json.append(sep).append(tab).append("}");
        }
    }
}
