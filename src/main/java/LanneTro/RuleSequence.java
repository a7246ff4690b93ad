package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an ordered list of child nodes with one integer weight per child, used to order groups
 * by their children (see SortedRecordMap).
 */
public class RuleSequence extends ArrayList<Value> implements StatusSource {
    private static int nextId = 0;
    private int id;
    private TreeNode3 parent;
    private boolean optional;
    private String name;
    private int[] weights;
    private int position = -1;

    private RuleSequence(String name, boolean optional, int[] weights) {
        this(name, null, optional, weights);
    }

    public RuleSequence(String name, TreeNode3 parent, boolean optional, int[] weights) {
        // Ids come from a shared static counter, so each group gets a distinct, increasing id that
        // breaks ties in compareToGroup.
        this.id = nextId++;
        this.parent = parent;
        this.optional = optional;
        this.name = name;
        this.weights = weights;
    }

    public RuleSequence(String name, TreeNode3 parent) {
        this(name, parent, false, null);
    }

    @Override
    public TreeNode3 duplicate() {
        return parent;
    }

    @Override
    public void replaceChild(StatusSource child, StatusSource replacement) {
        if (child == null)
            add(replacement);
        else {
            int ix = 0;
            // The child is found by identity, not equals; if it is absent nothing is replaced.
            for (Value p : this) {
                if (p == child) {
                    remove(ix);
                    add(ix, replacement);
                    return;
                }
                ix++;
            }
        }
    }

    @Override
    public boolean isRoot() {
        for (Value f : this) {
            if (!((StatusSource) f).isRoot())
                return false;
        }
        return true;
    }

    @Override
    public boolean isDeterministic() {
        for (Value f : this) {
            if (!((StatusSource) f).isDeterministic())
                return false;
        }
        return true;
    }

    @Override
    public boolean isConstant() {
        return isRoot() && isDeterministic();
    }

    @Override
    public boolean isLocked() {
        return duplicate() != null ? duplicate().isLocked() : false;
    }

    @Override
    public boolean isExpanded() {
        return duplicate() != null ? duplicate().isExpanded() : false;
    }

    @Override
    public boolean isEnabled() {
        return duplicate() != null ? duplicate().isEnabled() : false;
    }

    @Override
    public boolean isOpen() {
        return duplicate() != null ? duplicate().isOpen() : false;
    }

    @Override
    public boolean isVisible() {
        return duplicate() != null ? duplicate().isVisible() : false;
    }

    @Override
    public boolean isSelected() {
        return duplicate() != null ? duplicate().isSelected() : false;
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void accept(DataSourceSession session) throws Exception {
        // Missing weights default to 1
        if (weights == null || weights.length < size()) {
            int[] newWeights = new int[size()];
            int ix = 0;
            if (weights != null) {
                for (; ix < weights.length; ix++)
                    newWeights[ix] = weights[ix];
            }
            for (; ix < newWeights.length; ix++)
                newWeights[ix] = 1;
            weights = newWeights;
        }
        // Children take their own part after this group's array has been sized.
        for (Value arg : this) {
            ((StatusSource) arg).accept(session);
        }
    }

    @Override
    public Value resolve(Context2 row) throws Exception {
        // The copy has no parent and shares the same weights array rather than a copy of it.
        RuleSequence newNode = new RuleSequence(name, optional, weights);
        for (Value v : this)
            newNode.add(((StatusSource) v).resolve(row));
        return newNode;
    }

    @Override
    public Value resolveAlt(Context2 row) throws Exception {
        return this;
    }

    /**
     * Unlike resolve, children are resolved with resolveAlt, and the optional flag is taken from
     * the argument.
     */
    public Value resolveValue(Context2 row, boolean optional) throws Exception {
        RuleSequence newNode = new RuleSequence(name, optional, weights);
        for (Value v : this)
            newNode.add(((StatusSource) v).resolveAlt(row));
        return newNode;
    }

    @Override
    public boolean isNull() {
        for (Value p : this) {
            if (!p.isNull())
                return false;
        }
        return true;
    }

    /**
     * The value of a group is the row of its children's values.
     */
    @Override
    public Object getValue() {
        return this;
    }

    @Override
    public Object getHashKey() {
        return getValue();
    }

    @Override
    public int compareTo(Value p) {
        // Orders by hash code, so the result has no meaning beyond identity.
        return p == null ? Integer.MAX_VALUE :
                Integer.compare(hashCode(), p.hashCode());
    }

    public int compareToGroup(RuleSequence other) {
        if (other == null)
            return Integer.MAX_VALUE;
        else if (this == other)
            return 0;
        int ix = 0;
        for (Value p : this) {
            // The first differing child decides, scaled by its weight: a difference of 2 at
            // weight 3 gives 6.
            int r = p.compareTo(other.get(ix));
            if (r != 0)
                return r * weights[ix];
            ix++;
        }
        // Equal children: optional groups tie, otherwise creation order decides through the id.
        return optional ? 0 : id - other.id;
    }

    @Override
    public int getCardinality() {
        return -99;
    }

    @Override
    public List<StatusSource> getChildren() {
        ArrayList<StatusSource> children = new ArrayList<StatusSource>();
        for (Value p : this)
            children.add((StatusSource) p);
        return children;
    }

    @Override
    public TreeNode3[] getSiblings() {
        List<TreeNode3> arguments = new ArrayList<TreeNode3>();
        for (StatusSource child : getChildren()) {
            TreeNode3[] args = child.getSiblings();
            for (TreeNode3 arg : args)
                arguments.add(arg);
        }
        return arguments.toArray(new TreeNode3[arguments.size()]);
    }

    @Override
    public ColumnInfo2 getChild(int index) {
        // A group has no column of its own.
        return null;
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public String getTooltip() {
        return null;
    }

    @Override
    public int getIndex() {
        return position;
    }

    @Override
    public void setIndex(int index) {
        position = index;
    }

    @Override
    public int getDepth() {
        return Integer.MAX_VALUE;
    }

    @Override
    public void setDepth(int depth) {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isAncestorOf(TreeNode3 node) throws Exception {
        // Names must match before the children are compared.
        if (!StringUtil2.equalsIgnoreCase(getName(), node.getName()))
            return false;
        return BaseTreeNode.sameChildren(this, node);
    }

    @Override
    public boolean isNullable() {
        return false;
    }

    @Override
    public boolean hasColumnName() {
        return false;
    }

    public void setWeights(int[] weights) {
        this.weights = weights;
    }
}
