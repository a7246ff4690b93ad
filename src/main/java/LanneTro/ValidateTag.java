package LanneTro;

import java.util.Enumeration;

/**
 *  Validates that a variable is set to a value.
 *  if not throw an exception.
 */
public class ValidateTag implements ProfileVisitor {

  /**
   *
   *  Verifies the parameters from the element context.
   */
  public ValidateTag(XmlNode2 ctx) throws SourceError {
    this.context = ctx;

    // Each extra attribute is read once; a repeated key keeps only its last value.
    Enumeration it = context.extras.elements();

    while (it.hasMoreElements()) {
      NamedAttribute na = (NamedAttribute) it.nextElement();
      String key = na.getName();
      String val = na.getValue();

      // Keys are lowercased first, so attribute names match regardless of case.
      key = key.toLowerCase();

      if (key.equals("item")) {
        itemExpr = new Expression2(val, context);
      } else if (key.startsWith("attr")) {
        attrExpr = new Expression2(val, context);
      } else if (key.equals("code")) {
        codeExpr = new Expression2(val, context);
      } else if (key.startsWith("desc") || key.startsWith("mes")) {
        messageExpr = new Expression2(val, context);
      } else {
        throw new SourceError(
            "rsb:validate", "Unknown attribute " + key + ".", context);
      }
    }

    // At least one of item or attr is required; code and message are optional.
    if (attrExpr == null && itemExpr == null) {
      throw new SourceError(
          "rsb:validate", "Attribute 'item' or 'attr' must be specified for rsb:validate.",
          context);
    }
  }

  /**
   *  Called by the session during profile processing. The listener will push
   *  the current input to the stack and if all assertions are true, this
   *  method simply returns.
   */
  @Override
  public void visit(RequestContext session) throws FunctionException {
    // Flush the input.
    session.flushPending();

    // Push the input on the stack.
    session.setLevel(context.depth);

    // Runs after the input is pushed, so an attr without a dot is checked against the pushed
    // current input.
    checkRequired( this, session );

  } // end visit()

  /**
   *  Validates that an item is available or throws an exception.
   */
  public static void checkRequired(ValidateTag pp, RequestContext session) throws FunctionException {
    // The check fails when no item is found, or when a named attribute is absent or has an empty
    // value.
    boolean satisfied = true;
    String code = "rsb:validate";
    String item = "";
    String attr = "";

    ODataAnnotations odata = null;

    if ( pp.itemExpr != null ) {
      // Look up the named item.
      item = pp.itemExpr.evaluate(session);

      // A missing item leaves odata null, which fails the check below.
      odata = session.findItemSafe(item);
    }

    // Is there an attribute expr?
    if ( pp.attrExpr != null ) {
      attr = pp.attrExpr.evaluate(session);
      // A dotted attr such as "user.name" gives item "user" and attribute "name", and overrides
      // any item expression.
      int x = attr.indexOf('.');
      if (x >= 0) {
        // The part before the dot names the item.
        item = attr.substring(0, x);
        odata = session.findItemSafe(item);
        attr = attr.substring(x + 1);
      } else {
        // With only an undotted attr, the attribute is looked up on the current input; with an
        // item too, it is looked up on that item.
        if ( pp.itemExpr == null )
          odata = session.currentInput();
      }
    }

    // With no attr, the check only requires that the item exists.
    if (satisfied && odata == null) { satisfied = false; }

    if (satisfied && !NameUtils.isEmpty(attr)) {
      if ( satisfied ) {
         // The attribute must be present at least once and its value must be non-empty.
         if ( odata.count(attr) > 0 )
          satisfied = true;
        else
          satisfied = false;
      }
      if ( satisfied )
        satisfied = NameUtils.isEmpty(odata.getValue(attr)) == false;

    }

    // A custom code or message is evaluated only when the check fails.
    if (satisfied == false) {
      if (pp.codeExpr != null) {
        code = pp.codeExpr.evaluate(session);
      }

      String msg = "The ";
      // The default message names the attribute when one was given, otherwise the item.
      if (NameUtils.isEmpty(attr)) {
        msg += item;
      } else {
        msg += attr;
      }

      msg += " setting is required.";

      if (pp.messageExpr != null) {
        msg = pp.messageExpr.evaluate(session);
      }

      // The failure is reported as a SourceError with the chosen code, the message and this tag's
      // context.
      throw new SourceError(code, msg, pp.context);
    }
  } // end checkRequired()

  /**
   *  Sets the variables and verifies the parameters.
   */
  public ValidateTag(String itemExpr, String attrExpr, String codeExpr, String message)
      throws SourceError {
    // Item can be null.
    if (itemExpr != null) {
      // Expressions are built with a null context, and context stays null, so writeCode skips the
      // line info for tags made this way.
      this.itemExpr = new Expression2(itemExpr, null);
    }

    // Attr can be null.
    if (attrExpr != null) {
      this.attrExpr = new Expression2(attrExpr, null);
    }

    // Code can be null.
    if (codeExpr != null) {
      this.codeExpr = new Expression2(codeExpr, null);
    }

    // Message can be null.
    if (message != null) {
      this.messageExpr = new Expression2(message, null);
    }

  } // end ValidateTag()

  /**
   *  Generates code for this tag if the generator supports it.
   */
  @Override
  public void visit(CodeWriter generator) throws FunctionException {
    // Only CodeBuilder generators can emit this tag; any other generator reports it as
    // unsupported.
    if (generator instanceof CodeBuilder) {
      writeCode((CodeBuilder) generator);
    } else { generator.unsupported("rsb:validate"); }
  } // end visit()

  /**
   *  Writes the call that performs the validation.
   */
  private void writeCode(CodeBuilder generator) throws FunctionException {
    if (context != null) {
      generator.appendLineInfo(context).newLine();
    }

    // The emitted call passes the four expressions followed by the session variable.
    generator.append("RSBValidateKeyWord.Exec(");

    generator.appendCall(
            "RSBValidateKeyWord",
            itemExpr, attrExpr, codeExpr, messageExpr).append(", ");

    generator.generateSessionVar().append(")").endLine();

  } // end writeCode()

  protected XmlNode2 context;
  protected Expression2 itemExpr = null;
  protected Expression2 attrExpr = null;
  protected Expression2 codeExpr = null;
  protected Expression2 messageExpr = null;
} // end class ValidateTag
