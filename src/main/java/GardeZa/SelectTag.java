package GardeZa;

import java.util.Enumeration;

/**
 * Handler for rsb:select (rsb:switch): evaluates its value, or reads the attribute its attr names,
 * and runs every rsb:case that matches; the rsb:default runs when none does.
 */
public class SelectTag implements CipherCallback, CallStep
{
    private Expression valueExpr;
    private Expression attrExpr;
    private DefaultTag otherwise;
    private Element element;

    public SelectTag(Element element) throws LocatedException
    {
        this.element = element;

        // Each attribute must be either value or attr.
        Enumeration e = element.attributes.elements();
        while (e.hasMoreElements())
        {
            XmlAttribute attr = (XmlAttribute) e.nextElement();
            String attrName = attr.getLocalName();
            String attrValue = attr.getValue();
            if (attrName.equalsIgnoreCase("value"))
                valueExpr = new Expression(attrValue, element);
            else if (attrName.equalsIgnoreCase("attr"))
                attrExpr = new Expression(attrValue, element);
            else
                throw new LocatedException("rsb:select", "Unknown attribute " + attrName + ".", element);
        }

        // Exactly one selector is allowed.
        if (valueExpr == null && attrExpr == null)
            throw new LocatedException("rsb:select", "The parameter value OR attr must be specified for rsb:select.", element);
        if (valueExpr != null && attrExpr != null)
            throw new LocatedException("rsb:select", "Both value OR attr cannot be specified for rsb:select.", element);
    }

    /**
     * The rsb:default child is detached from the children, so the case loop never meets it; it runs
     * only when no case matched.
     */
    @Override
    public void registerChild(Element child)
    {
        if (child.handler instanceof DefaultTag)
        {
            element.removeChild(child);
            otherwise = (DefaultTag) child.handler;
        }
    }

    @Override
    public void execute(RequestContext context) throws ApiException2
    {
        boolean matched = false;
        context.reset();
        context.setLocation(element.lineNumber);

        // A null selector result skips every case, and the default runs.
        String matchStr = evaluateSelector(this, context);
        try
        {
            if (matchStr != null)
            {
                Enumeration e = element.getChildren().elements();
                while (e.hasMoreElements())
                {
                    Element child = (Element) e.nextElement();
                    if (child.handler instanceof RsbCaseHandler)
                    {
                        RsbCaseHandler caseTag = (RsbCaseHandler) child.handler;
                        // Every matching case runs, in document order.
                        if (caseTag.matches3(matchStr, context))
                        {
                            matched = true;
                            try
                            {
                                caseTag.execute(context);
                            }
                            catch (ContinueException ce)
                            {
                            }
                        }
                    }
                }
            }
            if (!matched && otherwise != null)
                otherwise.execute(context);
        }
        // A break inside a select only leaves the select.
        catch (BreakOutsideBlockException be)
        {
        }
    }

    /**
     * The text the cases are compared with: the value, or the attribute that attr names; "blk.name"
     * reads attribute name of item blk, a name without a dot reads the current item.
     */
    public static String evaluateSelector(SelectTag tag, RequestContext context) throws ApiException2
    {
        if (tag.valueExpr != null)
            return tag.valueExpr.evaluate(context);

        String attrName = tag.attrExpr.evaluate(context);
        int dot = attrName.indexOf('.');
        if (dot != -1)
            return context.getOrCreateItem(attrName.substring(0, dot)).getAttribute(attrName.substring(dot + 1));
        return context.getCurrentItem().getAttribute(attrName);
    }

    @Override
    public void generate(Visitor2 visitor) throws ApiException2
    {
        if (visitor instanceof CodeWriter)
            generateCode((CodeWriter) visitor);
        else
            visitor.reportUnsupported("rsb:select");
    }

    private void generateCode(CodeWriter cb) throws ApiException2
    {
        cb.markSource(element).newLine();

        // The found-match flag is declared only when a default exists.
        String foundMatchVar = null;
        if (otherwise != null)
        {
            foundMatchVar = cb.newVariable("foundMatch");
            cb.appendFormat("boolean {0} = false", new String[] { foundMatchVar }).endStatement();
        }

        String matchStr = cb.newVariable("matchStr");
        cb.append("String ").append(matchStr).append(" = RSBSelectKeyWord.Exec(");
        cb.appendCall("RSBSelectKeyWord", valueExpr, attrExpr).append(", ");
        cb.appendContext().append(")").endStatement();

        // Each case writes its own comparison.
        cb.appendFormat("if ({0} != null) ", new String[] { matchStr }).append("{").newLine().indent();
        Enumeration e = element.getChildren().elements();
        while (e.hasMoreElements())
        {
            Element child = (Element) e.nextElement();
            if (child.handler instanceof RsbCaseHandler)
                ((RsbCaseHandler) child.handler).compileWithFlag(cb, matchStr, foundMatchVar);
        }
        cb.outdent().append("}").newLine();

        if (otherwise != null)
        {
            cb.appendFormat("if (!{0}) ", new String[] { foundMatchVar }).append("{").newLine().indent();
            otherwise.generate(cb);
            cb.outdent().append("}").newLine();
        }
    }
}
