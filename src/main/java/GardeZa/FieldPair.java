package GardeZa;

/**
 * One metadata field of an item: its key, its value and the patch operation sent for it when
 * the metadata is updated (0 add, 1 replace, 2 remove). New pairs are added.
 */
public class FieldPair {
    private TextBuffer key = new TextBuffer();
    private TextBuffer value = new TextBuffer();
    private int operation = 0;

    public String getKey() {
        return key.getText();
    }

    public void setKey(String k) {
        key.setText(k);
    }

    public String getName() { return getKey(); }

    public void setName(String name) { setKey(name); }

    public String getValue() {
        return value.getText();
    }

    public void setValue(String v) {
        value.setText(v);
    }

    public int getOperation() {
        return operation;
    }
}
