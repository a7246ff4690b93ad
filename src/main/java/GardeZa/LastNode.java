package GardeZa;

import java.util.Enumeration;

/**
 * This class implements the logic for the Call rsb:last operation.
 * <p>
 * Implements: CipherCallback
 */
public class LastNode implements CipherCallback {
    // The XML element of this node.
    private Element element = null;

    /**
     * The Constructor initializes the class. It also verifies that this node is directly inside a rsb:call or rsb:enum
     * element as this node is only valid within these nodes.
     * 
     * @param element
     *            The Xml Element containing this Node.
     * @throws LocatedException
     *             This is thrown if the element does not have the correct parent node or if it is passed parameters.
     */
    public LastNode(Element element) throws LocatedException {
        this.element = element;
        // The parent handler has to be created before its type can be checked below.
        KeywordActionFactory.create(element.getParent());

        if (!(element.getParent().handler instanceof CallKeyword)
                && !(element.getParent().handler instanceof EnumTag)) {
            throw new LocatedException("rsb:last", "rsb:last can only be within rsb:call or rsb:enum.", element);
        }

        // A null attribute table counts as no attributes.
        if (element.attributes != null && element.attributes.size() != 0) {
            throw new LocatedException("rsb:last", "rsb:last should not have any attributes.", element);
        }
    }

    /**
     * The execute method executes the child nodes of this element in the given context.
     * 
     * @param context
     *            The Request context to execute within.
     * @throws ApiException2
     *             This is thrown if an error occurs during the processing of the Request.
     */
    @Override
    public void execute(RequestContext context) throws ApiException2 {
        // The context is reset before the children run, so they begin from a fresh state.
        context.reset();
        context.setLocation(element.lineNumber);

        // Execute each child node.
        Enumeration enumeration = element.getChildren().elements();
        while (enumeration.hasMoreElements()) {
            CipherCallback c = ((Element) enumeration.nextElement()).handler;
            // Children without a handler are skipped, both here and in generateCode.
            if (c != null) {
                c.execute(context);
            }
        }
    }

    /**
     * The method writes this last call operation and all children to the visitor.
     * 
     * @param visitor
     *            The visitor to write to.
     * @throws ApiException2
     *             This is thrown if an error occurs when generating the object.
     */
    @Override
    public void generate(Visitor2 visitor) throws ApiException2 {
        if (visitor instanceof CodeWriter) {
            // Only a CodeWriter gets the children written out; other visitors see just the tag.
            generateCode((CodeWriter) visitor);
        } else {
            visitor.visitTag("rsb:last");
        }
    }

    /**
     * The generateCode method writes this node and its children to the code writer.
     * 
     * @param writer
     *            The target writer to write to.
     * @throws ApiException2
     *             This is thrown if an error occurs when generating the code.
     */
    private void generateCode(CodeWriter writer) throws ApiException2 {
        writer.beginTag("rsb:last").newLine();
        Enumeration enumeration = element.getChildren().elements();
        while (enumeration.hasMoreElements()) {
            CipherCallback c = ((Element) enumeration.nextElement()).handler;
            if (c != null) {
                c.generate(writer);
            }
        }
    }
}
