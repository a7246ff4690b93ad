/*
 * Parses a stored-procedure call. After discarding the leading token, it reads a qualified name
 * and, if an opening parenthesis follows, a comma-separated parameter list whose non-null entries
 * must be CellReference values; these are added to typeList. The procedure name is stored in alias
 * and also wrapped in a TableRef held in fieldSpec. Cloning uses a private constructor with a null
 * owner and relies on the base copyFrom for all of the state.
 */
package GardeZa;

/**
 * ProcedureCall is a command that executes a stored procedure.
 */
public class ProcedureCall extends AbstractFieldNode
{
    public ProcedureCall(StatefulParser parser, SqlTranslator session) throws Exception
    {
        super(session);
        // The first token is consumed and discarded before the name is read.
        parser.fetchPrevious();

        parseProcedureName(parser);

        // Only when the token after the name is an opening parenthesis is it consumed and the
        // parameter list parsed; otherwise the call has no parameters.
        if (parser.fetchNext().equals(Token.OPEN_PAREN.text)) {
            parser.fetchPrevious();
            parseParameters(parser);
        }
    }

    private ProcedureCall(SqlTranslator owner) {
        super(owner);
    }

    /**
     * Parse procedure identifier from the parser.
     */
    private void parseProcedureName(StatefulParser parser) throws Exception
    {
        String[] sources = SourceUtil.parseQualifiedName(parser, owner);

        // Element 2 is the procedure name and elements 0 and 1 fill the first two TableRef
        // arguments; a null or empty name raises the premature-end error.
        if (null != sources[2] && 0 != sources[2].length())
        {
            alias = sources[2];
            fieldSpec = new TableRef(sources[0], sources[1], alias, alias);
        }
        else {
            throw parser.createError(MessageBundle3.get("Expected stored procedure name but statement ended prematurely."));
        }
    }

    /**
     * Parse parameter list, separated by commas.
     */
    private void parseParameters(StatefulParser parser) throws Exception
    {
        while (true)
        {
            AbstractItem value = SourceUtil.parseExpression(parser, this);
            // Null-valued parameters are skipped without being recorded, and any other value that
            // is not a CellReference raises an error quoting the current token.
            if (!SourceUtil.isNullValue(value)) {
                if (value instanceof CellReference) {
                    CellReference nValue = (CellReference) value;
                    typeList.add(nValue);
                }
                else {
                    throw parser.createError(MessageBundle3.get("Expected '?' but found: {0}.",
                                                                  new Object[]{parser.getCurrent().text}));
                }
            }

            // Any token other than a comma ends the list, and the closing-parenthesis text is
            // passed to the parser before returning.
            if (!parser.fetchNext().equals(",")) {
                parser.setLocale(Token.CLOSE_PAREN.text);
                return;
            }

            // Consumes the comma and loops back for the next parameter.
            parser.fetchPrevious();
        }
    }

    /**
     * Receive the visitor pattern behavior.
     */
    @Override
    public void visit(ExpressionVisitor v) throws Exception
    {

    }

    /**
     * Returns the alias set by parseProcedureName, which is null on a clone made before copyFrom
     * runs.
     */
    public String getProcedureName() {
        return alias;
    }

    //#region Clone operations
    @Override
    public Object clone() {
        ProcedureCall clone = new ProcedureCall(null);
        clone.copyFrom(this);

        return clone;
    }

    @Override
    protected void copyFrom(AbstractFieldNode node)
    {
        // Recurse parent to copy the node information.
        super.copyFrom(node);
    }
    //#endregion
}
