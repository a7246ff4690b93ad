package GardeZa;

/**
 * How a database writes names and parameters in SQL: the identifier pattern, where "%s" stands
 * for the name, the parameter marker, the dialect's features, and whether unquoted names are
 * stored in upper or lower case. The shared presets are copied with clone before they are
 * changed.
 */
public class IdentifierQuoting implements Cloneable {

    /**
     * The presets agree with the dialects of the same databases; DEFAULT is the driver's own SQL,
     * with bracketed names and '@' parameters.
     */
    public static final IdentifierQuoting DEFAULT = new IdentifierQuoting("[%s]", "@", true, false, true, false, false);

    public static final IdentifierQuoting SQL_SERVER = new IdentifierQuoting("[%s]", "?", true, false, true, false, false);

    public static final IdentifierQuoting MYSQL = new IdentifierQuoting("`%s`", "?", true, false, true, false, false);

    public static final IdentifierQuoting ORACLE = new IdentifierQuoting("\"%s\"", "?", true, false, true, true, false);

    public static final IdentifierQuoting DB2 = new IdentifierQuoting("\"%s\"", "?", true, false, false, false, false);

    private String identifierFormat;
    private String parameterMarker;
    private boolean supportsSequences;
    private boolean supportsLimitOffset;
    private boolean supportsMerge;
    private boolean storesUpperCaseIdentifiers;
    private boolean storesLowerCaseIdentifiers;
    private boolean quoteAll = false;
    private boolean qualifyAll = false;
    private boolean plainSelect = false;

    public IdentifierQuoting(String identifierFormat, String parameterMarker, boolean supportsSequences,
            boolean supportsLimitOffset, boolean supportsMerge, boolean storesUpperCaseIdentifiers,
            boolean storesLowerCaseIdentifiers) {
        this.identifierFormat = identifierFormat;
        this.parameterMarker = parameterMarker;
        this.supportsSequences = supportsSequences;
        this.supportsLimitOffset = supportsLimitOffset;
        this.supportsMerge = supportsMerge;
        this.storesUpperCaseIdentifiers = storesUpperCaseIdentifiers;
        this.storesLowerCaseIdentifiers = storesLowerCaseIdentifiers;
    }

    /**
     * The pattern a name is written with, such as "[%s]".
     */
    public String getIdentifierFormat() {
        return identifierFormat;
    }

    public void setIdentifierFormat(String identifierFormat) {
        this.identifierFormat = identifierFormat;
    }

    /**
     * The marker or pattern of a parameter, such as "?" or "@".
     */
    public String getParameterMarker() {
        return parameterMarker;
    }

    public String getTypeName() { return getParameterMarker(); }

    public void setParameterMarker(String parameterMarker) {
        this.parameterMarker = parameterMarker;
    }

    public boolean storesUpperCaseIdentifiers() {
        return storesUpperCaseIdentifiers;
    }

    public boolean storesLowerCaseIdentifiers() {
        return storesLowerCaseIdentifiers;
    }

    public boolean supportsSequences() {
        return supportsSequences;
    }

    public boolean supportsLimitOffset() {
        return supportsLimitOffset;
    }

    public boolean supportsMerge() {
        return supportsMerge;
    }

    public boolean usesUpperCaseIdentifiers() { return storesUpperCaseIdentifiers(); }

    public void setStoresUpperCaseIdentifiers(boolean value) {
        this.storesUpperCaseIdentifiers = value;
    }

    public void setStoresLowerCaseIdentifiers(boolean value) {
        this.storesLowerCaseIdentifiers = value;
    }

    public void setUpperCase(boolean value) { setStoresUpperCaseIdentifiers(value); }

    public void setLowerCase(boolean value) { setStoresLowerCaseIdentifiers(value); }

    public void setQuoteAll(boolean value) {
        this.quoteAll = value;
    }

    public void setQualifyAll(boolean value) {
        this.qualifyAll = value;
    }

    public void setPlainSelect(boolean value) {
        this.plainSelect = value;
    }

    /**
     * The name written with the identifier pattern, as it is.
     */
    public String quote(String name) {
        return String.format(identifierFormat, name);
    }

    /**
     * The name in the case the database stores unquoted names in; should both cases be set, the
     * lower case wins.
     */
    public String formatIdentifier(String name) {
        if (name == null) {
            return name;
        }
        if (storesUpperCaseIdentifiers) {
            name = name.toUpperCase();
        }
        if (storesLowerCaseIdentifiers) {
            name = name.toLowerCase();
        }
        return name;
    }

    /**
     * The name in the stored case, written with the identifier pattern.
     */
    public String quoteIdentifier(String name) {
        return quote(formatIdentifier(name));
    }

    @Override
    public IdentifierQuoting clone() {
        try {
            return (IdentifierQuoting) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
