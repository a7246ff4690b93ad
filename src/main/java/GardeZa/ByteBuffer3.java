package GardeZa;

import java.util.Enumeration;
import java.util.regex.Pattern;

/**
 * Handler for rsb:match: its children run when the value matches the pattern. The attribute type
 * takes the match modes of rsb:case: exact (the default), glob and regex.
 */
public class ByteBuffer3
    implements CipherCallback
{
    private Element element;
    private Expression valueExpr;
    private Expression patternExpr;
    // 0 = exact, 1 = glob, 2 = regex, as in rsb:case
    private int matchMode;

    public ByteBuffer3(Element element)
        throws LocatedException
    {
        this.element = element;
        matchMode = 0;

        XmlAttribute attr;
        String attrValue, attrName;
        Enumeration<XmlAttribute> attributes = element.attributes.elements();
        while (attributes.hasMoreElements())
        {
            attr = attributes.nextElement();
            attrName = attr.getLocalName();
            attrValue = attr.getValue();

            if (attrName.equals("value"))
                valueExpr = new Expression(attrValue, element);
            else if (attrName.equals("pattern"))
                patternExpr = new Expression(attrValue, element);
            else if (attrName.equals("type"))
            {
                if (attrValue.equals("exact"))
                    matchMode = 0;
                else if (attrValue.equals("glob"))
                    matchMode = 1;
                else if (attrValue.equals("regex"))
                    matchMode = 2;
                else
                    throw new LocatedException("rsb:match", "The attribute type can only take the values exact, glob and regex.", element);
            }
            else
                throw new LocatedException("rsb:match", "Unknown attribute " + attrName + ".", element);
        }

        if (valueExpr == null || patternExpr == null)
            throw new LocatedException("rsb:match", "Attribute 'value' and 'pattern' must be specified for rsb:match.", element);
    }

    /**
     * Whether the value matches the pattern in this element's mode; a regex may match anywhere in
     * the value.
     */
    public boolean matches(RequestContext context)
        throws ApiException2
    {
        String input = valueExpr.evaluate(context);
        String pattern = patternExpr.evaluate(context);
        switch (matchMode) {
            case 1:
                return WildcardMatch.matchPattern(input, pattern);
            case 2:
                return Pattern.compile(pattern).matcher(input).find();
            default:
                return input.equals(pattern);
        }
    }

    @Override
    public void execute(RequestContext context)
        throws ApiException2
    {
        context.resetState();
        context.setLocation(element.lineNumber);
        if (!matches(context))
            return;

        CipherCallback handler;
        Enumeration children = element.getChildren().elements();
        while (children.hasMoreElements())
        {
            handler = ((Element)children.nextElement()).handler;
            if (handler != null)
                handler.execute(context);
        }
    }

    @Override
    public void generate(Visitor2 visitor) throws ApiException2
    {
        visitor.reportUnsupported("rsb:match");
    }
}
