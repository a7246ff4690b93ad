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

    public int getType() {
        return getSize();
    }

    public int getDirection() {
        return getScale();
    }

    /**
     * The value as text, formatted as ParamValue formats it for display.
     */
    public String getStringValue() {
        return toDisplayString();
    }
}
