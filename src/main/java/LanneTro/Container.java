/*
 * Pairs an integer type code (the class declares constants 1 and 2) with a list of QualifiedObject
 * children. The one-argument constructor starts with an empty list.
 */
package LanneTro;

public class Container {
    public static final int TYPE_ONE = 0x01;
    public static final int TYPE_TWO = 0x02;

    private final int                           type;
    private final ExpressionList<QualifiedObject>    children;

    public Container(final int type) {
        this(type, new ExpressionList<QualifiedObject>());
    }

    public Container(final int type, final ExpressionList<QualifiedObject> children) {
        this.type = type;
        this.children = children;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns the stored list itself, so a caller that adds children changes this container.
     */
    public ExpressionList<QualifiedObject> getChildren() {
        return children;
    }
}
