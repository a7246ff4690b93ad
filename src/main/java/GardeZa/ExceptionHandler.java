package GardeZa;

import java.util.Enumeration;

/**
 * The rsb:catch element. When the error given to it has a code that matches its code pattern
 * (attribute code, "*" by default), its children run with an item holding the error (_code,
 * _message, _description, _details, _stacktrace) pushed as the input.
 */
public class ExceptionHandler implements ErrorHandler2
{
    private Expression code;
    private boolean caught;
    private String errorCode;
    private RsbItem errorItem;
    private String errorItemName;
    private ApiException2 exception;
    private Element element;

    /**
     * Allowed only under call, try, render or script. The only attribute accepted is code.
     */
    public ExceptionHandler(Element element) throws LocatedException
    {
        this.caught = false;
        this.errorItemName = null;
        this.element = element;
        KeywordActionFactory.create(this.element.getParent());
        String parentName = this.element.getParent().getName();
        if (!parentName.equals("call") && !parentName.equals("try")
                && !parentName.equals("render") && !parentName.equals("script"))
        {
            throw new LocatedException("rsb:catch", "rsb:catch is not allowed as a child of "
                    + this.element.getParent().getTagName() + ".", this.element);
        }
        this.code = new Expression("*", this.element);
        for (Enumeration attrs = this.element.attributes.elements(); attrs.hasMoreElements();)
        {
            XmlAttribute attr = (XmlAttribute) attrs.nextElement();
            String name = attr.getName();
            if (name.equals("code"))
            {
                this.code = new Expression(attr.getValue(), this.element);
            }
            else
            {
                throw new LocatedException("rsb:catch", "Unknown attribute " + name + ".", this.element);
            }
        }
    }

    /**
     * Built without an element, for a catch of the given code pattern.
     */
    public ExceptionHandler(String code) throws LocatedException
    {
        this.caught = false;
        this.errorItemName = null;
        if (code != null)
            this.code = new Expression(code, null);
    }

    @Override
    public void setException(ApiException2 exception)
    {
        this.caught = false;
        this.exception = exception;
    }

    @Override
    public boolean isHandled()
    {
        return this.caught;
    }

    /**
     * Does nothing unless an error was set. On a match the children run, and the pushed error
     * item is always popped after them.
     */
    @Override
    public void execute(RequestContext context) throws ApiException2
    {
        context.reset();
        context.setPosition(this.element.lineNumber);
        if (this.exception == null)
            return;
        this.caught = matchAndBind(this, this.exception, context);
        if (this.caught)
        {
            try
            {
                for (Enumeration children = this.element.getChildren().elements(); children.hasMoreElements();)
                {
                    Element child = (Element) children.nextElement();
                    CipherCallback step = child.handler;
                    if (step != null)
                        step.execute(context);
                }
            }
            finally
            {
                cleanup(this, context);
            }
        }
    }

    /**
     * When the error's code matches the catch's pattern, fills the error item and pushes it as
     * the input. A code pattern without formatters is evaluated once, a dynamic one on every call.
     */
    public static boolean matchAndBind(ExceptionHandler handler, ApiException2 exception, RequestContext context)
        throws ApiException2
    {
        if (exception == null)
            return false;
        if (handler.code.isDynamic() || handler.errorCode == null)
            handler.errorCode = handler.code.evaluate(context);
        if (!StringUtil3.matchWildcard(exception.getErrorCode(), handler.errorCode))
            return false;
        String message = exception.getMessage();
        // A null message falls back to the stack trace.
        if (message == null)
            message = StringUtil3.getStackTrace(exception);
        String stackTrace = StringUtil3.getStackTrace(exception);
        Throwable cause = exception;
        // Each nested cause is appended with its message and trace, down to the root.
        while (cause.getCause() != null)
        {
            cause = cause.getCause();
            stackTrace = stackTrace + System.getProperty("line.separator");
            stackTrace = stackTrace + "InnerException: " + cause.getMessage() + System.getProperty("line.separator");
            stackTrace = stackTrace + StringUtil3.getStackTrace(cause);
        }
        // The item is made once and then reused; its values are overwritten on every catch.
        if (handler.errorItem == null || handler.errorItemName == null)
        {
            handler.errorItemName = context.newItemName("_error");
            handler.errorItem = context.createItem(handler.errorItemName);
        }
        handler.errorItem.putValue("_description", message);
        handler.errorItem.putValue("_message", message);
        handler.errorItem.putValue("_code", exception.getErrorCode());
        handler.errorItem.putValue("_details", exception.getDetails());
        handler.errorItem.putValue("_stacktrace", stackTrace);
        context.pushInputItem(handler.errorItem);
        return true;
    }

    public static void cleanup(ExceptionHandler handler, RequestContext context)
    {
        context.popInputItem();
        handler.errorItem.reset();
    }

    @Override
    public void generate(Visitor2 visitor) throws ApiException2
    {
        if (visitor instanceof CodeWriter)
        {
            generateCatch((CodeWriter) visitor);
        }
        else
        {
            visitor.unsupported("rsb:catch");
        }
    }

    /**
     * Emits a guarded block that runs when no earlier catch took the error (caughtEx) and the
     * code matches; it sets caughtEx and always calls Cleanup.
     */
    private void generateCatch(CodeWriter code) throws ApiException2
    {
        if (this.element != null)
            code.markSource(this.element).newLine();
        String matcher = code.declareVariable("RSBCatchKeyWord", this.code);
        code.endStatement();
        code.append("if (!" + code.getName("caughtEx") + " && RSBCatchKeyWord.Exec(" + matcher + ", "
                + code.getName("exr") + ", " + code.getContextName() + ")) ").append("{").newLine().indent();
        code.append(code.getName("caughtEx")).append(" = true").endStatement();
        code.append("try {").newLine().indent();
        if (this.element != null)
        for (Enumeration children = this.element.getChildren().elements(); children.hasMoreElements();)
        {
            Element child = (Element) children.nextElement();
            CipherCallback step = child.handler;
            if (step != null)
                step.generate(code);
        }
        code.unindent().append("} finally {").newLine().indent();
        code.append("RSBCatchKeyWord.Cleanup(" + matcher + ", " + code.getContextName() + ")").endStatement();
        code.unindent().append("}").newLine();
        code.unindent().append("}").newLine();
    }
}
