/*
 * Handles rsb:else in a parsed template. The constructor checks that the parent tag accepts it and
 * that it has no attributes. When visited at run time it flushes pending output, sets the nesting
 * level and runs each child's visitor. When visited by a code writer, only a CodeBuilder can
 * render it, as an rsb:else call followed by the children.
 */
package LanneTro;

import java.util.Enumeration;

public class ElseElement implements ProfileVisitor {
    private XmlNode2 element;

    public ElseElement(XmlNode2 ele) throws SourceError {
        element = ele;

        // the parent element must be a tag that accepts rsb:else
        TagHandlerFactory.createHandler(element.getParent());
        if (!(element.getParent().userData instanceof IfTag)
                && !(element.getParent().userData instanceof IfTag)
                && !(element.getParent().userData instanceof CallOperation)
                && !(element.getParent().userData instanceof RestrictKeyword)) {
            throw new SourceError("rsb:else", "rsb:else can not be used here.", element);
        }

        // A null attribute map counts as no attributes; any attribute at all is rejected.
        if (ele.extras != null) {
            if (ele.extras.size() != 0) {
                throw new SourceError("rsb:else", "rsb:else should not have any attributes.", element);
            }
        }
    }

    @Override
    public void visit(RequestContext context) throws FunctionException {
        // Pending output is flushed before the level changes, so it is written at the earlier
        // depth.
        context.flushPending();
        context.setLevel(element.depth);

        for (Enumeration ee = element.getChildren().elements(); ee.hasMoreElements(); ) {
            ProfileVisitor visitor = (ProfileVisitor) ((XmlNode2) ee.nextElement()).userData;
            // Children without a visitor in userData are skipped.
            if (visitor != null) {
                visitor.visit(context);
            }
        }
    }

    @Override
    public void visit(CodeWriter writer) throws FunctionException {
        // Only a CodeBuilder can render rsb:else; any other writer is told the tag is
        // unsupported.
        if (writer instanceof CodeBuilder) {
            writeStart((CodeBuilder) writer);
        } else {
            writer.unsupported("rsb:else");
        }
    }

    private void writeStart(CodeBuilder context) throws FunctionException {
        // The call and newline are written before the children so their code follows the rsb:else
        // line.
        context.appendCall("rsb:else").newline();

        for (Enumeration ee = element.getChildren().elements(); ee.hasMoreElements(); ) {
            ProfileVisitor visitor = (ProfileVisitor) ((XmlNode2) ee.nextElement()).userData;
            if (visitor != null) {
                visitor.visit(context);
            }
        }
    }

}
