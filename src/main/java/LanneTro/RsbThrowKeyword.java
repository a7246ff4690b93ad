package LanneTro;

import java.util.Enumeration;

/**
 * Handler for rsb:throw; code is required, while message and details default to empty.
 */
public class RsbThrowKeyword
  implements ProfileVisitor
{
  private XmlNode2 element = null;
  private Expression2 code = null;
  private Expression2 message = null;
  private Expression2 details = null;

  public RsbThrowKeyword(XmlNode2 paramElementContext)
    throws SourceError
  {
    this.element = paramElementContext;
    int i = 0;
    Enumeration localEnumeration = this.element.extras.elements();
    while (localEnumeration.hasMoreElements())
    {
      NamedAttribute localNamedAttribute = (NamedAttribute)localEnumeration.nextElement();
      String str1 = localNamedAttribute.getName();
      String str2 = localNamedAttribute.getValue();
      if (str1.equals("code"))
        this.code = new Expression2(str2, this.element);
      else if ((str1.startsWith("desc")) || (str1.startsWith("mes")))
        this.message = new Expression2(str2, this.element);
      else if (str1.startsWith("details"))
        this.details = new Expression2(str2, this.element);
      else
        throw new RsbCompileException("rsb:throw", "Unknown attribute " + str1 + ".", this.element);
      i++;
    }
    if (this.code == null)
      throw new RsbCompileException("rsb:throw", "Attribute code must be specified.", this.element);
    if (this.message == null)
      this.message = new Expression2("", this.element);
    if (this.details == null)
      this.details = new Expression2("", this.element);
  }

  @Override
  public void visit(RequestContext paramRequestContext)
    throws FunctionException
  {
    paramRequestContext.flushPending();
    if (this.element != null)
      paramRequestContext.setLevel(this.element.depth);
    throwError(this, paramRequestContext);
  }

  public static void throwError(RsbThrowKeyword paramRsbThrowKeyword, RequestContext paramRequestContext)
    throws FunctionException
  {
    // The evaluated code is used as the exception's first argument and the message as its second.
    RsbCompileException localRsbCompileException = new RsbCompileException(paramRsbThrowKeyword.code.evaluate(paramRequestContext), paramRsbThrowKeyword.message.evaluate(paramRequestContext), paramRsbThrowKeyword.element);
    localRsbCompileException.setDetails(paramRsbThrowKeyword.details.evaluate(paramRequestContext));
    throw localRsbCompileException;
  }

  /**
   * Constructor used by generated code. Null arguments leave their fields null, and no defaults
   * are applied.
   */
  public RsbThrowKeyword(String paramString1, String paramString2, String paramString3)
    throws SourceError
  {
    if (paramString1 != null)
      this.code = new Expression2(paramString1, null);
    if (paramString2 != null)
      this.message = new Expression2(paramString2, null);
    if (paramString3 != null)
      this.details = new Expression2(paramString3, null);
  }

  @Override
  public void visit(CodeWriter paramCodeWriter)
    throws FunctionException
  {
    if ((paramCodeWriter instanceof CodeBuilder))
      emitThrow((CodeBuilder)paramCodeWriter);
    else
      paramCodeWriter.unsupported("rsb:throw");
  }

  private void emitThrow(CodeBuilder paramCompileContext)
    throws FunctionException
  {
    if (this.element != null)
      paramCompileContext.appendLocation(this.element).newLine();
    paramCompileContext.declareVariable("RSBThrowKeyWord.Exec(");
    paramCompileContext.appendCall("RSBThrowKeyWord", this.code, this.message, this.details).declareVariable(", ");
    paramCompileContext.appendContextVariable().declareVariable(")").endStatement();
  }
}
