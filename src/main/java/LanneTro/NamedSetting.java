package LanneTro;

/**
 * A property of an object the server describes: its name, type and value, and whether the value
 * is null.
 */
public class NamedSetting
{
    private String name = "";
    private String type = "";
    private String value = "";
    private boolean isNull = false;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }

    public boolean isNull() {
        return isNull;
    }
    public void setNull(boolean isNull) {
        this.isNull = isNull;
    }
}
