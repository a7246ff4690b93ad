/*
 * Implements the rsb:push template element, which pushes one item to the root with a temporary RSS
 * title and description. It is built either from the attributes of its XML node or from plain
 * strings. visit(RequestContext) resolves the target item and works out the description from its
 * attribute or from the rendered child nodes. It sets the values on the item only for the
 * notifyRoot call and then restores the earlier ones. visit(CodeWriter) instead emits source text
 * that calls RSBPushKeyWord.Exec with the same attributes and the children's generated code.
 */
package LanneTro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class RssPushElement implements ProfileVisitor {
    private Expression2 encodingAttr;
    private Expression2 descriptionAttr;
    private Expression2 itemAttr;
    private Expression2 metaAttr;
    private Expression2 titleAttr;
    private ODataAnnotations channel;
    private XmlNode2 template;

    public RssPushElement(XmlNode2 elementContext) throws SourceError {
        this.template = elementContext;
        int i = 0;
        Enumeration<NamedAttribute> attributes = this.template.extras.elements();
        while (attributes.hasMoreElements()) {
            NamedAttribute attribute = attributes.nextElement();
            String name = attribute.getName();
            String value = attribute.getValue();
            // "item" and "title" must match exactly, ignoring case, while the other names match by
            // prefix, so "desc", "description", "metadata" and "Encoding" are all accepted; a
            // repeated name overwrites the earlier expression.
            if (name.equalsIgnoreCase("item")) {
                this.itemAttr = new Expression2(value, this.template);
            } else if (name.equalsIgnoreCase("title")) {
                this.titleAttr = new Expression2(value, this.template);
            } else if (name.toLowerCase().startsWith("desc")) {
                this.descriptionAttr = new Expression2(value, this.template);
            } else if (name.toLowerCase().startsWith("meta")) {
                this.metaAttr = new Expression2(value, this.template);
            } else if (name.toLowerCase().startsWith("encod")) {
                this.encodingAttr = new Expression2(value, this.template);
            } else {
                throw new SourceError("rsb:push", "Unknown attribute " + name + ".", this.template);
            }
            i++;
        }
    }

    @Override
    public void visit(RequestContext requestContext) throws FunctionException {
        requestContext.flushPending();
        requestContext.setLevel(this.template.depth);
        writeItem(this, requestContext);
    }

    public static void writeItem(RssPushElement rssPushElement, RequestContext requestContext) throws FunctionException {
        boolean cdata = false;
        String description = null;
        String title = null;
        Vector oldDescription = null;
        Vector oldTitle = null;
        // The CDATA flag is set only when an encoding expression exists and evaluates to "cdata"
        // in any letter case.
        if (!(rssPushElement.encodingAttr == null || !rssPushElement.encodingAttr.evaluate(requestContext).toLowerCase().equals("cdata"))) {
            cdata = true;
        }
        if (rssPushElement.itemAttr != null) {
            // Given an item name, a missing item is an error; without one, the current session is
            // the target.
            rssPushElement.channel = requestContext.findItemSafe(rssPushElement.itemAttr.evaluate(requestContext));
            if (rssPushElement.channel == null) {
                throw new SourceError("rsb:push", "No such item " + rssPushElement.itemAttr.evaluate(requestContext), rssPushElement.template);
            }
        } else {
            rssPushElement.channel = requestContext.currentSession();
        }
        if (rssPushElement.titleAttr != null) {
            title = rssPushElement.titleAttr.evaluate(requestContext);
        }
        if (rssPushElement.descriptionAttr == null) {
            OutputStream outputStream = null;
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Children are rendered into a byte buffer bound as the output stream; the
                // previous stream is restored in the finally block even when rendering fails.
                outputStream = requestContext.getBoundStream();
                requestContext.bindOutputStream(byteArrayOutputStream);
                rssPushElement.renderChildren(requestContext);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                if (byteArray.length > 0) {
                    // The captured bytes are still written to the previous stream as well as being
                    // used as the description.
                    if (outputStream != null) {
                        outputStream.write(byteArray);
                    }
                    description = StringUtil4.fromBytes(byteArray);
                }
            } catch (IOException e) {
                throw new SourceError("rsb:push", "Unable to write to the template stream.", rssPushElement.template);
            } finally {
                requestContext.bindOutputStream(outputStream);
            }
            // A rendering that yields no text leaves description null, so the item's
            // rss:description is not touched.
            if (description != null && description.equals("")) {
                description = null;
            }
        } else {
            description = rssPushElement.descriptionAttr.evaluate(requestContext);
        }
        if (description != null) {
            // The current values are saved before being overwritten, so the finally block below
            // can put them back once notifyRoot returns or throws.
            oldDescription = rssPushElement.channel.getValues("rss:description", false);
            rssPushElement.channel.setValue("rss:description", description);
        }
        if (title != null) {
            oldTitle = rssPushElement.channel.getValues("rss:title", false);
            rssPushElement.channel.setValue("rss:title", title);
        }
        if (cdata) {
            rssPushElement.channel.setValue("_cdata_description", "true");
        }
        ODataAnnotations oDataAnnotations = null;
        if (rssPushElement.metaAttr != null) {
            // A meta item that cannot be found is skipped, and no output is pushed for it.
            oDataAnnotations = requestContext.findItemSafe(rssPushElement.metaAttr.evaluate(requestContext));
        }
        if (oDataAnnotations != null) {
            requestContext.pushOutput(oDataAnnotations);
        }
        try {
            // pushOutput above and popOutput below stay paired, because popOutput runs only when a
            // push happened.
            requestContext.notifyRoot(rssPushElement.channel);
        } finally {
            if (description != null) {
                rssPushElement.channel.setValues("rss:description", oldDescription);
            }
            if (title != null) {
                rssPushElement.channel.setValues("rss:title", oldTitle);
            }
            if (oDataAnnotations != null) {
                requestContext.popOutput();
            }
        }
    }

    protected void renderChildren(RequestContext requestContext) throws FunctionException {
        // The string constructor leaves template null, so such an element renders no children.
        if (this.template != null) {
            Enumeration<XmlNode2> children = this.template.getChildren().elements();
            while (children.hasMoreElements()) {
                XmlNode2 child = children.nextElement();
                // Children whose userData holds no visitor are skipped; the others run in document
                // order.
                ProfileVisitor profileVisitor = (ProfileVisitor) child.userData;
                if (profileVisitor != null) {
                    profileVisitor.visit(requestContext);
                }
            }
        }
    }

    /**
     * Builds the element from plain strings; each null argument leaves that attribute unset, and
     * expressions are created without a template node.
     */
    public RssPushElement(String item, String title, String description, String meta, String encoding) throws SourceError {
        if (item != null) {
            this.itemAttr = new Expression2(item, null);
        }
        if (title != null) {
            this.titleAttr = new Expression2(title, null);
        }
        if (description != null) {
            this.descriptionAttr = new Expression2(description, null);
        }
        if (meta != null) {
            this.metaAttr = new Expression2(meta, null);
        }
        if (encoding != null) {
            this.encodingAttr = new Expression2(encoding, null);
        }
    }

    @Override
    public void visit(CodeWriter codeWriter) throws FunctionException {
        // Only a CodeBuilder can generate this element; any other writer reports rsb:push as
        // unsupported.
        if (codeWriter instanceof CodeBuilder) {
            generateExecCode((CodeBuilder) codeWriter);
        } else {
            codeWriter.unsupported("rsb:push");
        }
    }

    private void generateExecCode(CodeBuilder codeBuilder) throws FunctionException {
        if (this.template != null) {
            codeBuilder.appendExpression(this.template).newline();
        }
        codeBuilder.append2("RSBPushKeyWord.Exec(");
        codeBuilder.appendCall("RSBPushKeyWord", this.itemAttr, this.titleAttr, this.descriptionAttr, this.metaAttr, this.encodingAttr);
        Vector children = this.template != null ? this.template.getChildren() : new Vector();
        if (children.size() > 0) {
            // With children, the generated call gets a body holding an execChildren method whose
            // context parameter is a fresh variable, and each child's visitor writes its code
            // inside it.
            codeBuilder.truncate(1).append2("/*@*/) {/*@*/").newline().indent();
            codeBuilder.append2("/*@*/protected void execChildren/*@*//*#, delegate#*/(RSBIntContext ").append2(codeBuilder.newContextVariable())
                    .append2(") throws RSBException {").newline().indent();
            Enumeration elements = children.elements();
            while (elements.hasMoreElements()) {
                ProfileVisitor profileVisitor = (ProfileVisitor) ((XmlNode2) elements.nextElement()).userData;
                if (profileVisitor != null) {
                    profileVisitor.visit(codeBuilder);
                }
            }
            codeBuilder.outdent().append2("}").newline();
            // Releasing the variable here pairs with the newContextVariable call above, after all
            // child code is written.
            codeBuilder.releaseContextVariable();
            codeBuilder.outdent().append2("/*@*/}/*@*//*#)#*/");
        } else {
            codeBuilder.truncate(1).append2("/*#, null#*/)");
        }
        codeBuilder.append2(", ");
        // Both branches end the same way: the current context is appended as the last argument and
        // the statement is closed.
        codeBuilder.appendContext().append2(")").endStatement();
    }
}
