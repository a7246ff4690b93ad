package GardeZa;

import java.util.Enumeration;

/**
 * The rsb:finally element. Its children run after the body of the call, try, render or script
 * that holds it, whether the body failed or not; the holder runs it and writes the wrapper of its
 * generated code.
 */
public class FinallyBlock implements CipherCallback
{
    private Element element;

    /**
     * Allowed only under call, try, render or script.
     */
    public FinallyBlock(Element element) throws LocatedException
    {
        this.element = element;
        KeywordActionFactory.create(this.element.getParent());
        String parentName = this.element.getParent().getName();
        if (!parentName.equals("call") && !parentName.equals("try")
                && !parentName.equals("render") && !parentName.equals("script"))
        {
            throw new LocatedException("rsb:finally", "rsb:finally is not allowed as a child of "
                    + this.element.getParent().getTagName() + ".", this.element);
        }
    }

    /**
     * Runs the children in order; children without a handler are skipped.
     */
    @Override
    public void execute(RequestContext context) throws ApiException2
    {
        context.reset();
        context.setPosition(this.element.lineNumber);
        for (Enumeration children = this.element.getChildren().elements(); children.hasMoreElements();)
        {
            Element child = (Element) children.nextElement();
            CipherCallback step = child.handler;
            if (step != null)
                step.execute(context);
        }
    }

    @Override
    public void generate(Visitor2 visitor) throws ApiException2
    {
        if (visitor instanceof CodeWriter)
        {
            for (Enumeration children = this.element.getChildren().elements(); children.hasMoreElements();)
            {
                Element child = (Element) children.nextElement();
                CipherCallback step = child.handler;
                if (step != null)
                    step.generate(visitor);
            }
        }
        else
        {
            visitor.unsupported("rsb:finally");
        }
    }
}
