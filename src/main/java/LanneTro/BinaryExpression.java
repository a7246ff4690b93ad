package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * Node with a left and a right operand. Both evaluate paths run left before right, then hand the
 * two values to the subclass to combine.
 */
public abstract class BinaryExpression
    extends BaseFunction
{
    protected BinaryExpression(String name, TreeNode3 symbolTable)
    {
        super(name, symbolTable);
    }

    /**
     * Clears the cached children list so the next getChildren call rebuilds it with the new
     * operand.
     */
    void setLeft(StatusSource evaluator)
    {
        left = evaluator;
        children = null;
    }

    void setRight(StatusSource evaluator)
    {
        right = evaluator;
        children = null;
    }

    StatusSource getLeft()
    {
        return left;
    }

    StatusSource getRight()
    {
        return right;
    }

    @Override
    public void replaceChild(StatusSource oldChild, StatusSource newChild)
    {
        // Not else-if: when the same object sits on both sides, both are replaced.
        if (left == oldChild)
            setLeft(newChild);
        if (right == oldChild)
            setRight(newChild);
    }

    /**
     * A condition is read outside the select list, so the columns under it are hidden from the
     * result.
     */
    @Override
    public boolean isOpen()
    {
        return true;
    }

    /**
     * A condition with the alias of its join's table is a join condition.
     */
    @Override
    public boolean isVisible()
    {
        return hasColumnName();
    }

    /**
     * A condition of HAVING carries the nullable flag.
     */
    @Override
    public boolean isSelected()
    {
        return isNullable();
    }

    /**
     * The alias of the join's table, or null.
     */
    @Override
    public String getTooltip()
    {
        return getColumnName();
    }

    @Override
    public boolean isRoot()
    {
        // A missing operand counts as root, so a node with no operands is root.
        return (left == null || left.isRoot()) &&
               (right == null || right.isRoot());
    }

    @Override
    public void accept(DataSourceSession visitor) throws Exception
    {
        if (left != null)
            left.accept(visitor);
        if (right != null)
            right.accept(visitor);
    }

    /**
     * The list is built once and cached until an operand changes. With no operands it stays null,
     * not empty.
     */
    @Override
    public List<StatusSource> getChildren()
    {
        if (children != null)
            return children;

        if (left != null || right != null)
        {
            children = new ArrayList<StatusSource>();
            if (left != null)
                children.add(left);
            if (right != null)
                children.add(right);
        }
        return children;
    }

    @Override
    public Value resolve(Context2 context)
        throws Exception
    {
        // Both operands must be set; left is resolved first, so its side effects happen before the
        // right's.
        AssertUtil.assertTrue(left != null && right != null);
        Value v1 = left.resolve(context);
        Value v2 = right.resolve(context);
        return combine(v1, v2);
    }

    @Override
    public Value resolveAlt(Context2 context)
        throws Exception
    {
        AssertUtil.assertTrue(left != null && right != null);
        Value v1 = left.resolveAlt(context);
        Value v2 = right.resolveAlt(context);
        return combineAlt(v1, v2);
    }

    /**
     * Combine from left to right.
     *
     * @param left
     *            the parameter from left.
     * @param right
     *            the parameter from right.
     * @return the combined value.
     */
    protected abstract Value combine(Value left, Value right);

    /**
     * Combine from left to right, for the values from resolveAlt.
     *
     * @param left
     *            the parameter from left.
     * @param right
     *            the parameter from right.
     * @return the combined value.
     */
    protected abstract Value combineAlt(Value left, Value right);

    private StatusSource left;
    private StatusSource right;
    private List<StatusSource> children;
}
