package LanneTro;

/**
 * Handler for rsb:continue, which takes no attributes.
 */
public class RsbContinueKeyword
  implements ProfileVisitor
{
  private XmlNode2 element = null;

  public RsbContinueKeyword(XmlNode2 paramElementContext)
    throws RsbCompileException
  {
    this.element = paramElementContext;
    if ((this.element.extras != null) && (this.element.extras.size() != 0))
      throw new RsbCompileException("rsb:continue", "rsb:continue should not have any attributes.", this.element);
  }

  @Override
  public void visit(RequestContext paramRequestContext)
    throws ContinueException
  {
    paramRequestContext.flushPending();
    paramRequestContext.setLevel(this.element.depth);
    // Continuing is signalled by an exception for an enclosing loop to catch, so this visit never
    // returns normally.
    throw new ContinueException(this.element);
  }

  @Override
  public void visit(CodeWriter paramCodeWriter)
    throws FunctionException
  {
    if ((paramCodeWriter instanceof CodeBuilder))
      emitContinue((CodeBuilder)paramCodeWriter);
    else
      paramCodeWriter.unsupported("rsb:continue");
  }

  private void emitContinue(CodeBuilder paramCompileContext)
    throws FunctionException
  {
    if (this.element != null)
      paramCompileContext.appendLocation(this.element).newLine();
    // The generated code also throws, to match the behaviour of the interpreted path.
    paramCompileContext.declareVariable("throw new RSBContinueException(null)").endStatement();
  }
}
