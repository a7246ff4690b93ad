package LanneTro;

import java.util.Enumeration;

/**
 * The rsb:first keyword: its children run once, before the first pass of the enclosing rsb:call or
 * rsb:enum.
 */
public class FirstTag
    implements ProfileVisitor
{

    public FirstTag(XmlNode2 elem)
        throws SourceError
    {
        this.elem = elem;
        // The parent's handler is created first so its userData can be checked.
        TagHandlerFactory.createHandler(elem.getParent());
        // Valid only directly under rsb:call or rsb:enum and with no attributes.
        if(!(elem.getParent().userData instanceof CallOperation) && !(elem.getParent().userData instanceof EnumTag))
            throw new RsbCompileException("rsb:first", "rsb:first can only be within rsb:call or rsb:enum.", this.elem);
        if(elem.extras != null && elem.extras.size() != 0)
            throw new RsbCompileException("rsb:first", "rsb:first should not have any attributes.", this.elem);
    }

    @Override
    public void visit(RequestContext ctx)
        throws FunctionException
    {
        // Pending output is flushed and the level set to this element's depth. Children then run
        // in order, and nodes with no handler are skipped.
        ctx.flushPending();
        ctx.setLevel(elem.depth);
        for(Enumeration e = elem.getChildren().elements(); e.hasMoreElements();) {
            ProfileVisitor pv = (ProfileVisitor)((XmlNode2)e.nextElement()).userData;
            if(pv != null)
                pv.visit(ctx);
        }

    }

    @Override
    public void visit(CodeWriter out)
        throws FunctionException
    {
        // Only a CodeBuilder can render this element.
        if(out instanceof CodeBuilder)
            writeFirst((CodeBuilder)out);
        else
            out.unsupported("rsb:first");
    }

    /**
     * Writes the children of this element; the enclosing rsb:enum writes the method around them.
     */
    public void writeFirst(CodeBuilder builder)
        throws FunctionException
    {
        builder.appendCall("rsb:first").finish();
        for(Enumeration e = elem.getChildren().elements(); e.hasMoreElements();) {
            ProfileVisitor pv = (ProfileVisitor)((XmlNode2)e.nextElement()).userData;
            if(pv != null)
                pv.visit(builder);
        }

    }

    private XmlNode2 elem;
}
