package LanneTro;

import java.util.Enumeration;
import java.util.regex.Pattern;

/**
 * The rsb:match element: its children run when the value matches the pattern.
 * <p>
 * Accepted attributes: value and pattern (both required) and type, which takes the match modes of
 * rsb:case: exact (the default), glob and regex.
 */
public class MatchTag implements ProfileVisitor {
    private XmlNode2 element;
    private Expression2 value;
    private Expression2 pattern;
    // Match modes: 0 is exact string equality, 1 is glob, 2 is regex, as in rsb:case.
    private int matchMode = 0;

    public MatchTag(XmlNode2 element) throws SourceError {
        this.element = element;
        for (Enumeration e = element.extras.elements(); e.hasMoreElements(); ) {
            NamedAttribute x = (NamedAttribute) e.nextElement();
            String a = x.getName();
            String v = x.getValue();
            if (a.equalsIgnoreCase("value")) {
                value = new Expression2(v, element);
            } else if (a.equalsIgnoreCase("pattern")) {
                pattern = new Expression2(v, element);
            } else if (a.equalsIgnoreCase("type")) {
                if (v.equals("exact"))
                    matchMode = 0;
                else if (v.equals("glob"))
                    matchMode = 1;
                else if (v.equals("regex"))
                    matchMode = 2;
                else
                    throw new SourceError("rsb:match", "The attribute type can only take the values exact, glob and regex.", element);
            } else {
                throw new SourceError("rsb:match", "Unknown attribute " + a + ".", element);
            }
        }
        if (value == null || pattern == null) {
            throw new SourceError("rsb:match", "Attribute 'value' and 'pattern' must be specified for rsb:match.", element);
        }
    }

    /** Whether the value matches the pattern in this element's mode; regex matches anywhere. */
    public boolean matches(RequestContext req) throws FunctionException {
        String s = value.evaluate(req);
        String p = pattern.evaluate(req);
        switch (matchMode) {
        case 1:
            return WildcardMatcher.matchGlob(s, p);
        case 2:
            return Pattern.compile(p).matcher(s).find();
        default:
            return s.equals(p);
        }
    }

    @Override
    public void visit(RequestContext req) throws FunctionException {
        req.flushPending();
        req.setLevel(element.depth);
        if (!matches(req))
            return;
        Enumeration e = element.getChildren().elements();
        while (e.hasMoreElements()) {
            ProfileVisitor child = (ProfileVisitor) ((XmlNode2) e.nextElement()).userData;
            if (child != null)
                child.visit(req);
        }
    }

    @Override
    public void visit(CodeWriter codeWriter) throws FunctionException {
        codeWriter.unsupported("rsb:match");
    }
}
