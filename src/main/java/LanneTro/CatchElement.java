/*
 * Turns a catch tag into a handler that runs its child tags when a thrown error's code matches the
 * tag's code pattern, and emits equivalent code for a code builder. A caller first hands over the
 * error through setException and then calls visit. On a match, matchAndBind fills a reusable error
 * variable and pushes it as the current input, the children run against it, and cleanup pops and
 * clears it afterwards. The static matchAndBind and cleanup are named in the generated code as
 * Exec and Cleanup on RSBCatchKeyWord, so both paths keep the same match, bind and clean order.
 */
package LanneTro;

import java.util.Enumeration;

public class CatchElement implements ProfileVisitor
{
  private static final String ERROR_VAR = "_error";
  private Expression2 catchMatcher;
  private boolean caught;
  private String errorCode;
  private ODataAnnotations errorVariable;
  private String errorVariableName;
  private FunctionException thrownException;
  private XmlNode2 parent;

  /**
   * Checks the tag's placement and attributes when the tag is built, so a misplaced or misspelled
   * catch fails before any request runs.
   */
  public CatchElement(XmlNode2 node)
    throws SourceError
  {
    this.caught = false;
    this.errorVariableName = null;
    this.parent = node;
    this.caught = false;
    TagHandlerFactory.createHandler(this.parent.getParent());
    // The parent tag's prefix must be call, try, render or script; any other parent raises a
    // SourceError naming the parent.
    if(!this.parent.getParent().getPrefix().equals("call") && !this.parent.getParent().getPrefix().equals("try") && !this.parent.getParent().getPrefix().equals("render") && !this.parent.getParent().getPrefix().equals("script"))
      throw new SourceError("rsb:catch", "rsb:catch is not allowed as a child of " + this.parent.getParent().getName() + ".", this.parent);
    int codeCount = 0;
    // The pattern defaults to "*" until a code attribute replaces it; if code appears more than
    // once, the last value wins.
    this.catchMatcher = new Expression2("*", this.parent);
    for(Enumeration attributes = this.parent.extras.elements(); attributes.hasMoreElements();)
    {
      NamedAttribute attribute = (NamedAttribute)attributes.nextElement();
      String name = attribute.getName();
      String value = attribute.getValue();
      if(name.equals("code"))
      {
        this.catchMatcher = new Expression2(value, this.parent);
        codeCount++;
      }
      else
      {
        // Any attribute other than code rejects the whole tag, so a typo in the markup surfaces at
        // load time.
        throw new SourceError("rsb:catch", "Unknown attribute " + name + ".", this.parent);
      }
    }
  }

  public boolean isCaught()
  {
    return this.caught;
  }

  @Override
  public void visit(RequestContext context)
    throws FunctionException
  {
    context.flushPending();
    context.setLevel(this.parent.depth);
    // With no error handed over through setException, neither the children nor cleanup run.
    if(this.thrownException == null)
      return;
    this.caught = matchAndBind(this, this.thrownException, context);
    if(this.caught)
      try
      {
        for(Enumeration children = this.parent.getChildren().elements(); children.hasMoreElements();)
        {
          XmlNode2 child = (XmlNode2)children.nextElement();
          ProfileVisitor visitor = (ProfileVisitor)child.userData;
          if(visitor != null)
            visitor.visit(context);

        }

      }
      finally
      {
        cleanup(this, context);
      }
  }

  /**
   * Returns false for a null error or a code that doesn't match. On a match it fills the error
   * variable, makes it the current input and returns true; the caller must then call cleanup.
   */
  public static boolean matchAndBind(CatchElement catchElement, FunctionException exception, RequestContext context)
    throws FunctionException
  {
    if(exception == null)
      return false;
    // The pattern is evaluated once and cached in errorCode, unless it has formatters, in which
    // case it is evaluated again on every call because its value can change with the context.
    if(catchElement.catchMatcher.hasFormatters() || catchElement.errorCode == null)
      catchElement.errorCode = catchElement.catchMatcher.evaluate(context);
    if(NameUtils.matchesMask(exception.getCode(), catchElement.errorCode))
    {
      String message = exception.getMessage();
      // An error with no message gets its stack trace as the message, so _message and _description
      // are never null.
      if(message == null)
        message = NameUtils.getStackTrace(exception);
      String stackTrace = NameUtils.getStackTrace(exception);
      Throwable cause = exception;
      // Appends each nested cause in turn. For an error with one cause the text is the error's
      // trace, a line separator, "InnerException: " with the cause's message, another separator,
      // then the cause's trace.
      while(cause.getCause() != null) 
      {
        cause = cause.getCause();
        stackTrace = stackTrace + System.getProperty("line.separator");
        stackTrace = stackTrace + "InnerException: " + cause.getMessage() + System.getProperty("line.separator");
        stackTrace = stackTrace + NameUtils.getStackTrace(cause);
      }
      ODataAnnotations currentItem = context.getCurrentItem();
      // The variable is created under a fresh name derived from "_error" on the first match only,
      // and the same object is reused on later matches.
      if(catchElement.errorVariable == null || catchElement.errorVariableName == null)
      {
        catchElement.errorVariableName = context.newVariableName("_error");
        catchElement.errorVariable = context.getVariable(catchElement.errorVariableName);
      }
      catchElement.errorVariable.put("_description", message);
      catchElement.errorVariable.put("_message", message);
      catchElement.errorVariable.put("_code", exception.getCode());
      catchElement.errorVariable.put("_details", exception.getDetails());
      catchElement.errorVariable.put("_stacktrace", stackTrace);
      // Parenting the variable to the current item presumably lets lookups inside the catch body
      // fall back to the surrounding item's values.
      catchElement.errorVariable.setParent(currentItem);
      context.pushInput(catchElement.errorVariable);
      return true;
    } else
    {
      return false;
    }
  }

  /**
   * Call only after matchAndBind has returned true, since this pops the input that call pushed. It
   * then clears the variable's name and contents so stale error data does not carry over to the
   * next match.
   */
  public static void cleanup(CatchElement catchElement, RequestContext context)
    throws FunctionException
  {
    context.popInput();
    catchElement.errorVariable.setName((String)null);
    catchElement.errorVariable.clear();
  }

  /**
   * Resets caught, so isCaught reports only the result of the next visit.
   */
  public void setException(FunctionException exception)
  {
    this.caught = false;
    this.thrownException = exception;
  }

  /**
   * Builds a catch with no tag behind it. A null code leaves no matcher set, and the missing
   * parent makes writeCatch skip the location line and the children.
   */
  public CatchElement(String code)
    throws SourceError
  {
    this.caught = false;
    this.errorVariableName = null;
    if(code != null)
      this.catchMatcher = new Expression2(code, null);
  }

  @Override
  public void visit(CodeWriter writer)
    throws FunctionException
  {
    // Only a CodeBuilder can emit a catch; any other writer is told the tag is unsupported.
    if(writer instanceof CodeBuilder)
      writeCatch((CodeBuilder)writer);
    else
      writer.unsupported("rsb:catch");
  }

  /**
   * Emits a guarded block that repeats the runtime path: match and bind through Exec, run the
   * children inside try, and release through Cleanup in finally.
   */
  private void writeCatch(CodeBuilder builder)
    throws FunctionException
  {
    if(this.parent != null)
    {
      builder.writeLocation(this.parent).newLine();
    }
    String matcherVariable = builder.declareVariable("RSBCatchKeyWord", new Object[] {
      this.catchMatcher
    });
    builder.endStatement();
    // Every emitted catch tests the same caughtEx variable, so once one catch has matched and set
    // it, later catch blocks in the generated code are skipped.
    builder.writeFormat("if (!" + builder.variableName("caughtEx") + " && RSBCatchKeyWord.Exec({0}, {1}, {2})) ", new String[] {
      matcherVariable, builder.variableName("exr"), builder.contextName()
    }).write("{").newLine().indent();
    builder.write(builder.variableName("caughtEx")).write(" = true").endStatement();
    builder.write("try {").newLine().indent();
    if(this.parent != null)
    for(Enumeration children = this.parent.getChildren().elements(); children.hasMoreElements();)
    {
      XmlNode2 child = (XmlNode2)children.nextElement();
      ProfileVisitor visitor = (ProfileVisitor)child.userData;
      if(visitor != null)
        visitor.visit(builder);
    }

    builder.outdent().write("} finally {").newLine().indent();
    builder.writeFormat("RSBCatchKeyWord.Cleanup({0}, {1})", new String[] {
      matcherVariable, builder.contextName()
    }).endStatement();
    builder.outdent().write("}").newLine();
    builder.outdent().write("}").newLine();
  }
}
