package GardeZa;

import java.util.Enumeration;

/**
 * The rsb:else tag: the children run when the condition of the enclosing rsb:if, rsb:equals,
 * rsb:notequals, rsb:call or rsb:restrict is not met. The parent takes this handler as its else
 * branch in registerChild.
 */
public class NestedDirective implements CipherCallback {
    // The XML element of this node.
    private Element element = null;

    /**
     * Verifies that the element is directly inside a tag that accepts rsb:else and has no
     * attributes.
     */
    public NestedDirective(Element element) throws LocatedException {
        this.element = element;
        // The parent handler has to be created before its type can be checked below.
        KeywordActionFactory.create(element.getParent());

        if (!(element.getParent().handler instanceof IfDirective)
                && !(element.getParent().handler instanceof CallKeyword)
                && !(element.getParent().handler instanceof RestrictKeyword)) {
            throw new LocatedException("rsb:else", "rsb:else can not be used here.", element);
        }

        // A null attribute table counts as no attributes.
        if (element.attributes != null && element.attributes.size() != 0) {
            throw new LocatedException("rsb:else", "rsb:else should not have any attributes.", element);
        }
    }

    /**
     * Executes the child nodes of this element in the given context.
     */
    @Override
    public void execute(RequestContext context) throws ApiException2 {
        context.reset();
        context.setLocation(element.lineNumber);

        Enumeration enumeration = element.getChildren().elements();
        while (enumeration.hasMoreElements()) {
            CipherCallback c = ((Element) enumeration.nextElement()).handler;
            // Children without a handler are skipped, both here and in generateCode.
            if (c != null) {
                c.execute(context);
            }
        }
    }

    @Override
    public void generate(Visitor2 visitor) throws ApiException2 {
        if (visitor instanceof CodeWriter) {
            generateCode((CodeWriter) visitor);
        } else {
            visitor.visitTag("rsb:else");
        }
    }

    private void generateCode(CodeWriter writer) throws ApiException2 {
        writer.beginTag("rsb:else").newLine();
        Enumeration enumeration = element.getChildren().elements();
        while (enumeration.hasMoreElements()) {
            CipherCallback c = ((Element) enumeration.nextElement()).handler;
            if (c != null) {
                c.generate(writer);
            }
        }
    }
}
