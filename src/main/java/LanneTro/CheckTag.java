package LanneTro;

import java.util.Enumeration;

/**
 * Tag rsb:check: checks whether an attribute, or the value of an expression, is set.
 * <p>
 * Accepted attributes: attr, item, action and value; exactly one of attr and value is required.
 */
public class CheckTag extends IfTag
{
   // The operand given by 'value'.
   private Expression2 valueAttr = null;

   public CheckTag(XmlNode2 root) throws SourceError
   {
      element = root;
      elseBranch = null;

      Attribute4 attrData;
      String name, value;
      // Any attribute other than attr, item, action or value aborts construction.
      for (Enumeration en = element.extras.elements(); en.hasMoreElements(); ) {
         attrData = (Attribute4) en.nextElement();
         name = attrData.getName();
         value = attrData.getValue();

         if (name.equalsIgnoreCase("attr"))
            this.attribute = new Expression2(value, element);
         else if (name.equalsIgnoreCase("item"))
            this.item = new Expression2(value, element);
         else if (name.equalsIgnoreCase("action"))
            action = value;
         else if (name.equalsIgnoreCase("value"))
            this.valueAttr = new Expression2(value, element);
         else
            throw new RsbCompileException("rsb:check", "Unknown attribute " + name + ".", element);
      }
      // The operator is always "hasvalue": a check with 'attr' tests for a non-empty value.
      operator = "hasvalue";

      // Exactly one of 'attr' and 'value' is allowed; neither or both is a construction error.
      if (attribute == null && valueAttr == null)
         throw new RsbCompileException("rsb:check", "Attribute 'attr' or 'value' must be specified for rsb:check.", element);
      else if (valueAttr != null && attribute != null)
         throw new RsbCompileException("rsb:check", "If 'value' is specified 'attr' may not be specfied in rsb:check.", element);
   }

   @Override
   protected boolean isTrue(RequestContext context) throws FunctionException {
      return evaluateCheck(this, context);
   }

   /**
    * Without 'value' the check is the attribute condition of rsb:if; with 'value' the evaluated
    * text is the operand: null, "" and "false" in any case count as unset, any other text as set.
    */
   public static boolean evaluateCheck(CheckTag check, RequestContext context) throws FunctionException {
      if (check.valueAttr == null)
         return IfTag.evaluateCondition(check, context);

      String s = check.valueAttr.evaluate(context);
      return (s != null && !s.equals("") && !s.equalsIgnoreCase("false"));
   }

   @Override
   protected void writeHeader(CodeBuilder context) throws FunctionException {
      // Opens an if block that the caller closes; the arguments follow the order the called
      // keyword expects.
      context.declareVariable("if (RSBCheckKeyWord.Exec(");
      context.appendCall("RSBCheckKeyWord", item, attribute, operator, value, action, valueAttr).append(", ");
      context.appendContext().append(")) {").newLine().indent();
   }
}
