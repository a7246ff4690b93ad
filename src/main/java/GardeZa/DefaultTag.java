package GardeZa;

import java.util.Enumeration;

/**
 * Handler for rsb:default, which is valid only directly under rsb:select; it runs its children.
 */
public class DefaultTag implements CipherCallback
{
    private Element element;

    public DefaultTag(Element element) throws LocatedException
    {
        this.element = element;
        // make sure the parent is a select element
        KeywordActionFactory.create(this.element.getParent());
        if (!this.element.getParent().getTagName().equals("rsb:select"))
            throw new LocatedException("rsb:default", "rsb:default cannot be a child of " + this.element.getParent().getTagName() + ".", this.element);
    }

    @Override
    public void execute(RequestContext context) throws ApiException2
    {
        context.reset();
        context.setLocation(this.element.lineNumber);

        Enumeration children = this.element.getChildren().elements();
        while (children.hasMoreElements())
        {
            // A child with no handler is skipped.
            CipherCallback handler = ((Element) children.nextElement()).handler;
            if (handler != null)
                handler.execute(context);
        }
    }

    @Override
    public void generate(Visitor2 visitor) throws ApiException2
    {
        if (visitor instanceof CodeWriter)
            generateDefault((CodeWriter) visitor);
        else
            visitor.reportUnsupported("rsb:default");
    }

    private void generateDefault(CodeWriter code) throws ApiException2
    {
        code.comment("rsb:default").newLine();
        Enumeration children = this.element.getChildren().elements();
        while (children.hasMoreElements())
        {
            CipherCallback handler = ((Element) children.nextElement()).handler;
            if (handler != null)
                handler.generate(code);
        }
    }
}
