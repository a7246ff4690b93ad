package LanneTro;

/**
 * How a database writes names and parameters in SQL: the identifier pattern, where "%s" stands
 * for the name, the parameter marker, the dialect's features, and whether unquoted names are
 * stored in upper or lower case. The shared presets are copied with clone before they are
 * changed.
 */
public class DbConnection implements Cloneable {

    /**
     * DEFAULT is the driver's own SQL, with bracketed names and '@' parameters.
     */
    public static final DbConnection DEFAULT = new DbConnection("[%s]", "@", true, false, true, false, false);
    // The dialects start from the same preset under these names.
    public static final DbConnection defaults = DEFAULT;
    public static final DbConnection defaultOptions = DEFAULT;
    public static final DbConnection defaultTypes = DEFAULT;

    public static final DbConnection SQL_SERVER = new DbConnection("[%s]", "?", true, true, true, false, false);

    public static final DbConnection SQLITE = new DbConnection("\"%s\"", "?", true, false, true, false, false);

    private String identifierFormat;
    private String parameterFormat;
    private boolean supportsIdentity;
    private boolean supportsMerge;
    private boolean supportsLimit;
    private boolean storesUpperCaseIdentifiers;
    private boolean storesLowerCaseIdentifiers;
    private boolean quoteIdentifiers;
    private boolean qualifyNames = false;
    private boolean selectOnly = false;

    public DbConnection(String identifierFormat, String parameterFormat, boolean supportsIdentity,
            boolean supportsMerge, boolean supportsLimit, boolean storesUpperCaseIdentifiers,
            boolean storesLowerCaseIdentifiers) {
        this(identifierFormat, parameterFormat, supportsIdentity, supportsMerge, supportsLimit,
                storesUpperCaseIdentifiers, storesLowerCaseIdentifiers, false);
    }

    public DbConnection(String identifierFormat, String parameterFormat, boolean supportsIdentity,
            boolean supportsMerge, boolean supportsLimit, boolean storesUpperCaseIdentifiers,
            boolean storesLowerCaseIdentifiers, boolean quoteIdentifiers) {
        this.identifierFormat = identifierFormat;
        this.parameterFormat = parameterFormat;
        this.supportsIdentity = supportsIdentity;
        this.supportsMerge = supportsMerge;
        this.supportsLimit = supportsLimit;
        this.storesUpperCaseIdentifiers = storesUpperCaseIdentifiers;
        this.storesLowerCaseIdentifiers = storesLowerCaseIdentifiers;
        this.quoteIdentifiers = quoteIdentifiers;
    }

    /**
     * The pattern a name is written with, such as "[%s]".
     */
    public String getFormat() {
        return identifierFormat;
    }

    /**
     * The marker or pattern of a parameter, such as "?" or "@".
     */
    public String getParameterFormat() {
        return parameterFormat;
    }

    public boolean supportsIdentity() {
        return supportsIdentity;
    }

    public boolean supportsMerge() {
        return supportsMerge;
    }

    public boolean supportsLimit() {
        return supportsLimit;
    }

    public boolean storesUpperCaseIdentifiers() {
        return storesUpperCaseIdentifiers;
    }

    public boolean storesLowerCaseIdentifiers() {
        return storesLowerCaseIdentifiers;
    }

    public void setStoresUpperCaseIdentifiers(boolean value) {
        this.storesUpperCaseIdentifiers = value;
    }

    public void setStoresLowerCaseIdentifiers(boolean value) {
        this.storesLowerCaseIdentifiers = value;
    }

    public void setUpperCase(boolean value) { setStoresUpperCaseIdentifiers(value); }

    public void setLowerCase(boolean value) { setStoresLowerCaseIdentifiers(value); }

    public void setQuoteIdentifiers(boolean value) {
        this.quoteIdentifiers = value;
    }

    public void setQualifyNames(boolean value) {
        this.qualifyNames = value;
    }

    public void setSelectOnly(boolean value) {
        this.selectOnly = value;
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

    public String normalizeIdentifier(String name) { return formatIdentifier(name); }

    /**
     * The name in the stored case, written with the identifier pattern.
     */
    public String quoteIdentifier(String name) {
        return quote(formatIdentifier(name));
    }

    @Override
    public DbConnection clone() {
        try {
            return (DbConnection) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
