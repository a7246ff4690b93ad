package GardeZa;

/**
 * Node to represent the cache options of a statement.
 * <br><br>This node parses the following types of SQL expressions:
 * <ul>
 * <li> CACHE SCHEMA
 * <li> MAX CONNECTIONS <i>integer</i>
 * </ul>
 */
public class CacheStatement2 extends AbstractFieldNode {

    /**
     * Set only by a CACHE SCHEMA clause; a node parsed from MAX CONNECTIONS keeps false.
     */
    private boolean schemaCache = false;
    /**
     * -1 means no MAX CONNECTIONS clause was parsed.
     */
    private int maxConnections = -1;

    /**
     * Constructs a new node by parsing the specified SQL expression.
     */
    public CacheStatement2(SqlTokenizer parser, SqlTranslator mapper) throws Exception {
        super(mapper);
        parse(parser);
    }

    /**
     * For internal use only (required for the clone() implementation.)
     */
    private CacheStatement2(SqlTranslator mapper) {
        super(mapper);
    }

    /**
     * Parses the SQL text contained in the specified SQL parser.
     */
    public void parse(SqlTokenizer parser) throws Exception {

        parser.fetchPrevious(); // <- CACHE
        Token t = parser.fetchNext();

        // Only SCHEMA or MAX may follow; any other token raises a syntax error that names it.
        if (t.equals("SCHEMA")) {
            parser.fetchPrevious(); // <- SCHEMA
            parser.setFormat("CACHE");
            schemaCache = true;
        }
        else if (t.equals("MAX")) {
            parser.fetchPrevious(); // <- MAX
            parser.setFormat("CONNECTIONS");
            // Any failure here, including non-numeric text or a count outside int range such as
            // "3000000000", is reported as an expected-integer error. If the fetch itself fails,
            // the message names the MAX token.
            try {
                t = parser.fetchPrevious(); // <- <maxconnections>
                maxConnections = Integer.parseInt(t.text);
            }
            catch (Exception e) {
                throw parser.createError(GpgUtil.format("Syntax error near [{0}]."
                        + " Expected an integer value.", new Object[] { t.text }));
            }
        }
        else {
            throw parser.createError(GpgUtil.format("Syntax error near [{0}]",
                    new Object[] { t.text }));
        }
    }

    /**
     * Returns <code>true</code> if the <code>CACHE SCHEMA</code> flag has been
     * set.
     */
    public boolean isSchemaCache() {
        return this.schemaCache;
    }

    /**
     * Returns the value of the <code>MAX CONNECTIONS</code> token, or
     * <code>-1</code> if not set.
     */
    public int getMaxConnections() {
        return this.maxConnections;
    }

    /**
     * Returns a shallow copy of this object.
     */
    @Override
    public Object clone() {
        // The private constructor skips parsing, so copyFrom must set every field.
        CacheStatement2 n = new CacheStatement2(null);
        n.copyFrom(this);
        return n;
    }

    /**
     * For internal use only (required for AbstractFieldNode.clone() support.)
     */
    @Override
    protected void copyFrom(AbstractFieldNode node) {
        super.copyFrom(node);
        CacheStatement2 o = (CacheStatement2) node;
        this.schemaCache = o.schemaCache;
        this.maxConnections = o.maxConnections;
    }

    /**
     * Unsupported on this object.
     */
    @Override
    public void visit(ExpressionVisitor visitor) throws Exception { }
}
