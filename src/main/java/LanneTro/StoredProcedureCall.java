package LanneTro;

/**
 * The representation of a stored procedure call: the procedure name followed
 * by optional comma-separated name = value parameters.
 */
public class StoredProcedureCall extends AbstractStatement
{
    /**
     * Null when the call has no parameters; getParameters then falls back to the superclass.
     */
    private ExpressionList<QualifiedObject> namespaces;

    /**
     * Constructor
     *
     * @param tokens
     *            Statement tokens
     * @param names
     *            Parent context
     */
    public StoredProcedureCall( KeyedHasher tokens, ParentContext names ) throws Exception
    {
        // The order matters: keyword, then name, then parameters, each step consuming tokens from
        // the same stream.
        super( names );

        // Skip the leading keyword
        tokens.getSecondResult();

        // Next should be (database.schema.)procedure name
        parseProcedureName( tokens );

        // Then the optional parameters
        parseParameters( tokens );
    }

    // Creates a call for the given procedure and parameters
    public StoredProcedureCall( SqlIdentifier objectName, ExpressionList<QualifiedObject> nms, ParentContext names )
    {

        super( names );

        this.namespaces = nms;

        table = objectName;

        // The plain name is taken from the identifier's column part.
        tableName = objectName.getColumn();
    }

    @Override
    public void accept( ElementVisitor visitor ) throws Exception
    {
    }

    @Override
    public ExpressionList<QualifiedObject> getParameters()
    {

        // Parameters parsed or given here win over the superclass list.
        if( namespaces != null )
        {
            return namespaces;
        }

        return super.getParameters();
    }

    @Override
    public Object clone()
    {
        // Uses the private constructor, so nothing is parsed; all state comes from copyFrom.
        StoredProcedureCall call = new StoredProcedureCall( null );

        call.copyFrom( this );

        return call;

    }

    /*
     * Copies from another stored procedure call
     *
     * @param callStatement Call statement
     */
    @Override
    protected void copyFrom( AbstractStatement callStatement )
    {
        super.copyFrom( callStatement );

        StoredProcedureCall call = (StoredProcedureCall) callStatement;

        // The list is cloned, so changes to the clone's parameters do not reach the source call.
        this.namespaces = ( call.namespaces == null ) ? null : (ExpressionList<QualifiedObject>) call.namespaces.clone();
    }

    // Default Constructor
    private StoredProcedureCall( ParentContext names )
    {
        super( names );
    }

    // This procedure gets the stored procedure's name
    private void parseProcedureName( KeyedHasher tokens ) throws Exception
    {

        String[] parts = MetadataBinder.parseQualifiedName( tokens, context );

        // Only the last part of the qualified name is required; a missing name throws.
        if( null == parts[2] || 0 == parts[2].length() )
        {
            throw tokens.computeError( Messages3.localize( "Expected stored procedure name but statement ended prematurely.") ); //$NON-NLS-1$
        }

        tableName = parts[2];

        // The procedure name serves as both of the last two identifier parts.
        table = new SqlIdentifier( parts[0], parts[1], tableName, tableName );
    }

    // Parses the parameters: name = value pairs separated by commas
    private void parseParameters( KeyedHasher tokens ) throws Exception
    {

        // When this check is true there are no parameters and namespaces stays null.
        if( tokens.isValid() )
        {
            return;
        }

        // A bare terminator also leaves namespaces null, not an empty list.
        if( tokens.getFirstResult().isTerminator() )
        {
            // Skip the terminating token
            tokens.getSecondResult();

            return;
        }

        // Created only when at least one parameter follows, so a non-null list is never empty
        // after parsing.
        namespaces = new ExpressionList<QualifiedObject>();

        // Keep doing this until we find a token that isn't a comma
        while( true )
        {
            // Parameter name
            String parmName = tokens.getSecondResult().text;

            // Skip over the equal sign
            tokens.updateText( "=" );

            ColumnRef2 parameter = new ColumnRef2( parmName, MetadataBinder.parseExpression( tokens, this ) );

            namespaces.add( parameter );

            // Any token other than a comma ends the list and is left in the stream.
            if( !tokens.getFirstResult().equals( "," ) )
            {
                break;
            }

            // Don't forget to skip past the comma
            tokens.getSecondResult();

        }

    }
}
