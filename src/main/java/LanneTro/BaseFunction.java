/*
 * Gives a tree node fixed answers to the StatusSource and tree queries. It has no tooltip and is
 * never closed or ready. Depth and index are Integer.MAX_VALUE, and its sibling array holds only
 * the node itself, so subclasses supply just a name and a parent.
 */
package LanneTro;

public abstract class BaseFunction extends BaseTreeNode implements StatusSource {
    protected BaseFunction(String name, TreeNode3 parent) {
        super(name, parent);
    }

    @Override
    public String getTooltip() {
        return null;
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public int getDepth() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getIndex() {
        return Integer.MAX_VALUE;
    }

    @Override
    public TreeNode3[] getSiblings() {
        TreeNode3[] result = {this};

        return result;
    }

    @Override
    public boolean isReady() {
        return false;
    }
}
