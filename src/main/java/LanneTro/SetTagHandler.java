/*
 * Turns an XML element's text into name/value assignments, then either executes them against a
 * request context or writes them through a code writer. The constructor takes only the item and ns
 * attributes from the node. Both visit methods parse the text again on every call. The context
 * visit calls flushPending and sets the level to the node's depth before running the assignments
 * in order.
 */
package LanneTro;

import java.util.Enumeration;
import java.util.Vector;

public class SetTagHandler implements ProfileVisitor {
   private String item;
   private String ns;
   private String code;
   private XmlNode2 node;

   /**
    * Any attribute other than item or ns throws a SourceError; when an attribute repeats, its last
    * value wins.
    */
   public SetTagHandler(XmlNode2 node) throws SourceError {
      this.node = node;
      String item = null;
      String code = null;
      code = this.node.getText();
      String ns = null;
      int count = 0;
      Enumeration attributes = this.node.extras.elements();

      while(true) {
         while(attributes.hasMoreElements()) {
            NamedAttribute attribute = (NamedAttribute)attributes.nextElement();
            String name = attribute.getName();
            String value = attribute.getValue();
            if (name.equals("item")) {
               item = value;
            } else {
               if (!name.equals("ns")) {
                  throw new SourceError("rsb:setm", "Unknown attribute \"" + name + "\".", this.node);
               }

               ns = value;
            }

            ++count;
         }

         this.init(item, code, ns);
         return;
      }
   }

   private void init(String item, String code, String ns) throws SourceError {
      this.item = item;
      this.code = code;
      this.ns = ns;
   }

   @Override
   public void visit(RequestContext context) throws FunctionException {
      context.flushPending();
      context.setLevel(this.node.depth);
      execute(this, context);
   }

   public static void execute(SetTagHandler setTag, RequestContext context) throws FunctionException {
      // Parse errors escape this method unwrapped, because parsing runs outside the try; only
      // failures while executing an element are reported together with the full set code.
      Vector actions = parseAssignments(setTag);

      try {
         for(int i = 0; i < actions.size(); ++i) {
            BaseCipherElement.execute((BaseCipherElement)actions.get(i), context);
         }

      } catch (FunctionException e) {
         throw new SourceError("rsb:setm", "Failed to execute set code: \"" + setTag.code + "\". Error: " + StringUtil.errorMessage(e), setTag.node);
      }
   }

   // Parses "name = value" lines; values may be quoted or span lines between ''' markers
   private static Vector parseAssignments(SetTagHandler setTag) throws FunctionException {
      Vector setActions = new Vector();
      String lineFeed = "\n";
      String[] lines = StringUtil.split(setTag.code, lineFeed);
      if (lines != null) {
         for(int i = 0; i < lines.length; ++i) {
            String line = lines[i];
            if (!StringUtil.isBlank(line)) {
               int ix;
               // A line with no '=' or with '=' first is rejected. Only the first '=' splits the
               // line, so "a=b=c" gives the name "a" and the value "b=c".
               if ((ix = line.indexOf(61)) <= 0) {
                  throw new SourceError("rsb:setm", "Invalid set code: \"" + line + "\".", setTag.node);
               }

               String name = line.substring(0, ix).trim();
               String value = line.substring(ix + 1).trim();
               // Later lines are appended with "\n" until one ends in '''. The lines "v = '''one"
               // and "two'''" give "one\ntwo". The outer loop skips the lines consumed here, and a
               // value that is never closed keeps all text up to the last line.
               if (value.startsWith("'''")) {
                  for(value = value.substring(3); !value.endsWith("'''") && i < lines.length - 1; value = value + lines[i]) {
                     ++i;
                     value = value + lineFeed;
                  }

                  if (value.endsWith("'''")) {
                     value = value.substring(0, value.length() - 3);
                  }
               } else if (value.startsWith("\"")) {
                  value = value.substring(1);
                  if (value.endsWith("\"")) {
                     value = value.substring(0, value.length() - 1);
                  }
               }

               setActions.add(new BaseCipherElement(setTag.item, name, value, setTag.ns, null));
            }
         }
      }

      return setActions;
   }

   @Override
   public void visit(CodeWriter writer) throws FunctionException {
      writer.appendExpression(this.node).newline();
      Vector setActions = parseAssignments(this);

      for(int i = 0; i < setActions.size(); ++i) {
         ((BaseCipherElement)setActions.get(i)).write(writer);
      }

   }
}
