package LanneTro;

/**
 * Context2 that can be cleared, rewound and re-parented, redeclaring hashCode for implementers.
 */
public interface TreeNode4
    extends Context2 
{
    void clear();
    void rewind();
    Context2 getParent();
    void setParent(Context2 parent);

    @Override
    int hashCode();
}
