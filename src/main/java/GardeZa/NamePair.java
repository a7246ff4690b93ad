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
     * The clone gets name and value buffers of its own, so a setter on either object leaves the
     * other.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        NamePair copy = (NamePair) super.clone();
        copy.name = new TextBuffer();
        copy.name.setText(getName());
        copy.value = new TextBuffer();
        copy.value.setText(getValue());
        return copy;
    }


}
