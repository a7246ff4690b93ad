/*
 * Abstract named node that gives fixed answers: no tooltip, Integer.MAX_VALUE for depth and index,
 * a sibling array holding only itself, and false for isClosed and isReady.
 */
package LanneTro;

public abstract class BaseFunction extends NamedNode implements StatusSource
{
    protected BaseFunction(String symbol, TreeNode3 pos) {
        super(symbol, pos);
    }
    
    @Override
    public String getTooltip() {
        return null;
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
        // A new array is built on every call.
        final TreeNode3[] siblings = { this };
        return siblings;
    }
    
    @Override
    public boolean isClosed() {
        return false;
    }
    
    @Override
    public boolean isReady() {
        return false;
    }
}
