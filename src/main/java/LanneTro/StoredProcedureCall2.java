package LanneTro;

/**
 * A CALL statement: the procedure name followed by its parameters in parentheses, given by
 * position; the parameters are named by their position, "@1" for the first.
 */
public class StoredProcedureCall2 extends AbstractStatement
{
    public StoredProcedureCall2( SqlIdentifier objectName, ExpressionList<QualifiedObject> parameters, ParentContext context )
    {
        super( context );
        this.parameters = parameters;
        table = objectName;
        tableName = objectName == null ? null : objectName.getColumn();
    }

    @Override
    public Object clone()
    {
        StoredProcedureCall2 call = new StoredProcedureCall2( null, null, null );
        call.copyFrom( this );
        return call;
    }

    @Override
    protected void copyFrom( AbstractStatement callStatement )
    {
        super.copyFrom( callStatement );
        // The list is cloned, so changes to the clone's parameters do not reach the source call.
        this.parameters = ( parameters == null ) ? null : (ExpressionList<QualifiedObject>) parameters.clone();
    }
}
