/*
 * Turns a parsed element into its keyword handler, chosen by comparing the element's prefix
 * against a fixed list of names, ignoring case. The chosen handler is stored in userData, and the
 * element is attached to its parent's handler when that handler is Generatable. A non-null
 * userData marks an element as already handled, so later calls return null without validating or
 * attaching again. Names outside the list are accepted only when present in ServerContext's cache
 * table; anything else throws SourceError.
 */
package LanneTro;

import java.util.Enumeration;

public class TagHandlerFactory {
    /**
     * Factory method to generate tag handlers.
     *
     * @param elem the keyword element
     * @return the handler, or null if the element already has one
     */
    public static ProfileVisitor createHandler(XmlNode2 elem)
            throws SourceError {
        ProfileVisitor gen = null;
        // Dispatch uses the prefix, while the "rsb:" check below tests the full name.
        String name = elem.getPrefix();

        // Returning before any validation means an already-handled element never raises a parse
        // error here.
        if (elem.userData != null) {
            return null;
        }

        // This test is case-sensitive, unlike the equalsIgnoreCase comparisons used for dispatch.
        if (!elem.getName().startsWith("rsb:")) {
            throw new SourceError("rsb:parse",
                    "Could not recognize the keyword '" + elem.getName()
                            + "'. Please verify the keyword name.", elem);
        }

        if (name.equalsIgnoreCase("info")) {
            gen = new InfoTag(elem);
        } else if (name.equalsIgnoreCase("set")) {
            gen = new BaseCipherElement(elem);
        } else if (name.equalsIgnoreCase("setc")) {
            gen = new SetcKeyword(elem);
        } else if (name.equalsIgnoreCase("setm")) {
            gen = new SetTagHandler(elem);
        } else if (name.equalsIgnoreCase("call")) {
            gen = new CallOperation(elem);
        } else if (name.equalsIgnoreCase("check")) {
            gen = new CheckTag(elem);
        } else if (name.equalsIgnoreCase("enum")) {
            gen = new EnumTag(elem);
        } else if (name.equalsIgnoreCase("first")) {
            gen = new FirstTag(elem);
        } else if (name.equalsIgnoreCase("last")) {
            gen = new LastElementHandler(elem);
        } else if (name.equalsIgnoreCase("unset")) {
            gen = new UnsetInstruction(elem);
        } else if (name.equalsIgnoreCase("restrict")) {
            gen = new RestrictKeyword(elem);
        } else if (name.equalsIgnoreCase("include")) {
            gen = new IncludeTag(elem);
        } else if (name.equalsIgnoreCase("includec")) {
            gen = new IncludeDirective(elem);
        } else if (name.equalsIgnoreCase("map")) {
            gen = new MapAction(elem);
        } else if (name.equalsIgnoreCase("cache")) {
            gen = new ScriptCache(elem);
        } else if (name.equalsIgnoreCase("select") || name.equalsIgnoreCase("switch")) {
            gen = new SelectTag(elem);
        } else if (name.equalsIgnoreCase("case")) {
            gen = new RsbCaseKeyword(elem);
        } else if (name.equalsIgnoreCase("render")) {
            gen = new TemplateRenderer(elem);
        } else if (name.equalsIgnoreCase("else")) {
            gen = new ElseElement(elem);
        } else if (name.equalsIgnoreCase("equal") || name.equalsIgnoreCase("equals")) {
            gen = new EqualsTag(elem);
        } else if (name.equalsIgnoreCase("exist") || name.equalsIgnoreCase("exists")
                || name.equalsIgnoreCase("notnull")) {
            gen = new ExistsTag(elem);
        } else if (name.equalsIgnoreCase("notexist") || name.equalsIgnoreCase("notexists")
                || name.equalsIgnoreCase("null")) {
            gen = new NullTagHandler(elem);
        } else if (name.equalsIgnoreCase("notequal") || name.equalsIgnoreCase("notequals")) {
            gen = new NotEqualsTag(elem);
        } else if (name.equalsIgnoreCase("if")) {
            gen = new IfTag(elem);
        } else if (name.equalsIgnoreCase("throw")) {
            gen = new RsbThrowKeyword(elem);
        } else if (name.equalsIgnoreCase("finally")) {
            gen = new FinallyElement(elem);
        } else if (name.equalsIgnoreCase("try")) {
            gen = new TryBlock(elem);
        } else if (name.equalsIgnoreCase("print")) {
            gen = new PrintStatement(elem);
        } else if (name.equalsIgnoreCase("catch")) {
            gen = new CatchElement(elem);
        } else if (name.equalsIgnoreCase("break")) {
            gen = new BreakTag(elem);
        } else if (name.equalsIgnoreCase("push")) {
            // Need to determine if this is a push to an RSS or a method call.
            boolean call = false;
            // Any attribute whose lower-cased name begins with "op", such as "OP" or "operation",
            // makes this an auto-refreshing call; the first match ends the scan.
            Enumeration atts = elem.extras.elements();
            while (atts.hasMoreElements()) {
                NamedAttribute attr = (NamedAttribute) atts.nextElement();
                if (attr.getName().toLowerCase().startsWith("op")) {
                    call = true;
                    break;
                }
            }
            if (call) {
                CallOperation callo = new CallOperation(elem);
                callo.setAutoRefresh(true);
                gen = callo;
            } else {
                gen = new RssPushElement(elem);
            }
        } else if (name.equalsIgnoreCase("match")) {
            gen = new MatchTag(elem);
        } else if (name.equalsIgnoreCase("continue")) {
            gen = new RsbContinueKeyword(elem);
        } else if (name.equalsIgnoreCase("default")) {
            gen = new DefaultCase(elem);
        } else if (name.equalsIgnoreCase("script")) {
            gen = new ScriptElement(elem);
        } else if (name.equalsIgnoreCase("import")) {
            gen = new ImportTag(elem);
        } else if (name.equalsIgnoreCase("validate")||name.equalsIgnoreCase("assert")) {
            gen = new ValidateTag(elem);
        } else if (ServerContext.getCacheTable().containsKey(name)) {
            gen = new AliasKeyword(elem);
        } else {
            throw new SourceError("rsb:parse",
                    "Could not recognize the keyword '" + name
                            + "'. Please verify the keyword name.", elem);
        }

        // Recording the handler marks the element as handled for later calls and exposes it to its
        // own children when they are attached.
        elem.userData = gen;
        // Attachment happens only when the parent already holds a Generatable handler, so a parent
        // must be processed before its children to receive them.
        if ((elem.getParent() != null)
                && (elem.getParent().userData instanceof Generatable)) {
            Generatable par = (Generatable) elem.getParent().userData;
            par.attach(elem);
        }

        return gen;
    }
}
