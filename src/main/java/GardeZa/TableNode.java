package GardeZa;

import java.util.Vector;

/**
 * One node of the path tree a ResultTable builds: its name (the path it was pushed for), the
 * values of its columns by position, its parent and its children.
 */
class TableNode {
    private String name = "";
    private Vector values = new Vector();
    private TableNode parent = null;
    private Vector<TableNode> children = new Vector<TableNode>();
    private boolean repeating = false;

    public TableNode() {
        super();
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public TableNode getParent() {
        return parent;
    }

    public void setParent(TableNode value) {
        parent = value;
    }

    public Vector<TableNode> getChildren() {
        return children;
    }

    /**
     * Children with different names make this node repeating. The check applies only when the
     * node has a parent and is not already repeating.
     */
    public void addChild(TableNode child) {
        if (parent != null && !repeating) {
            int size = children.size();
            if (size > 0) {
                TableNode last = children.get(size - 1);
                if (!last.getName().equals(child.getName()))
                    repeating = true;
            }
        }
        children.add(child);
    }

    public Vector getValues() {
        return values;
    }

    public boolean isRepeating() {
        return repeating;
    }

    /**
     * Detaches the node and drops its children; name, values and the repeating flag are kept.
     */
    public void clear() {
        parent = null;
        children.clear();
    }
}
