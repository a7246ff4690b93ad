/*
 * Builds a tree of FormatOptions nodes for JSON output. begin calls create a container under the
 * current node and make it current, end calls climb back to the parent, and addValue attaches a
 * leaf to the current node. toString renders from the current node, so it shows the whole tree
 * only once every begin has been matched by its end. current is null until the first begin, so the
 * other methods need one first.
 */
package GardeZa;

class JsonWriter2 {
    public static int ARRAY = 0;
    public static int OBJECT = 1;
    public static int ROOT_OBJECT = 2;
    private String name = "";
    /**
     * Starts as OBJECT and is changed by the first begin call and by an object opened directly
     * inside a root array.
     */
    private int type = OBJECT;
    private FormatOptions current = null;
    /**
     * False once a root node exists, and set back to true when the root's own end call is made.
     */
    private boolean empty = true;
    private boolean pretty = true;

    public JsonWriter2(String name, boolean pretty) {
        this.name = name;
        this.pretty = pretty;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public boolean isEmpty() {
        return empty;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        current.appendTo("", result, pretty);
        // Output equal to exactly "[]" or "{}" is returned as an empty string.
        if (result.toString().equals("[]") || result.toString().equals("{}"))
            return "";
        else
            return result.toString();
    }

    public void finish() throws ApiException2 {
        current.finish();
    }

    public void beginArray(String name) throws ApiException2 {
        // The first call creates the root; later calls nest the new array under current and
        // descend into it.
        if (current == null) {
            current = new FormatOptions(FormatOptions.ARRAY);
            type = OBJECT;
            empty = false;
        }
        else {
            FormatOptions newOptions = new FormatOptions(FormatOptions.ARRAY);
            newOptions.setParent(current);
            current.addChild(newOptions);
            current = newOptions;
        }

        current.setName(name);
    }

    public void endArray() throws ApiException2 {
        // At the root, current stays in place and the writer is marked empty; elsewhere current
        // moves up to the parent.
        if (current.getParent() != null)
            current = current.getParent();
        else
            empty = true;
    }

    public void beginObject(String name) throws ApiException2 {
        if (current == null) {
            current = new FormatOptions(FormatOptions.OBJECT);
            type = ARRAY;
            empty = false;
        }
        else {
            // An object opened directly inside a root array sets type to ROOT_OBJECT (2).
            if (current.getParent() == null && current.getNodeType() == FormatOptions.ARRAY)
                type = JsonWriter2.ROOT_OBJECT;

            FormatOptions newOptions = new FormatOptions(FormatOptions.OBJECT);
            newOptions.setParent(current);
            current.addChild(newOptions);
            current = newOptions;
        }

        current.setName(name);
    }

    public void endObject() throws ApiException2 {
        if (current.getParent() != null)
            current = current.getParent();
        else
            empty = true;
    }

    /**
     * Values attach to the current container without changing current.
     */
    public void addValue(String name, String value) throws ApiException2 {
        FormatOptions newOptions = new FormatOptions(FormatOptions.VALUE, name, value);
        current.addChild(newOptions);
    }
}
