/*
 * Runs a template as a nested script step, configured either from an XML tag's attributes or from
 * plain strings. renderTemplate gets an engine from resolveTemplate and builds a child
 * RequestContext that shares the caller's options and attributes. It wires input and output items
 * into that context and sends the output to a file, a byte buffer or the caller's stream. Errors
 * pass through attached catch children, then any finally child runs, and an unhandled error is
 * rethrown. emitJava writes an equivalent generated call with the catch and finally bodies.
 */
package LanneTro;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class TemplateRenderer implements Handler, ProfileVisitor, Generatable
{
	/**
	 * Expression naming the template. It is used only when templateText, the inline template body,
	 * is null.
	 */
	private Expression2 templateSource = null;
    private Expression2 templateText = null;
    private Expression2 inputExpr = null;
    private Expression2 outputExpr = null;
    private Expression2 toExpr = null;
    private Expression2 saveAsExpr = null;
    FinallyElement finallyBlock = null;
    /**
     * CatchElement children in the order addChild met them. runCatches tries them in that same
     * order.
     */
    private Vector catchers = new Vector();
    /**
     * Set by addChild for a child that is neither catch nor finally. The tag constructor turns a
     * non-null value into a SourceError.
     */
    private String initError = null;
    /**
     * Exception to rethrow after the finally block has run. It is cleared before being thrown so
     * the same instance can render again.
     */
    private FunctionException pendingError = null;

	/**
	 * Passed to NameUtils.splitPath together with the template name. It is always added first to
	 * the child context's _input item.
	 */
	private ODataAnnotations inputItem = new ODataAnnotations("rsb:render input item");
    private String onError = null;
    private String workingDir = null;
    /**
     * When false, resolveTemplate uses the template's parent directory as the working directory
     * instead of workingDir.
     */
    private boolean runLocal = true;

	private XmlNode2 tag;

    public TemplateRenderer(XmlNode2 tag) throws SourceError
	{
		this.tag = tag;
        workingDir = this.tag.handler.workingDirectory;
		catchers = new Vector();

        Enumeration en = tag.extras.elements();
        while (en.hasMoreElements())
        {
            NamedAttribute nv = (NamedAttribute)en.nextElement();
            String name = nv.getName();
            String value = nv.getValue();

            // templatedata is tested before the broader template prefix below, so it is never
            // taken as a template name. A name such as TemplateFile falls through to
            // templateSource.
            if (name.equalsIgnoreCase("templatedata"))
            {
            	this.templateText = new Expression2(value, this.tag);
            }
            else if (name.equalsIgnoreCase("in") || name.equalsIgnoreCase("input"))
            {
                this.inputExpr = new Expression2(value, this.tag);
            }
            else if (name.equalsIgnoreCase("out") || name.equalsIgnoreCase("output"))
            {
                this.outputExpr = new Expression2(value, this.tag);
            }
            else if (name.equalsIgnoreCase("to"))
            {
                this.toExpr = new Expression2(value, this.tag);
            }
            else if (name.equalsIgnoreCase("saveas"))
            {
                this.saveAsExpr = new Expression2(value, this.tag);
            }
            else if (name.startsWith("runlocal"))
            {
                // The name is matched as a case-sensitive prefix. The value counts as true only
                // for true or 1, in any case.
                this.runLocal = value.toLowerCase().equals("true") || value.toLowerCase().equals("1");
            }
            else if (name.equalsIgnoreCase("onerror"))
            {
                this.onError = value;
            }
            else if (name.toLowerCase().startsWith("template"))
            {
                this.templateSource = new Expression2(value, this.tag);
            }
            else
            {
                throw new SourceError("rsb:render", "Unknown keyword parameter " + name + ".", this.tag);
            }
        }

        if (this.templateSource == null && this.templateText == null)
            throw new SourceError("rsb:render", "The parameter template must be specified.", this.tag);

        if (initError != null)
            throw new SourceError("rsb:render", initError, this.tag);
	}

	@Override
	public void visit(RequestContext xis) throws FunctionException
	{
        xis.flushPending();
        xis.setLevel(this.tag.depth);

        renderTemplate(this, xis);
	}

    /**
     * The engine is resolved before the recursion check and the stack push. The output target and
     * child context come next, and only then does the template run. The stack entry is popped
     * exactly once on every path.
     */
    public static void renderTemplate(TemplateRenderer this_, RequestContext xis) throws FunctionException
	{
	    OutputStream os = null;
	    StreamProcessor engine = null;
	    boolean pushed = false;

	    try
	    {
	        engine = this_.resolveTemplate(xis);

	        // A depth above 200 is treated as circular inclusion; the push below is always matched
	        // by a pop.
	        if (xis.options.scriptStack.size() > 200)
	            throw new SourceError("rsb:render", "Unable to render template because scripts circular references.", this_.tag);
	
	        xis.options.scriptStack.push(engine.getOutput());
	        // pushed tells the outer finally whether the inner one already popped. If opening the
	        // saveas file or finding an input item fails after the push, the outer finally does
	        // the pop.
	        pushed = true;
	
	        RequestContext reqLvl2 = null;
	
	        // saveas writes the output to a file. A to target, or an onError value matching clear,
	        // collects it in a byte buffer. Otherwise the template writes straight to the caller's
	        // bound stream.
	        if (this_.saveAsExpr != null)
	        {
	            String fname = NameUtils.resolvePath(xis, this_.workingDir, this_.saveAsExpr.evaluate(xis));
	            try
	            {
	               os = new FileOutputStream(fname);
	            }
	            catch (FileNotFoundException x)
	            {
	                throw new SourceError("rsb:render", "Unable to render template because: " + x.getMessage() + ".", this_.tag);
	            }

	            reqLvl2 = xis.createCleanContext(this_, null, os);
	        }
	        else if (this_.toExpr != null || (this_.onError != null && FunctionUtil.matches(this_.onError, "clear")))
	        {
	            os = new ByteArrayOutputStream();
	            reqLvl2 = xis.createCleanContext(this_, null, os);
	        }
	        else
	        {
	            reqLvl2 = xis.createCleanContext(this_, null, xis.getBoundStream());
	        }

	        // Sharing options puts the child on the same script stack, so nested renders count
	        // toward the depth limit.
	        reqLvl2.options = xis.options;
	        reqLvl2.attributes = xis.attributes;

	        // Set inputs
	        ODataAnnotations founditem = reqLvl2.getOrCreateItemRaw("_input");
	        // Each named input must already exist in the caller's context. A missing one throws
	        // before the template runs.
	        founditem.addItem(this_.inputItem);

            if (this_.inputExpr != null)
            {
            	String inputItem = FunctionUtil.normalizeValue(this_.inputExpr.evaluate(xis));
            	Vector inputs = NameUtils.splitList(inputItem, null);

            	for (int i=0; i < inputs.size(); i++)
            	{
            		ODataAnnotations xd = xis.findItemSafe((String)inputs.elementAt(i));

            		if (xd == null)
            			throw new SourceError("rsb:render", "Item " + (String)inputs.elementAt(i) + " used as an input item does not exist.", this_.tag);

                    founditem.addItem(xd);
            	}
            }

            // Set outputs
            if (this_.outputExpr != null)
            {
            	String outputItem = FunctionUtil.normalizeValue(this_.outputExpr.evaluate(xis));
            	Vector outputs = NameUtils.splitList(outputItem, null);

            	for (int i=0; i < outputs.size(); i++)
            	{
                    // Output items come from the caller's context, and the same objects are
                    // registered in the child's items under their names, so the template's writes
                    // to them stay visible to the caller.
                    ODataAnnotations xd = xis.getOrCreateItem((String)outputs.elementAt(i));
                    reqLvl2.items.put(xd.name, xd);
            	}
            }

	        try
	        {
	            engine.process(reqLvl2);
	            // Buffered output is handled only after process returns normally. If process
	            // throws, the buffer is dropped, which is how onError clear discards a failed
	            // template's output.
	            if (os instanceof ByteArrayOutputStream)
	            {
	                byte[] data = ((ByteArrayOutputStream)os).toByteArray();

	                try
	                {
	                    if (data != null && data.length > 0)
	                    {
	                        // With no to target, this buffer exists only because of onError clear,
	                        // so successful output is copied to the caller's stream.
	                        if (this_.toExpr == null)
	                            xis.getBoundStream().write(data);
                            else
                            {
                                String toVariable = this_.toExpr.evaluate(xis);
                                // For report.html, the text goes to attribute html of item report.
                                // A value with no dot, or one starting with a dot, sets the whole
                                // string as an attribute of the current session.
                                int dotix = toVariable.indexOf('.');

                                ODataAnnotations item = null;

                                if (dotix > 0)
                                {
                                	item = xis.getOrCreateItem(toVariable.substring(0, dotix));
                                	toVariable = toVariable.substring(dotix + 1);
                                }
                                else
                                {
                                    item = xis.currentSession();
                                }

                                item.setAttribute(toVariable, StringUtil4.bytesToString(data));
                            }
	                    }
	                }
	                catch (Exception x)
	                {
	                    throw new SourceError("rsb:render", ServiceException.messageOf(x), this_.tag);
	                }
	            }
	        }
	        catch (BreakOutsideScopeException br)
	        {
	        	// a break simply ends the template
	        }
	        catch (FunctionException e)
	        {
	            // If a catcher throws, ie stays false, so pendingError ends up holding the
	            // original e. When a catcher handles the exception, nothing is rethrown.
	            boolean ie = false;

	            try
	            {
	                ie = this_.runCatches(e, xis);
	            }
	            catch (FunctionException caught)
	            {
	                this_.pendingError = caught;
	            }

	            if (!ie) 
	                this_.pendingError = e;
	        }
	        finally 
	        {
	            // The stack entry is popped before runFinally, so the finally block runs outside
	            // this template's stack level.
	            xis.options.scriptStack.pop();
	            pushed = false;
	
	            try
	            {
	                this_.runFinally(xis);
	            }
	            finally
	            {
	                // Because this is a finally, pendingError is thrown even when runFinally
	                // itself throws, and it replaces that exception.
	                if (this_.pendingError != null)
	                {
	                    FunctionException ex = this_.pendingError;
	                    this_.pendingError = null;
	                    throw ex;
	                }
	            }
	        }
        }
        finally 
        {
            if (pushed)
                xis.options.scriptStack.pop();

            // The file or buffer opened here is closed on every path, and close errors are
            // ignored. The caller's bound stream is never stored in os, so it stays open.
            if (os != null)
            {
               try { os.close(); }
               catch (IOException x2)
               {
               }
            }
        }
	}

    protected void runFinally(RequestContext xis) throws FunctionException
    {
        if (this.finallyBlock != null)
            this.finallyBlock.visit(xis);
    }

    /**
     * Each catcher receives the exception and runs in order. The first that reports isCaught ends
     * the loop and later catchers are skipped. Returns false when none catches, including when
     * there are no catchers.
     */
    protected boolean runCatches(FunctionException e, RequestContext ctx) throws FunctionException
    {
        for (int i = 0; i < this.catchers.size(); i++)
        {
            CatchElement ce = (CatchElement)this.catchers.elementAt(i);
            ce.setException(e);
            ce.visit(ctx);

            if (ce.isCaught())
                return true;
        }

        return false;
    }

	/**
	 * Inline text is parsed directly against workingDir. Otherwise the evaluated name is stripped
	 * of prefixes and resolved to a path. It then loads as a TemplateProcessor, or as a
	 * precompiled class, falling back to a FileExecution file.
	 */
	private StreamProcessor resolveTemplate(RequestContext xis) throws FunctionException
	{
		StreamProcessor engine = null;
      
        if (this.templateText != null)
        {
            String td = this.templateText.evaluate(xis);

            engine = new FileExecution(null);
            ((FileExecution)engine).parse(this.workingDir, null, td, null, null);
        }
        else
        {
		    String workingDir_ = this.workingDir;
		    String fn = this.templateSource.evaluate(xis);
    		
		    boolean modern = false;
    		
		    if (fn.startsWith("template://"))
		    {
			   modern = true;
			   fn = fn.substring("template://".length());
		    }

            if (fn.startsWith("compiled://"))
            {
               fn = fn.substring("compiled://".length());
            }

		    String[] comps = new String[2];
		    NameUtils.splitPath(fn, this.inputItem, comps);

		    String xsl = comps[0];
    		
		    if (!modern)
		    {
			   if (xsl != null && xsl.endsWith(".xlsx"))
				   modern = true;
		    }

		    // ~ is expanded before the path is resolved against the working directory.
		    if (xsl.indexOf('~') != -1)
		    {
			   xsl = NameUtils.expandHomePath(xis, xsl);
		    }

		    if (workingDir_ != null)
		    {
			   xsl = NameUtils.resolvePath(xis, workingDir_, xsl);
		    }

		    if (!this.runLocal)
		    {
			   workingDir_ = NameUtils.parentDirectory(xsl);
		    }

		    if (modern)
		    {
			   TemplateProcessor po = new TemplateProcessor(xsl, workingDir_);
			   po.load();
			   engine = po;
		    }
		    else
		    {
                try
                {
                    // Attempt to load a precompiled template
				    String tfile = NameUtils.templateKey(xsl);

                    // A blank templateKey result falls back to the path itself, and the package
                    // and class names are built from whichever string is chosen.
                    if (NameUtils.isBlank(tfile))
					   tfile = xsl;

				    String assemblyName = CodeWriter.toJavaPackage(tfile) + "." + CodeWriter.toClassName(tfile);
		    			 
				    // The compiled engine is used only if the formatter finds the class. Its
				    // includes are then linked using workingDir_ and xsl.
				    if (xis.getFormatter().lookup(assemblyName, 5) != null)
				    {
                        engine = xis.findSchema(assemblyName);
                        IncludeLinker.link(xis, engine, workingDir_, xsl);
                    }
                }
                catch (FunctionException x)
                {
                    // fall back to the template file below
                    engine = null;
                }
                
                // Reached when no compiled class was found, or when finding, loading or linking it
                // threw FunctionException.
                if (engine == null)
                {
   			   	    engine = new FileExecution(xsl, workingDir_);
				    ((FileExecution)engine).load();
                }
		    }
        }

		return engine;
	}

    @Override
    public void addChild(XmlNode2 el) throws SourceError
    {
        // Catch and finally children are detached from the tag and kept here, so they run only
        // through runCatches and runFinally. A second finally throws at once, and any other child
        // only records initError.
        if (el.userData instanceof CatchElement)
        {
        	this.tag.removeChild(el);
            this.catchers.addElement(el.userData);
        }
        else if (el.userData instanceof FinallyElement)
        {
            if (this.finallyBlock != null)
                throw new SourceError("rsb:script", "rsb:finally can not be repeated within a rsb:script section.", this.tag);

            this.finallyBlock = (FinallyElement)el.userData;
        	this.tag.removeChild(el);
        }
        else
            this.initError = "Only rsb:catch or rsb:finally may be used within rsb:render.";
    }

	@Override
	public void process(RequestContext xis, ODataAnnotations selfItem) throws FunctionException
	{
	}

    /**
     * Builds a renderer without a tag. Each null string leaves its expression null, and unlike the
     * tag constructor nothing checks that a template is given.
     */
    public TemplateRenderer(String tmpl, String html, String input, String output, String toVar, 
                             String saveAs, String onError,
                             boolean runLocal, String workingDir)
                       throws SourceError
    {
        if (tmpl != null)
            this.templateSource = new Expression2(tmpl, null);

        if (html != null)
            this.templateText = new Expression2(html, null);

        if (input != null)
            this.inputExpr = new Expression2(input, null);

        if (output != null)
            this.outputExpr = new Expression2(output, null);

        if (toVar != null)
            this.toExpr = new Expression2(toVar, null);

        if (saveAs != null)
            this.saveAsExpr = new Expression2(saveAs, null);

        this.onError = onError;
        this.runLocal = runLocal;
        this.workingDir = workingDir;
    }

    @Override
    public void visit(CodeWriter stream) throws FunctionException
	{
        // Only a CodeBuilder can emit this step. Any other writer reports rsb:render as
        // unsupported.
        if (stream instanceof CodeBuilder)
           this.emitJava((CodeBuilder)stream);
        else
        {
			stream.unsupported("rsb:render");
        }
	}

	private void emitJava(CodeBuilder s) throws FunctionException
    {
		// tag is null for renderers built from strings, so no location is written in that case.
		if (this.tag != null)
			s.location(this.tag).newLine();

		s.append("RSBRenderKeyWord.Exec(");
		s.appendArguments("RSBRenderKeyWord", this.templateSource, this.templateText, this.inputExpr, this.outputExpr, this.toExpr, this.saveAsExpr, onError, Boolean.valueOf(runLocal), "getWorkingDirectory()");

        // With no catch and no finally, the call ends with null handlers. Otherwise a body is
        // opened with execCatches when catchers exist and execFinally when a finally exists, and
        // each absent part writes its own null marker instead.
        if (this.finallyBlock == null && this.catchers.size() <= 0)
            s.appendMarker(1).append("/*#, null, null#*/)");
        else
        {
            s.appendMarker(1).append("/*@*/) {/*@*/").newLine().indent();

            if (this.catchers.size() > 0)
            {
                // The generated method declares caughtEx, lets each catcher write its code into
                // it, and returns caughtEx. The names exr and caughtEx are released afterwards.
                s.append("/*@*/protected boolean execCatches/*@*//*#, delegate#*/(RSBException " + s.declareName("exr") + ", RSBIntContext ").append(s.contextVariable()).append(") throws RSBException {").newLine().indent();
                s.append("boolean ").append(s.declareName("caughtEx")).append(" = false").endStatement();

                for (int i=0; i < this.catchers.size(); i++)
                    ((CatchElement)this.catchers.elementAt(i)).visit(s);

                s.append("return ").append(s.nameOf("caughtEx")).endStatement();
                s.unindent().append("}").newLine();
                s.releaseName("caughtEx");
                s.releaseName("exr");
                s.endMember();
            }
            else
                s.append("/*#, null#*/");

            if (this.finallyBlock != null)
            {
                s.append("/*@*/protected void execFinally/*@*//*#, delegate#*/(RSBIntContext ").append(s.contextVariable()).append(") throws RSBException {").newLine().indent();
                this.finallyBlock.visit(s);
                s.unindent().append("}").newLine();
                s.endMember();
            }
            else
                s.append("/*#, null#*/");

            s.unindent().append("/*@*/}/*@*//*#)#*/");
        }

        s.append(", ");
		s.appendContext().append(")").endStatement();
    }
}
