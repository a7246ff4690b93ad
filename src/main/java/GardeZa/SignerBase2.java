/*
 * Tree node with a name, a value and child nodes, filled from a JsonReader and written back as
 * JSON-like text. load positions the reader at a path and either keeps the node as a leaf holding
 * its unquoted text or recurses once per reader child, using paths such as path/[1]. write walks
 * the same tree, adding a quoted name prefix and then the leaf value or the children inside
 * brackets or braces, with CRLF line ends.
 */
package GardeZa;

import java.util.Vector;

public class SignerBase2 implements Cloneable {
    private TextBuffer name;
    private TextBuffer value;
    private Vector children;
    private TextBuffer path;
    private int type;
    /**
     * valueStyle 0 makes write quote a non-empty value; any other value writes it raw.
     */
    private int valueStyle;

    public SignerBase2() {
        this.name = new TextBuffer();
        this.value = new TextBuffer();
        this.children = new Vector();
        this.path = new TextBuffer();

        reset();
    }

    private void reset() {
        this.name.clear();
        this.value.clear();
        this.path.clear();
        this.children.clear();
        this.type = 0;
        this.valueStyle = 0;
    }

    public String getName() {
        return this.name.getText();
    }

    public int indexOfName(String str) {
        return this.name.setText(str);
    }

    public String getValue() {
        return this.value.getText();
    }

    public void setValue(String str) {
        this.value.setText(str);
        // A non-empty value forces the type back to 0, a plain value.
        if (lengthOf(str) > 0) {
            setType(0);
        }
    }

    public int getType() {
        return this.type;
    }

    public int setType(int type) {
        this.type = type;
        return 0;
    }

    public void load(JsonReader jsonParser, String path) {
        // Only the children are dropped, so reloading replaces the subtree; name and value are not
        // cleared here.
        clearChildren();
        jsonParser.setPath(path);
        this.path.setText(path);
        if (jsonParser.getChildCount() <= 0) {
            TextBuffer stringBuffer = new TextBuffer();
            setType(jsonParser.getType());
            stringBuffer.setText(jsonParser.getText());
            trimQuotes(stringBuffer);
            setValue(stringBuffer.getText());
            // The reader's kinds (0 object, 1 array, 2 and above values) become write's (2 object,
            // 1 array, 0 value), so an empty array or object is written as [] or {}.
            if (lengthOf(getValue()) > 0 || jsonParser.getType() > JsonReader.TYPE_ARRAY) {
                setType(0);
            } else if (jsonParser.getType() == JsonReader.TYPE_OBJECT) {
                setType(2);
            }
            return;
        }
        TextBuffer stringBuffer2 = new TextBuffer();
        // Count and type are read before the loop because each recursive load calls setPath with a
        // child path, which moves the reader away from this node.
        int count = jsonParser.getChildCount();
        setType(jsonParser.getType());
        // Children get 1-based paths, so /a gives /a/[1] and /a/[2] for two children; the last
        // child's name decides the final type, 2 if named and 1 otherwise.
        for (int i = 0; i < count; i++) {
            SignerBase2 jsonNode = new SignerBase2();
            stringBuffer2.setText(path);
            stringBuffer2.append("/[");
            stringBuffer2.append(i + 1);
            stringBuffer2.append("]");
            jsonNode.load(jsonParser, stringBuffer2.getText());
            addChild(jsonNode);
            if (lengthOf(jsonNode.getName()) > 0) {
                setType(2);
            } else {
                setType(1);
            }
        }
    }

    public void write(TextBuffer stringBuffer) {
        if (this.name.length() > 0) {
            stringBuffer.append("\"");
            stringBuffer.append(getName());
            stringBuffer.append("\":");
        }
        // For a leaf, a non-empty value wins over the type; an empty one becomes "", [] or {} for
        // type 0, type 1 and any other type.
        if (childCount() <= 0) {
            if (lengthOf(getValue()) > 0) {
                if (this.valueStyle == 0) {
                    stringBuffer.append("\"");
                    stringBuffer.append(getValue());
                    stringBuffer.append("\"");
                    return;
                }
                stringBuffer.append(getValue());
                return;
            } else if (getType() == 0) {
                stringBuffer.append("\"\"");
                return;
            } else if (getType() == 1) {
                stringBuffer.append("[]");
                return;
            } else {
                stringBuffer.append("{}");
                return;
            }
        }
        int childCount = childCount();
        boolean isObject = false;
        // Braces or brackets are chosen by the first child's name, not by the type field.
        if (lengthOf(getChild(0).getName()) > 0) {
            isObject = true;
        }
        if (isObject) {
            stringBuffer.append("{\r\n");
        } else {
            stringBuffer.append("[\r\n");
        }
        // Each child except the last is followed by a comma, and every line ends in CRLF,
        // including the closing one.
        for (int i = 0; i < childCount; i++) {
            getChild(i).write(stringBuffer);
            if (i != childCount - 1) {
                stringBuffer.append(",\r\n");
            } else {
                stringBuffer.append("\r\n");
            }
        }
        if (isObject) {
            stringBuffer.append("}\r\n");
        } else {
            stringBuffer.append("]\r\n");
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void addChild(SignerBase2 jsonNode) {
        this.children.add(jsonNode);
    }

    public int childCount() {
        return this.children.size();
    }

    public void clearChildren() {
        this.children.clear();
    }

    public void removeChild(String str) {
        // Removes only the first child whose name equals str; nothing happens when none matches.
        int found = -1;
        int i = 0;
        while (true) {
            if (i >= childCount()) {
                break;
            } else if (getChild(i).getName().equals(str)) {
                found = i;
                break;
            } else {
                i++;
            }
        }
        if (found != -1) {
            this.children.removeElementAt(found);
        }
    }

    public SignerBase2 getChild(int i) {
        // Out-of-range indexes, including any index on an empty list, return null instead of
        // throwing.
        if (i < 0 || i >= this.children.size()) {
            return null;
        }
        return (SignerBase2) this.children.get(i);
    }

    public static int lengthOf(String str) {
        // null counts as length 0, so callers can test getName or getValue results without a null
        // check.
        if (str == null) {
            return 0;
        }
        return str.length();
    }

    public static int compareTo(String a, String b) {
        return a.compareTo(b);
    }

    public SignerBase2 findChild(String str) {
        int childCount = childCount();
        for (int i = 0; i < childCount; i++) {
            SignerBase2 child = getChild(i);
            if (compareTo(child.getName(), str) == 0) {
                return child;
            }
        }
        return null;
    }

    public static void trimQuotes(TextBuffer stringBuffer) {
        // A closing quote is removed only when an opening one was: "abc" becomes abc, "" becomes
        // empty, and abc" is unchanged.
        boolean startsWithQuote = false;
        if (stringBuffer.startsWith("\"")) {
            stringBuffer.removeLeading(1);
            startsWithQuote = true;
        }
        if (startsWithQuote && stringBuffer.endsWith("\"")) {
            if (stringBuffer.length() == 1) {
                stringBuffer.clear();
            } else {
                stringBuffer.keepRange(0, stringBuffer.length() - 1);
            }
        }
    }
}
