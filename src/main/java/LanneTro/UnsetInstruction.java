/*
 * Implements an rsb:unset element that removes either one attribute of an item or a whole item in
 * a request context. The stylesheet constructor turns the item, attr and ns attributes into
 * expressions and rejects any other attribute; the string constructor builds the same expressions
 * without a stylesheet node. visit with a RequestContext resolves the target through applyUnset,
 * while visit with a CodeWriter emits a call that does the same work.
 */
package LanneTro;

import java.util.Enumeration;

public class UnsetInstruction implements ProfileVisitor {
    private Expression2 itemRef;
    private Expression2 attrRef;
    private Expression2 nsRef;
    private XmlNode2 stylesheet;

    public UnsetInstruction(XmlNode2 stylesheet) throws SourceError {
        this.stylesheet = stylesheet;

        int index = 0;
        Enumeration e = this.stylesheet.extras.elements();
        while (e.hasMoreElements()) {
            Attribute4 attr = (Attribute4) e.nextElement();
            String name = attr.getName();
            String value = attr.getValue();
            // Attribute names match regardless of case, and a repeated attribute replaces the
            // earlier expression.
            if (name.equalsIgnoreCase("item")) {
                itemRef = new Expression2(value, this.stylesheet);
            } else if (name.equalsIgnoreCase("attr")) {
                attrRef = new Expression2(value, this.stylesheet);
            } else if (name.equalsIgnoreCase("ns")) {
                nsRef = new Expression2(value, this.stylesheet);
            } else {
                throw new RsbCompileException("rsb:unset", "Unknown attribute \"" + name + "\".", this.stylesheet);
            }
            index++;
        }
    }

    @Override
    public void visit(RequestContext cxt) throws FunctionException {
        cxt.flushPending();
        cxt.setLevel(stylesheet.depth);
        applyUnset(this, cxt);
    }

    public static void applyUnset(UnsetInstruction self, RequestContext cxt)
            throws FunctionException {
        ODataAnnotations item = null;
        String key = null;

        // Without an item expression, the current session is the target.
        if (self.itemRef != null) {
            item = cxt.findItemSafe(self.itemRef.evaluate(cxt));
        } else {
            item = cxt.currentSession();
        }

        if (self.attrRef != null) {
            key = self.attrRef.evaluate(cxt);

            // an "item.attribute" key addresses an attribute of another item
            int offset = key.indexOf('.');
            // For example, "orders.total" switches the target to the item orders and the key to
            // total; a key without a dot stays on the item already resolved.
            if (offset != -1) {
                item = cxt.findItemSafe(key.substring(0, offset));
                key = key.substring(offset + 1);
            }
        }

        if (self.nsRef != null) {
            XmlNamespace2 ns = new XmlNamespace2(self.nsRef.evaluate(cxt));
            if (ns == null) {
                throw new RsbCompileException("rsb:unset", "Invalid namespace declaration: " + self.nsRef.evaluate(cxt), self.stylesheet);
            } else if (item != null) {
                // The namespace is declared before removal, on whichever item was resolved,
                // including one taken from a dotted key; nothing is done when no item was found.
                item.declareNamespace(ns.prefix, ns.uri);
            }
        }

        // With a key, only that attribute is removed. Without a key, the named item itself is
        // removed, and a name starting with an underscore raises an error instead. With neither a
        // key nor an item expression, nothing is removed.
        if (item != null) {
            if (key != null) {
                item.remove(key);
            } else if (self.itemRef != null) {
                if (self.itemRef.evaluate(cxt).startsWith("_")) {
                    throw new RsbCompileException("rsb:unset", "You cannot delete an item whose name start with _ :" + self.itemRef.evaluate(cxt), self.stylesheet);
                }

                cxt.removeItem(self.itemRef.evaluate(cxt));
            }
        }
    }

    public UnsetInstruction(String item, String attr, String ns) throws SourceError {
        if (item != null) {
            itemRef = new Expression2(item, null);
        }

        if (attr != null) {
            attrRef = new Expression2(attr, null);
        }

        if (ns != null) {
            nsRef = new Expression2(ns, null);
        }
    }

    @Override
    public void visit(CodeWriter gen) throws FunctionException {
        // Only a CodeBuilder can emit this element; other writers report it as unsupported.
        if (gen instanceof CodeBuilder) {
            emitCode((CodeBuilder) gen);
        } else {
            gen.unsupported("rsb:unset");
        }
    }

    private void emitCode(CodeBuilder gen) throws FunctionException {
        // The stylesheet node is emitted first when present, then the Exec call with the three
        // expressions and the context.
        if (stylesheet != null) {
            gen.appendExpression(stylesheet).newline();
        }

        gen.append2("RSBUnsetKeyWord.Exec(");
        // emit the arguments
        gen.appendCall("RSBUnsetKeyWord", itemRef, attrRef, nsRef).append2(", ");
        gen.appendContext().append2(")").endStatement();
    }
}
