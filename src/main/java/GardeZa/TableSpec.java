package GardeZa;

/**
 * A specifier for a table (or joined table) in a SQL statement.
 */
public class TableSpec extends AbstractFieldNode {

    /**
     * Kept apart from the inherited alias, which holds the table name and backs the field spec.
     */
    private String alias2; // Second name given with the table
    
    /**
     * Construct a <code>TableSpec</code> from the specified name.
     * 
     * @param name
     *            the table name
     * @param alias
     *            the second name
     * @param dialect
     *            the SQL dialect
     */
    public TableSpec(String name, String alias, SqlTranslator dialect) {
        super(dialect);

        // The name goes into the inherited alias field, while the alias argument is kept in
        // alias2.
        this.alias = name;
        fieldSpec = new TableRef(this.alias);
        alias2 = alias;
    }

    /**
     * Construct a <code>TableSpec</code> from the specified token set and dialect.
     * 
     * @param stream
     *            the token queue
     * @param dialect
     *            the SQL dialect
     * @throws Exception
     *             if a parsing error occurs
     */
    public TableSpec(SqlTokenizer stream, SqlTranslator dialect) throws Exception {
        super(dialect);

        // The stream is stepped back once before reading. The last token becomes the name and the
        // token before it becomes alias2; the statement must end after them.
        stream.fetchPrevious();

        alias = stream.fetchLast().text;
        fieldSpec = new TableRef(alias);
        alias2 = stream.fetchPrevious().text;
        
        // The table spec ends the statement.
        IdentifierParser.finishStatement(this, stream);
    }

    /*
     * Private constructor
     */
    private TableSpec(SqlTranslator dialect) {
        super(dialect);
    }
    
    /**
     * Returns the second name, not the inherited alias, which holds the table name.
     */
    public String getAlias() {
		return alias2;
	}

    /**
     * {@inheritDoc}
     */
    public void visit(ExpressionVisitor visitor) throws Exception {
    }

    /**
     * {@inheritDoc}
     */
    public Object clone() {
        // Uses the private constructor with a null dialect; copyFrom then carries over every
        // field, including alias2.
        TableSpec table = new TableSpec(null);
        table.copyFrom(this);

        return table;
    }
    
    /**
     * {@inheritDoc}
     */
    protected void copyFrom(AbstractFieldNode source) {
        super.copyFrom(source);
        // The cast assumes source is a TableSpec; any other node type throws ClassCastException.
        this.alias2 = ((TableSpec) source).alias2;
    }

}
