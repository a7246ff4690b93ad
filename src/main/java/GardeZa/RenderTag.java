package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Handles an rsb:render element: runs a template, either from a file or from inline text, with
 * optional input and output items, and sends its output to the caller's stream, to a file
 * (saveas) or to an attribute (to). rsb:catch and rsb:finally children handle its errors.
 */
public class RenderTag implements CallStep, CipherCallback, FeedHandler
{
    private Expression templateSource = null;
    private Expression templateText = null;
    private Expression inputExpr = null;
    private Expression outputExpr = null;
    private Expression toExpr = null;
    private Expression saveAsExpr = null;
    FinallyBlock finallyBlock = null;
    private Vector handlers = new Vector();
    private ApiException2 pendingError = null;

    private RsbItem inputItem = new RsbItem("rsb:render input item");
    private String onError = null;
    private String workingDir = null;
    private boolean runLocal = true;

    private Element tag;

    public RenderTag(Element tag) throws LocatedException
    {
        this.tag = tag;
        this.workingDir = this.tag.source.workingDirectory;

        Enumeration en = tag.attributes.elements();
        while (en.hasMoreElements())
        {
            XmlAttribute attribute = (XmlAttribute) en.nextElement();
            String name = attribute.getLocalName();
            String value = attribute.getValue();

            if (name.equalsIgnoreCase("templatedata"))
            {
                this.templateText = new Expression(value, this.tag);
            }
            else if (name.equalsIgnoreCase("in") || name.equalsIgnoreCase("input"))
            {
                this.inputExpr = new Expression(value, this.tag);
            }
            else if (name.equalsIgnoreCase("out") || name.equalsIgnoreCase("output"))
            {
                this.outputExpr = new Expression(value, this.tag);
            }
            else if (name.equalsIgnoreCase("to"))
            {
                this.toExpr = new Expression(value, this.tag);
            }
            else if (name.equalsIgnoreCase("saveas"))
            {
                this.saveAsExpr = new Expression(value, this.tag);
            }
            else if (name.startsWith("runlocal"))
            {
                this.runLocal = value.toLowerCase().equals("true") || value.toLowerCase().equals("1");
            }
            else if (name.equalsIgnoreCase("onerror"))
            {
                this.onError = value;
            }
            else if (name.toLowerCase().startsWith("template"))
            {
                this.templateSource = new Expression(value, this.tag);
            }
            else
            {
                throw new LocatedException("rsb:render", "Unknown keyword parameter " + name + ".", this.tag);
            }
        }

        // At least one of template and templatedata is required; if both are given, the inline
        // text wins in resolveTemplate.
        if (this.templateSource == null && this.templateText == null)
            throw new LocatedException("rsb:render", "The parameter template must be specified.", this.tag);
    }

    @Override
    public void execute(RequestContext context) throws ApiException2
    {
        context.beginStep();
        context.setDepth(this.tag.lineNumber);

        renderTemplate(this, context);
    }

    public static void renderTemplate(RenderTag tag, RequestContext context) throws ApiException2
    {
        OutputStream os = null;
        CursorSource engine = null;
        boolean pushed = false;

        try
        {
            engine = tag.resolveTemplate(context);

            // A depth above 200 is treated as circular inclusion; the push below is always matched
            // by a pop.
            if (context.options.stack.size() > 200)
                throw new LocatedException("rsb:render", "Unable to render template because scripts circular references.", tag.tag);

            context.options.stack.push(engine);
            pushed = true;

            RequestContext child = null;

            // Output goes to the saved file first; otherwise it is captured in memory when it must
            // go to an attribute or be cleared on error; otherwise it streams straight to the
            // caller's stream.
            if (tag.saveAsExpr != null)
            {
                String fname = StringUtil3.resolvePath(context, tag.workingDir, tag.saveAsExpr.evaluate(context));
                try
                {
                    os = new FileOutputStream(fname);
                }
                catch (FileNotFoundException x)
                {
                    context.options.stack.pop();
                    pushed = false;
                    throw new LocatedException("rsb:render", "Unable to render template because: " + x.getMessage() + ".", tag.tag);
                }

                child = context.createChild(tag, null, os);
            }
            else if (tag.toExpr != null || (tag.onError != null && tag.onError.equalsIgnoreCase("clear")))
            {
                os = new ByteArrayOutputStream();
                child = context.createChild(tag, null, os);
            }
            else
            {
                child = context.createChild(tag, null, context.getOutputStream());
            }

            // The child context shares the caller's options, but not its items.
            child.options = context.options;

            // _input always holds the item filled from the template path, followed by any named
            // inputs.
            RsbItem input = child.createItem(RequestContext.INPUT_NAME);
            input.addChild(tag.inputItem);

            if (tag.inputExpr != null)
            {
                Vector inputs = StringUtil3.splitList(tag.inputExpr.evaluate(context), null);

                for (int i = 0; i < inputs.size(); i++)
                {
                    String name = (String) inputs.elementAt(i);
                    RsbItem item = context.getItem(StringUtil3.toItemName(name));

                    // A missing input item is an error, while output items are made when missing.
                    if (item == null)
                        throw new LocatedException("rsb:render", "Item " + name + " used as an input item does not exist.", tag.tag);

                    input.addChild(item);
                }
            }

            if (tag.outputExpr != null)
            {
                Vector outputs = StringUtil3.splitList(tag.outputExpr.evaluate(context), null);

                for (int i = 0; i < outputs.size(); i++)
                {
                    String name = StringUtil3.toItemName((String) outputs.elementAt(i));
                    child.getItems().put(name, context.getOrCreateItem(name));
                }
            }

            try
            {
                engine.visit(child);
                // Captured output is written only after the template ran, so with onerror=clear
                // a failure leaves nothing written.
                if (os instanceof ByteArrayOutputStream)
                {
                    byte[] data = ((ByteArrayOutputStream) os).toByteArray();

                    try
                    {
                        if (data != null && data.length > 0)
                        {
                            if (tag.toExpr == null)
                                context.getOutputStream().write(data);
                            else
                            {
                                String toVariable = tag.toExpr.evaluate(context);
                                int dotix = toVariable.indexOf('.');

                                RsbItem item = null;

                                // "item.attr" writes to the named item. With no dot, or a leading
                                // dot, the whole string is the attribute name on the current
                                // parameters.
                                if (dotix > 0)
                                {
                                    item = context.getOrCreateItem(toVariable.substring(0, dotix));
                                    toVariable = toVariable.substring(dotix + 1);
                                }
                                else
                                {
                                    item = context.getParameters();
                                }

                                item.setAttribute(toVariable, StringUtil3.bytesToString(data));
                            }
                        }
                    }
                    catch (Exception x)
                    {
                        throw new LocatedException("rsb:render", ErrorUtil.getMessage(x), tag.tag);
                    }
                }
            }
            catch (BreakOutsideBlockException br)
            {
                // a break simply ends the template
            }
            catch (ApiException2 e)
            {
                // If no handler claims the error, the original error is rethrown. If a handler
                // itself throws, its error is the one raised, unless no handler claimed the
                // original, in which case the original replaces it.
                boolean handled = false;

                try
                {
                    handled = tag.runHandlers(e, context);
                }
                catch (ApiException2 caught)
                {
                    tag.pendingError = caught;
                }

                if (!handled)
                    tag.pendingError = e;
            }
            finally
            {
                // The pop runs before the finally block, so the finally block sees the outer
                // script stack.
                context.options.stack.pop();
                pushed = false;

                try
                {
                    tag.runFinally(context);
                }
                finally
                {
                    // The pending error is cleared before it is thrown so the field does not leak
                    // into a later render.
                    if (tag.pendingError != null)
                    {
                        ApiException2 ex = tag.pendingError;
                        tag.pendingError = null;
                        throw ex;
                    }
                }
            }
        }
        finally
        {
            if (pushed)
                context.options.stack.pop();

            // The stream is closed last, after any error has been raised; close failures are
            // ignored.
            if (os != null)
            {
                try { os.close(); }
                catch (IOException x2)
                {
                }
            }
        }
    }

    protected void runFinally(RequestContext context) throws ApiException2
    {
        if (this.finallyBlock != null)
            this.finallyBlock.execute(context);
    }

    /**
     * Handlers are tried in order, and the first one that reports the error as handled stops the
     * search.
     */
    protected boolean runHandlers(ApiException2 e, RequestContext context) throws ApiException2
    {
        for (int i = 0; i < this.handlers.size(); i++)
        {
            ErrorHandler2 handler = (ErrorHandler2) this.handlers.elementAt(i);
            handler.setException(e);
            handler.execute(context);

            if (handler.isHandled())
                return true;
        }

        return false;
    }

    private CursorSource resolveTemplate(RequestContext context) throws ApiException2
    {
        CursorSource engine = null;

        if (this.templateText != null)
        {
            String td = this.templateText.evaluate(context);

            ExecCall op = new ExecCall(null);
            op.compile(this.workingDir, null, td, null, null);
            engine = op;
        }
        else
        {
            String workingDir_ = this.workingDir;
            String fn = this.templateSource.evaluate(context);

            if (fn.startsWith("compiled://"))
            {
                fn = fn.substring("compiled://".length());
            }

            String[] comps = new String[2];
            StringUtil3.parseResourcePath(fn, this.inputItem, comps);

            String file = comps[0];

            if (file.indexOf('~') != -1)
            {
                file = StringUtil3.expandPath(context, file);
            }

            if (workingDir_ != null)
            {
                file = StringUtil3.resolvePath(context, workingDir_, file);
            }

            // When runLocal is false, the template runs relative to its own directory instead of
            // the caller's.
            if (!this.runLocal)
            {
                workingDir_ = StringUtil3.getDirectory(file);
            }

            try
            {
                // Attempt to load a precompiled template
                String fname = StringUtil3.getFileName(file);

                if (StringUtil3.isEmpty(fname))
                    fname = file;

                String cname = Visitor2.getPackageName(fname) + '.' + Visitor2.getClassName(fname);

                // A precompiled class is used if one is registered; any lookup failure quietly
                // falls back to loading the file.
                if (context.getCatalog().get(cname, 5) != null)
                {
                    engine = context.getOperation(cname);
                    ResourceReference.bindLocation(context, engine, workingDir_, file);
                }
            }
            catch (ApiException2 x)
            {
                // fall back to the template file below
                engine = null;
            }

            if (engine == null)
            {
                ExecCall op = new ExecCall(file, workingDir_);
                op.load();
                engine = op;
            }
        }

        return engine;
    }

    /**
     * Catch and finally children are detached from the tag and run by this handler instead; any
     * other rsb: child is refused while the script is read.
     */
    @Override
    public void registerChild(Element child) throws LocatedException
    {
        if (child.handler instanceof ErrorHandler2)
        {
            this.tag.removeChild(child);
            this.handlers.addElement(child.handler);
        }
        else if (child.handler instanceof FinallyBlock)
        {
            if (this.finallyBlock != null)
                throw new LocatedException("rsb:script", "rsb:finally can not be repeated within a rsb:script section.", this.tag);

            this.finallyBlock = (FinallyBlock) child.handler;
            this.tag.removeChild(child);
        }
        else
            throw new LocatedException("rsb:render", "Only rsb:catch or rsb:finally may be used within rsb:render.", this.tag);
    }

    /**
     * The template's output goes to the stream of the render; the items it gives are not kept.
     */
    @Override
    public void process(RequestContext context, RsbItem item) throws ApiException2
    {
    }

    @Override
    public void generate(Visitor2 visitor) throws ApiException2
    {
        if (visitor instanceof CodeWriter)
            this.writeExecCode((CodeWriter) visitor);
        else
            visitor.unsupported("rsb:render");
    }

    private void writeExecCode(CodeWriter writer) throws ApiException2
    {
        if (this.tag != null)
            writer.writeLocation(this.tag).newLine();

        writer.append("RSBRenderKeyWord.Exec(");
        writer.writeArgs("RSBRenderKeyWord", this.templateSource, this.templateText, this.inputExpr, this.outputExpr, this.toExpr, this.saveAsExpr, this.onError, Boolean.valueOf(this.runLocal), "getWorkingDirectory()");

        // Without catch or finally blocks, two null delegates are emitted; otherwise an anonymous
        // body defines the overrides that exist, and null is emitted for each one that doesn't.
        if (this.finallyBlock == null && this.handlers.size() <= 0)
            writer.trimEnd(1).append("/*#, null, null#*/)");
        else
        {
            writer.trimEnd(1).append("/*@*/) {/*@*/").newLine().indent();

            if (this.handlers.size() > 0)
            {
                writer.append("/*@*/protected boolean execCatches/*@*//*#, delegate#*/(RSBException " + writer.declareVar("exr") + ", RSBIntContext ").append(writer.contextVar()).append(") throws RSBException {").newLine().indent();
                writer.append("boolean ").append(writer.declareVar("caughtEx")).append(" = false").endStatement();

                for (int i = 0; i < this.handlers.size(); i++)
                    ((ErrorHandler2) this.handlers.elementAt(i)).generate(writer);

                writer.append("return ").append(writer.varName("caughtEx")).endStatement();
                writer.outdent().append("}").newLine();
                writer.releaseVar("caughtEx");
                writer.releaseVar("exr");
                writer.closeScope();
            }
            else
                writer.append("/*#, null#*/");

            if (this.finallyBlock != null)
            {
                writer.append("/*@*/protected void execFinally/*@*//*#, delegate#*/(RSBIntContext ").append(writer.contextVar()).append(") throws RSBException {").newLine().indent();
                this.finallyBlock.generate(writer);
                writer.outdent().append("}").newLine();
                writer.closeScope();
            }
            else
                writer.append("/*#, null#*/");

            writer.outdent().append("/*@*/}/*@*//*#)#*/");
        }

        writer.append(", ").append(writer.hostVar()).append(")").endStatement();
    }
}
