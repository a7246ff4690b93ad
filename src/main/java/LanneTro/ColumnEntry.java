package LanneTro;

/**
 * A named entry of a data table: its name, label and value.
 */
public class ColumnEntry implements Cloneable {

    private String name;
    private String label;
    private String value;

    public ColumnEntry(String name, String label, String value) {
        this.name = name;
        this.label = label;
        this.value = value;
    }

    public String getEntryName() {
        return this.name;
    }

    public void setEntryName(String name) {
        this.name = name;
    }

    public String getEntryLabel() {
        return this.label;
    }

    public void setEntryLabel(String label) {
        this.label = label;
    }
}
