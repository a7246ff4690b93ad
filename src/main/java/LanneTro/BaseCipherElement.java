package LanneTro;

import java.util.Enumeration;

/**
 * The rsb:set element: sets an attribute of an item (the current item when none is named) to the
 * value. The value comes from the value attribute or, without one, from the element's text;
 * "item.attr" in attr names the attribute of another item. rsb:setc and the lines of rsb:setm are
 * built on it.
 */
public class BaseCipherElement implements ProfileVisitor {

    protected XmlNode2 element;
    protected Expression2 itemExpr, attrExpr, nsExpr;
    // the value to evaluate, and a value given as it is, which takes priority
    protected Expression2 expression;
    protected String value;

    public BaseCipherElement(XmlNode2 element) throws SourceError {
        this.element = element;

        Enumeration e = element.extras.elements();
        while (e.hasMoreElements()) {
            Attribute4 attr = (Attribute4) e.nextElement();
            String name = attr.getName();
            String text = attr.getValue();

            if (name.equalsIgnoreCase("item"))
                itemExpr = new Expression2(text, element);
            else if (name.equalsIgnoreCase("attr"))
                attrExpr = new Expression2(text, element);
            else if (name.equalsIgnoreCase("value"))
                expression = new Expression2(text, element);
            else if (name.equalsIgnoreCase("ns"))
                nsExpr = new Expression2(text, element);
            else
                throw new RsbCompileException(getTagName(), "Unknown attribute \"" + name + "\".", element);
        }

        if (expression == null && element.getText() != null)
            expression = new Expression2(element.getText(), element);
    }

    /**
     * Expressions here get no element context; a non-null literal is set as it is.
     */
    public BaseCipherElement(String item, String attr, String value, String ns, String literal) throws SourceError {
        if (item != null)
            itemExpr = new Expression2(item, null);

        if (attr != null)
            attrExpr = new Expression2(attr, null);

        if (value != null)
            expression = new Expression2(value, null);

        if (ns != null)
            nsExpr = new Expression2(ns, null);

        this.value = literal;
    }

    protected String getTagName() {
        return "rsb:set";
    }

    /**
     * The literal when there is one, otherwise the evaluated expression; "" when neither is set.
     */
    protected String getValue(RequestContext context) throws FunctionException {
        if (value != null)
            return value;
        if (expression != null)
            return expression.evaluate(context);
        return "";
    }

    @Override
    public void visit(RequestContext context) throws FunctionException {
        context.flushPending();
        if (element != null)
            context.setLevel(element.depth);
        execute(this, context);
    }

    public static void execute(BaseCipherElement code, RequestContext context) throws FunctionException {
        ODataAnnotations item = null;

        if (code.itemExpr != null)
            item = context.getOrCreateItem(code.itemExpr.evaluate(context));
        else
            item = context.currentSession();

        String attr = null;

        if (code.attrExpr != null) {
            attr = code.attrExpr.evaluate(context);
            int pos = 0;

            // "item.attr" selects the attribute of another item
            if ((pos = attr.indexOf('.')) != -1) {
                item = context.getOrCreateItem(attr.substring(0, pos));
                attr = attr.substring(pos + 1);
            }
        }

        if (code.nsExpr != null) {
            XmlNamespace2 decl = new XmlNamespace2(code.nsExpr.evaluate(context));
            item.declareNamespace(decl.prefix, decl.uri);
        }

        if (attr == null)
            return;

        item.setAttribute(attr, code.getValue(context));
    }

    @Override
    public void visit(CodeWriter writer) throws FunctionException {
        encode(writer);
    }

    public void write(CodeWriter writer) throws FunctionException {
        encode(writer);
    }

    public void encode(CodeWriter writer) throws FunctionException {
        if (writer instanceof CodeBuilder)
            appendKeyword((CodeBuilder) writer, "RSBSetKeyWord");
        else
            writer.unsupported(getTagName());
    }

    protected void appendKeyword(CodeBuilder writer, String keyWordClass) throws FunctionException {
        if (element != null)
            writer.appendExpression(element).newline();

        writer.append2(keyWordClass + ".Exec(");

        writer.appendCall(keyWordClass, itemExpr, attrExpr, expression, nsExpr).append2(", ");

        writer.appendContext().append2(")").endStatement();
    }
}
