/*
 * Handles an rsb:last element: the constructor checks where it sits, and the visit methods either
 * run its children against a request context or write the element and children out through a
 * CodeBuilder. Child handlers come from each child node's userData, and children without one are
 * skipped.
 */
package LanneTro;

import java.util.Enumeration;

public class LastElementHandler
    implements ProfileVisitor
{

    public LastElementHandler(XmlNode2 elem)
        throws SourceError
    {
        this.elem = elem;
        // The parent's handler is created before its userData is tested; a parent that is neither
        // rsb:call nor rsb:enum, or any attribute on this element, raises RsbCompileException.
        TagHandlerFactory.createHandler(elem.getParent());
        if(!(elem.getParent().userData instanceof CallOperation) && !(elem.getParent().userData instanceof EnumTag))
            throw new RsbCompileException("rsb:last", "rsb:last can only be within rsb:call or rsb:enum.", this.elem);
        if(elem.extras != null && elem.extras.size() != 0)
            throw new RsbCompileException("rsb:last", "rsb:last should not have any attributes.", this.elem);
        else
            return;
    }

    @Override
    public void visit(RequestContext ctx)
        throws FunctionException
    {
        // Pending work is flushed and the level set to this element's depth before the children
        // run.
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
        if(out instanceof CodeBuilder)
            renderToXml((CodeBuilder)out);
        else
            out.unsupported("rsb:last");
    }

    private void renderToXml(CodeBuilder builder)
        throws FunctionException
    {
        builder.appendCall("rsb:last").finish();
        for(Enumeration e = elem.getChildren().elements(); e.hasMoreElements();) {
            ProfileVisitor pv = (ProfileVisitor)((XmlNode2)e.nextElement()).userData;
            if(pv != null)
                pv.visit(builder);
        }

    }

    private XmlNode2 elem;
}
