/*
 * Implements a conditional tag that either runs at request time or writes equivalent source. At
 * run time the condition comes from an 'exp' expression, whose result is kept in a static cache
 * shared by all tags, or else from tests on an item or attribute; when true the child nodes are
 * visited and an optional break or continue is thrown, otherwise the attached else branch is
 * visited. addChild moves an else child out of the element's children into elseBranch, so both
 * visit paths handle it apart from the body. Code generation writes an if block that calls
 * RSBIfKeyWord.Exec with the same settings.
 */
package LanneTro;

import java.util.Enumeration;
import java.util.Hashtable;

public class IfTag implements ProfileVisitor, Generatable
{
   // evaluation results of 'exp' expressions, keyed by the evaluated expression text
   static private final Hashtable<String, Boolean> expressionCache = new Hashtable<>();
   // the text this tag added to the cache last; each tag keeps only that one
   private String lastCachedExp;

   protected Expression2 attribute;
   /**
    * Operator names are matched in lower case; the element constructor lowercases them, while the
    * string constructor stores them as given. When no operator is set, notnull applies.
    */
   protected String operator = "notnull", action;
   protected Expression2 value;
   protected Expression2 item, expression;
   protected ProfileVisitor elseBranch;
   protected XmlNode2 element;

   public IfTag() {
   }

   /**
    * Reads the tag's attributes by name, ignoring case; any other name throws, and at least one of
    * 'attr' or 'exp' is required. A repeated name keeps the value read last.
    */
   public IfTag(XmlNode2 context) throws SourceError
   {
      item = attribute = value = expression = null;
      element = context;
      elseBranch = null;

      Attribute4 attrData;
      String name, value;
      for(Enumeration en = element.extras.elements(); en.hasMoreElements(); ) {
         attrData = (Attribute4) en.nextElement();
         name = attrData.getName();
         value = attrData.getValue();

         if (name.equalsIgnoreCase("attr"))
            this.attribute = new Expression2(value, element);
         else if (name.equalsIgnoreCase("value"))
            this.value = new Expression2(value, element);
         else if (name.equalsIgnoreCase("action"))
            action = value;
         else if (name.equalsIgnoreCase("item"))
            this.item = new Expression2(value, element);
         else if (name.equalsIgnoreCase("operator"))
            operator = value.toLowerCase();
         else if (name.equalsIgnoreCase("exp"))
            this.expression = new Expression2(value, element);
         else {
            throw new RsbCompileException("rsb:if", "Unknown attribute " + name + ".", element);
         }
      }

      if (attribute == null && expression == null)
         throw new RsbCompileException("rsb:if", "Attribute 'attr' or 'exp' must be specified for rsb:if.", element);
   }

   /**
    * Equality operators compare strings exactly or ignoring case. lessthan and greaterthan compare
    * as doubles when both strings parse and fall back to string order when either does not, so
    * "10" against "9" is numeric, but "10a" against "9" is lexicographic and counts as less. Any
    * other operator returns false.
    */
   private boolean compare(String currentValue, String expectedValue)
   {
      boolean result = false;

      if(operator.equals("equals"))
         return currentValue.equals(expectedValue);
      if(operator.equals("equalsignorecase"))
         return currentValue.equalsIgnoreCase(expectedValue);

      if(operator.equals("notequals"))
         return !currentValue.equals(expectedValue);

      try
      {
         double currentDouble = Double.parseDouble(currentValue);
         double expectedDouble = Double.parseDouble(expectedValue);

         if(operator.equals("lessthan"))
         {
            if(currentDouble < expectedDouble)
               return true;
         }
         else if(operator.equals("greaterthan"))
         {
            if(currentDouble > expectedDouble)
               return true;
         }
      }
      catch (Exception ex)
      {
         if(operator.equals("lessthan"))
         {
            if(currentValue.compareTo(expectedValue) < 0)
               return true;
         }
         else if(operator.equals("greaterthan"))
         {
            if(currentValue.compareTo(expectedValue) > 0)
               return true;
         }
      }
      return result;
   }

   @Override
   public void visit(RequestContext context) throws FunctionException
   {
      context.flushPending();
      context.setLevel(element.depth);
      // Children are visited in order, and nodes without a visitor are skipped; the break or
      // continue exception is thrown only after all children have run and only when the condition
      // held.
      if (this.isTrue(context)) {
         ProfileVisitor currNode;
         for (Enumeration en = element.getChildren().elements(); en.hasMoreElements(); ) {
            currNode = (ProfileVisitor) ((XmlNode2) en.nextElement()).userData;
            if (currNode != null)
               currNode.visit(context);
         }
         if(action != null) {
            if(action.equalsIgnoreCase("break"))
               throw new BreakOutsideScopeException(element);
            else if(action.equalsIgnoreCase("continue"))
               throw new ContinueException(element);
         }
      }
      else if (elseBranch != null) {
         elseBranch.visit(context);
      }
   }

   protected boolean isTrue(RequestContext context) throws FunctionException {
      return evaluateCondition(this, context);
   }

   /**
    * An 'exp' expression, when present, decides alone; item, attribute, operator and value are
    * used only without it.
    */
   public static boolean evaluateCondition(IfTag tag, RequestContext context) throws FunctionException {
      boolean result = false;
      if(tag.expression != null) {
         // The cache is keyed on the evaluated text, so an expression whose substituted text stays
         // the same is parsed and evaluated only once while it stays cached.
         String expStr = tag.expression.evaluate(context);
         if(expressionCache.containsKey(expStr))
            result = expressionCache.get(expStr);
         else {
            ExpressionEvaluator eval;
            String evalResult;
            try {
               // The expanded text is parsed and evaluated without a context, and the outcome is
               // read as a boolean; text that parseBoolean rejects counts as true when it is
               // non-empty.
               eval = ExpressionEvaluator.parse(expStr, 1);
               try {
                  evalResult = eval.evaluate(null);
                  try {
                     result = FunctionUtil.parseBoolean(evalResult, false);
                  } catch (WrappedException2 ex) {
                     result = !FunctionUtil.isNullOrEmpty(evalResult);
                  }
               } catch (EvalException ex) {
                  throw new RsbCompileException("rsb:if", "Failed to eval expression: " + expStr + ". Error: " + FunctionUtil.errorMessage(ex), tag.element);
               }
               // When a tag's text changes, say from "x>1" to "x>2", its old entry goes before the
               // new one is stored; since entries are keyed only by text, another tag with the
               // same old text loses its cached result too and parses it again next time.
               String previous = tag.lastCachedExp;
               if((previous != null) && !previous.equals(expStr))
                  expressionCache.remove(previous);
               tag.lastCachedExp = expStr;
               expressionCache.put(expStr, result);
            } catch (EvalException ex) {
               throw new RsbCompileException("rsb:if", "Cannot parse expression: " + expStr + ". Error: " + FunctionUtil.errorMessage(ex), tag.element);
            }
         }
      }
      else {
         ODataAnnotations attrData = null;
         String currentAttribute = null;

         if(tag.item != null)
            attrData = context.findItemSafe(tag.item.evaluate(context));
         // The evaluated attribute is split at its first dot into item name and attribute name,
         // overriding any 'item', so "order.total" looks up item "order" and attribute "total";
         // without a dot the item comes from 'item', or else from the current input.
         if(tag.attribute != null)
         {
            int pos;
            if((pos = tag.attribute.evaluate(context).indexOf('.')) != -1)
            {
               attrData = context.findItemSafe(tag.attribute.evaluate(context).substring(0, pos));
               currentAttribute = tag.attribute.evaluate(context).substring(pos + 1);
            }
            else
            {
               currentAttribute = tag.attribute.evaluate(context);
               if(tag.item == null)
                  attrData = context.currentInput();
            }
         }

         // A missing item is an error only for operators other than null, notnull and hasvalue;
         // null is then true and the other two false.
         if(attrData == null)
         {
            if(tag.operator.equals("null"))
               result = true;
            else if(tag.operator.equals("hasvalue"))
               result = false;
            else if(tag.operator.equals("notnull"))
               result = false;
            else
            {
               String objectDesc = "";
               if(tag.item != null)
                  objectDesc = "Item " + tag.item.evaluate(context);
               else if(tag.attribute != null)
                  objectDesc = "Attribute " + tag.attribute.evaluate(context);
               throw new RsbCompileException("rsb:if", objectDesc + " does not exist, only null and notnull operators can be evaluated.", tag.element);
            }
         }
         else if(currentAttribute != null)
         {
            Object attribute = null;
            int count = attrData.getAttributeCount(currentAttribute);
            String expectedValue = tag.value != null ? tag.value.evaluate(context) : null;
            // When the attribute has values and a value to compare was given, compare decides even
            // for null, notnull and hasvalue, which it does not handle, so these yield false in
            // that case.
            if(count > 0 && expectedValue != null)
               result = tag.compare(attrData.getValue(currentAttribute), expectedValue);
            else if(tag.operator.equals("null"))
            {
               if(count == 0)
                  result = true;
               else
                  result = false;
            }
            else if(tag.operator.equals("notnull"))
            {
               if(count > 0)
                  result = true;
               else
                  result = false;
            }
            else if(tag.operator.equals("hasvalue"))
            {
               String value = attrData.getValue(currentAttribute);
               if(value != null && !value.equals(""))
                  result = true;
            }
            else
            {
               // The remaining cases are comparison operators with no attribute values or no
               // expected value, and every one of them throws.
               if(count > 1)
                  throw new RsbCompileException("rsb:if", "The attribute '" + currentAttribute + "' has more than one value. It cannot be compared with a single value.", tag.element);
               else if(attribute == null)
                  throw new RsbCompileException("rsb:if", "The attribute '" + currentAttribute + "' does not exist.", tag.element);
               else
                  throw new RsbCompileException("rsb:if", "The value '" + tag.value + "' against which the attribute '" + currentAttribute + "' was being compared evaluates to null.", tag.element);
            }
         }
         else
         {
            // With an item but no attribute name, only existence can be tested.
            if(tag.operator.equals("notnull"))
               result = true;
            else if(tag.operator.equals("null"))
               result = false;
            else
               throw new RsbCompileException("rsb:if", "Only null and notnull operators can be evaluated on items, attribute must be specifed for other operators.", tag.element);
         }
      }
      return result;
   }

   @Override
   public void addChild(XmlNode2 appendedNode)
   {
      // Only an else child is taken: it is removed from the element's children, so the body loops
      // never visit it, and stored as elseBranch; a later else replaces an earlier one.
      if(!(appendedNode.userData instanceof ElseElement))
         return;
      element.removeChild(appendedNode);
      elseBranch = (ElseElement)appendedNode.userData;
   }

   /**
    * Builds a tag without a source element: given strings become expressions with no element,
    * nulls keep the defaults, and nothing checks that 'attr' or 'exp' is present.
    */
   public IfTag(String item, String attribute, String operator, String value, String expression, String action) throws SourceError {
      if(item != null)
         this.item = new Expression2(item, null);
      if(attribute != null)
         this.attribute = new Expression2(attribute, null);
      if(operator != null)
         this.operator = operator;
      if(value != null)
         this.value = new Expression2(value, null);
      if(expression != null)
         this.expression = new Expression2(expression, null);
      if(action != null)
         this.action = action;
   }

   @Override
   public void visit(CodeWriter context) throws FunctionException {
      // Only a CodeBuilder can receive source; any other writer is told the tag is unsupported.
      if(context instanceof CodeBuilder)
         writeSource((CodeBuilder) context);
      else
         context.unsupported("rsb:if");
   }

   private void writeSource(CodeBuilder context) throws FunctionException
   {
      ProfileVisitor node;

      if(element != null)
         context.writeLocation(element).newLine();
      // The header opens a brace and indents; the else part unindents to write "} else {" and
      // indents again, and the last step unindents and closes, so the emitted braces match whether
      // or not an else exists.
      writeHeader(context);

      for (Enumeration en = element.getChildren().elements(); en.hasMoreElements(); ) {
         node = (ProfileVisitor) ((XmlNode2) en.nextElement()).userData;
         if (node != null)
            node.visit(context);
      }

      // Break and continue become thrown statements after the body, matching the run-time order.
      if(action != null) {
         if(action.equalsIgnoreCase("break"))
            context.declareVariable("throw new RSBBreakException(null)").endStatement();
         else if(action.equalsIgnoreCase("continue"))
            context.declareVariable("throw new RSBContinueException(null)").endStatement();
      }

      if(elseBranch != null)
      {
         context.unindent().append("} else {").newLine().indent();
         elseBranch.visit(context);
      }

      context.unindent().append("}").newLine();
   }

   protected void writeHeader(CodeBuilder context) throws FunctionException {
      // Writes "if (RSBIfKeyWord.Exec(", then the call built from all six settings, then the
      // context argument and "{", and indents the body.
      context.declareVariable("if (RSBIfKeyWord.Exec(");
      context.appendCall("RSBIfKeyWord", item, attribute, operator, value, expression, action).append(", ");
      context.appendContext().append(")) {").newLine().indent();
   }

}
