package GardeZa;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <code>IfDirective</code> implements directive for IF key word. This IF key word evaluates
 * given conditional expression and if the result is <code>true</code>, executes sub-nodes of this
 * tag. Otherwise the else branch, if set, is executed.
 */

public class IfDirective implements CallStep, CipherCallback {

  /**
   * Results of parsed 'exp' expressions are shared by all directives and keyed by the evaluated
   * expression text, so the same text yields the first result computed for it while it stays
   * cached. Each directive keeps only the last text it added.
   */
  private static final Hashtable<String, Boolean> conditionCache = new Hashtable<>();

  private String lastCachedExpr;

  protected Expression attr;
  protected Expression item;
  /**
   * With no 'operator' attribute the condition is true when the item or attribute exists.
   */
  protected String operator = "notnull";
  protected Expression value;
  protected Expression exp;
  protected String action;
  protected CipherCallback elseBranch;
  protected Element element;

  public IfDirective() {
  }

  /**
   * Constructor, initializes an <code>IfDirective</code> object based on the specified {@link Element}
   * representing this IF instruction in the template.
   *
   * @param e <code>Element</code> corresponding to rsb:if element in template
   */
  public IfDirective(Element e) throws LocatedException {
    this.element = e;
    elseBranch = null;
    // The counter is incremented per attribute but never read.
    int i = 0;
    Enumeration k = e.attributes.elements();
    while (k.hasMoreElements()) {
      XmlAttribute a = (XmlAttribute)k.nextElement();
      String name = a.getLocalName();
      String value = a.getValue();

      // Attribute names match case-insensitively; any name outside this list aborts construction
      // with a located error.
      if (name.equalsIgnoreCase("attr"))
        this.attr = new Expression(value, e);
      else if (name.equalsIgnoreCase("value"))
        this.value = new Expression(value, e);
      else if (name.equalsIgnoreCase("action"))
        this.action = value;
      else if (name.equalsIgnoreCase("item"))
        this.item = new Expression(value, e);
      else if (name.equalsIgnoreCase("operator"))
        this.operator = value.toLowerCase();
      else if (name.equalsIgnoreCase("exp"))
        this.exp = new Expression(value, e);
      else
        throw new LocatedException("rsb:if", "Unknown attribute " + name + ".", e);

      ++i;
    }

    // At least one of 'attr' or 'exp' must be present; 'item' alone is rejected at construction.
    if ((this.attr == null) && (this.exp == null))
      throw new LocatedException("rsb:if", "Attribute 'attr' or 'exp' must be specified for rsb:if.", e);
  }

  /**
   * Constructor, creates and initializes instance of <code>IfDirective</code> based on the specified
   * properties.
   *
   * @param item name of the item which should be evaluated
   * @param attr name of the attribute which should be evaluated
   * @param operator operator which should be used for evaluation
   * @param value value which should be for comparing with the evaluated value
   * @param exp expression which should be evaluated instead of an attribute
   * @param action action to be performed if the condition evaluates to true
   */
  public IfDirective(String item, String attr, String operator, String value, String exp, String action)  throws LocatedException {
    // This constructor leaves 'element' null and does not require 'attr' or 'exp'.
    if (item != null) this.item = new Expression(item, null);
    if (attr != null) this.attr = new Expression(attr, null);
    if (operator != null) this.operator = operator;
    if (value != null) this.value = new Expression(value, null);
    if (exp != null) this.exp = new Expression(exp, null);
    if (action != null) this.action = action;
  }

  /**
   * This method is used to make comparison of two strings based on set operator.
   *
   * @param v     first string, its value is determined during condition evaluation
   * @param value second string, its value is set before condition evaluation
   */
  private boolean compare(String v, String value) {
    boolean conditionMet = false;

    // Use string comparison?
    if (operator.equals("equals")) return v.equals(value);
    else if (operator.equals("equalsignorecase")) return v.equalsIgnoreCase(value);
    else if (operator.equals("notequals")) return !v.equals(value);

    // When both operands parse as doubles, "9" lessthan "10" is true; if either fails, the string
    // comparison makes "9" lessthan "10" false.
    try {
      // try to use number comparison in case of error use string.
      double v1 = Double.parseDouble(v);
      double v2 = Double.parseDouble(value);

      if (operator.equals("lessthan")) {if (v1 < v2) conditionMet = true;}
      else if (operator.equals("greaterthan")) {if (v1 > v2) conditionMet = true;}
    }
    catch (Exception e) {
      // Compare as strings
      if (operator.equals("lessthan")) {if (v.compareTo(value) < 0) conditionMet = true;}
      else if (operator.equals("greaterthan")) {if (v.compareTo(value) > 0) conditionMet = true;}
    }
    // Operators not listed here, such as "null" or "notnull", yield false.
    return conditionMet;
  }

  /**
   * Entry point for execution of if directive. If the condition is met, the sub-nodes of this
   * directive are executed; otherwise the else branch, if set, is executed.
   *
   * @param cx object holding reference to runtime data
   */
  @Override
  public void execute(RequestContext cx) throws ApiException2 {
    // The location is set before evaluation so errors raised during evaluation report this
    // element.
    cx.reset();
    cx.setLocation(element.lineNumber);

    if (evaluate(cx)) {
      Enumeration p = element.getChildren().elements();
      CipherCallback pel;

      while (p.hasMoreElements()) {
        pel = ((Element)p.nextElement()).handler;
        if (pel != null) pel.execute(cx);
      }
      // Break and continue are raised only after all children have run, and only when the
      // condition holds.
      if ((action != null) && (action.equalsIgnoreCase("break")))
        throw new BreakOutsideBlockException(element);
      else if ((action != null) && (action.equalsIgnoreCase("continue")))
        throw new ContinueException(element);
    }
    else {
      if (elseBranch != null)
        elseBranch.execute(cx);
    }
  }

  protected boolean evaluate(RequestContext context) throws ApiException2 {
    return evaluateCondition(this, context);
  }

  public static boolean evaluateCondition(IfDirective directive, RequestContext cx) throws ApiException2 {
    RsbItem i = null;
    boolean conditionMet = false;

    if (directive.exp == null) {
      String attrName = null;

      if (directive.item != null)
        i = cx.getItem(directive.item.evaluate(cx));

      if (directive.attr != null) {
        int dot;
        // The attribute expression is evaluated again on each use below, so it should give the
        // same text every time. For "order.total" the item is "order" and the attribute is
        // "total".
        if ((dot = directive.attr.evaluate(cx).indexOf('.')) != -1) {
          i = cx.getItem(directive.attr.evaluate(cx).substring(0, dot));
          attrName = directive.attr.evaluate(cx).substring(dot + 1);
        }
        else {
          attrName = directive.attr.evaluate(cx);
          // An undotted attribute with no 'item' is looked up on the current item.
          if (directive.item == null)
            i = cx.getCurrentItem();
        }
      }
      // A missing item allows only null and notnull; hasvalue is false, and notnull stays false
      // because conditionMet starts false.
      if (i == null) {
        if (directive.operator.equals("null"))
          conditionMet = true;
        else if (directive.operator.equals("hasvalue"))
          conditionMet = false; // default
        else if (!directive.operator.equals("notnull")) {
          String msg = "";
          if (directive.item != null)
            msg = "Item " + directive.item.evaluate(cx);
          else if (directive.attr != null)
            msg = "Attribute " + directive.attr.evaluate(cx);

          throw new LocatedException("rsb:if",
            msg + " does not exist, only null and notnull operators can be evaluated.",
            directive.element);
        }
      }
      else if (attrName != null) {
        int valueCount;
        String v = null;

        //get operands and operator
        valueCount = i.getAttributeCount(attrName);
        String value = directive.value != null ? directive.value.evaluate(cx) : null;

        // if the attribute has a value and a value to compare with is given, compare them
        if ((valueCount > 0) && (value != null)) {
          v = i.getAttribute(attrName);
          conditionMet = directive.compare(v, value);
        }
        else {
          // otherwise the result depends on the operator only
          if (directive.operator.equals("null")) {
            if (valueCount == 0)
              conditionMet = true;
          }
          else if (directive.operator.equals("notnull")) {
            if (valueCount > 0)
              conditionMet = true;
          }
          else if (directive.operator.equals("hasvalue")) {
            v = i.getAttribute(attrName);
            if ((v != null) && (!v.equals("")))
              conditionMet = true;
          }
          else {
            // Reached for a comparison operator when the attribute is missing or there is no value
            // to compare with. v is always null here, so the "does not exist" error is raised
            // unless there are several values.
            if (valueCount > 1) {
              throw new LocatedException("rsb:if", "The attribute '" + attrName + "' has more than one value. It cannot be compared with a single value.", directive.element);
            }

            if (v == null) {
              throw new LocatedException("rsb:if", "The attribute '" + attrName + "' does not exist.", directive.element);
            }

            throw new LocatedException("rsb:if", "The value '" + directive.value + "' against which the attribute '" + attrName + "' was being compared evaluates to null.", directive.element);

          }
        }
      }
      else {
        // An item with no attribute supports only the existence checks.
        if (directive.operator.equals("notnull"))
          conditionMet = true;
        else if (!directive.operator.equals("null")) {
          throw new LocatedException("rsb:if",
            "Only null and notnull operators can be evaluated on items, attribute must be specifed for other operators.",
            directive.element);
        }
      }
    }
    else {
      String expr = directive.exp.evaluate(cx);
      // A cache hit skips parsing, so a later parse error or value change for the same text is
      // never seen.
      if (conditionCache.containsKey(expr)) {
        conditionMet = conditionCache.get(expr);
      }
      else {
        try {
          Expression2 ex = Expression2.parse(expr, 1);
          String v = null;

          try {
            // The expression is evaluated with a null context, so it cannot read request data.
            v = ex.evaluate(null);

            try {
              // Text that is not a boolean counts as true when it is non-empty.
              conditionMet = StringUtil2.parseBoolOr(v, false);
            }
            catch(ApiException2 e) {
              conditionMet = !StringUtil.isEmpty(v);
            }
          }
          catch (CodedException e) {
            throw new LocatedException("rsb:if", "Failed to eval expression: " + expr + ". Error: " + StringUtil.errorMessage(e), directive.element);
          }
          String previous = directive.lastCachedExpr;
          if ((previous != null) && !previous.equals(expr))
            conditionCache.remove(previous);
          directive.lastCachedExpr = expr;
          conditionCache.put(expr, conditionMet);
        }
        catch (CodedException err) {
          throw new LocatedException("rsb:if", "Cannot parse expression: " + expr + ". Error: " + StringUtil.errorMessage(err), directive.element);
        }
      }
    }

    return conditionMet;
  }

  /**
   * Assigns else branch of this if directive.
   */
  @Override
  public void registerChild(Element els) {
    // The else element is detached from the children so it does not run as part of the true
    // branch.
    if (els.handler instanceof ElseBlock) {
      element.removeChild(els);
      elseBranch = (ElseBlock)els.handler;
    }
  }

  /**
   * The main encoding method of this directive.
   *
   * @param v object representing a visitor in tree structure pattern
   */
  @Override
  public void generate(Visitor2 v) throws ApiException2 {
    if (v instanceof CodeWriter)
      generateCode((CodeWriter)v);
    else
      v.unsupported("rsb:if");
  }

  private void generateCode(CodeWriter w) throws ApiException2 {
    // element is dereferenced just below regardless of this null check.
    if (element != null) w.markSource(element).newLine();

    // Write IF header
    writeIfHeader(w);

    CipherCallback pel;
    Enumeration p = element.getChildren().elements();
    while (p.hasMoreElements()) {
      pel = ((Element)p.nextElement()).handler;
      if (pel != null) pel.accept(w);
    }

    // Write break/continue action
    if ((action != null) && (action.equalsIgnoreCase("break")))
      w.write("throw new RSBBreakException(null)").endStatement();
    else if ((action != null) && (action.equalsIgnoreCase("continue")))
      w.write("throw new RSBContinueException(null)").endStatement();

    // The else block is emitted inside the same brace pair, after the break or continue throw of
    // the true branch.
    if (elseBranch != null) { w.outdent().write("} else {").newLine().indent(); elseBranch.accept(w); }
    w.outdent().write("}").newLine();
  }

  protected void writeIfHeader(CodeWriter w) throws ApiException2 {
    w.write("if (RSBIfKeyWord.Exec(");
    w.writeInstance("RSBIfKeyWord", item, attr, operator, value, exp, action).write(", ");
    w.writeContextName().write(")) {").newLine().indent();
  }
}
