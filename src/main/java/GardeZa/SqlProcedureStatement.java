package GardeZa;

/**
 * Represents a stored procedure call statement in the SQL tree.
 */
public class SqlProcedureStatement extends AbstractFieldNode {

    /**
     * Argument options parsed from the statement or passed in; null when none were given, so
     * getFieldList falls back to the inherited list.
     */
    private CloneableList<NamedEntity> options;

    /**
     * Creates a new procedure call statement by parsing the input stream.
     * 
     * @param stream The SQL statement input stream.
     * @param context The current tree's parsing context.
     * @throws Exception if parsing fails.
     */
    public SqlProcedureStatement(StatefulParser stream, SqlTranslator context) throws Exception {
        super(context);
        // Consumes the leading token before the name is read; parsing order depends on this.
        stream.fetchPrevious(); // Consume the leading token.
        parseProcName(stream);
        parseOptions(stream);
    }

    /**
     * Creates a new procedure call statement with the provided table reference
     * and options.
     * 
     * @param ref The full stored procedure/table reference.
     * @param options The stored procedure argument options.
     * @param context The current tree's parsing context.
     */
    public SqlProcedureStatement(TableRef ref, CloneableList<NamedEntity> options, SqlTranslator context) {
        super(context);
        this.options = options;
        fieldSpec = ref;
        alias = ref.getName();
    }

    /**
     * Used only by clone, which fills every field through copyFrom.
     */
    private SqlProcedureStatement(SqlTranslator context) {
        super(context);
    }

    @Override
    public void visit(ExpressionVisitor visitor) throws Exception {
    	// No function body to process.
    }

    /* (non-Javadoc)
     * @see GardeZa.AbstractFieldNode#getFieldList()
     */
    @Override
    public CloneableList<NamedEntity> getFieldList() {
        // Null options means no arguments were given, so the inherited field list is returned
        // instead.
        return options != null ? options : super.getFieldList();
    }

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
    @Override
    public Object clone() {
    	SqlProcedureStatement copy = new SqlProcedureStatement(null);
    	copy.copyFrom(this);
    	return copy;
    }

	/* (non-Javadoc)
	 * @see GardeZa.AbstractFieldNode#copyFrom(GardeZa.AbstractFieldNode)
	 */
    @Override
    protected void copyFrom(AbstractFieldNode n) {
    	super.copyFrom(n);	

    	SqlProcedureStatement node = (SqlProcedureStatement)n;
    	// The options list is cloned, so edits to the copy's list never touch the source node's
    	// list.
    	options = node.options == null ? null : (CloneableList<NamedEntity>)node.options.clone();
    }

    private void parseProcName(StatefulParser stream) throws Exception {
        String[] procName = SourceUtil.parseQualifiedName(stream, owner);
        // Only the third part of the qualified name is required; the first two may be empty and
        // are passed through to the table reference.
        if (null != procName[2] && 0 != procName[2].length()) {
            alias = procName[2];
            fieldSpec = new TableRef(procName[0], procName[1], alias, alias);
        }
        else throw stream.createError(MessageBundle3.localize("Expected stored procedure name but statement ended prematurely."));
    }
    
    private void parseOptions(StatefulParser stream) throws Exception {
        // Options are parsed only when isReady is false; otherwise the statement ends after the
        // name.
        if (!stream.isReady()) {
            Token quote = stream.fetchNext();
            if (!quote.isEnd()) {
                options = new CloneableList<NamedEntity>();
                do {
                    // Deconstruct <name>=<value> sequences into function items.
                    String key = stream.fetchPrevious().text;
                    // Sets "=" before the value expression is parsed, so each option reads as
                    // key=value.
                    stream.setLocale("=");
                    TypedFunctionItem item = new TypedFunctionItem(key, SourceUtil.parseExpression(stream, this));
                    options.add(item);

                    // A comma continues the list, and any other token ends it; the token after the
                    // last value is fetched but not consumed here.
                    if (!stream.fetchNext().equals(",")) break;
                    stream.fetchPrevious();
                } while (true);
            }
            else {
                // No options given; consume the token.
                stream.fetchPrevious();
            }
        }
    }

}
