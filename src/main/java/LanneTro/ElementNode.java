package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class for nodes that hold child nodes and are
 * processed recursively, children first.
 */
public abstract class ElementNode<P> extends DelegatingVisitor<P> {

    private List<ChainableVisitor<P>> children = new ArrayList<>();
    private AbstractStatement context;
    private P value;

    /**
     * @param value   the identifying data item for this node.
     * @param context the context of this node.
     */
    protected ElementNode(P  value, AbstractStatement context, ChainableVisitor<P> delegate) {
        super(delegate);
        this.context = context;
        this.value = value;
    }

    private SqlIdentifier resolveNode() {
        return resolveNodeFor(getContext());
    }

    protected P getValue() {
        return value;
    }

    public List<ChainableVisitor<P>> getChildren() {
        return children;
    }

    /**
     * Get the context of this node.
     *
     * @return the context of this node.
     */
    public AbstractStatement getContext() {
        return context;
    }

    /**
     * Get the depth of this node, as the length of its delegate chain.
     *
     * @return number of delegates above this node.
     */
    protected int depth() {
        // Counts delegate links. A node with no delegate has depth 0; one whose delegate has no
        // delegate has depth 1.
        ChainableVisitor<P> visitor = getDelegate();
        int i = 0;
        while (visitor != null) {
            visitor = visitor.getDelegate();
            i++;
        }
        return i;
    }

    /**
     * Add a child to this node.
     *
     * @param node child node.
     */
    protected void addChild(ChainableVisitor<P> node) {
        children.add(node);
    }

    /**
     * Clear all child nodes, ignoring any error.
     */
    protected void clearChildren() {
        // Exceptions from clearList, which subclasses may override, are discarded.
        try {
            clearList(children);
        }
        catch (Exception e) {
        }
    }

    protected void clearList(List<ChainableVisitor<P>> c) {
        c.clear();
    }

    /**
     * Visit all of our children.
     *
     * @param v The visitor doing the visiting.
     * @throws Exception If something goes wrong, bubble it up.
     */
    @Override
    protected <R> void visitTarget(QueryVisitor<R,P> v) throws Exception {

        // Visit all child visitors.
        for (ChainableVisitor<P> child : getChildren()) {
            child.accept(v);
        }

        // Visit self.
        v.visit(this, getValue());
    }

    /**
     * Process this node: write its content, visit the tree and mark
     * the results read-only.
     *
     * @param resultSet the holder for results from all traversals of this node.
     * @throws Exception on error.
     */
    public void process(DataSourceSession resultSet) throws Exception {
        // Content is written before the tree is visited, and the session is made read-only only
        // after every node has been processed. If visitTree throws, the session stays writable.
        writeContent(resultSet);
        visitTree(0, resultSet);
        resultSet.setReadOnly(true);
    }

    /**
     * Internal: write my content into the results tree.
     * @param target The result set to receive this node's content.
     * @throws Exception
     */
    public void writeContent(DataSourceSession target) throws Exception {
        ArrayList<SqlIdentifier> cursor = collectNodes(target, getContext());
        // The list is stored at this node's delegate-chain depth, not at the tree depth passed to
        // visit.
        target.updateList(depth(), cursor);
    }

    /**
     * Recursive function to visit all descendant element nodes first,
     * then this node.
     * @param tangoDepth The depth of this node in the tree.
     * @throws Exception on error.
     */
    private void visitTree(int tangoDepth, DataSourceSession target) throws Exception {
        // Only children that are ElementNodes are recursed into here, though visitTarget visits
        // all children.
        for (ChainableVisitor<P> currentChild : getChildren()) {
            if (currentChild instanceof ElementNode) {
                ElementNode<P> child = (ElementNode) currentChild;
                child.visitTree(tangoDepth + 1, target);
            }
        }
        // Each node's own visit runs after all of its descendants, with the root at depth 0.
        visit(tangoDepth, target);
    }

    /**
     * Collect the nodes for the given context.
     *
     * @param target The result container.
     * @return a list of the resolved nodes.
     * @throws Exception on error.
     */
    protected ArrayList<SqlIdentifier> collectNodes(DataSourceSession target, AbstractStatement aContext) throws Exception {
        // Returns an empty list when the identifier resolves to null, otherwise a single entry.
        ArrayList<SqlIdentifier> list = new ArrayList<>();
        SqlIdentifier node = resolveNode();
        if (node != null) list.add(node);
        return list;
    }

    /**
     * Resolve the node for the given context.
     *
     * @return the resolved node, or null.
     */
    protected SqlIdentifier resolveNodeFor(AbstractStatement aContext) {
        // A null context throws NullPointerException.
        return aContext.getIdentifier();
    }

    /**
     * Perform the processing of this node.
     *
     * @param nodeDepth Current depth of this node in the hierarchy.
     * @param target    Current results tree.
     * @throws Exception on error.
     */
    protected abstract void visit(int nodeDepth, DataSourceSession target) throws Exception;

}
