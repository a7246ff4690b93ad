/*
 * Implements rsb:continue, which takes no attributes. Run against a request context, it flushes
 * pending output, sets the level and throws ContinueException carrying its element; compiled, it
 * emits a location line and a statement that throws RSBContinueException.
 */
package LanneTro;

public class RsbContinueKeyword
  implements ProfileVisitor
{
  private XmlNode2 element = null;

  public RsbContinueKeyword(XmlNode2 element)
    throws RsbCompileException
  {
    this.element = element;
    // A null attribute list counts as empty; any attribute at all is a compile error.
    if ((this.element.extras != null) && (this.element.extras.size() != 0))
      throw new RsbCompileException("rsb:continue", "rsb:continue should not have any attributes.", this.element);
  }

  @Override
  public void visit(RequestContext context)
    throws ContinueException
  {
    context.flushPending();
    context.setLevel(this.element.depth);
    throw new ContinueException(this.element);
  }

  @Override
  public void visit(CodeWriter writer)
    throws FunctionException
  {
    if ((writer instanceof CodeBuilder))
      emitContinue((CodeBuilder)writer);
    else
      writer.unsupported("rsb:continue");
  }

  private void emitContinue(CodeBuilder builder)
    throws FunctionException
  {
    // The location line is skipped when element is null.
    if (this.element != null)
      builder.appendLocation(this.element).newLine();
    builder.declareVariable("throw new RSBContinueException(null)").endStatement();
  }
}
