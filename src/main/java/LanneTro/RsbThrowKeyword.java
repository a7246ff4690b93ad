/*
 * Implements rsb:throw, which raises an error built from code, message and details expressions.
 * The XML constructor reads those attributes, requiring code and defaulting the other two to
 * empty. visit and the static throwError evaluate all three against the request context and throw
 * an RsbCompileException, while the CodeWriter path emits a call that passes the three expressions
 * and the context variable.
 */
package LanneTro;

import java.util.Enumeration;

public class RsbThrowKeyword
  implements ProfileVisitor
{
  private XmlNode2 element = null;
  private Expression2 code = null;
  private Expression2 message = null;
  private Expression2 details = null;

  public RsbThrowKeyword(XmlNode2 node)
    throws SourceError
  {
    this.element = node;
    int i = 0;
    Enumeration attributes = this.element.extras.elements();
    while (attributes.hasMoreElements())
    {
      NamedAttribute attribute = (NamedAttribute)attributes.nextElement();
      String name = attribute.getName();
      String value = attribute.getValue();
      // Message and details names match by prefix, so "description", "message" and "detailsText"
      // are all accepted; only code must match exactly.
      if (name.equals("code"))
        this.code = new Expression2(value, this.element);
      else if ((name.startsWith("desc")) || (name.startsWith("mes")))
        this.message = new Expression2(value, this.element);
      else if (name.startsWith("details"))
        this.details = new Expression2(value, this.element);
      else
        throw new RsbCompileException("rsb:throw", "Unknown attribute " + name + ".", this.element);
      i++;
    }
    // Only code is required; a missing message or details becomes an empty expression, so all
    // three can be evaluated later.
    if (this.code == null)
      throw new RsbCompileException("rsb:throw", "Attribute code must be specified.", this.element);
    if (this.message == null)
      this.message = new Expression2("", this.element);
    if (this.details == null)
      this.details = new Expression2("", this.element);
  }

  @Override
  public void visit(RequestContext context)
    throws FunctionException
  {
    context.flushPending();
    // element is null for instances made by the string constructor, so the level is set only when
    // one exists.
    if (this.element != null)
      context.setLevel(this.element.depth);
    throwError(this, context);
  }

  public static void throwError(RsbThrowKeyword keyword, RequestContext context)
    throws FunctionException
  {
    // All three expressions are evaluated in the given context at throw time, so their values can
    // depend on the request.
    RsbCompileException ex = new RsbCompileException(keyword.code.evaluate(context), keyword.message.evaluate(context), keyword.element);
    ex.setDetails(keyword.details.evaluate(context));
    throw ex;
  }

  /**
   * Builds a keyword with no element; each null argument leaves that expression unset instead of
   * defaulting it to empty.
   */
  public RsbThrowKeyword(String codeText, String messageText, String detailsText)
    throws SourceError
  {
    if (codeText != null)
      this.code = new Expression2(codeText, null);
    if (messageText != null)
      this.message = new Expression2(messageText, null);
    if (detailsText != null)
      this.details = new Expression2(detailsText, null);
  }

  @Override
  public void visit(CodeWriter writer)
    throws FunctionException
  {
    if ((writer instanceof CodeBuilder))
      emitThrow((CodeBuilder)writer);
    else
      writer.unsupported("rsb:throw");
  }

  private void emitThrow(CodeBuilder builder)
    throws FunctionException
  {
    if (this.element != null)
      builder.appendLocation(this.element).newLine();
    // The emitted call's arguments are a keyword built from code, message and details, followed by
    // the context variable.
    builder.declareVariable("RSBThrowKeyWord.Exec(");
    builder.appendCall("RSBThrowKeyWord", this.code, this.message, this.details).declareVariable(", ");
    builder.appendContextVariable().declareVariable(")").endStatement();
  }
}
