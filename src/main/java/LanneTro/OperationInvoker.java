package LanneTro;

/**
 * Runs a procedure call as a feed unit: the call reads the current input and writes its rows to
 * the current callback through a ConnectionHandle of the request.
 */
class OperationInvoker implements RequestHandler2
{
    private ProcedureCall operation;

    private OperationInfo info = null;

    public OperationInvoker(ProcedureCall operation)
    {
        this.operation = operation;
    }

    /**
     * The call is given as an object rather than found by path, so there is no path rest to keep.
     */
    @Override
    public void onWarning(String pathRest)
    {
    }

    /**
     * In info mode only the description is written and nothing runs. An error without a code is
     * rethrown with the operation's name as its code, so the error names the failing operation.
     */
    @Override
    public void respond(RequestContext ctx, boolean nomore) throws FunctionException
    {
        if (ctx.options.infoMode != null && ctx.options.infoMode.equals("info"))
        {
            createWriter(ctx).respond(ctx);
            return;
        }
        try
        {
            operation.handle(new ConnectionHandle(ctx));
        }
        catch (FunctionException e)
        {
            if (e.getCode() == null || e.getCode().length() == 0)
                throw new FunctionException(operation.getName(), e.getMessage(), e);
            throw e;
        }
    }

    /**
     * A call built from an object always reports the name "RSBOperation"; the info is built once
     * and kept for the life of the invoker.
     */
    @Override
    public OperationInfo createWriter(RequestContext ctx) throws FunctionException
    {
        if (info == null)
            info = new OperationInfo("RSBOperation");
        return info;
    }
}
