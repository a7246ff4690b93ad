/*
 * Named tree node with an attribute list, a parent link and ordered children; it flags itself
 * multiline once a non-root node receives children with differing names.
 */
package LanneTro;

import java.util.Vector;

class TreeNode5 {
    private String name = "";
    private Vector attributes = new Vector();
    private TreeNode5 parent = null;
    private Vector<TreeNode5> children = new Vector();
    private boolean multiline = false;

    public TreeNode5() {
        super();
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public TreeNode5 getParent() {
        return parent;
    }

    public void setParent(TreeNode5 value) {
        parent = value;
    }

    public Vector<TreeNode5> getChildren() {
        // Returns the live vector, so changes made through it bypass addChild's multiline check.
        return children;
    }

    public void addChild(TreeNode5 child) {
        TreeNode5 last;

        // Only non-root nodes are checked, only until the flag is set, and the new child is
        // compared with the last child alone. Example: children "x" and "x" keep the flag false,
        // then adding "y" sets it.
        if (parent != null && !multiline) {
            int nSize = getChildren().size();
            if (nSize > 0) {
                last = getChildren().get(nSize - 1);
                if (!last.getName().equals(child.getName()))
                    setMultiline(true);
            }
        }

        children.add(child);

    }

    public Vector getAttributes() {
        return attributes;
    }

    public void setAttributes(Vector value) {
        attributes = value;
    }

    public void setMultiline(boolean value) {
        multiline = value;
    }

    public boolean isMultiline() {
        return multiline;
    }
    
    /**
     * Detaches the node from its parent and drops its children, while name, attributes and
     * multiline keep their values.
     */
    public void reset() {
        parent = null;
        children.clear();
    }
}
