package LanneTro;

/**
 * Value of a column in a data table.
 */
public class ColumnValue2 extends ColumnEntry {

    /**
     * Holds bytes that are separate from the entry's string value; it is set only through setData.
     */
    protected byte[] data;

    /**
     * Constructs a blank instance.
     */
    public ColumnValue2() {
        // Name, label and value all start as empty strings, not null.
        this("", "", "");
    }

    /**
     * Constructs an instance with only a name specified.
     *
     * @param name Column name.
     */
    public ColumnValue2(String name) {
        this(name, "", "");
    }

    /**
     * Constructs an instance.
     *
     * @param name  Column name property.
     * @param label Column label property.
     * @param value Column value property, may be a binary object.
     */
    public ColumnValue2(String name, String label, String value) {
        super(name, label, value);
    }

    /**
     * Gets the name value.
     *
     * @return Returns the name value.
     */
    public String getName() {
        return getEntryName();
    }

    /**
     * Sets the name value, may contain a binary value.
     *
     * @param name Specified column name.
     */
    public void setName(String name) {
        setEntryName(name);
    }

    /**
     * Gets the original column label value.
     *
     * @return Returns the original label value.
     */
    public String getLabel() {
        return getEntryLabel();
    }

    /**
     * Sets the original column label value.
     *
     * @param label Specified column label.
     */
    public void setLabel(String label) {
        setEntryLabel(label);
    }

    /**
     * Gets the data content of a column.
     *
     * @return Returns the data content of the column.
     */
    public byte[] getData() {
        return this.data;
    }

    /**
     * Sets the data content of the column.
     *
     * @param data Specified data content.
     */
    public void setData(byte[] data) {
        // Encoded input is decoded before it is stored, so getData returns the decoded bytes.
        if (StringUtil5.isEncoded(data)) {
            data = StringUtil5.decode(8, data);
        }
        // Keeps a copy, so later changes to the caller's array do not reach this column.
        this.data = StringUtil5.copy(data);
    }

    /**
     * Makes a copy of this object.
     *
     * @return Returns a cloned object instance.
     * @throws java.lang.CloneNotSupportedException Internal exception.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow clone: the clone shares the same data array.
        return super.clone();
    }
}
