package LanneTro;

import java.util.Locale;

/**
 * A bound parameter value with an optional name prefix. A null resource reads as the null type, a
 * null value and null text.
 */
public final class ResourceBinding extends Expression {
    private ColumnValue resource;
    private final String prefix;

    public ResourceBinding(DataType2 valueType, String name) {
        this(null, new ColumnValue(valueType, name));
    }

    public ResourceBinding(DataType2 valueType, String name, Locale locale) {
        this(null, new ColumnValue(valueType, name, locale));
    }

    public ResourceBinding(String prefix) {
        this(prefix, null);
    }


    public ResourceBinding(ColumnValue resource) {
        this(null, resource);
    }

    public ResourceBinding(String prefix, ColumnValue resource) {
        this.resource = resource;
        this.prefix = prefix;
    }


    @Override
    public ColumnValue getType() {
        if (resource == null) {
            // The shared null value stands in, so callers never get null here.
            return ColumnValue.getNull();
        } else {
            return resource;
        }
    }


    @Override
    public boolean isEmpty() {
        return (resource != null);
    }


    public boolean hasPrefix() {
        return (prefix != null && !prefix.equals(""));
    }

    public String getPrefix() {
        return prefix;
    }

    /** The parameter's name: the prefix without its leading marker, so "@id" gives "id". */
    public String getName() {
        return hasPrefix() ? prefix.substring(1) : prefix;
    }

    public ColumnValue getTarget() { return getType(); }

    /** Binds the parameter to a new value, e.g. the one a statement's parameter list gives it. */
    public void setValue(ColumnValue value) {
        this.resource = value;
    }


    /**
     * The bound value as the expressions give theirs; its getValue is the plain value, null
     * without a resource.
     */
    @Override
    public ColumnValue getValue() {
        return getType();
    }

    public String getText() {
        if (resource != null) {
            return resource.getString((String) null);
        } else {
            return null;
        }
    }


    public int getCount() {
        if (resource != null) {
            return resource.getSqlType();
        } else {
            // -99 marks a missing resource rather than any real SQL type.
            return -99;
        }
    }


    public String appendQuery(DbConnection connection) {
        // A driver without its own placeholder format uses "?".
        String query = FunctionUtil.defaultIfEmpty(connection.getParameterFormat(), "?");
        String varname = "";

        // the variable name is the prefix without its leading marker character
        if (prefix != null && prefix.length() > 0) {
            // The first character of the prefix is dropped, so ":id" gives "id". A one-character
            // prefix gives an empty name.
            varname = prefix.substring(1);
        }

        query = FunctionUtil.format(query, new String[]{varname});
        return query;
    }


    public void setResource(ColumnValue resource) {
        this.resource = resource;
    }


    @Override
    public Object clone() {
        // The prefix is final, so it goes through the constructor; only the resource is copied
        // afterwards.
        ResourceBinding en = new ResourceBinding(this.prefix, null);
        en.copyFrom(this);
        return en;
    }

    @Override
    protected void copyFrom(Expression expression) {

          ResourceBinding en = (ResourceBinding) expression;
          // The resource is cloned, not shared, so setResource on the copy leaves the original
          // alone.
          this.resource = (en.resource == null) ? null : (ColumnValue) en.resource.clone();

    }
}
