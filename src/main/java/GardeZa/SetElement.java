package GardeZa;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements the setm element.
 */
public class SetElement implements CipherCallback {
   private String item, code, namespace;
   private Element element;

   /**
    * Constructs an instace of the set-element class.
    */
   public SetElement(Element element) throws LocatedException {
      this.element = element;

      // Parse attributes.
      String item = null;
      // The element's text holds the set codes, one "name = value" assignment per line.
      String code = element.getText();
      String namespace = null;
      int itemsFound = 0;
      Enumeration attrEnumeration = element.attributes.elements();
      while (attrEnumeration.hasMoreElements()) {
         XmlAttribute attr = (XmlAttribute) attrEnumeration.nextElement();
         String attrName = attr.getName();
         String attrValue = attr.getValue();
         // Only "item" and "ns" are accepted; any other attribute name aborts construction with a
         // parse error.
         if (attrName.equals("item")) {
            item = attrValue;
         } else if (attrName.equals("ns")) {
            namespace = attrValue;
         } else {
            throw new LocatedException("rsb:setm",
               "Unknown attribute \"" + attrName + "\".", element);
         }
         itemsFound++;
      }

      // Assign attributes.
      setFields(item, code, namespace);
   }

   /**
    * Assigns instance variables.
    *
    * @param item The attribute item.
    * @param code The attribute code.
    * @param namespace The namespace of the attribute nodes.
    */
   private void setFields(String item, String code, String namespace)
      throws LocatedException {
      this.item = item;
      this.code = code;
      this.namespace = namespace;
   }

   /**
    * Executes the codes of this element in the given context.
    *
    * @param context The execution context.
    */
   @Override
   public void execute(RequestContext context) throws ApiException2 {
      context.startStatement();
      context.setLocation(element.lineNumber);
      SetElement.executeAll(this, context);
   }

   /**
    * Executes all codes in a set element.
    *
    * @param setElement The SetElement to execute.
    * @param context The execution context.
    */
   public static void executeAll(SetElement setElement,
      RequestContext context) throws ApiException2 {
      // Codes are parsed again on every write, so a malformed line fails at execution time rather
      // than at construction.
      Vector codes = SetElement.parseCodes(setElement);
      try {
         for (int k = 0; k < codes.size(); ++k) {
            AssignmentCode.execute((AssignmentCode) codes.get(k), context);
         }
      } catch (ApiException2 se) {
         // Any failure while executing a line is rethrown with the whole code text and this
         // element attached.
         throw new LocatedException("rsb:setm", "Failed to execute set code: " +
            '"' + setElement.code + '"' + ". Error: " + StringUtil.errorMessage(se),
               setElement.element);
      }
   }

   /** Helper method for parsing set codes. */
   private static Vector parseCodes(SetElement setElement)
         throws ApiException2 {

      Vector codes = new Vector();
      String newLine = "\n";
      String codesString = setElement.code;
      String[] lines = StringUtil.split(codesString, newLine);
      // A null split result is treated like an empty body and yields no assignments.
      if (lines == null) {
         return codes;
      }
      for (int k = 0; k < lines.length; ++k) { // for each line of code.

         // Parse line of rhs codes: "name = code"
         String line = lines[k];
         if (StringUtil.isBlank(line)) { // if empty
            continue;
         }
         int ai = line.indexOf('=');
         // A line whose first character is '=' has an empty name and is rejected along with lines
         // that have no '='.
         if (ai <= 0) {
            throw new LocatedException("rsb:setm",
               "Invalid set code: " + '"' + line + '"' + ".",
               setElement.element);
         }
         // Only the first '=' splits the line, so "a = b = c" assigns "b = c" to "a".
         String name = line.substring(0, ai).trim();
         String value = line.substring(ai + 1).trim();
         if (value.startsWith("'''")) { // Parse "'''text'''" syntax.
            value = value.substring(3);
            // A '''-opened value absorbs following lines until one ends with ''', joined with
            // newlines; the outer loop then resumes after the consumed lines.
            while (!value.endsWith("'''") && k < lines.length - 1) {
               value = value + newLine + lines[++k];
            }
            // If the input runs out before a closing ''' the value keeps everything read so far,
            // without an error.
            if (value.endsWith("'''")) {
               value = value.substring(0, value.length() - 3);
            }
         } else if (value.startsWith("\"")) { // Parse "quoted" syntax.
            // A value with only an opening double quote keeps the rest of the text unchanged.
            value = value.substring(1);
            if (value.endsWith("\"")) {
               value = value.substring(0, value.length() - 1);
            }
         }

         // Create assignment code.
         AssignmentCode ac =
               new AssignmentCode(setElement.item, name, value,
                  setElement.namespace, null);
         codes.add(ac);
      }
      return codes;
   }

   /**
    * Accept a source tree visitor.
    *
    * @param visitor The visitor of a source tree.
    */
   @Override
   public void generate(Visitor2 visitor) throws ApiException2 {
      // The element itself is visited before the assignments parsed from its text.
      visitor.visit(element).end();

      // Accept visitor.
      Vector codes = SetElement.parseCodes(this);
      for (int k = 0; k < codes.size(); ++k) {
         ((AssignmentCode) codes.get(k)).accept(visitor);
      }
   }

}
