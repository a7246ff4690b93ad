/*
 * Implements the rsb:map keyword, which copies attribute values from an input item to an output
 * item under new names. An instance built from a node reads its from/in, to/out and map
 * expressions from the element's attributes. At run time, visit resolves both items, parses the
 * map text into pairs cached in mappings, and copies each value into numbered name#i attributes. A
 * code-writing visit instead emits an RSBMapKeyWord.Exec call with the same three expressions.
 */
package LanneTro;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MapAction implements ProfileVisitor {
    private Expression2 fromExpr;
    private Expression2 toExpr;
    private Expression2 mapExpr;
    /**
     * Pairs parsed from the map text: each key is an output name, and its value is the input name
     * it copies from.
     */
    Hashtable mappings = null;
    /**
     * Holds the last evaluated map text; once it is set, the map is parsed again only when mapExpr
     * reports formatters.
     */
    String mapText = null;
    private XmlNode2 element;

    /**
     * Each attribute must be one of the known names, and a name starting with "in" or "out" counts
     * as from or to. A repeated attribute overwrites the earlier one, and all three expressions
     * are required, otherwise SourceError is thrown.
     */
    public MapAction(XmlNode2 node) throws SourceError {
        element = node;
        int x = 0;
        Enumeration attributes = element.extras.elements();
        while (attributes.hasMoreElements()) {
            NamedAttribute attribute = (NamedAttribute) attributes.nextElement();

            String name = attribute.getName();
            String value = attribute.getValue();

            if (name.equals("from") || name.startsWith("in"))
                fromExpr = new Expression2(value, element);
            else if (name.equals("to") || name.startsWith("out"))
                toExpr = new Expression2(value, element);
            else if (name.equals("map"))
                mapExpr = new Expression2(value, element);
            else {
                throw new SourceError("rsb:map", "Unknown attribute \"" + name + "\".", element);
            }
            x++;
        }

        if (fromExpr == null || toExpr == null || mapExpr == null) {
            throw new SourceError("rsb:map", "The \"from\", \"to\" and \"map\" attributes must be specified.", element);
        }
    }

    // Copies every value of an attribute into indexed attributes name#1, name#2, ...
    private static void copyIndexed(String oldName, String newName, ODataAnnotations from, ODataAnnotations to) throws FunctionException {
        Vector value = from.getValues(oldName, true);
        // An absent attribute copies nothing. Numbering starts at 1, so values x and y become
        // newName#1 and newName#2.
        if(value == null) return;

        Vector copy = new Vector();
        for(int i = 0; i < value.size(); i++) {
            copy.add(value.elementAt(i));
            to.setValue(newName + "#" + (i + 1), (String) value.elementAt(i));
        }
    }

    @Override
    public void visit(RequestContext context) throws FunctionException {
        context.flushPending();
        context.setDepth(element.depth);
        applyMapping(this, context);
    }

    public static void applyMapping(MapAction action, RequestContext context) throws FunctionException {
        ODataAnnotations from = context.getInput(action.fromExpr.evaluate(context));
        if(from == null) {
            throw new SourceError("rsb:map", "The input item " + action.fromExpr.evaluate(context) + " could not be found.", action.element);
        }

        ODataAnnotations to = context.getOutput(action.toExpr.evaluate(context));

        if (action.mapText == null || action.mapExpr.hasFormatters()) {
            action.mapText = action.mapExpr.evaluate(context);

            action.mappings = new Hashtable();

            // s is 1 while the next word is a key, and 2 while it is the name that key maps to.
            int s = 1;
            String key = null;
            String word = "";

            final int STATE_FROM = 1;
            final int STATE_TO = 2;

            // Words alternate between a key and the name it maps to; any other character separates them
            for (int x = 0; x < action.mapText.length(); x++) {
                char ch = action.mapText.charAt(x);
                // Letters, digits and : @ # _ * make up words. Runs of separators yield no empty
                // words, so "a b, c d" gives a→b and c→d, and a repeated key keeps its last name.
                if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == ':' || ch == '@' || ch == '#' || ch == '_' || ch == '*')
                    word += ch;
                else {
                    if (!word.equals("")) {
                        if (s == STATE_FROM) {
                            s = STATE_TO;
                            key = word.toString();
                            word = "";
                        } else {
                            s = STATE_FROM;
                            action.mappings.put(key, word);
                            word = "";
                        }
                    }

                }
            }

            // A dangling key is rejected: "a b c" ends with c in the key state, and "a " ends
            // waiting for a name. Empty text gives an empty map.
            if (!word.equals("")) {
                if (s == STATE_TO)
                    action.mappings.put(key, word);
                else
                    throw new SourceError("rsb:map", "Invalid map string.", action.element);
            } else {
                if (s == STATE_TO)
                    throw new SourceError("rsb:map", "Invalid map string.", action.element);
            }
        }

        // Set by a mapping whose input name holds '*'; any key that comes after it raises
        // SourceError.
        boolean repeat = false;
        Enumeration keys = action.mappings.keys();
        while (keys.hasMoreElements()) {
            if (repeat) {
                throw new SourceError("rsb:map", "The map can have only one mapping if an aggregate map (foo:* -> bar:*) is used.", action.element);
            }

            String oldName = (String) keys.nextElement();
            String newName = (String) action.mappings.get(oldName);

            int p = oldName.indexOf('*');
            int to2 = newName.indexOf('*');
            if (to2 != -1) {
                repeat = true;

                if (p == -1)
                    throw new SourceError("rsb;map", "If the source maps to more than one attribute, the destination cannot be a single attribute.", action.element);

                // Each input name matching the pattern keeps its text after the '*' and takes the
                // output prefix. For "out:* in:*", in:title goes to out:title.
                Vector v = from.findNames(newName);
                for (int j = 0; j < v.size(); j++) {
                    String newPrefix = (oldName.substring(0, p)) + "";
                    String item = (String) v.elementAt(j);
                    String suffix = item.substring(to2);
                    copyIndexed(item, newPrefix + suffix, from, to);
                }
            } else {
                // Without '*', the input attribute named by the value is copied to the output name
                // given by the key.
                copyIndexed(newName, oldName, from, to);
            }
        }
    }

    /**
     * Builds the expressions with no element and leaves any null key's expression unset.
     */
    public MapAction(String fromKey, String toKey, String mapKey) throws SourceError {
        if (fromKey != null)
            fromExpr = new Expression2(fromKey, null);
        if (toKey != null)
            toExpr = new Expression2(toKey, null);
        if (mapKey != null)
            mapExpr = new Expression2(mapKey, null);
    }

    @Override
    public void visit(CodeWriter writer) throws FunctionException {
        // Only a CodeBuilder gets generated code; any other writer records rsb:map as unsupported.
        if (writer instanceof CodeBuilder)
            generateKeyWord((CodeBuilder) writer);
        else
            writer.writeUnsupported("rsb:map");

    }

    private void generateKeyWord(CodeBuilder writer) throws FunctionException {
        if (element != null) {
            writer.appendLocation(element).newLine();
        }

        writer.append("RSBMapKeyWord.Exec(");
        writer.appendArguments("RSBMapKeyWord", fromExpr, toExpr, mapExpr).append(", ");
        writer.appendContext().append(")").endStatement();
    }
}
