/*
 * Implements an rsb:case branch inside an rsb:select. matches tests a select input against its
 * value by exact, glob or regex match, visit runs its children against a request context, and
 * compileWithTarget emits code that wraps the children in a matches check. The XML constructor
 * checks the parent and attributes, and the (match, expression) constructor builds a case with no
 * XML element. The regex Pattern is compiled once when the value has no formatters and is
 * otherwise rebuilt on each match.
 */
package LanneTro;

import java.util.Enumeration;
import java.util.regex.Pattern;

public class RsbCaseKeyword
  implements ProfileVisitor
{
  private XmlNode2 element = null;
  /**
   * 0 exact, 1 glob, 2 regex, as set from the match attribute.
   */
  private int matchMode = 0;
  private Expression2 value = null;
  /**
   * Set only in regex mode with a formatter-free value; null otherwise.
   */
  private Pattern pattern = null;

  public RsbCaseKeyword(XmlNode2 node)
    throws SourceError
  {
    this.element = node;
    this.matchMode = 0;
    TagHandlerFactory.createHandler(this.element.getParent());
    // The parent must be rsb:select; otherwise the compile error names the actual parent.
    if (!this.element.getParent().getName().equals("rsb:select"))
      throw new RsbCompileException("rsb:case", "rsb:case cannot be within " + this.element.getParent().getName() + ".", this.element);
    int i = 0;
    Enumeration attributes = this.element.extras.elements();
    while (attributes.hasMoreElements())
    {
      NamedAttribute attribute = (NamedAttribute)attributes.nextElement();
      String name = attribute.getName();
      String attrValue = attribute.getValue();
      // If an attribute repeats, the later one seen wins.
      if (name.equals("value"))
      {
        this.value = new Expression2(attrValue, this.element);
      }
      else
      {
        if (!name.equals("match"))
          throw new RsbCompileException("rsb:case", "Unknown attribute " + name + ".", this.element);
        // Match values are case-sensitive, so "Regex" is rejected.
        if (attrValue.equals("exact"))
          this.matchMode = 0;
        else if (attrValue.equals("glob"))
          this.matchMode = 1;
        else if (attrValue.equals("regex"))
          this.matchMode = 2;
        else
          throw new RsbCompileException("rsb:case", "The attribute match can only take the values exact, glob and regex.", this.element);
      }
      i++;
    }
    // value is mandatory, while match defaults to exact (0).
    if (this.value == null)
      throw new RsbCompileException("rsb:case", "Attribute value must be specified.", this.element);
    // Needs matchMode and value both set, so it runs after the attribute loop; an invalid static
    // regex throws here, during construction.
    compilePattern();
  }

  // A static regex value is compiled once up front; dynamic values are compiled per match.
  private void compilePattern()
    throws RsbCompileException
  {
    if ((this.matchMode == 2) && (!this.value.hasFormatters()))
      try
      {
        // With no formatters the value is static, so it is evaluated once with no context.
        this.pattern = Pattern.compile(this.value.evaluate(null));
      }
      catch (FunctionException ex)
      {
        throw new RsbCompileException("rsb:case", ex.getMessage(), this.element);
      }
  }

  @Override
  public void visit(RequestContext context)
    throws FunctionException
  {
    // Flushes pending output and sets the context level to this element's depth before any child
    // runs.
    context.flushPending();
    context.setLevel(this.element.depth);
    Enumeration children = this.element.getChildren().elements();
    while (children.hasMoreElements())
    {
      ProfileVisitor visitor = (ProfileVisitor)((XmlNode2)children.nextElement()).userData;
      if (visitor != null)
        visitor.visit(context);
    }
  }

  public boolean matches(String input, RequestContext context)
    throws FunctionException
  {
    switch (this.matchMode)
    {
    case 0:
      // Exact mode compares case-sensitively, so "A" does not match "a".
      if (input.equals(this.value.evaluate(context)))
        return true;
      return false;
    case 1:
      // The glob pattern is evaluated from the context on every call.
      return WildcardMatcher.matchGlob(input, this.value.evaluate(context));
    case 2:
      // A dynamic value can change between requests, so its regex is rebuilt on every call into a
      // local, leaving the shared field untouched. A static one is reused from compilePattern.
      Pattern regex = this.pattern;
      if ((this.value.hasFormatters()) || (regex == null))
        regex = Pattern.compile(this.value.evaluate(context));
      // find() accepts a match anywhere in the input, so pattern "b" matches "abc"; only ^ and $
      // force a whole-input match.
      return regex.matcher(input).find();
    }
    // Any other matchMode, which the (match, expression) constructor can set, never matches.
    return false;
  }

  /**
   * No XML element is involved, so element stays null and no attribute checks run; a null
   * expression leaves value null.
   */
  public RsbCaseKeyword(int match, String expression)
    throws SourceError
  {
    this.matchMode = match;
    if (expression != null)
      this.value = new Expression2(expression, null);
    compilePattern();
  }

  @Override
  public void visit(CodeWriter writer)
    throws FunctionException
  {
    // Compiling rsb:case on its own into a CodeBuilder is refused; its code comes from
    // compileWithTarget, which gets the select's variable names.
    if ((writer instanceof CodeBuilder))
      rejectCompile((CodeBuilder)writer);
    else
      writer.unsupported("rsb:case");
  }

  private void rejectCompile(CodeBuilder builder)
    throws FunctionException
  {
    throw new FunctionException("rsb:compile", "RSBCaseKeyWord only should be compiled via RSBSelectKeyWord.");
  }

  public void compileWithTarget(CodeWriter writer, String selectVariable, String matchedFlag)
    throws FunctionException
  {
    if ((writer instanceof CodeBuilder))
      emitCase((CodeBuilder)writer, selectVariable, matchedFlag);
    else
      writer.unsupported("rsb:case");
  }

  /**
   * Writes an if block that calls matches with the select variable and the builder's context
   * variable, emits every child inside it, and, when matchedFlag is given, sets that flag to true
   * as the last statement in the block.
   */
  void emitCase(CodeBuilder builder, String selectVariable, String matchedFlag)
    throws FunctionException
  {
    builder.appendCall("rsb:case").newLine();
    builder.declareVariable("if (");
    builder.appendCall("RSBCaseKeyWord", Integer.valueOf(this.matchMode), this.value)
      .appendFormatted(".matches({0}, {1})) ", selectVariable, builder.getContextVariable())
      .declareVariable("{").newLine()
      .indent();
    Enumeration children = this.element.getChildren().elements();
    while (children.hasMoreElements())
    {
      ProfileVisitor visitor = (ProfileVisitor)((XmlNode2)children.nextElement()).userData;
      if (visitor != null)
        visitor.visit(builder);
    }
    // A null matchedFlag omits the assignment entirely.
    if (matchedFlag != null)
      builder.appendFormatted("{0} = true", new String[] { matchedFlag })
        .endStatement();
    builder.unindent().declareVariable("}").newLine();
  }
}
