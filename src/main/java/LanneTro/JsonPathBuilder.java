/*
 * Builds a JSON tree from slash-separated paths whose steps may carry numeric index predicates,
 * such as /order/items[1]/id, and serializes it in toString. Each addPathTyped call walks a path
 * from the root list, moving the shared currentNode cursor down by name and creating object, array
 * or value nodes as needed. Indexed steps hand the cursor to addIndexedNodes, and the cursor is
 * reset to null when the call ends. With parseJson set, a JSON-looking value is parsed and
 * writeNode replays each leaf as its own typed path.
 */
package LanneTro;

import java.util.Enumeration;
import java.util.Vector;

public class JsonPathBuilder  {

    /**
     * Top-level nodes in insertion order; a path's first step is matched against their names, and
     * the first match wins.
     */
    private Vector rootNodes;
    /**
     * Cursor into the tree during one addPathTyped call and the addIndexedNodes calls it makes; it
     * is null between calls, so each path starts at the roots.
     */
    private JsonNode currentNode;
    protected boolean unwrapRows = false;
    protected boolean includeEmpty = true;
    protected boolean parseJson = false;
    protected boolean replaceExisting = false;
    private StringBuilder buffer = new StringBuilder();
    private String rootPath = "";
    protected StringBuilder outputBuffer = new StringBuilder(1024);
    protected Vector<Integer> indices = new Vector<Integer>();

    static public void main(String[] args)
    {
        try
        {
            JsonPathBuilder xp = new JsonPathBuilder();
            xp.addPathValue("/prim", "");
            System.out.println(xp.toString());
        } catch (FunctionException error) {
            System.out.println(error.getDescription());
        }
    }



    /**
     * Creates a new, empty builder.
     */
    public JsonPathBuilder() {
        super();
        rootNodes = new Vector();
    }


    /**
     * Creates a builder from parallel lists of paths and values.
     * Nothing is added when the lists differ in size.
     */
    public JsonPathBuilder( java.util.Vector names,   java.util.Vector values) {
        super();
        rootNodes = new Vector();
        // Mismatched lists add nothing at all, rather than pairing entries up to the shorter
        // length.
        if (names.size() != values.size()) return;


        for (int x = 0; x < names.size(); x++)
        {
            // Each pair is tried on its own: a non-String element or a failing path is skipped
            // silently, and the remaining pairs are still added.
            try
            {

                String n = null;
                String v = null;

                n = StringUtil.defaultIfNull((String)names.get(x), "");
                v = StringUtil.defaultIfNull((String)values.get(x), "");

                addPathValue(n, v);


            } catch (Exception ignore)
            {
            }
        }
    }

    /**
     * Sets whether empty arrays and objects are written to the output.
     */
    public void setIncludeEmpty(boolean b) {
        this.includeEmpty = b;
    }



    /**
     * When true, untyped values that start with '[' or '{' are parsed as JSON
     * and their members are added below the given path.
     */
    public void setParseJson(boolean b) {
        this.parseJson = b;
    }

    /**
     * When true, a parsed JSON value first clears what its path already holds. A plain value at
     * the last step then overwrites a nested node that has children.
     */
    public void setReplaceExisting(boolean b) {
        this.replaceExisting = b;
    }

    /**
     * When true, Row steps in paths are folded into array indices of their parent; see
     * addPathTyped.
     */
    public void setUnwrapRows(boolean b) {
        this.unwrapRows = b;
    }

    public void addPath(String path) throws FunctionException
    {
           addPathValue(path, "");
    }

    public void addPathValue(String path, String value) throws FunctionException
    {
           addPathTyped(path, value, JsonNode.DATA_DEFAULT);
    }





    public void addPathTyped(String path, String value, int type) throws FunctionException
    {

        try
        {

            // Only untyped, non-blank values whose trimmed text starts with [ or { are parsed.
            // Leaves that writeNode passes with a string, number, boolean or null data type take
            // the plain path.
            if (parseJson
                && (type == JsonNode.DATA_DEFAULT)
                && !StringUtil.isNullOrEmpty(value) && value.trim().length() > 0
                && (value.trim().charAt(0)=='[' || value.trim().charAt(0)=='{'))
            {
                if (replaceExisting) {
                    // With replaceExisting, whatever is already at the path is cleared before the
                    // parsed members are added beneath it.
                    clearPath(path);
                }

                JsonDocument build = new JsonDocument();
                build.setOption("StringProcessingOptions=1");
                build.setInput(value);
                build.parse();

                // $ selects the parsed document's root. writeNode then calls addPathTyped once per
                // leaf, and each of those calls resets the cursor itself.
                writeNode(build, "$", path);
                return;
            }
            else {
                String xpath = XPathUtil.normalize(path);
                if (unwrapRows) {
                    // Row steps become indices: /items/Row[2]/id turns into /items[2]/id, and
                    // /items/Row/id into /items[0]/id. The indexed form is replaced first so that
                    // its /Row prefix is not turned into [0].
                    xpath = StringUtil.replace(StringUtil.replace(xpath, "/Row[", "["), "/Row", "[0]");
                }

                String[] parts = StringUtil.split(xpath, false, '/', true);
                for (int i = 0; i < parts.length; i++) {
                    // Skip.
                    String part = parts[i];
                    if (part.equals("")) {
                        continue;
                    }

                    // Check.
                    if (part.indexOf('/') >= 0) {
                        // The replacement text yields a backslash before each slash, so the key
                        // holds \/ rather than a bare slash.
                        part = part.replaceAll("/", "\\\\/");
                    }
                    boolean last = (i == parts.length - 1);
                    String key = stripPredicate(part);

                    int[] indices = new int[]{-1};
                    // A predicate is only looked for after the first character; b[2][0] gives key
                    // b and indices {2, 0}, while a plain step keeps {-1}.
                    if (part.indexOf('[') > 0) {
                        indices = parseIndices(part);
                    }
                    // Type for a newly created node: array for an indexed step, value for the last
                    // plain step, object for any other step.
                    int defaultType = JsonNode.OBJECT;
                    if (indices[0] >= 0) {
                        defaultType = JsonNode.ARRAY;
                    } else if (last) {
                        defaultType = JsonNode.VALUE;
                    }

                    // Set final value.
                    String content = "";
                    // Only the last step carries the value. Text that trims to something starting
                    // with [ or { is stored trimmed, so " [1] " becomes "[1]"; other text is kept
                    // unchanged.
                    if (last) {
                        if (StringUtil.isNullOrEmpty(value)
                            || value.trim().length() <= 0
                            || value.trim().charAt(0) != '['
                            && value.trim().charAt(0) != '{') {
                            content = value;
                        }
                        else {
                            content = value.trim();
                        }
                    }

                    // Root Level.
                    if (currentNode == null) {
                        Enumeration enumeration = rootNodes.elements();
                        while (enumeration.hasMoreElements()) {
                            JsonNode xn = (JsonNode)enumeration.nextElement();
                            if (xn.getName().equals(key)) {
                                currentNode = xn;
                                break;
                            }
                        }

                        // Create the root node if missing.
                        if (currentNode == null) {
                            currentNode = new JsonNode(defaultType, key, "");
                            rootNodes.add(currentNode);
                        }
                        // An indexed root is forced to an array, and its indices are resolved
                        // below it by addIndexedNodes.
                        if (indices[0] >= 0) {
                            currentNode.setType(JsonNode.ARRAY);
                            addIndexedNodes(indices, last, defaultType, content, type);
                        } else {
                            // A root that already has children keeps them and ignores the value; a
                            // childless root becomes a value node holding the content.
                            if (last) {
                                if (currentNode.getChildren().size() == 0) {
                                    currentNode.setType(defaultType);
                                    currentNode.setValue(content);
                                    continue;
                                }
                            }
                            else {
                                currentNode.setType(JsonNode.OBJECT);
                            }
                        }
                    }
                    else {
                        boolean found = false;
                        int n = -1;
                        for ( int y = 0; !found && y < currentNode.getChildren().size(); y++) {
                            JsonNode xn = currentNode.getChild(y);
                            if (xn.getName().equals(key)) {
                                found = true;
                                n = y;
                            }
                        }

                        // Add new node.
                        if (!found) {

                            // A new indexed child starts as an empty array and becomes the cursor,
                            // so addIndexedNodes pads and fills it from index zero.
                            if (defaultType == JsonNode.ARRAY) {
                                JsonNode xn = new JsonNode(JsonNode.ARRAY, key, "");
                                currentNode.addChild(xn);
                                currentNode = xn;

                                addIndexedNodes(indices, last, defaultType, content, type);
                            }
                            else {
                                // Intermediate steps create empty objects; only the last step
                                // stores the content and the caller's data type.
                                JsonNode xn = new JsonNode(
                                    defaultType,
                                    key,
                                    last ? content : "",
                                    last ? type : JsonNode.DATA_DEFAULT);
                                currentNode.addChild(xn);
                                currentNode = xn;
                            }
                        } else {
                            // An existing child is handed to addIndexedNodes, which first turns it
                            // into an array if it is not one.
                            if (indices[0] >= 0) {
                                currentNode = currentNode.getChild(n);
                                addIndexedNodes(indices, last, defaultType, content, type);
                            }
                            else {
                                currentNode = currentNode.getChild(n);

                                // Check content.
                                if (last) {
                                    // A childless node simply takes the new type and value. A node
                                    // with children is overwritten only under replaceExisting,
                                    // after being cleared; otherwise the value is dropped.
                                    if (currentNode.getChildren().size() == 0) {
                                        currentNode.setType(defaultType);
                                        currentNode.setValue(content);
                                    } else if (replaceExisting) {
                                        currentNode.clear();
                                        currentNode.setType(defaultType);
                                        currentNode.setValue(content);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            currentNode = null;
        }
        catch (FunctionException error)
        {
            // The cursor is reset on failure too, so a half-walked path does not carry over into
            // the next call.
            currentNode = null;
            throw new WrappedException2( "Error adding XPath: " + error.getDescription());
        }
    }




    /**
     * Clears the existing content.
     */
    public void clear() throws FunctionException
    {

        // Clear Root Nodes.
        for (int i = 0; i < rootNodes.size(); i++) {
            JsonNode xn = (JsonNode)rootNodes.get(i);
            xn.clear();
        }
        rootNodes.clear();

        // Clear Variables.
        currentNode = null;
        rootPath = null;
        buffer.setLength(0);
    }

    /**
     * Follows a path the way addPathTyped does, Row unwrapping included, but creates nothing. It
     * returns as soon as a name or index is missing, and otherwise calls clear on the node the
     * whole path reaches.
     */
    private void clearPath(String path) throws FunctionException
    {
        String xpath = XPathUtil.normalize(path);
          if (unwrapRows) {
            xpath =  StringUtil.replace(StringUtil.replace(xpath, "/Row[", "["), "/Row", "[0]");
        }

        String[] parts = StringUtil.split(xpath, false, '/', true);
        JsonNode parent = null;
        for (int i = 0; i < parts.length; i++)
        {

            // Skip.
            String part =  parts[i];
            if ( part.equals(""))
                continue;

            // Check.
            if (part.indexOf('/') >= 0)
            {
                part =  part.replaceAll("/", "\\/");
            }
            boolean last =  (i == parts.length - 1);
            String key =  stripPredicate(part);

            // Indices.
            int[] indices =  new int[] {
                                 -1
                             };
            if (part.indexOf('[') > 0)
            {
                indices = parseIndices(part);
            }

            // Find Node.
            if (parent == null)
            {
                Enumeration enumeration = rootNodes.elements();
                while (enumeration.hasMoreElements())
                {
                    JsonNode xn =  (JsonNode)enumeration.nextElement();
                    if (xn.getName().equals(key))
                    {
                        parent = xn;
                        break;
                    }
                }

                if (parent == null)
                {
                    // No match. Return.
                    return;
                }
                // Each index descends one level: a[1][0] goes to child 1 of a, then to child 0 of
                // that. An index at or past the child count ends the search.
                if (indices[0] >= 0)
                {
                    for (int y = 0; y < indices.length; y++)
                    {
                        if (indices[y] >= parent.getChildren().size())
                        {
                            // Indexed node not found. Return.
                            return;
                        }
                        parent = parent.getChild(indices[y]);
                    }
                }
            }
            else
            {
                boolean found =  false;
                int n =  -1;
                for (int y = 0;!found && y < parent.getChildren().size(); y++)
                {
                    JsonNode xn =  parent.getChild(y);
                    if (xn.getName().equals(key))
                    {
                        found =  true;
                        n = y;
                    }
                }

                if (!found)
                {
                    // No match. Return.
                    return;
                }
                else
                {
                    parent = parent.getChild(n);
                    if (indices[0] >= 0)
                    {
                        for (int y = 0; y < indices.length; y++)
                        {
                            if (indices[y] >= parent.getChildren().size())
                            {
                                // Indexed node not found. Return.
                                return;
                            }
                            parent = parent.getChild(indices[y]);
                        }
                    }
                }
            }

            // Remove Child Nodes.
            if (last)
            {
                parent.clear();
            }
        }
    }

    /**
     * Recursively mirrors the parsed document at JSON path json into output paths below xpath.
     * Type 1 is treated as an array and 0 as an object; any other child is a leaf added through
     * addPathTyped. For example, {"a":[1,2]} under /r adds /r/a[0] and /r/a[1].
     */
    private void writeNode(JsonDocument build, String json, String xpath) throws FunctionException
    {
        String jsonPath = json;

        build.setXPath(jsonPath);
        int size =  build.getChildCount();
        for (int x = 0; x < size; x++)
        {
            // Array.
            if (build.getNodeType() ==  1)
            {
                // Array elements are selected by position and become indexed output steps, such as
                // /r/a[2] for x = 2.
                String xpath2 =  jsonPath + ".[" + x + "]";
                build.setXPath(xpath2);

                if (build.getNodeType() ==  1 || build.getNodeType() ==  0)
                {
                    writeNode(build, xpath2, xpath + "[" + x + "]");
                }
                else
                {
                    // Access the data type.
                    addPathTyped(xpath + "[" + x + "]", build.getValue(), toNodeType(build.getNodeType()));
                }
            }

            // Object.
            else if (build.getNodeType() ==  0)
            {
                // Object members are first selected by position to read their name, then addressed
                // by that name in both the JSON path and the output path.
                build.setXPath(jsonPath + ".[" + x + "]");
                String xpath2 =  jsonPath + "." + build.getName();

                if (build.getNodeType() ==  1 || build.getNodeType() ==  0)
                {
                    writeNode(build, xpath2, xpath + "/" + build.getName());
                }
                else
                {
                    // Access the data type.
                    addPathTyped(xpath + "/" + build.getName(), build.getValue(), toNodeType(build.getNodeType()));
                }
            }
            // Moving back to the parent means the next iteration's type check and child selection
            // apply to the parent again, not to the child just visited.
            jsonPath = json;
            build.setXPath(jsonPath);
        }
    }

    /**
     * Maps leaf type codes 2 to 5 to the string, number, boolean and null data types; any other
     * code gives the default type.
     */
    private int toNodeType(int na)
    {
        switch (na)
        {
            case 2:
                { return JsonNode.DATA_STRING;
                }
            case 3:
                { return JsonNode.DATA_NUMBER;
                }
            case 4:
                { return JsonNode.DATA_BOOLEAN;
                }
            case 5:
                { return JsonNode.DATA_NULL;
                }
        }
        return JsonNode.DATA_DEFAULT;
    }

    /**
     * Appends nameless, null-typed nodes of the given type until xn has size children, so index
     * size becomes the next free slot. For example, 1 child and size 3 adds two nodes.
     */
    private void padChildren(JsonNode xn, int size, int type) throws FunctionException
    {
        for (int y = xn.getChildren().size(); y < size; y++)
        {
            JsonNode sib = new JsonNode(type, "", null, JsonNode.DATA_NULL);
            xn.addChild(sib);
        }
    }

    /**
     * Resolves one step's index chain below currentNode, which must be that step's named node, and
     * leaves the cursor on the element reached. For an empty array with indices {2}, on the last
     * step with value x, padding adds two null nodes and x is appended, giving [null, null, x].
     */
    private void addIndexedNodes(int[] indices, boolean last, int type, String value, int dataType) throws FunctionException
    {
        // Turn the current node into an array, keeping its content as the first element.
        JsonNode node = null;
        // A node that is not yet an array keeps its old content as element 0: a value node becomes
        // a value element, anything else an object element holding its children.
        if (currentNode.getType() != JsonNode.ARRAY)
        {
            JsonNode nn = null;
            if (currentNode.getType() ==  JsonNode.VALUE)
            {
                nn = new JsonNode(JsonNode.VALUE, "", currentNode.getValue(), currentNode.getDataType());
            }
            else
            {
                nn = new JsonNode(JsonNode.OBJECT, "", "", JsonNode.DATA_DEFAULT, currentNode.getChildren());
            }
            currentNode.setType(JsonNode.ARRAY);
            currentNode.clear();
            currentNode.addChild(nn);
        }


               // Create a hierarchy of nodes if there is no match.
        for (int x = 0; x < indices.length; x++)
        {

            // Pad the children with null nodes up to the requested index.
            if (last)
            {
                // Intermediate indices pad with the caller's type; the final index pads with value
                // nodes on the last step and object nodes otherwise.
                padChildren(currentNode, indices[x], (x ==  indices.length - 1) ? JsonNode.VALUE : type);
            }
            else
            {
                padChildren(currentNode, indices[x],(x == indices.length - 1) ? JsonNode.OBJECT : type);
            }

            // Create a node at the current index, or just set its value if it already exists.
            if (indices[x] == currentNode.getChildren().size())
            {
                // The final index of the last step holds the value, the final index of an earlier
                // step holds an object, and inner indices hold containers of the caller's type.
                if (x == indices.length - 1)
                {
                    if (last)
                    {
                        if (value != null || dataType == JsonNode.DATA_NULL)
                        {
                            node = new JsonNode(JsonNode.VALUE, "", value, dataType);
                        }
                    }
                    else
                    {
                        node = new JsonNode(JsonNode.OBJECT, "", "");
                    }
                }
                else
                {
                    node = new JsonNode(type, "", "");
                }

                // Add the new node.
                if (node != null)
                {
                    currentNode.addChild(node);
                    currentNode = node;
                }
            }
            else
            {
                // An existing element takes the value only when it has no children; otherwise it
                // becomes an object for the next step or, for an inner index, an array.
                currentNode = currentNode.getChild(indices[x]);
                if (x ==  indices.length - 1)
                {
                    if (last)
                    {
                        if (currentNode.getChildren().size() == 0)
                        {
                            currentNode.setType(JsonNode.VALUE);
                            currentNode.setValue(value);
                            currentNode.setDataType(dataType);
                        }
                    }
                    else
                    {
                        currentNode.setType(JsonNode.OBJECT);
                    }
                }
                else
                {
                    currentNode.setType(JsonNode.ARRAY);
                }
            }
        }
    }

    public void setRootPath(String path)
    {
        rootPath = path;
    }

    public void onStartTag(String name)
    {
    }

    public void onEndTag(String name)
    {
    }

    public void onValue(String value)
    {
    }


    /**
     * Parses a step's index chain: b[2][0] splits on ] into b[2 and [0, and the text after each [
     * gives {2, 0}. A non-numeric predicate raises FunctionException, and a step without ] gives
     * {-1}.
     */
    private int[] parseIndices(String xpath) throws FunctionException
    {

        int[] indices = null;
        if (xpath.indexOf(']') > 0)
        {
            String[] parts =  StringUtil.split(xpath, true, ']');
            indices = new int[parts.length];
            for (int i = 0; i < parts.length; i++)
            {
                try
                {
                    int sIndx =  parts[i].indexOf('[');
                    indices[i] = StringUtil.parseInt(parts[i].substring(sIndx + 1));
                }
                catch (Exception error)
                {
                    throw new FunctionException("JsonWriter Error", "Illegal XPath, predicate only supports indicies. XPath=" + xpath);
                }
            }
        }
        else
        {
            indices = new int[] {
                          -1
                      };
        }
        return indices;
    }

    /**
     * Returns the step text before its first [, or the whole step when there is none; b[2][0]
     * gives b.
     */
    private String stripPredicate(String xpath)
    {
        String xpathFinal = null;
        int predicate =  xpath.indexOf('[');
        if (predicate >= 0)
            xpathFinal = xpath.substring(0, predicate);
        else
            xpathFinal = xpath;
        return xpathFinal;
    }

    /**
     * Serializes every root into the shared buffer in insertion order; output that is exactly []
     * or {} is returned as an empty string.
     */
    @Override
    public String toString()
    {

        buffer.setLength(0);
        for (int i = 0; i < rootNodes.size(); i++)
        {
            JsonNode xn = (JsonNode)rootNodes.get(i);
            xn.writeJson("", buffer, includeEmpty);
        }

        if (buffer.toString().equals("[]") || buffer.toString().equals("{}")) {
            return "";
        }
        return buffer.toString();
    }
}
