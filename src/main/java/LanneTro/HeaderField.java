package LanneTro;

/**
 * One HTTP header: a name and its value.
 */
class HeaderField {
    private String name;
    private String value;

    HeaderField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
