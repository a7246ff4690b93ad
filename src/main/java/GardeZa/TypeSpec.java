package GardeZa;

/**
 * A data type as written in SQL: its name with the arguments in its parentheses, for example
 * DECIMAL with ["15", "4"]; no parentheses give no arguments.
 */
class TypeSpec {
    private String typeName;
    private String[] arguments;

    public TypeSpec(String typeName, String[] arguments) {
        this.typeName = typeName;
        this.arguments = arguments;
    }

    public String getTypeName() {
        return this.typeName;
    }

    public String getName() { return getTypeName(); }

    public String getType() { return getTypeName(); }

    public String[] getArguments() {
        return this.arguments;
    }

    public String[] getArgs() { return getArguments(); }
}
