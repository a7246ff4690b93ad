package LanneTro;

import java.util.Enumeration;

/**
 * rsb:select tag
 */
public class SelectTag implements ProfileVisitor, Generatable {

  private Expression2 valueExpr;
  private Expression2 attrExpr;
  private DefaultCase otherwise;
  private XmlNode2 pageContext;


  /**
   * Constructs a rsb:select tag
   *
   * @param source  the page context
   * @throws SourceError  on error
   */
  public SelectTag(XmlNode2 source) throws SourceError
  {
    pageContext = source;

    int numAttr = 0;

    // Each extra attribute must be either value or attr; any other name aborts parsing with a
    // SourceError.
    Enumeration e = pageContext.extras.elements();
    while (e.hasMoreElements())
    {
      NamedAttribute nextAttr = (NamedAttribute) e.nextElement();
      String attrName = nextAttr.getName();
      String attrValue = nextAttr.getValue();

      if (attrName.equalsIgnoreCase("value"))
      {
        valueExpr = new Expression2(attrValue, pageContext);
      }
      else if (attrName.equalsIgnoreCase("attr"))
      {
        attrExpr = new Expression2(attrValue, pageContext);
      }
      else
      {
        throw new SourceError("rsb:select", "Unknown attribute " + attrName + ".", pageContext);
      }

      // numAttr is counted for every accepted attribute but is never read afterwards.
      numAttr++;
    }

    // Exactly one selector is allowed, so both the "neither" and the "both" cases are rejected.
    if (valueExpr == null && attrExpr == null)
    {
      throw new SourceError("rsb:select", "The parameter value OR attr must be specified for rsb:select.", pageContext);
    }

    if (valueExpr != null && attrExpr != null)
    {
      throw new SourceError("rsb:select", "Both value OR attr cannot be specified for rsb:select.", pageContext);
    }
  }



  /**
   * Executes the tag per the pre-parsed tree
   *
   * @param context the request context
   * @throws FunctionException  on other errors
   */
  @Override
  public void visit(RequestContext context)
    throws FunctionException
  {
    boolean matched = false;

    // Pending output is flushed before the level changes, so earlier text is written at the
    // previous depth.
    context.flushPending();

    context.setLevel(pageContext.depth);

    // A null selector result skips every case, and control falls through to the default case.
    String matchStr = evaluateSelector(this, context);

    try
    {
      if (matchStr != null)
      {
        Enumeration e = pageContext.getChildren().elements();

        while (e.hasMoreElements())
        {
          XmlNode2 currChild = (XmlNode2) e.nextElement();

          // Only children whose userData is an RsbCaseKeyword take part in matching; other
          // children are ignored here.
          if (currChild.userData instanceof RsbCaseKeyword)
          {
            RsbCaseKeyword caseTag = (RsbCaseKeyword) currChild.userData;

            // Matching does not stop at the first hit. Every matching case runs in document order,
            // and each one sets matched.
            if (caseTag.matches(matchStr, context))
            {
              matched = true;

              try
              {
                caseTag.visit(context);
              }
              catch (ContinueException ce)
              {
              }
            }
          }
        }
      }

      // The default case runs only when no case matched, including when the selector evaluated to
      // null.
      if (!matched && otherwise != null)
      {
        otherwise.visit(context);
      }
    }
    // It is perfectly valid to Break inside a Select, so we must catch this exception
    // here.
    catch (BreakOutsideScopeException be)
    {
    }
  }



  /**
   * Returns the String to compare against the current
   * <code>rsb:case</code> (as specified in the <code>value</code>
   * attribute or the <code>attr</code> attribute) of a
   * <code>rsb:select</code> tag.
   *
   * @param configNode  the <code>rsb:select</code> tag instance
   * @param context     the request context
   * @return the String to compare
   * @throws FunctionException  if evaluating the selector fails
   */
  public static String evaluateSelector(
    SelectTag configNode,
    RequestContext context
  ) throws FunctionException
  {
    String matchStr = null;
    Exception cannotFullyLoad = null;

    // The conditional test method is Value as opposed to attr
    if (configNode.valueExpr != null)
    {
      matchStr = configNode.valueExpr.evaluate(context);
    }
    // The conditional test method is Attr as opposed to Value
    else
    {
      // With attr, the expression yields an attribute name. "blk.name" reads attribute "name" from
      // item "blk", creating the item if it is absent.
      String attrName = configNode.attrExpr.evaluate(context);

      int blockSepIndex = attrName.indexOf('.');
      if (blockSepIndex != -1)
      {
        String blockName = attrName.substring(0, blockSepIndex);

        ODataAnnotations inputBlock = context.getOrCreateItem(blockName);

        String attr = attrName.substring(blockSepIndex + 1);
        matchStr = inputBlock.getAttribute(attr);
      }
      else
      {
        ODataAnnotations blockNode = context.currentInput();
        // No dot was found, so blockSepIndex is -1 and substring(0) is the whole name, read from
        // the current input item.
        matchStr = blockNode.getAttribute(attrName.substring(blockSepIndex + 1));
      }
    }

    return matchStr;
  }


  /**
   * Sets the <code>rsb:default</code> tag associated with this
   * <code>select</code> tag
   *
   * @param defaultTag  its <code>rsb:default</code> tag
   */
  @Override
  public void addChild(XmlNode2 defaultTag)
  {
    // A default tag is detached from the children so the case loop never meets it. It runs only
    // through the otherwise field.
    if (defaultTag.userData instanceof DefaultCase)
    {
      pageContext.removeChild(defaultTag);
      this.otherwise = (DefaultCase) defaultTag.userData;
    }
  }


  /**
   * This constructor builds expressions with no page context, leaves pageContext null and performs
   * no one-of-two check.
   */
  public SelectTag(String v, String a)
    throws SourceError
  {

    if (null != v)
    {
      valueExpr = new Expression2(v, null);
    }

    if (null!= a)
    {
      attrExpr = new Expression2(a, null);
    }
  }






  /**
   * Visitor pattern for code generator
   * @param writer
   * @throws FunctionException
   */
  @Override
  public void visit(CodeWriter writer)
          throws FunctionException {
      if (writer instanceof CodeBuilder)
      {
          CodeBuilder cb = (CodeBuilder) writer;
          generateCode(cb);
      }
      else
      {
          writer.unsupported("rsb:select");
      }
  }



  /**
   * This function generates the code necessary to accomplish the rsb:SELECT
   * @param cb - the current code builder
   * @throws FunctionException
   */
  private void generateCode( CodeBuilder cb) throws FunctionException
  {
      // pageContext may be null when the string constructor was used. The source echo and the
      // child loop below are skipped then.
      if (pageContext != null)
      {
          cb.appendSource(pageContext).newLine();
      }

      // If there is a default case, i.e. an rsb:otherwise, create the variable that we'll use to determine
      // if a match to one of the other case was found. If not, then we've already set the variable
      // to false.
      String foundMatchVar = null;
      // The found-match flag is declared only when a default case exists. Otherwise null is passed
      // to the cases, and they emit no flag update.
      if (otherwise != null)
      {
          foundMatchVar = cb.newVariable("foundMatch");

          cb.appendFormat("boolean {0} = false", new String[] { foundMatchVar }).endStatement();
      }

      // Now create the code to determine if there is a match for this rsb:select. The local
      // variable to compare will contain the value or -indirect as needed -
      String matchStr = cb.newVariable("matchStr");
      cb.append("String ").append(matchStr).append(" = RSBSelectKeyWord.Exec(");
      cb.appendCall("RSBSelectKeyWord", this.valueExpr, this.attrExpr).append(", ");
      cb.appendInputBlocks().append(")").endStatement(); // Input Block Hashtable.

      // Now that we have the matchStr, its time to iterate to each case and let each one
      // generate its own comparison.
      cb.appendFormat("if ({0} != null) ", new String[] { matchStr }).append("{").newLine().indent();

      if (pageContext != null)
      {
          Enumeration e = pageContext.getChildren().elements();
          while (e.hasMoreElements())
          {
              XmlNode2 currChild = (XmlNode2) e.nextElement();
              if (currChild.userData instanceof RsbCaseKeyword)
              {
                  RsbCaseKeyword caseTag = (RsbCaseKeyword) currChild.userData;
                  caseTag.emitCase(cb, matchStr, foundMatchVar);
              }
          }
      }

      cb.outdent().append("}").newLine();

      // If we defined an 'otherwise' variable, we're going to have to generate an if
      // the catches the case where we never found a match so that the rsb:otherwise can
      // be executed.
      if (otherwise != null)
      {
          // The generated default block runs only if no emitted case set the flag to true.
          cb.appendFormat("if (!{0}) ", new String[] { foundMatchVar }).append("{").newLine().indent();

          otherwise.visitSelect(cb);

          cb.outdent().append("}").newLine();
      }
  }

}
