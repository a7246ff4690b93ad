package LanneTro;

import java.util.Enumeration;

/**
 * Implements the rsb:call tag (and rsb:push with an op attribute): runs the named operation and
 * runs the child tags once for each item it returns, with that item as the current input and
 * output. rsb:first runs before the first item, rsb:last after the last one, and rsb:else when the
 * operation returned no items.
 */
public class CallOperation implements ProfileVisitor, Handler, Generatable
{
    private XmlNode2 element;
    private Expression2 opExpr = null;
    private Expression2 inExpr = null;
    private Expression2 outExpr = null;
    private FirstTag firstTag = null;
    private LastElementHandler lastTag = null;
    private ElseElement elseTag = null;
    /** When set, each item is also passed on to the root callback once the children have run. */
    private boolean autoRefresh = false;
    private boolean headerWritten = false;
    private boolean rowsProcessed = false;
    private int rowIndex = 0;

    public CallOperation(XmlNode2 element) throws SourceError
    {
        this.element = element;

        Enumeration e = this.element.extras.elements();
        while (e.hasMoreElements())
        {
            NamedAttribute ra = (NamedAttribute) e.nextElement();
            String name = ra.getName();
            String value = ra.getValue();

            // Any attribute whose name starts with "op", in any letter case, names the operation.
            if (name.toLowerCase().startsWith("op"))
            {
                opExpr = new Expression2(value, this.element);
            }
            else if (name.equalsIgnoreCase("in") || name.equalsIgnoreCase("input"))
            {
                inExpr = new Expression2(value, this.element);
            }
            else if (name.equalsIgnoreCase("out") || name.equalsIgnoreCase("output"))
            {
                outExpr = new Expression2(value, this.element);
            }
            else if (name.equalsIgnoreCase("item"))
            {
                // item names the same item for input and output.
                if (inExpr != null || outExpr != null)
                {
                    throw new SourceError("rsb:call",
                            "The item attribute can not be used together with in or out.", this.element);
                }
                inExpr = new Expression2(value, this.element);
                outExpr = new Expression2(value, this.element);
            }
            else
            {
                throw new SourceError("rsb:call", "Unknown attribute " + name + ".", this.element);
            }
        }

        if (opExpr == null)
        {
            throw new SourceError("rsb:call", "The op attribute is required.", this.element);
        }
    }

    public void setAutoRefresh(boolean autoRefresh)
    {
        this.autoRefresh = autoRefresh;
    }

    @Override
    public void visit(RequestContext ctx) throws FunctionException
    {
        ctx.flushPending();
        ctx.setLevel(element.depth);
        run(this, ctx);
    }

    /**
     * Runs the operation with this tag as its callback, then the last block when at least one
     * item came through process, or the else block when none did.
     */
    public static void run(CallOperation call, RequestContext ctx) throws FunctionException
    {
        call.headerWritten = false;
        call.rowsProcessed = false;
        call.rowIndex = 0;

        String op = call.opExpr.evaluate(ctx);

        ODataAnnotations input = null;
        if (call.inExpr != null)
        {
            String inName = call.inExpr.evaluate(ctx);
            input = ctx.findItemSafe(inName);
            if (input == null)
            {
                throw new SourceError("rsb:call", "No such item " + inName, call.element);
            }
        }

        ODataAnnotations output = null;
        if (call.outExpr != null)
        {
            output = ctx.getOrCreateItemRaw(call.outExpr.evaluate(ctx));
        }

        try
        {
            ctx.runNamed(op, input, call, null, output);
        }
        catch (BreakOutsideScopeException boe)
        {
            // a break ends the call
        }

        if (call.rowsProcessed)
        {
            call.runLast(ctx);
        }
        else
        {
            call.runElse(ctx);
        }
    }

    @Override
    public void process(RequestContext ctx, ODataAnnotations row) throws FunctionException
    {
        ++rowIndex;
        rowsProcessed = true;
        if (row == null)
        {
            return;
        }
        emitRow(ctx, row);
    }

    /**
     * Runs the children once for one item, with the item pushed as both input and output; the
     * pushes are undone even when a child fails. A ContinueException skips the rest of this item
     * only.
     */
    protected void emitRow(RequestContext ctx, ODataAnnotations row) throws FunctionException
    {
        ctx.pushInput(row);
        ctx.pushOutput(row);
        try
        {
            // headerWritten is reset in run, so the first block runs once per execution.
            if (!headerWritten)
            {
                runFirst(ctx);
            }
            headerWritten = true;
            runChildren(ctx);
            if (autoRefresh)
            {
                ctx.notifyRoot(row);
            }
        }
        catch (ContinueException e)
        {
            // continue - nothing to do
        }
        finally
        {
            ctx.popInput();
            ctx.popOutput();
        }
    }

    protected void runChildren(RequestContext ctx) throws FunctionException
    {
        Enumeration e = element.getChildren().elements();
        while (e.hasMoreElements())
        {
            ProfileVisitor pv = (ProfileVisitor) ((XmlNode2) e.nextElement()).userData;
            if (pv != null)
            {
                pv.visit(ctx);
            }
        }
    }

    protected void runFirst(RequestContext ctx) throws FunctionException
    {
        if (firstTag != null)
        {
            firstTag.visit(ctx);
        }
    }

    protected void runLast(RequestContext ctx) throws FunctionException
    {
        if (lastTag != null)
        {
            lastTag.visit(ctx);
        }
    }

    protected void runElse(RequestContext ctx) throws FunctionException
    {
        if (elseTag != null)
        {
            elseTag.visit(ctx);
        }
    }

    /**
     * First, last and else child tags are detached from the ordinary children, so runChildren
     * never visits them.
     */
    @Override
    public void addChild(XmlNode2 child)
    {
        if (child.userData instanceof FirstTag)
        {
            element.removeChild(child);
            firstTag = (FirstTag) child.userData;
        }
        else if (child.userData instanceof LastElementHandler)
        {
            element.removeChild(child);
            lastTag = (LastElementHandler) child.userData;
        }
        else if (child.userData instanceof ElseElement)
        {
            element.removeChild(child);
            elseTag = (ElseElement) child.userData;
        }
    }

    @Override
    public void visit(CodeWriter writer) throws FunctionException
    {
        // No code is generated for a call; the writer reports the tag as unsupported.
        writer.unsupported("rsb:call");
    }
}
