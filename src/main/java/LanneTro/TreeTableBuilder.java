package LanneTro;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Flattens a tree of nested nodes into rows of column values. Each distinct key gets a column
 * index, and rows are collected when the walk returns to the root.
 */
public class TreeTableBuilder {
    protected static int MODE_LIST = 0;
    protected static int MODE_MERGE = 1;

    private int mode = MODE_LIST;
    private char separator = '.';
    private String joinString = ",";
    private boolean lowerCase = true;
    private boolean trackPairs = false;
    private HashMap columnIndex;
    private TreeNode5 currentNode;
    private Vector<Vector> rootNodes;
    private Hashtable<String, Integer> keyToIndex;
    private Hashtable<String, Vector<Integer>> indexesByKey;
    private Vector<Integer> currentIndexes;
    private Hashtable<String, String> originalNames;

    Vector<Integer> nullIndexes = new Vector();
    boolean hasNullIndexes = false;

    public TreeTableBuilder() throws FunctionException {
        columnIndex = new HashMap();
        currentNode = new TreeNode5();
        rootNodes = new Vector<>();
        keyToIndex = new Hashtable();
        indexesByKey = new Hashtable();
        currentIndexes = new Vector();
        originalNames = new Hashtable();
    }

    public void setMode(int value) {
        mode = value;
    }

    public void setLowerCase(boolean value) {
        lowerCase = value;
    }

    public void setSeparator(char value) {
        separator = value;
    }

    public void setJoinString(String value) {
        joinString = value;
    }

    public void setTrackPairs(boolean value) {
        trackPairs = value;
    }

    public char getSeparator() {
        return separator;
    }

    public String getCurrentPath() {
        return currentNode.getName();
    }

    public HashMap getColumnIndex() {
        return columnIndex;
    }

    public Hashtable<String, String> getOriginalNames() {
        return originalNames;
    }

    public boolean hasRows() {
        return rootNodes.size() > 0;
    }

    /**
     * Removes and returns the first row; the caller must check hasRows first, as an empty list
     * throws.
     */
    public Vector nextRow() {
        Vector result;

        result = rootNodes.get(0);

        rootNodes.removeElementAt(0);

        return result;
    }

    public boolean hasParent() {
        return currentNode.getParent() != null;
    }

    private boolean hasParentNode(TreeNode5 forNode) {
        return forNode.getParent() != null;
    }

    /**
     * Repeated names share one index list, so the columns of all same-named nodes are copied
     * together when rows are built.
     */
    public void enterNode(String withName) {
        TreeNode5 newNode;

        // get vector for the current name (new or existing)
        if (indexesByKey.containsKey(withName)) {
            currentIndexes = indexesByKey.get(withName);

            // if already at that node do nothing
            if (currentNode.getName().equals(withName))
                return;
        } else {
            currentIndexes = new Vector();
            indexesByKey.put(withName, currentIndexes);
        }

        // node does not exists, so create a new one
        newNode = new TreeNode5();
        newNode.setName(withName);
        newNode.setParent(currentNode);
        currentNode.addChild(newNode);
        currentNode = newNode;
    }

    public void exitNode() {
        moveToParent(currentNode.getName());
    }

    /**
     * Returning to the root triggers collection of the whole tree into rootNodes.
     */
    public void moveToParent(String currentName) {
        if (!hasParent())
            return;

        // move up the tree
        currentNode = currentNode.getParent();

        // if no more parents, collect this node
        if (!hasParent()) {
            collectNode(currentNode);
            currentIndexes = new Vector();
            nullIndexes.clear();
            hasNullIndexes = false;
        } else
            currentIndexes = indexesByKey.get(currentNode.getName());
    }

    public void addField(String keyName, String prefixName) throws FunctionException {
        addFieldWithPrefix(keyName, null, prefixName);
    }

    public void addFieldWithPrefix(String keyName, String prefix, String prefixName) throws FunctionException {
        addFieldInNode(keyName, null, prefix, prefixName);
    }

    /**
     * The first time a key is seen it gets the next column index; later calls reuse that index and
     * only add a value.
     */
    public void addFieldInNode(String keyName, String prefix, String prefixName, String withValue)
            throws FunctionException {
        int index = -1;

        if (!keyToIndex.containsKey(keyName)) {
            // generate the name, considering the current node
            if (FunctionUtil.isEmpty(prefixName))
                prefixName = defaultName(keyName);

            // now append the prefix
            if (!FunctionUtil.isEmpty(prefix))
                prefixName = prefix + prefixName;

            if (lowerCase)
                prefixName = prefixName.toLowerCase();

            // if the name already exists, append the path to it
            if (columnIndex.containsKey(prefixName)) {
                // use the name of the current node
                int indexPosn = getCurrentPath().lastIndexOf('/');
                String name = getCurrentPath().substring(indexPosn + 1);

                // On a name clash the last path segment of the current node is prepended, e.g.
                // "id" under "a/item" becomes "item.id". If that still clashes, separators are
                // added to the end until the name is unique.
                prefixName = sanitizeName(name, separator) + separator + prefixName;

                if (lowerCase)
                    prefixName = prefixName.toLowerCase();

                // if it still exists
                while (columnIndex.containsKey(prefixName)) {
                    prefixName = prefixName + separator;
                }
            }

            // create a new index and add it to the hashtable
            index = columnIndex.size();

            // store the prefixName, duplicate names will be preceded with the xpath
            keyToIndex.put(keyName, index);
            columnIndex.put(lowerCase ? prefixName.toLowerCase() : prefixName, index);
            currentIndexes.add(index);

            if (trackPairs)
                originalNames.put(lowerCase ? prefixName.toLowerCase() : prefixName, keyName);
        } else
            // get the value of the index
            index = keyToIndex.get(keyName).intValue();

        // set the value for the node
        setNodeValue(currentNode, index, withValue);
    }

    private void setNodeValue(TreeNode5 currentNode, int index, String value) throws FunctionException {
        setVectorValue(currentNode.getAttributes(), index, value);

        // add to all tables if node is a root
        if (!hasParent()) {
            for (int i = 0; i < rootNodes.size(); i++) {
                setVectorValue(rootNodes.get(i), index, value);
            }
        }
    }

    /**
     * A column's first value is stored as is; a second value is joined with joinString in
     * MODE_MERGE or turned into a list otherwise.
     */
    private void setVectorValue(Vector Xvector, int index, String value) throws FunctionException {
        if (index >= Xvector.size())
            Xvector.setSize(index + 1);

        Object curValue = Xvector.get(index);

        // if the current value is null, insert a single value
        if (curValue == null) {
            // A null recorded earlier for this index is put back ahead of the new value, e.g.
            // merge gives "[null],x".
            int nIndex = hasNullIndexes ? nullIndexes.indexOf(index) : -1;

            if (nIndex >= 0) {
                if (mode == MODE_MERGE)
                    Xvector.setElementAt("[null]" + joinString + value, index);
                else {
                    Vector newValue = new Vector();

                    newValue.add(null);
                    newValue.add(value);
                    Xvector.setElementAt(newValue, index);
                }

                nullIndexes.remove(nIndex);

                if (nullIndexes.size() == 0)
                    hasNullIndexes = false;
            } else {
                Xvector.setElementAt(value, index);

                if (value == null) {
                    nullIndexes.add(index);
                    hasNullIndexes = true;
                }
            }
            // if it is a list, then add to list
        } else if (curValue instanceof Vector) {
            ((Vector) curValue).add(value);

        } else {
            // if in merged mode, then concatenate
            if (mode == MODE_MERGE) {
                if (value == null)
                    value = "[null]";

                Xvector.setElementAt((String) curValue + joinString + value, index);
            } else {
                // if not creata a list and add
                Vector newValue = new Vector();

                newValue.add((String) curValue);
                newValue.add(value);
                // overwite result
                Xvector.setElementAt(newValue, index);
            }
        }
    }

    private void collectNode(TreeNode5 currentNode) {
        collectRows(currentNode, rootNodes, null);
    }

    /**
     * Multiline nodes start a new group when the child name changes, and the previous group feeds
     * lastNode. A leaf then gets one row per row of that group, with its own values merged in.
     */
    private void collectRows(TreeNode5 currentNode, final Vector c, Vector lastNode) {
        int count;
        int count2;
        TreeNode5 child;
        Vector row;
        Object lastName;

        count = currentNode.getChildren().size();

        // if there are child nodes, collect any rows from the child nodes
        if (count > 0) {
            // if multiline, then we have to group the multiple rows from the
            // correct keys and then combine
            // all into a single LIST at this level.
            if (currentNode.isMultiline()) {
                // store all values in fresh list,
                Vector tmpRows = new Vector();

                lastName = currentNode.getChildren().get(0).getName();

                for (int i = 0; i < count; i++) {
                    child = currentNode.getChildren().get(i);

                    // check if we should be starting a new list. if the names do
                    // not match, then start a list
                    if (!lastName.equals(child.getName())) {
                        // new level
                        lastNode = tmpRows;

                        // create a new list to hold this new set of values
                        tmpRows = new Vector();
                        lastName = child.getName();
                    }

                    int startIndex = tmpRows.size();

                    // store the value in the structure associated with the index value
                    collectRows(child, tmpRows, lastNode);

                    // now have to assign the values to the rows
                    for (int r = startIndex; r < tmpRows.size(); r++) {
                        // add the correct node to the row, if necessary
                        row = (Vector) tmpRows.get(r);

                        applyKeyValues(row, currentNode.getAttributes(), currentNode.getName());
                    }
                }

                count2 = tmpRows.size();

                // insert all these rows into the parent
                for (int i = 0; i < count2; i++)
                    c.add(tmpRows.get(i));

                tmpRows.clear();
            } else {
                for (int i = 0; i < count; i++) {
                    int startIndex = c.size();

                    // get all rows from the child node
                    collectRows(currentNode.getChildren().get(i), c, lastNode);

                    // apply the values to any rows generated from the pair of rows
                    for (int r = startIndex; r < c.size(); r++) {
                        // add the correct node to the row. If we have a vector as
                        // the attribute, then it means
                        // the value should be combined. if not then we replace the
                        // child by i
                        row = (Vector) c.get(r);

                        applyKeyValues(row, currentNode.getAttributes(), currentNode.getName());
                    }
                }
            }
            // generate row from current node, if singular
        } else {
            // if no children but we have parents, then we add all values
            if (lastNode != null) {
                int index = lastNode.size();

                // we take the columns from parents and append values
                for (int i = 0; i < index; i++) {
                    // we have to check if we have some additional values
                    row = mergeByKey((Vector) lastNode.get(i), currentNode.getAttributes(), currentNode.getName());

                    c.add(row);
                }
            } else if (currentNode.getAttributes().size() > 0) {
                // we otherwise create a new row
                c.add(currentNode.getAttributes());
            }
        }

        // reset the node
        currentNode.reset();
    }

    private Vector mergeByKey(Vector data, Vector values, String keyName) {
        Vector v1 = new Vector();

        v1.addAll(data);

        // if we have new values, record them
        if (values.size() > v1.size())
            v1.setSize(values.size());

        // get the indexes for those keyNames in the node
        Vector<Integer> indexes = indexesByKey.get(keyName);

        // keyName must have an entry in indexesByKey here; unlike applyKeyValues, there is no null
        // check.
        for (int col : indexes) {
            // for each column, add from vector2
            v1.setElementAt(col < values.size() ? values.get(col) : null, col);
        }

        return v1;
    }

    private void applyKeyValues(Vector data, Vector rowValues, String keyName) {
        // if we have new values, record them
        if (rowValues.size() > data.size())
            data.setSize(rowValues.size());

        // get the indexes for those keyNames in the node
        Vector<Integer> indexes = indexesByKey.get(keyName);

        if (indexes != null) {
            for (int col : indexes) {
                // for each column, add from vector2
                data.setElementAt(col < rowValues.size() ? rowValues.get(col) : null, col);
            }
        }
    }

    public void reset() throws FunctionException {
        columnIndex = new HashMap();
        rootNodes.clear();
        keyToIndex.clear();
        indexesByKey.clear();
        currentIndexes.clear();
        currentNode.reset();
        currentNode = new TreeNode5();
        nullIndexes.clear();
        hasNullIndexes = false;
    }

    /**
     * Takes the part of keyName below the current node's path and drops its first segment. It
     * falls back to "/" when keyName has no deeper segment or ends in '/'.
     */
    private String defaultName(String keyName) {
        String defaultName = "/";

        if (hasParent()) {
            // get the last token
            int indexPosn = currentNode.getName().lastIndexOf('/');
            int keyPosn = keyName.lastIndexOf('/');

            if (keyPosn > indexPosn && keyPosn != keyName.length() - 1) {
                defaultName = keyName.substring(indexPosn + 1);
                defaultName = defaultName.substring(defaultName.indexOf('/') + 1);
            }
        }

        return sanitizeName(defaultName, separator);
    }

    /**
     * Example with '.': "a/b[2]" gives "a.b.2". A backslash before '/' or '\\' is replaced by that
     * character, so "\\/" keeps a literal '/'.
     */
    public static String sanitizeName(String name, char separator) {
        char[] chars = new char[name.length()];
        int x = 0;

        for (int i = 0; i < name.length(); i++) {
            char cp = name.charAt(i);

            switch (cp) {
            case '/':
            case '\\':
                // if we have an escape character prior to this
                // we copy that, otherwise we replace
                if (x != 0 && chars[x - 1] == '\\') {
                    chars[x - 1] = cp;
                } else {
                    chars[x++] = cp == '\\' ? '\\' : separator;
                }
                break;
            case '[':
                chars[x++] = separator;
                break;
            case ']':
                // just escape
                break;
            default:
                chars[x++] = cp;
                break;
            }
        }

        return new String(chars, 0, x);
    }

    private boolean flattening = false;
    private Hashtable<String, String> entries = new Hashtable<String, String>();

    /**
     * In flattening mode addEntry keeps each value under its own path in getEntries instead of in
     * the current row.
     */
    public void setFlattening(boolean value) {
        flattening = value;
    }

    /**
     * The values added in flattening mode by path; a null value leaves its path out. reset does not
     * clear them, so they can be read after the parse; a path added again takes the new value.
     */
    public Hashtable<String, String> getEntries() {
        return entries;
    }

    public void addEntry(String path, String value) throws FunctionException {
        if (!flattening)
            addField(path, value);
        else if (value != null)
            entries.put(path, value);
    }
}
