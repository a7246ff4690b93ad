package LanneTro;

import java.util.Enumeration;

/**
 * The rsb:import element. It imports a function library into the request's function resolver,
 * under an optional alias and provider, so the script can call its functions.
 * <p>
 * Accepted attributes: name (required), alias and provider.
 */
public class ImportTag implements ProfileVisitor {
    private XmlNode2 element;
    private Expression2 name;
    private Expression2 alias;
    private Expression2 provider;

    public ImportTag(XmlNode2 element) throws SourceError {
        this.element = element;
        for (Enumeration e = element.extras.elements(); e.hasMoreElements(); ) {
            NamedAttribute x = (NamedAttribute) e.nextElement();
            String a = x.getName();
            String v = x.getValue();
            if (a.equalsIgnoreCase("name")) {
                name = new Expression2(v, element);
            } else if (a.equalsIgnoreCase("alias")) {
                alias = new Expression2(v, element);
            } else if (a.equalsIgnoreCase("provider")) {
                provider = new Expression2(v, element);
            } else {
                throw new SourceError("rsb:import", "Unknown attribute " + a + ".", element);
            }
        }
        if (name == null) {
            throw new SourceError("rsb:import", "Attribute 'name' must be specified for rsb:import.", element);
        }
    }

    @Override
    public void visit(RequestContext req) throws FunctionException {
        req.flushPending();
        req.setLevel(element.depth);
        req.getFunctionResolver().setProperty(name.evaluate(req),
                alias == null ? null : alias.evaluate(req),
                provider == null ? null : provider.evaluate(req));
    }

    @Override
    public void visit(CodeWriter codeWriter) throws FunctionException {
        codeWriter.unsupported("rsb:import");
    }
}
