/*
 * Builds a tree of JsonElement nodes from slash-separated paths such as "a/b[1]" and renders it as
 * JSON text. Each addPathFull call walks one path: current starts at null, picks or creates a
 * top-level node in nodes, then for each later segment finds the indexed repeat among current's
 * children or creates one, descending as it goes. Repeated indexes turn leaves into arrays, and
 * "Row" segments, handled separately when useRows is set, build arrays of row objects. current is
 * reset in a finally block, so calls share only the nodes list and the flags.
 */
package LanneTro;

import java.util.Vector;

public class XPathBuilder {

    /**
     * Top-level nodes in insertion order; toString renders each of them.
     */
    private Vector nodes;

    /**
     * Walking cursor for the path being added; null between calls.
     */
    private JsonElement current;

    /**
     * When set, non-empty values added with TYPE_NULL go through StringUtil.escape.
     */
    protected boolean trimValues = false;

    /**
     * Selects the row-oriented branch for segments below the top level, and makes a new
     * intermediate top-level node an array when the next segment is "Row", an object otherwise.
     */
    protected boolean useRows = false;

    /**
     * Passed to appendJson for every top-level node in toString.
     */
    protected boolean autoCreate = true;


    public XPathBuilder() {
        nodes = new Vector();
    }

    /**
     * Pairs paths with values by position: vectors of different sizes leave the builder empty,
     * null entries become "", and a pair whose add fails is skipped without stopping the rest.
     */
    public XPathBuilder(Vector paths, Vector pathValues) {
        nodes = new Vector();
        if (paths.size() != pathValues.size()) {
            return;
        }
        for (int c = 0; c < paths.size(); c++) {
            try {
                addPathValue(StringUtil.defaultIfNull((String) paths.get(c),
                        ""), StringUtil.defaultIfNull((String) pathValues.get(c), ""));
            } catch (Exception exception) {
            }
        }

    }

    public void setTrimValues(boolean flag) {
        trimValues = flag;
    }

    public void setUseRows(boolean flag) {
        useRows = flag;
    }

    public void setAutoCreate(boolean flag) {
        autoCreate = flag;
    }

    public void addPath(String path)
            throws FunctionException {
        addPathTyped(path, "", JsonElement.TYPE_NULL);
    }

    public void addPathValue(String path, String value)
            throws FunctionException {
        addPathTyped(path, value, JsonElement.TYPE_NULL);
    }

    public void addPathTyped(String path, String value, int type)
            throws FunctionException {
        addPathFull(path, value, type, true);
    }

    /**
     * flag only matters for an array-typed leaf not found among its siblings: false with a
     * non-empty value puts the value on the element itself, true puts it in an unnamed child.
     */
    public void addPathFull(String path, String values, int type, boolean flag)
            throws FunctionException {
        try {
            String parts[] = StringUtil.split(path,
                    false, '/');
            String newValue = values;

            // Empty values stay as they are; otherwise TYPE_NULL values may be escaped and
            // TYPE_OBJECT values are trimmed.
            if (!StringUtil.isEmpty(newValue)) {
                if (type == JsonElement.TYPE_NULL) {
                    newValue = escapeValue(values);
                } else if (type == JsonElement.TYPE_OBJECT) {
                    newValue = newValue.trim();
                }
            }

            for (int n = 0; n < parts.length; n++) {
                String element = parts[n];
                // Empty segments are skipped and never become nodes.
                if (!element.equals("")) {
                    boolean end = false;
                    if (n == parts.length - 1) {
                        end = true;
                    }

                    // For "item[2]" the name is "item" and the index 2; a bracket at position 0
                    // keeps index 0, and a segment without one means the first occurrence.
                    String elementName = this.stripPredicate(element);

                    int index = 0;
                    if (element.indexOf('[') > 0)
                        index = this.predicateIndex(element);
                    // Starts at -1 so the first matching child brings it to 0, the index of the
                    // first repeat.
                    int row = -1;


                    // The first segment is matched by name against top-level nodes, first match
                    // winning; at this level an index only matters for array-typed values, so
                    // "a[1]/b" otherwise reuses the first "a".
                    if (current == null) {
                        // Let's see if we can find an existing node or not
                        for (int i = 0; i < nodes.size(); i++) {
                            JsonElement node = (JsonElement) nodes.get(i);
                            if (node.getElementName().equals(elementName)) {
                                current = node;
                                break;
                            }
                        }

                        if (current == null) {
                            // Make a new node!
                            current = new JsonElement(elementName, "");
                            // A new top-level leaf takes the value itself, or for TYPE_ARRAY an
                            // unnamed child holding it.
                            if (end) {
                                // We are the end node set the value
                                if (type == JsonElement.TYPE_ARRAY && newValue != null) {
                                    JsonElement ele = new JsonElement("", newValue);
                                    current.addChild(ele);
                                } else {
                                    current.setValue(newValue);
                                }
                                current.setType(type);
                            } else if (useRows && type <= JsonElement.TYPE_NULL) {
                                if (this.stripPredicate(parts[n + 1]).equals("Row")) {
                                    current.setType(JsonElement.TYPE_ARRAY);
                                } else {
                                    current.setType(JsonElement.TYPE_OBJECT);
                                }
                            }
                            nodes.add(current);

                        } else {
                            // We found a node

                            if (type == JsonElement.TYPE_ARRAY && index > 0) {

                                // we are going to be creating a child without a Row
                                JsonElement ele = new JsonElement("", newValue);

                                // A repeated array value is wrapped in a new Row when the node's
                                // first child is a Row, matching the existing elements.
                                if (current.getChildren().size() > 0
                                        && current.getChild(0).getElementName().equals("Row")) {
                                    JsonElement row1 = new JsonElement("Row", "", JsonElement.TYPE_ARRAY);
                                    row1.addChild(ele);
                                    current.addChild(row1);
                                } else {
                                    current.addChild(ele);
                                }
                            } else if (end) {
                                // We are the end node set the value
                                if (type > JsonElement.TYPE_NULL) {
                                    current.setType(type);
                                }
                            } 
                        }

                        // From here current is the top-level node, and later segments search its
                        // children.
                        continue;
                    }

                    int c = 0;
                    boolean found = false;
                    int idx = -1;
                    JsonElement jele;
                    // The scan stops once row reaches index, leaving idx on the last matching
                    // child. With children [x, y, x] and segment x[1], c=0 sets row 0, c=2 sets
                    // row 1 and idx 2, and the loop ends with index == row.
                    for (; row < index && c < current.getChildren().size(); c++) {
                        jele = current.getChild(c);
                        if (jele.getElementName().equals(elementName)) {
                            found = true;
                            idx = c;
                            // At an array-typed end, or with useRows on an array child, row jumps
                            // to the position of that child's last element, so an existing array's
                            // elements count as repeats.
                            if (end && ((type == JsonElement.TYPE_ARRAY && !elementName.equals("Row")) || (useRows && current.getChild(c).getType() == JsonElement.TYPE_ARRAY))) {

                                //We are at the end and returning an array make sure we set our current row
                                row = current.getChild(c).getChildren().size() - 1;
                            } else
                                row++;
                        }
                    }

                    if (useRows) {
                        if (found == false) {
                            JsonElement ele = new JsonElement(elementName, (!end) ? "" : newValue, type);

                            // A Row parent that receives a named child becomes an object.
                            if (current.getElementName().equals("Row")) {
                                current.setType(JsonElement.TYPE_OBJECT);
                            }
                            current.addChild(ele);
                            current = ele;

                        } else {
                            if (index == row) {
                                if (end) {
                                    current = current.getChild(idx);
                                    current.setValue(newValue);
                                } else {
                                    current = current.getChild(idx);

                                }

                            } else if (idx >= 0 && idx < current.getChildren().size()) {
                                jele = current.getChild(idx);
                                if (end) {

                                    // A scalar leaf with no children is first turned into an array
                                    // holding its old value as an unnamed child, so getChild(0)
                                    // below has an element.
                                    if (jele.getChildren().size() == 0 && jele.getType() != JsonElement.TYPE_ARRAY) {
                                        JsonElement rowEle = new JsonElement("", jele.getValue(), jele.getType());
                                        jele.setValue("");
                                        jele.setType(JsonElement.TYPE_ARRAY);
                                        jele.addChild(rowEle);
                                    }
                                    // The new value is appended as another element unless the
                                    // array already holds rows.
                                    if (!(jele.getChild(0)).getElementName().equals("Row"))
                                        jele.addChild(new JsonElement("", newValue, type));
                                } else {
                                    // A Row segment appends a fresh row of at least object type
                                    // under current and moves into it.
                                    if (elementName.equals("Row")) {
                                        JsonElement row1 = new JsonElement("Row", "",
                                                type < JsonElement.TYPE_OBJECT ? JsonElement.TYPE_OBJECT : type);
                                        if (end)
                                            row1.addChild(new JsonElement("", newValue, type));
                                        current.addChild(row1);
                                        current = row1;
                                    } else if (!(jele.getChild(0)).getElementName().equals("Row")) {
                                        // Existing children are moved into a first Row, the
                                        // element becomes an array, and a second empty Row is
                                        // added for the new index to fill.
                                        JsonElement rowEle = new JsonElement("Row", JsonElement.TYPE_OBJECT, new Vector(jele.getChildren()));
                                        jele.clearChildren();
                                        jele.setType(JsonElement.TYPE_ARRAY);
                                        jele.addChild(rowEle);
                                        rowEle = new JsonElement("Row", "", JsonElement.TYPE_OBJECT);
                                        jele.addChild(rowEle);
                                        current = rowEle;

                                    } else {
                                        // An index equal to the row count opens a new Row; any
                                        // other index reuses the last row.
                                        if (index == jele.getChildren().size()) {
                                            JsonElement rowEle = new JsonElement("Row", "", JsonElement.TYPE_ARRAY);
                                            jele.addChild(rowEle);
                                            current = rowEle;
                                        } else {
                                            // Switch to the last row
                                            current = jele.getChild(jele.getChildren().size() - 1);
                                        }
                                    }
                                }
                            } else {

                                throw new FunctionException("Invalid Xpath",
                                        "XPath index is invalid.  You have skipped a repeated element.");
                            }
                        }

                    } else {
                        if (found == false) {

                            // We did not find any nodes
                            if (end && type == JsonElement.TYPE_ARRAY && newValue != null) {
                                // We are the end node create and array node
                                current.setType(JsonElement.TYPE_OBJECT);
                                if (!flag && !StringUtil.isEmpty(newValue))
                                    jele = new JsonElement(elementName, newValue, type);
                                else {
                                    jele = new JsonElement(elementName, "", type);
                                    jele.addChild(new JsonElement("", newValue));
                                }
                            } else {
                                // A Row segment under a parent with named children wraps each
                                // non-Row child in place: the child is renamed Row, made an array,
                                // and keeps a copy of its old name, value and type as its only
                                // element.
                                if (elementName.equals("Row")) {
                                    // We need to give up and turn our current node
                                    //into an array and add an object node for the Row to our records
                                    for (int childIndex = 0; childIndex < current.getChildren().size(); childIndex++) {
                                        JsonElement ele = current.getChild(childIndex);
                                        if (!ele.getElementName().equals("Row")) {
                                            JsonElement newEle = new JsonElement(ele.getElementName(), ele.getValue(), ele.getType());
                                            ele.setElementName("Row");
                                            ele.setValue("");
                                            ele.setType(JsonElement.TYPE_ARRAY);
                                            ele.addChild(newEle);
                                        }
                                    }
                                    // An object parent then becomes an array of rows.
                                    if (current.getType() == JsonElement.TYPE_OBJECT) {
                                        current.setType(JsonElement.TYPE_ARRAY);
                                    }
                                    // The new Row is at least object-typed and carries the value
                                    // only at the last segment.
                                    jele = new JsonElement(elementName, (!end) ? "" : newValue,
                                            type >= JsonElement.TYPE_OBJECT ? type : JsonElement.TYPE_OBJECT);
                                } else if (end) {
                                    if (type == JsonElement.TYPE_ARRAY)
                                        current.setType(JsonElement.TYPE_OBJECT);
                                    jele = new JsonElement(elementName, newValue, type);
                                } else {
                                    // A Row parent becomes an object holding the new child
                                    if (current.getElementName().equals("Row"))
                                        current.setType(JsonElement.TYPE_OBJECT);
                                    // Intermediate segments in this branch create object-typed
                                    // nodes with no value.
                                    jele = new JsonElement(elementName, "", JsonElement.TYPE_OBJECT);
                                }
                            }

                            // current descends into the new node, so the next segment is added
                            // beneath it.
                            current.addChild(jele);
                            current = jele;

                        } else {

                            // index == row means the requested repeat exists: descend, replacing
                            // its value at the last segment.
                            if (index == row) {
                                // we found our element lets see if we already have our value

                                if (end) {
                                    current = current.getChild(idx);
                                    current.setValue(newValue);
                                } else {
                                    // This node is good
                                    current = current.getChild(idx);
                                }

                            } else if (row == index - 1) {
                                // we have not found our node but we found
                                // a previous size

                                jele = current.getChild(idx);
                                // row == index - 1 means exactly one repeat past the existing ones
                                // is asked for; a Row segment appends a new row, holding the value
                                // in an unnamed child at the end.
                                if (elementName.equals("Row")) {
                                    // We don't have a row we need to add one
                                    JsonElement row1 = new JsonElement("Row", "",
                                            type < JsonElement.TYPE_OBJECT ? JsonElement.TYPE_OBJECT : type);
                                    if (end) row1.addChild(new JsonElement("", newValue, type));
                                    current.addChild(row1);
                                    current = row1;
                                } else if (end && type == JsonElement.TYPE_ARRAY) {

                                    // An array leaf gets another unnamed element, wrapped in its
                                    // own Row array when the elements are rows; current stays on
                                    // the parent since this is the last segment.
                                    jele = (current.getChild(idx));
                                    JsonElement ele;
                                    if (jele.getChildren().size() > 0
                                            && jele.getChild(0).getElementName().equals("Row")) {
                                        ele = new JsonElement("Row", "", JsonElement.TYPE_ARRAY);
                                        ele.addChild(new JsonElement("", newValue));
                                    } else {
                                        ele = new JsonElement("", newValue);
                                    }

                                    current.getChild(idx).addChild(ele);

                                } else if (end && jele.getChildren().size() == 0
                                        && jele.getType() != JsonElement.TYPE_ARRAY) {
                                    // A scalar leaf becomes an array of its old and new values:
                                    // after "a/b" = "1", adding "a/b[1]" = "2" leaves b as
                                    // TYPE_ARRAY with unnamed children holding 1 and 2.
                                    JsonElement ele = new JsonElement("", jele.getValue(), jele.getType());
                                    jele.setValue("");
                                    jele.setType(JsonElement.TYPE_ARRAY);
                                    jele.addChild(ele);
                                    jele.addChild(new JsonElement("", newValue, type));
                                } else {
                                    // This node is good
                                    jele = new JsonElement(elementName, newValue, type);
                                    // Otherwise a new sibling with the same name is appended and
                                    // becomes current; it takes newValue even when segments
                                    // remain.
                                    current.addChild(jele);
                                    current = jele;
                                }
                            } else if (end) {
                                // At the last segment an index further ahead only retypes the last
                                // matching child; the value isn't set.
                                current = current.getChild(idx);
                                current.setType(type);
                            } else {

                                // Something is wrong don't allow jumping rows
                                throw new FunctionException("Invalid Xpath",
                                        "XPath index is invalid.  You have skipped a repeated element.");
                            }
                        }
                    }
                }

            }

        } catch (FunctionException exception) {
            // Errors from predicateIndex or a skipped index leave as WrappedException2 carrying
            // the detail; other exceptions pass through unwrapped.
            throw new WrappedException2("Error adding XPath: " + exception.getDetail());
        } finally {
            // Each call starts from the top-level nodes again, also after an error.
            current = null;
        }
    }

    /**
     * Parses the text between the first '[' and the first ']' as an integer; "a[x]" throws
     * FunctionException, and a missing ']' parses "0".
     */
    private int predicateIndex(String s)
            throws FunctionException {
        int i = s.indexOf('[');
        int j = s.indexOf(']');
        String predicate = "0";
        if (i >= 0 && j >= 0)
            predicate = s.substring(i + 1, j);
        try {
            return StringUtil.parseInt(predicate);
        } catch (Exception exception) {
            throw new FunctionException("JsonWriter Error",
                    "Illegal XPath, predicate only supports indicies. XPath=" + s);
        }
    }

    /**
     * null passes through; only when trimValues is set does the text go to StringUtil.escape.
     */
    private String escapeValue(String s) {
        if (s == null)
            return s;
        if (trimValues)
            return StringUtil.escape(s);
        else
            return s;
    }

    private String stripPredicate(String s) {
        int i = s.indexOf('[');
        if (i >= 0) {
            return s.substring(0, i);
        } else {
            return s;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Top-level nodes are appended back to back with no separator between them.
        for (int c = 0; c < nodes.size(); c++)
            ((JsonElement) nodes.get(c)).appendJson("", sb,
                    autoCreate);

        // A result of exactly "[]" or "{}" is returned as an empty string.
        if (!sb.toString().equals("[]") && !sb.toString().equals("{}"))

            return sb.toString();
        else
            return "";
    }

    /**
     * Builds the single path "/prim" with an empty value and prints the JSON, or the error detail.
     */
    public static void main(String args[]) {
        try {
            XPathBuilder xpathbuilder = new XPathBuilder();

            xpathbuilder.addPathTyped("/prim", "", JsonElement.TYPE_NULL);

            System.out.println(xpathbuilder.toString());
        } catch (FunctionException exception) {
            System.out.println(exception.getDetail());
        }

    }
}
