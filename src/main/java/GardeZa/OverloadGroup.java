/*
 * Groups child StepCursor nodes into one node, kept in the list inherited from RowId2, and adds an
 * optional flag, per-child weights and an owning JoinKey. The clause-context queries (group by,
 * order by, where, select, join) are forwarded to the owner. prepare must run before
 * compareSignature, because it extends the weights to one per child and then prepares each child.
 * evaluate and copyWith build ownerless groups from copied or resolved children. compareSignature
 * ranks two groups child by child, scaling the first difference it finds by that position's
 * weight.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.List;

public class OverloadGroup extends RowId2 implements StepCursor {
    /**
     * The counter is shared by all instances, and each constructor call takes the next value as
     * its row id.
     */
    private static int nextId = 0;
    private JoinKey owner;
    private boolean optional;
    private String name;
    private int[] weights;
    /**
     * Stays -1 until setOrdinal is called.
     */
    private int position = -1;

    /**
     * Used by evaluate and copyWith, so the groups they build have no owner.
     */
    private OverloadGroup(String name, boolean optional, int[] weights) {
        this(name, null, optional, weights);
    }

    public OverloadGroup(String name, JoinKey owner, boolean optional, int[] weights) {
        super(nextId++);
        this.owner = owner;
        this.optional = optional;
        this.name = name;
        this.weights = weights;
    }

    public OverloadGroup(String name, JoinKey owner) {
        this(name, owner, false, null);
    }


    @Override
    public void assign(Object Argument) {
    }

    @Override
    public boolean typeOf(Object value) {
        // null never matches. Otherwise the value matches when any child's containsValue accepts
        // it.
        if (value == null)
            return false;
        for (StepCursor f : getArguments()) {
            if (f.containsValue(value))
                return true;
        }
        return false;
    }

    @Override
    public boolean containsAnyItem(List<Object> Arguments) {
        if (Arguments == null)
            return false;
        // Uses this group's own containsValue for each item, so a null or empty list gives false.
        for (Object ax : Arguments) {
            if (containsValue(ax))
                return true;
        }
        return false;
    }

    public boolean isOptional2() {
        return optional;
    }

    public void addChild(StepCursor arg) {
        super.addNode(arg);
    }

    @Override
    public JoinKey getParent() {
        return owner;
    }

    @Override
    public void replaceArgument(StepCursor existingFrame, StepCursor actualArg) {
        // A null existing frame appends the new argument at the end.
        if (existingFrame == null)
            add(actualArg);
        else {
            int ix = 0;
            // Matches by identity and puts the replacement at the same index. If nothing matches,
            // the group is left unchanged.
            for (ValueResult p : this) {
                if (p == existingFrame) {
                    remove(ix);
                    add(ix, actualArg);
                    return;
                }
                ix++;
            }
        }
    }

    @Override
    public boolean isConstant() {
        // An empty group counts as constant.
        for (ValueResult f : this) {
            if (!((StepCursor) f).isConstant())
                return false;
        }
        return true;
    }

    @Override
    public boolean isAggregate() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean isInHaving() {
        return false;
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    public boolean isInGroupBy() {
        // Without an owner, each of these context checks answers false.
        return getParent() != null? getParent().isInGroupBy() : false;
    }

    @Override
    public boolean isInOrderBy() {
        return getParent() != null? getParent().isInOrderBy() : false;
    }

    @Override
    public boolean isInWhere() {
        return getParent() != null? getParent().isInWhere() : false;
    }

    @Override
    public boolean isInSelect() {
        return getParent() != null? getParent().isInSelect() : false;
    }

    @Override
    public boolean isInJoin() {
        return getParent() != null? getParent().isInJoin() : false;
    }

    @Override
    public void prepare(DataSource3 formContext) throws Exception {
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
        // Each child is prepared after the weights are settled, in list order.
        for (ValueResult arg : this) {
            StepCursor f = (StepCursor) arg;
            f.prepare(formContext);
        }
    }

    @Override
    public ValueResult evaluate(NodeList2 nodes) throws Exception {
        // The copy shares this group's weights array and optional flag, and takes each child's
        // copy(nodes).
        OverloadGroup newNode = new OverloadGroup(name, optional, weights);
        for (ValueResult v : this)
            newNode.addNode(((StepCursor) v).copy(nodes));
        return newNode;
    }

    @Override
    public ValueResult evaluateAll(NodeList2 nodes) throws Exception {
        return this;
    }

    public ValueResult copyWith(NodeList2 list, boolean optional) throws Exception {
        // Unlike evaluate, this resolves each child against the list and takes the optional flag
        // from the caller.
        OverloadGroup newNode = new OverloadGroup(name, optional, weights);
        for (ValueResult v : this)
            newNode.addNode(((StepCursor) v).resolve(list));
        return newNode;
    }

    @Override
    public void setValue(Object sender) {
    }

    @Override
    public void onChanged(Object fixedPoint) {

    }

    @Override
    public boolean isNull() {
        // An empty group counts as null. Otherwise it is null only when every child is null.
        for (ValueResult p : this) {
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
    public int compareValue(ValueResult p) {
        // Orders by hash code, so the result has no meaning beyond identity.
        return p == null ? Integer.MAX_VALUE :
                Integer.compare(hashCode(), p.hashCode());
    }

    /**
     * Returns MAX_VALUE for null and 0 for the same instance. Otherwise the first non-zero child
     * comparison is multiplied by that position's weight. For example, with weights {1, 5} and a
     * child result of 1 at index 1, the result is 5.
     */
    public int compareSignature(OverloadGroup frames) {
        if (frames == null)
            return Integer.MAX_VALUE;
        else if (this == frames)
            return 0;
        int ix = 0;
        for (ValueResult p : this) {
            int r = p.compareValue(frames.get(ix));
            if (r != 0)
                return r * weights[ix];
            ix++;
        }
        // When all compared children are equal, an optional group ties. A required group ranks by
        // child count, so the longer group compares as greater.
        return optional ? 0 : getCount() - frames.getCount();
    }

    @Override
    public int typeIndex() {
        return DataValue.TypeTag.NULL.index();
    }

    @Override
    public int getSqlType() {
        return -99;
    }

    @Override
    public List<StepCursor> getArguments() {
        // Builds a new list on each call, casting every element to StepCursor.
        ArrayList<StepCursor> children = new ArrayList<StepCursor>();
        for (ValueResult p : this)
            children.add((StepCursor) p);
        return children;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public String toSql() {
        return null;
    }

    @Override
    public int getOrdinal() {
        return position;
    }

    @Override
    public void setOrdinal(int f) {
        position = f;
    }

    @Override
    public void setDataType(int flags) {

    }

    @Override
    public int getDataType() {
        return Integer.MAX_VALUE;
    }

    @Override
    public ColumnInfo createEntry(int ix) {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public JoinKey[] getChildren() {
        // Flattens each child's own children into one array, keeping child order.
        List<JoinKey> arguments = new ArrayList<JoinKey>();
        int count = 0;
        for(StepCursor child: getArguments()) {
            JoinKey[] args = child.getChildren();
            for (JoinKey arg : args)
                arguments.add(arg);
            count += args.length;
        }
        return arguments.toArray(new JoinKey[count]);
    }

    @Override
    public boolean isSameAs(JoinKey node) throws Exception {
        // The names must match under namesEqual before the children are compared.
        if(!(StringUtil2.namesEqual(getName(), node.getName())))
            return false;
        return NodeMatcher.sameChildren(this, node);
    }

    @Override
    public boolean isNullable() {
        return false;
    }

    @Override
    public boolean isOptional() {
        return false;
    }

    public void setWeights(int[] weights) {
        this.weights = weights;
    }
}
