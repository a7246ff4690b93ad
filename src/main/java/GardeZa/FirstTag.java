package GardeZa;

import java.util.Enumeration;

/**
 * This class implements the logic for the rsb:first operation: its children run once, before the
 * first pass of the enclosing rsb:call or rsb:enum.
 * <p>
 * Implements: CipherCallback
 */
public class FirstTag implements CipherCallback {
    // The XML element of this node.
    private Element element = null;

    /**
     * Verifies that this node is directly inside a rsb:call or rsb:enum element and has no
     * attributes.
     */
    public FirstTag(Element element) throws LocatedException {
        this.element = element;
        // The parent handler has to be created before its type can be checked below.
        KeywordActionFactory.create(element.getParent());

        if (!(element.getParent().handler instanceof CallKeyword)
                && !(element.getParent().handler instanceof EnumTag)) {
            throw new LocatedException("rsb:first", "rsb:first can only be within rsb:call or rsb:enum.", element);
        }

        if (element.attributes != null && element.attributes.size() != 0) {
            throw new LocatedException("rsb:first", "rsb:first should not have any attributes.", element);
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
            visitor.visitTag("rsb:first");
        }
    }

    private void generateCode(CodeWriter writer) throws ApiException2 {
        writer.beginTag("rsb:first").newLine();
        Enumeration enumeration = element.getChildren().elements();
        while (enumeration.hasMoreElements()) {
            CipherCallback c = ((Element) enumeration.nextElement()).handler;
            if (c != null) {
                c.generate(writer);
            }
        }
    }
}
