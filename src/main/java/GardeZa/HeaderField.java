package GardeZa;

/**
 * One header: a name, its value and an optional id.
 */
public class HeaderField {
    private String name;
    private String value;
    private int id = 0;

    public HeaderField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public HeaderField(String name, String value, int id) {
        this(name, value);
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Appends with a single space separator, except when the value is still empty.
     */
    public void appendValue(String text) {
        if (value.length() > 0) {
            value += " ";
        }
        value += text;
    }

    /**
     * Comparison ignores case; other must not be null.
     */
    public boolean hasName(String other) {
        return other.equalsIgnoreCase(name);
    }
}
