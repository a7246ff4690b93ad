/*
 * Parses a table reference written as @name, @schema.table, @@name or @@schema.table, followed by
 * an optional LIMIT clause, and keeps the schema, table, offset and row limit for later reading.
 * The constructor reads the reference token through parser.fetchPrevious() and then calls
 * parseLimit. A parse exception or a missing table name leads to a MessageBundle2.formatError
 * call. clone and copyFrom copy all four fields after the base class copy.
 */
package GardeZa;

class LimitClause extends AbstractFieldNode
{
    private String schemaName;
    private String tableName;
    /**
     * Both stay 0 when no LIMIT clause is present.
     */
    private int offset = 0;
    private int limit = 0;

    public LimitClause(StatefulParser parser, SqlTranslator owner) throws Exception
    {
        super(owner);

        // The text of this token is the table reference that is parsed below.
        String source = parser.fetchPrevious().text;

        // Example: "@@sales.Orders" gives schema "SALES" and table "Orders"; the schema is
        // upper-cased and the table keeps its case.
        if (source.startsWith("@@") && source.length() > 2) {
            String[] sources = source.substring(2).split("\\.");

            // Any other number of parts keeps only the first one, so "@@a.b.c" yields table "a"
            // and no schema.
            if (sources.length == 2) {
                schemaName = sources[0].toUpperCase();
                tableName = sources[1];
            }
            else {
                tableName = sources[0];
            }
        }
        else if (source.startsWith("@") && source.length() > 1) {
            source = source.substring(1);

            // For "@." the split returns an empty array, so the raw "." becomes the table name in
            // the last branch.
            String[] sources = source.split("\\.");

            if (sources.length == 2) {
                schemaName = sources[0].toUpperCase();
                tableName = sources[1];
            }
            else if (sources.length > 0) {
                tableName = sources[0];
            }
            else {
                tableName = source;
            }
        }

        try {
            parseLimit(parser);
        }
        catch (Exception e) {
            MessageBundle2.formatError("sqlSyntaxException", "Syntax error.", new Object[0]);
        }

        // tableName is still null when the token has neither prefix or is just "@" or "@@".
        if (tableName == null) {
            MessageBundle2.formatError("sqlSyntaxException", "Syntax error.", new Object[0]);
        }
    }

    private LimitClause() {
        super(null);
    }

    /**
     * Return the schema name.
     * 
     * @return Schema name.
     */
    public String getSchemaName() {
        return schemaName;
    }

    /**
     * Return the table name.
     * 
     * @return Table name.
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * Return the offset.
     * 
     * @return Offset.
     */
    public int getOffset()
    {
        return offset;
    }

    /**
     * Return the row limit.
     *
     * @return Row limit.
     */
    public int getLimit() {
        return limit;
    }

    @Override
    public Object clone() {
        // The private constructor passes a null owner; copyFrom then supplies all of the state.
        LimitClause clone = new LimitClause();
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(AbstractFieldNode node) {
        super.copyFrom(node);

        // The cast requires node to be a LimitClause.
        LimitClause gc = (LimitClause) node;
        this.schemaName = gc.schemaName;
        this.tableName = gc.tableName;
        this.offset = gc.offset;
        this.limit = gc.limit;
    }

    /**
     * Parse the limit part, if available.
     */
    private void parseLimit(StatefulParser parser) throws Exception
    {
        // Three forms are handled: "LIMIT 10" gives offset 0 and limit 10, "LIMIT 5, 10" gives
        // offset 5 and limit 10, and "LIMIT 10 OFFSET 5" gives limit 10 and offset 5. A
        // non-numeric value throws NumberFormatException, which the constructor catches.
        if (parser.getCurrent().equals("LIMIT")) {
            int nextOffset = Integer.parseInt(parser.fetchPrevious().text);
            Token next = parser.fetchPrevious();

            if (next.equals(",")) {
                next = parser.fetchPrevious();
                offset = nextOffset;
                limit = Integer.parseInt(next.text);
            }
            else if (next.equals("OFFSET")) {
                offset = Integer.parseInt(parser.fetchPrevious().text);
                limit = nextOffset;
            }
            else {
                // The token after the number has already been consumed by the time this branch
                // runs.
                offset = 0;
                limit = nextOffset;
            }
        }
    }

    @Override
    public void visit(ExpressionVisitor v) throws Exception
    {

    }
}
