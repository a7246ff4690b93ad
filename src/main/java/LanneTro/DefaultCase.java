package LanneTro;

import java.util.Enumeration;

/**
 * Handler for rsb:default, which is valid only directly under rsb:select.
 */
public class DefaultCase implements ProfileVisitor {

  private XmlNode2 node;

  public DefaultCase(XmlNode2 node) throws SourceError {
    this.node = node;
    // make sure the parent is a select element
    TagHandlerFactory.createHandler(this.node.getParent());
    if (!this.node.getParent().getName().equals("rsb:select")) {
      throw new SourceError("rsb:default", "rsb:default cannot be a child of " + this.node.getParent().getName() + ".", this.node);
    }
  }

  @Override
  public void visit(RequestContext ctx) throws FunctionException {
    // flush anything pending
    ctx.flushPending();

    // record the source node position in the ctx
    ctx.setLevel(node.depth);

    // iterate through all child nodes
    Enumeration children = node.getChildren().elements();
    while (children.hasMoreElements()) {
      // A child with no handler in userData is skipped.
      ProfileVisitor handler = (ProfileVisitor)((XmlNode2)children.nextElement()).userData;
      if (handler != null) {
        handler.visit(ctx);
      }
    }
  }
  
  @Override
  public void visit(CodeWriter writer) throws FunctionException {
    // Only a CodeBuilder can emit this tag; other writers report it as unsupported.
    if (writer instanceof CodeBuilder) {
      visitSelect((CodeBuilder) writer);
    } else {
      writer.unsupported("rsb:default");
    }
  }
  
  void visitSelect(CodeBuilder builder) throws FunctionException {
    // write the tag
    builder.appendCall("rsb:default").newline();

    // iterate through all child nodes
    Enumeration children = node.getChildren().elements();
    while (children.hasMoreElements()) {
      ProfileVisitor handler = (ProfileVisitor)((XmlNode2)children.nextElement()).userData;
      if (handler != null) {
        handler.visit(builder);
      }
    }
  }
}
