/*
 * Builds a tree of named nodes with text values and resolves path expressions against it. Each
 * node links to its parent, its first and last child and both siblings; addChild maintains those
 * links and childCount, which the indexed lookups check their ranges against. Two select families
 * walk the tree one segment at a time: a slash-separated form with 1-based [n] and [last()-n]
 * indexes, and a PathToken form with @ or $ for the current node and 0-based [n]. getXPath and
 * getJsonPath rebuild a node's path by recursing up through the parents.
 */
package LanneTro;

import java.util.StringTokenizer;
import java.util.Vector;

public class JsonPathNode extends CertificateBase {

    private JsonPathNode parent;
    private JsonPathNode previousSibling;
    private JsonPathNode nextSibling;
    private JsonPathNode firstChild;
    private JsonPathNode lastChild;
    /**
     * Text of the node; setValue clears and refills this buffer rather than replacing it.
     */
    StringBuffer value = new StringBuffer();
    int position;
    int index;
    int initialIndex;
    private int childCount = 0;

    private String name = "";

    /**
     * Index shown for unnamed nodes in paths; select writes it whenever it resolves an indexed
     * segment to this node.
     */
    private int arrayIndex = 0;

    private int level = 0;

    public JsonPathNode() {
    }

    public JsonPathNode(JsonPathNode parent, int pos) {
        this(parent, "", pos);
    }

    public JsonPathNode(JsonPathNode parent, String name, int pos) {
        this.name = name;
        this.parent = parent;
        this.position = pos;
        this.initialIndex = pos;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int value) {
        level = value;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String value) {
        this.name = value;
    }

    private String getDisplayName() {
        if (this.name.length() > 0)
            return this.name;

        return "[" + this.arrayIndex + "]";
    }

    public String getPath(boolean json) {
        return json ? getJsonPath() : this.getXPath();
    }

    public String getXPath() {
        String ret = "";
        if (this.parent != null)
            ret = this.parent.getXPath();

        return ret + "/" + this.getDisplayName();
    }

    /**
     * A node named json prints as $, so a child a under it, followed by an unnamed child with
     * arrayIndex 0, gives $['a'][0].
     */
    private String getJsonKey() {
        if (this.name.length() > 0) {
            if (this.name.equals("json"))
                return "$";
            return "['" + this.name + "']";
        }

        return "[" + this.arrayIndex + "]";
    }

    public String getJsonPath() {
        String ret = "";
        if (this.parent != null)
            ret = this.parent.getJsonPath();

        return ret + this.getJsonKey();
    }

    public JsonPathNode getFirstChild() {
        return this.firstChild;
    }

    public JsonPathNode getNextSibling() {
        return this.nextSibling;
    }

    public JsonPathNode getParent() {
        return this.parent;
    }

    public int getChildCount() {
        return this.childCount;
    }

    /**
     * Returns detached copies holding only name, position and value; the copies have no parent or
     * children, so changing them leaves this tree untouched.
     */
    public Vector getChildren() {
        Vector ret = new Vector(this.childCount);
        JsonPathNode node = this.firstChild;
        while (node != null) {
            JsonPathNode temp = new JsonPathNode(null, node.name, node.position);
            temp.setValue(node.getValue());
            ret.add(temp);
            node = node.nextSibling;
        }

        return ret;
    }

    // The following method implements "." and ".."
    public JsonPathNode select(String path) {
        return this.select(new StringTokenizer(path, "/"));
    }

    public JsonPathNode select(StringTokenizer st) {
        return this.select(st, false, false);
    }

    /**
     * Resolves one slash segment and recurses on the rest. A segment like item[2] picks the second
     * child named item (1-based), and addition adds one to that index; item[last()-1] counts
     * matches backward from lastChild. With includeSelf, an indexed segment is accepted only when
     * its index comes to 1, and this node becomes the result if its own name matches. Returns null
     * when a child is missing or an index is out of range.
     */
    public JsonPathNode select(StringTokenizer st, boolean includeSelf, boolean addition) {
        JsonPathNode result = null;
        String path = st.nextToken();
        if (path.equals(".")) {
            result = this;
        } else if (path.equals("..")) {
            result = this.parent;
        } else {
            String line = null, name = "";
            int p = 0;
            int q = 0;

            // Splits a segment such as item[3] into the bare name item and the bracket text 3.
            if ((p = path.indexOf('[')) > -1) {
                name = path.substring(p + 1, path.indexOf(']', p)).trim();
                path = path.substring(0, p).trim();
            }

            if (name.length() > 0 && this.firstChild != null) {
                if (!isNumeric(name)) {
                    if (name.startsWith("last()")) {
                        q = 0;
                        if ((p = name.indexOf('-')) > -1) {
                            line = name.substring(p + 1).trim();
                            // An empty suffix, as in last()-, counts as numeric and parses to 0,
                            // which selects the last match.
                            if (!isNumeric(line))
                                return null;

                            q = parseIndex(line);
                        }
                        result = this.lastChild;
                        // The recorded index is childCount minus the offset and counts all
                        // children, not only matching ones: with 5 children, last()-1 records 4.
                        int index = result.parent.childCount - q;
                        while (result != null) {
                            if (result.matchesName(path)) {
                                if (q == 0)
                                    break;

                                q--;
                            }

                            result = result.previousSibling;
                        }
                        if (result != null)
                            result.arrayIndex = index;
                    } else
                        return null;
                } else {
                    q = parseIndex(name);
                    if (addition)
                        q += 1;

                    // The bound uses the total child count, so [3] passes with three children even
                    // if only one matches; the walk then ends with result null.
                    if (q < 1 || q > this.childCount)
                        return null;

                    if (!includeSelf) {
                        result = this.firstChild;
                        while (result != null) {
                            if (result.matchesName(path))
                                q--;

                            if (q == 0)
                                break;

                            result = result.nextSibling;
                        }

                        if (result != null)
                            result.arrayIndex = parseIndex(name);
                    } else if (q != 1)
                        return null;
                }
            } else if (!includeSelf) {
                result = this.firstChild;
                while (result != null) {
                    if (result.matchesName(path))
                        break;

                    result = result.nextSibling;
                }
            }
        }

        // Makes this node the result when its own name matches the segment.
        if (includeSelf && matchesName(path))
            result = this;

        // Later segments are resolved from the matched child with includeSelf reset to false.
        if (st.hasMoreTokens() && result != null)
            return result.select(st, false, addition);

        return result;
    }

    /**
     * PathToken form: @ and $ stand for this node, .. always yields null, and [n] is 0-based, so
     * [0] picks the first child whose name matches.
     */
    public JsonPathNode select(PathToken token) {
        String path = null;
        JsonPathNode result = null;
        path = token.next();
        if (path.equals("@") || path.equals("$")) {
            result = this;
        } else if (path.equals("..")) {
            return null;
        } else {
            String line = null, name = "";
            int p = 0;
            int q = 0;

            if ((p = path.indexOf("[")) > -1) {
                name = path.substring(p + 1, path.indexOf("]", p)).trim();
                path = path.substring(0, p).trim();
            }

            if (name.length() > 0 && this.firstChild != null) {
                if (!isNumeric(name)) {
                    if (name.startsWith("last()")) {
                        q = 0;
                        if ((p = name.indexOf("-")) > -1) {
                            line = name.substring(p + 1).trim();
                            if (!isNumeric(line))
                                return null;

                            q = parseIndex(line);
                        }
                        result = this.lastChild;
                        int index = result.parent.childCount - q;
                        while (result != null) {
                            if (result.matchesName(path)) {
                                if (q == 0)
                                    break;

                                q--;
                            }

                            result = result.previousSibling;
                        }
                        if (result != null)
                            result.arrayIndex = index;
                    } else
                        return null;
                } else {
                    q = parseIndex(name);
                    // Example: [1] over children a, b, a when looking for a: q drops to 0 at the
                    // first a and to -1 at the second a, which is returned.
                    if (q < 0 || q >= this.childCount)
                        return null;

                    result = this.firstChild;
                    while (result != null) {
                        if (result.matchesName(path))
                            q--;

                        if (q < 0)
                            break;

                        result = result.nextSibling;
                    }
                    if (result != null)
                        result.arrayIndex = parseIndex(name);
                }
            } else {
                result = this.firstChild;
                while (result != null) {
                    if (result.matchesName(path))
                        break;

                    result = result.nextSibling;
                }
            }
        }

        if (token.hasNext() && result != null)
            return result.select(token);

        return result;
    }

    /**
     * An empty name or * matches any node; otherwise names compare without regard to case.
     */
    public boolean matchesName(String path) {
        if (path.length() == 0 || path.equals("*"))
            return true;

        return this.name.equalsIgnoreCase(path);
    }

    /**
     * Returns true for an empty string, since no character fails the digit test.
     */
    private static boolean isNumeric(String line) {
        for (int i = 0; i < line.length(); i++) {
            if (!Character.isDigit(line.charAt(i)))
                return false;
        }

        return true;
    }

    /**
     * Builds the value digit by digit: "42" gives (0 * 10 + 4) * 10 + 2.
     */
    private static int parseIndex(String line) {
        int r = 0;

        for (int i = 0; i < line.length(); i++) {
            r = r * 10 + (line.charAt(i) - '0');
        }

        return r;
    }

    /**
     * Sets the parent and appends at the end: the first child goes through appendChild, and later
     * ones are linked after lastChild, which then moves to the new node.
     */
    public void addChild(JsonPathNode child) {
        child.parent = this;
        insertAfter(this.lastChild, child);
    }

    /**
     * Counts the child before linking, so childCount rises on every call.
     */
    private void insertAfter(JsonPathNode refChild, JsonPathNode newChild) {
        this.childCount++;

        if (this.firstChild == null || this.lastChild == null || refChild == null) {
            this.appendChild(newChild);
        } else {
            JsonPathNode nextChild = refChild.nextSibling;
            refChild.nextSibling = newChild;
            newChild.previousSibling = refChild;
            newChild.nextSibling = nextChild;
            if (nextChild == null) {
                this.lastChild = newChild;
            }
        }
    }

    /**
     * With no children the new node becomes both first and last; otherwise it is linked in front
     * of firstChild.
     */
    private void appendChild(JsonPathNode newChild) {
        if (this.firstChild == null) {
            this.lastChild = newChild;
            this.firstChild = newChild;
            newChild.nextSibling = null;
            newChild.previousSibling = null;
        } else {
            newChild.nextSibling = this.firstChild;
            this.firstChild.previousSibling = newChild;
            this.firstChild = newChild;
        }
    }

    /**
     * Returns the first child in sibling order whose name matches by the rules of matchesName, or
     * null when none does.
     */
    public JsonPathNode findChild(String name) {
        JsonPathNode child = this.firstChild;
        while (child != null) {
            if (child.matchesName(name))
                return child;

            child = child.nextSibling;
        }

        return null;
    }

    public String getValue() {
        return this.value.toString();
    }

    public void setValue(String value) {
        this.value.setLength(0);
        this.value.append(value);
    }

    /**
     * Delegates to the superclass clone; the sibling links and the value buffer are not rebuilt
     * here.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
