/*
 * Wraps an array of item expressions; it always reports itself as non-empty and gives an empty
 * typed value as its type.
 */
package GardeZa;

/**
 * Array expression type.
 */
public final class ArrayExpression extends AbstractItem {

    private final AbstractItem[] items;

    public ArrayExpression(AbstractItem[] items) {
        this.items = items;
    }

    public AbstractItem[] getItems() {
        return items;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public TypedValue getType() {
        return TypedValue.empty();
    }

    @Override
    public Object clone() {
        // The clone shares this items array rather than copying it, and copyFrom below copies
        // nothing more.
        ArrayExpression clone = new ArrayExpression(items);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(AbstractItem template) {

    }

}
