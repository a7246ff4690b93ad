/*
 * Holds one string that starts empty. setValue turns null into the empty string, but the
 * one-argument constructor stores its argument as given. clone defers to super.clone.
 */
package GardeZa;

public class ValueHolder2 extends LineConstants {
    private String value = "";

    public ValueHolder2() {}
    public ValueHolder2(String v) {
        this.value = v;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = (value == null) ? "" : value;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
