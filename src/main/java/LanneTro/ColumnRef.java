package LanneTro;

/**
 * A named parameter of a command: its SQL type, its direction (0 input, 1 output, 2 input and
 * output) and its value. The type and direction are kept as ParamValue's size and scale.
 */
public class ColumnRef extends ParamValue {

    public ColumnRef(String name, Object value) {
        super(name, value);
    }

    public ColumnRef(String name, int type, Object value) {
        super(name, type, value);
    }

    // An ORDER BY item keeps its expression as the value and its direction (BoxUser.Asc or Desc)
    // as the type; these two hold the rest of its sort.
    private int nullOrdering;
    private String collation;

    /**
     * An ORDER BY item. The direction is kept as both type and direction, so either reads it.
     */
    public ColumnRef(AbstractValue expression, int direction, int nullOrdering, String collation) {
        super(expression instanceof QualifiedObject ? ((QualifiedObject) expression).getName() : null,
                direction, direction, expression);
        this.nullOrdering = nullOrdering;
        this.collation = collation;
    }

    public int getType() {
        return getSize();
    }

    public int getDirection() {
        return getScale();
    }

    public void setDirection(int value) {
        setScale(value);
    }

    public void setType(int value) {
        setSize(value);
    }

    /**
     * The sort expression of an ORDER BY item.
     */
    public AbstractValue getExpression() {
        return (AbstractValue) getValue();
    }

    public AbstractValue getSource() { return getExpression(); }

    public int getNullOrdering() {
        return nullOrdering;
    }

    public int getNullsPosition() { return getNullOrdering(); }

    public int getNullOrder() { return getNullOrdering(); }

    public String getCollation() {
        return collation;
    }

    /**
     * The value as text, formatted as ParamValue formats it for display.
     */
    public String getStringValue() {
        return toDisplayString();
    }
}
