/*
 * Holds a named string value with optional category, detail and enabled flag in public mutable
 * fields; each constructor sets only what it takes, leaving the rest null or false.
 */
package GardeZa;

public class NamedProperty {
    public String name;
    public String value;
    public String category;
    public String detail;
    public boolean enabled;

    public NamedProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public NamedProperty(String name, String value, String detail) {
        this.name = name;
        this.value = value;
        this.detail = detail;
    }

    public NamedProperty(String name, String value, String category, String detail) {
        this.name = name;
        this.value = value;
        this.category = category;
        this.detail = detail;
    }

    public NamedProperty(String name, String value, String detail, Boolean enabled) {
        this.name = name;
        this.value = value;
        this.detail = detail;
        // The Boolean argument is unboxed here, so passing null throws NullPointerException.
        this.enabled = enabled;
    }
}
