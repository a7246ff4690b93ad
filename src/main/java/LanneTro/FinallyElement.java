/*
 * Handles an rsb:finally element. Construction fails unless the parent element's prefix is call,
 * try, render or script. At run time it flushes pending output, sets the context level to the
 * element's depth and then visits each child's attached visitor in document order. When generating
 * code, it opens an rsb:finally block on a CodeBuilder and emits its children into it; any other
 * writer reports the tag as unsupported.
 */
package LanneTro;

import java.util.Enumeration;

public class FinallyElement implements ProfileVisitor
  {
    private XmlNode2 element;

    public FinallyElement(XmlNode2 element) throws SourceError
    {
      this.element = element;
      TagHandlerFactory.createHandler(this.element.getParent());
      // The check uses the parent's prefix, but the error message shows the parent's full name.
      if (!(this.element.getParent().getPrefix().equals("call") ||
            this.element.getParent().getPrefix().equals("try") ||
            this.element.getParent().getPrefix().equals("render") ||
            this.element.getParent().getPrefix().equals("script")
            ))
      {
        throw new SourceError("rsb:finally", "rsb:finally is not allowed as a child of " +
            this.element.getParent().getName() + ".",
            this.element);
      }
    }

    @Override
    public void visit(RequestContext context) throws FunctionException
    {
      context.flushPending();
      // Pending output is flushed and the level is set before any child runs.
      context.setLevel(element.depth);

      Enumeration e = element.getChildren().elements();
      while (e.hasMoreElements())
      {
        // Children with no visitor attached in userData are skipped rather than treated as errors.
        ProfileVisitor impl = (ProfileVisitor)((XmlNode2)e.nextElement()).userData;
        if (impl != null)
          impl.visit(context);
      }
    }

    @Override
    public void visit(CodeWriter writer) throws FunctionException
    {
      if (writer instanceof CodeBuilder)
        visitWriter((CodeBuilder)writer);
      else
        writer.unsupported("rsb:finally");
    }

    private void visitWriter(CodeBuilder builder) throws FunctionException
    {
      // Children are visited after the block is opened, so their code lands inside it.
      builder.appendCall("rsb:finally").beginBlock();

      Enumeration e = element.getChildren().elements();
      while (e.hasMoreElements())
      {
        ProfileVisitor impl = (ProfileVisitor)((XmlNode2)e.nextElement()).userData;
        if (impl != null)
          impl.visit(builder);
      }
    }
  };
