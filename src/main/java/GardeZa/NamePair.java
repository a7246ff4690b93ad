package GardeZa;

public class NamePair implements Cloneable {
    private TextBuffer name = new TextBuffer();
    private TextBuffer value = new TextBuffer();

    public NamePair() {}

    public NamePair(String name, String value) {
        this.name.setText(name);
        this.value.setText(value);
    }

    public String getName() {
        return name.getText();
    }

    public String getValue() {
        return value.getText();
    }

    public void setName(String name) {
        this.name.setText(name);
    }

    public void setValue(String value) {
        this.value.setText(value);
    }

    /**
     * This is a shallow copy, so the clone shares the same name and value buffers, and a setter on
     * either object changes both.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }


}
