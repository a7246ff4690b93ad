/*
 * Models one script section of a parsed template node, which can either run at request time or be
 * turned into source code by one of three writer kinds. The constructor reads the node's
 * attributes. addChild then absorbs special child tags (catch, info, cache, restrict, finally,
 * include, nested scripts) into fields, and most of them are removed from the node's child list.
 * At run time, visit(RequestContext) leads to executeScript, which does these steps in order:
 * permission checks, the HTTP method filter, the operation filter, then either an info response or
 * a run that includes a cache lookup, input preparation, the children or a named engine, catch
 * handlers and the finally block. A section with no info whose only child is another script
 * section hands every run and generate call to that child.
 */
package LanneTro;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ScriptElement implements ProfileVisitor, Generatable
{
	private static int LEVEL_HIGH = 3;
	private static int LEVEL_LOW = 1;
	private static int LEVEL_NONE = 0;
	private static int LEVEL_MAX = 5;
	private static int LEVEL_MID = 4;
	private static int LEVEL_LOW_MID = 2;
		
	/**
	 * Comes from a single cache child tag or setCache2; a second cache tag is a SourceError.
	 * executeScript looks it up before running and completes it afterwards, passing the failure on
	 * error and null on success.
	 */
	private ScriptCache cache = null;
	
	/**
	 * Holds the CatchElement children in document order. addChild detaches them from the node.
	 * processException tries them in turn, and generateExceptionHandler renders them.
	 */
	private Vector exceptionHandlers = new Vector();
	/**
	 * Maps an include's language to that language's file text. Several includes for the same
	 * language are joined in arrival order. appendLanguageCode puts this text in front of the
	 * engine script.
	 */
	private Hashtable appendedFragments = new Hashtable();
	
	/**
	 * Starts true. executeScript clears it when it has to make a default info, so sections without
	 * their own info skip input preparation on that run and on every later run, because the
	 * default info is kept.
	 */
	private boolean executeInline = true;
	/**
	 * "*" matches every operation. Any other value makes executeScript quietly skip a nested
	 * section whose targetName differs from it, unless the parent node is rsb:connector.
	 */
	public String operation = "*";

    /**
     * Set by a js or python* attribute. When it is non-empty, it replaces the print-statement text
     * collected from the children as the engine script body.
     */
    private String scriptSource = null;
    /**
     * Holds nested ScriptElement children in addChild order. Their method values are joined to
     * fill the info's methods list.
     */
    public Vector childScripts = new Vector();

    /**
     * null means the children run as visitors. Otherwise it names the engine that gets the
     * assembled script text.
     */
    public String language = null;
    private XmlNode2 element = null;
    /**
     * Only RestrictKeyword entries with mode 0 are kept. An empty list leaves the section
     * unrestricted.
     */
    private Vector allowDirectives = new Vector();
    /**
     * Lower-cased and comma-separated, for example "get,post". null turns off the HTTP method
     * filter in executeScript.
     */
    private String method = null;
    
    /**
     * Comes from the single info child, from setInfo2, or from the default that executeScript
     * builds. Its presence also blocks delegation in getDelegateParent.
     */
    private OperationInfo info = null;
    private FinallyElement finallyBlock = null;
	/**
	 * Starts as the resource path of the node's handler. Its normalized form is the key under
	 * which the info is registered in ctx.options.operations.
	 */
	private String targetName = null;
	private String comment = null; 

	public ScriptElement() {
		
	}
	
	/**
	 * A node with no parent is accepted, while a nested node must sit under another script
	 * section. Attributes are read one by one, and a later attribute overwrites an earlier one
	 * that set the same field, so lang="x" followed by js="..." ends with language "js".
	 */
	public ScriptElement(XmlNode2 element) throws SourceError
	{
		this.element = element;
		this.targetName = this.element.handler.resourcePath;
		
		if (this.element.getParent() != null) {
			// make sure the parent's handler is set up before checking its type
			TagHandlerFactory.createHandler(this.element.getParent());
			
			// This is checked after the parent's handler has been built, so only a parent whose
			// userData is already a ScriptElement passes.
			if (!(this.element.getParent().userData instanceof ScriptElement))
			{
				throw new SourceError("rsb:script", "rsb:script can not be used here.", element);
			}
		}
		
		int temp = 0;
		for (Enumeration en = element.extras.elements();en.hasMoreElements();)
		{
			NamedAttribute item = (NamedAttribute)en.nextElement();
			String key = item.getName();
			String value = item.getValue();
			
			// "method" and "operation" are matched regardless of case, but the lang, js and python
			// prefixes are matched case-sensitively. For example, "Lang" falls through to the
			// unknown-attribute error.
			if (key.equalsIgnoreCase("method"))
				method = value.toLowerCase();
			else if (key.startsWith("lang"))
			{
				language = value;
			}
			else if (key.equals("js"))
			{
				// js sets both the script text and a fixed language "js". That name then becomes
				// the engine "jsExecute".
				scriptSource = value;
				
				language = "js";
			}
			else if (key.startsWith("python"))
			{
				// The whole key becomes the language. For example, python3="..." gives language
				// "python3" and the engine "python3Execute".
				scriptSource = value;
				
				language = key;
			}
			else if (key.equalsIgnoreCase("operation"))
			{
				operation = value;
			}
			else{
				// Any attribute not recognised above stops parsing with a SourceError naming the
				// key.
				throw new SourceError("rsb:set",
						"Unknown attribute \"" + key + "\".", element);
			}

			temp++;
		}
		
		if (cache != null)
		{
			int k;
			
			for (k = 0; k < childScripts.size(); k++)
			{
				ScriptElement mbtSub = (ScriptElement)childScripts.elementAt(k);
				if (mbtSub.cache == null)
				{
					mbtSub.cache = cache;
				}
			}
			
			if (k > 0)
			{
				// the child scripts carry the cache from here on
				cache = null;
			}
		}
	}
	
	/**
	 * Directives with any mode other than 0 are dropped without an error. This applies both to
	 * restrict children and to the directive built from an info's user and role.
	 */
	public void addAllowDirective2(RestrictKeyword item)
	{
		if (item.mode == 0)
			allowDirectives.addElement(item);
	}
	
	/**
	 * When there is a sole delegate child, only that child runs. Otherwise pending output is
	 * flushed before the output level is set to this node's depth, and only then does the script
	 * run.
	 */
	@Override
	public void visit(RequestContext ctx) throws FunctionException
	{
		ScriptElement mbt = getDelegateParent();
		if (mbt != null)
		{
			mbt.visit(ctx);
			return;
		}
		
	    ctx.flushPending();
	    ctx.setLevel(element.depth);
	    executeScript(this, ctx);
	}
	
	/**
	 * Static, so it works on the element passed in and changes that element's fields. Those
	 * changes, such as a default info or executeInline, carry over to later requests.
	 */
	public static void executeScript(ScriptElement element, RequestContext ctx) throws FunctionException
	{
		// First run without an info: a default one named after the normalized target is made and
		// marked to use default notes.
		if (element.info == null)
		{
			element.info = new OperationInfo(StringUtil.normalize(element.targetName));
			element.info.useDefaultNotes = true;
			element.executeInline = false;
		}
		
		if (element.info.title == null || element.info.title.equals(""))
			element.info.title = StringUtil.normalize(element.targetName);
		
		// The first info registered for a normalized target wins. Later sections with the same
		// target do not replace it.
		if (ctx.options.operations.get(StringUtil.normalize(element.targetName)) == null)
			ctx.options.operations.put(StringUtil.normalize(element.targetName), element.info);
		
		boolean hasPermission = true;
		boolean needAuthentication = true;
		
		// Any directive at all starts the request as denied until one of them authorizes it. No
		// directives means the request is permitted.
		if (element.allowDirectives.size() > 0)
			hasPermission = false;
		
		String role = "";
		String user = "";
		// The loop stops at the first directive that authorizes. For the ones that fail, the last
		// non-empty resolved user is kept and appended to the denial messages below.
		for (Enumeration en = element.allowDirectives.elements();
			en.hasMoreElements();)
		{
			RestrictKeyword kw = (RestrictKeyword)en.nextElement();
			if (kw.isAuthorized3(ctx))
			{
				hasPermission = true;
				break;
			}
			else
			{
				if (!NameUtils.isNullOrEmpty(kw.getResolvedUser()))
					user = kw.getResolvedUser();
				
				if (!NameUtils.isNullOrEmpty(kw.getResolvedRole()))
					role = kw.getResolvedRole();
			}
		}
		
		// This is independent of authorization: one directive with visible false is enough to
		// clear needAuthentication.
		for (Enumeration en = element.allowDirectives.elements();
				en.hasMoreElements();)
			{
				if (!((RestrictKeyword)en.nextElement()).visible)
				{
					needAuthentication = false;
					break;
				}
			}
		
		ComponentDescriptor user2 = RequestContext2.get();
		// The denial outcome depends on the current descriptor. If the descriptor has a
		// description and is enabled, the result is status 403 and a SourceError. If it has a
		// state but is not described or not enabled, the result is a 401 and an
		// AuthenticationException. If there is no descriptor or state, the result is a plain
		// SourceError.
		if (!hasPermission)
		{
			if (user2 != null &&
					user2.getState() != null)
			{
				if (user2.getDescription() != null &&
						user2.isEnabled())
				{
					user2.getState().setStatus(403, "Forbidden.");
					
					throw new SourceError("rsb:restrict",
						"User [" + 
							(NameUtils.isNullOrEmpty(user2.getDescription()) ? "No User" : user2.getDescription()) +
							"] is not allowed to access to this resource. " + user, element.element);
				}
				else
				{
					// A status below 400, or one already at 401, is set to 401. Any other error
					// status already set is kept; for example, 500 stays 500.
					if (user2.getState().getStatus() < 400 ||
                            user2.getState().getStatus() == 401)
						user2.getState().setStatus(401, "Access denied. " + user);
					
					user2.getState().reset();
					
					throw new AuthenticationException(
						new SourceError("rsb:restrict",
							"Authentication is required for access to this resource. " + user, element.element));
				}
			}
			else
			{
				throw new SourceError("rsb:restrict",
					"This user is not allowed access to the requested resource." + user, element.element);
			}
		}
		else
		if (!needAuthentication)
		{
			String info = "";
			// The request is permitted but some directive is invisible. If the descriptor's config
			// path equals this target (normalized and ignoring case), the run ends with status 401
			// and a state reset instead of executing.
			if (user2 != null &&
					user2.getConfig() != null &&
					StringUtil.normalize(user2.getConfig().getPath()).toLowerCase().equals(
							StringUtil.normalize(element.targetName.toLowerCase())
									))
			{
				user2.getState().setStatus(401, "Access denied");
				user2.getState().reset();
				return;
			}
		}
		
		// The filter applies only when both the attribute and data:httpmethod exist. The values
		// are compared exactly against the already lower-cased list; for example,
		// method="GET,Post" becomes get and post, so "post" enters.
		String requestMethod = ctx.currentOutput().getValue("data:httpmethod");
		if (element.method != null && requestMethod != null)
		{
			// the method attribute may list several methods
			String[] methods = StringUtil4.split(element.method, ",", true, false);
			// When the filter applies and nothing matched, the return happens before the try
			// block, so no cache, child or finally work runs.
			boolean entered = false;
			for(int i = 0; i < methods.length; i++)
			{
				if (methods[i].equals(requestMethod))
				{
					entered = true;
					break;
				}
			}
			
			if (!entered)
				return;
		}
		
		// Fills an empty methods list from the child scripts and skips blank ones. For example,
		// children with "get" and "post,put" give "get, post,put".
		if (StringUtil.isEmpty(element.info.getMethods()))
		{
			String methodString = "";
			for (int i = 0; i < element.childScripts.size(); i++)
			{
				ScriptElement script = (ScriptElement)element.childScripts.elementAt(i);
				if (script.method == null || script.method.equals(""))
					continue;
				
				if (!methodString.equals(""))
					methodString += ", ";
				
				methodString += script.method; 
			}
			
			element.info.setMethods(methodString);
		}
		
		// Top-level nodes and compiled elements (element null) always pass this operation filter.
		// Only nested, non-connector sections with a specific operation other than their own
		// target are skipped.
		if (element.element != null &&
				element.element.getParent() != null &&
				!element.element.getParent().getName().equals("rsb:connector") &&
				!element.operation.equals("*") &&
				!element.targetName.equals(element.operation))
			return;
		
		if(ctx.options.infoMode != null &&
		        ctx.options.infoMode.equals("info"))
		{
			if (element.info != null)
			{
			    element.info.respond(ctx);
			}
			else
		    if (ctx.options.format != null &&
		            (ctx.options.format.equals("iqy") ||
		             ctx.options.format.equals("wsdl")))
		        new OperationInfo("rsbscript").respond(ctx);
		    else
		    	throw new SourceError("rsb:script", "Info is not available for the called operation.", element.element);
			
		    // Clearing infoMode makes later sections in the same request execute normally instead
		    // of answering with info again.
		    ctx.options.infoMode = null;
		}
		else
		{
			try
			{
			    // On a cache hit the method returns without running anything or calling complete.
			    // The finally clause below still runs executeFinally.
			    if (element.cache != null)
			    {
	                element.cache.lookup(ctx);
	                if (element.cache.isCached())
	                    return;
			    }
			    
			    if (element.executeInline)
			    {
			        ODataAnnotations result = null;
					// Targets ending in .rsd or .rsc prepare the request from the current input.
					// Any other target builds an info item from the current input instead.
					if(element.targetName != null && (element.targetName.endsWith(".rsd") || element.targetName.endsWith(".rsc")))
			        	result = element.info.prepareRequest(ctx.currentInput(), ctx);
			        else
			        	result = element.info.buildInfoItem(ctx.currentInput(), ctx);

					ODataAnnotations target = ctx.getOrCreateItemRaw("_input");
					ODataAnnotations currentOutput = ctx.currentOutput();
					// The prefix and URI lists are paired by index. Each prefix becomes a
					// parameter on the current output, with its URI as the value.
					for(int i = 0; i >= 0 && i < element.info.namespacePrefixes.size(); i++)
						currentOutput.setParameter((String) element.info.namespacePrefixes.elementAt(i), (String) element.info.namespaceUris.elementAt(i));

					// With clearInput set, _input loses its filter and is reset before the
					// prepared values are added, so earlier input does not remain.
					if (ctx.getOptions().clearInput)
					{
						target.setFilter((String)null);
						target.reset();
					}

					target.addAll(result);
	            }
			    
			    // BreakOutsideScopeException is caught first and ends the children without an
			    // error. Other FunctionExceptions go to the catch handlers, and any other
			    // exception is wrapped under "system" first.
			    if (element.language == null)
			    {
			        try { element.executeChildren(ctx); }
			        catch (BreakOutsideScopeException e)
			        {
			        	//do nothing
			        }
			        catch (FunctionException ex) 
				    {
				        element.processException(ex, ctx);
				    }
			        catch (Exception fe)
				    {
				        element.processException(new FunctionException("system", 
				        		ExceptionUtil.messageOf(fe)), ctx);
				    }
				}
			    else
			    {
			    	// A language needs the source node, because the script text is read from its
			    	// children.
			    	if (element.element == null)
			    		throw new FunctionException("rsb:script", "Compiled script doesn't support language attribute.");
			    	
					// "Execute" is added only to a name without a dot. For example, "js" becomes
					// "jsExecute", while "a.b" is used unchanged.
					String engineName = element.language;
					if (element.language.indexOf('.') == -1)
						engineName += "Execute";
					
			        // The include fragments of ancestors and of this section come first. Then
			        // comes either scriptSource or, when it is empty, the literal rendering of
			        // each PrintStatement child. Other child types add nothing.
			        StringBuffer sb = new StringBuffer();	        
			        element.appendLanguageCode(sb, element.language);

			        Vector children = element.element.getChildren();
			        
					if (element.scriptSource != null && !element.scriptSource.equals(""))
						sb.append(element.scriptSource);
					else 
			            for (Enumeration en = children.elements();
			                 en.hasMoreElements();)
			            {
			                XmlNode2 item = (XmlNode2)en.nextElement();
			                
			                if (item.userData instanceof PrintStatement)
			                {
			                    PrintStatement ps = (PrintStatement)item.userData;
			                    ps.literal = true;
			                    sb.append(PrintStatement.renderString(ps, null));
			                }
			            }
			            
			        // The engine receives the script text, the file name, the default prefix if
			        // there is an info, and then every value of the current output.
			        ODataAnnotations jo = new ODataAnnotations();
					jo.put("rsb:script", sb.toString());
					jo.put("_rsbfile", ctx.options.fileName);
					if(element.info != null)
						jo.put("rsb:defaultprefix", element.info.getDefaultPrefix());
					jo.addAll(ctx.currentOutput());
			        ctx.runNamed(engineName, (ODataAnnotations)null, 
		        		(Handler)null, (ODataAnnotations)null, jo);
			    }
			    
                // Success is reported to the cache only after the children or the engine have
                // finished without throwing.
                if (element.cache != null)
                	element.cache.complete(ctx, null);
			}
			catch (Exception ex)
			{
			    // Errors rethrown by processException also arrive here, so the cache sees every
			    // failure. FunctionExceptions keep their identity, and others are wrapped with
			    // their cause.
			    if (element.cache != null)
			        element.cache.complete(ctx, ex);
			    
			    if (ex instanceof FunctionException)
				    throw (FunctionException)ex;
				else
					throw new FunctionException(
						"rsb:script", ex.getMessage(), ex);
			}
			finally
			{
				// Runs after success, failure and a cache hit alike. It does not run for the early
				// returns before the try block.
				element.executeFinally(ctx);
			}
		}
	}
	
	/**
	 * Visits each child node's userData in document order and skips nulls. Children detached in
	 * addChild are not visited; nested scripts and includes are.
	 */
	protected void executeChildren(RequestContext ctx) throws FunctionException
	{
		if (element == null)
			return;
		
        for (Enumeration en = element.getChildren().elements();
             en.hasMoreElements();)
        {
            ProfileVisitor visitor = 
                (ProfileVisitor)((XmlNode2)en.nextElement()).userData;
            if (visitor != null)
                visitor.visit(ctx);
        }
	}
	
	protected void executeFinally(RequestContext ctx) throws FunctionException
	{	
		if (finallyBlock != null)
			finallyBlock.visit(ctx);
	}
	
	/**
	 * Each handler receives the exception and runs in list order until one reports it was caught.
	 * If none does, the same exception is rethrown. Otherwise the method returns true.
	 */
	protected boolean processException(FunctionException fe, RequestContext ctx)
		throws FunctionException
	{
		boolean matched = false;
		//匹配CATCH块
    	for (int k = 0; k < exceptionHandlers.size(); k++)
    	{
    		CatchElement eh = (CatchElement)exceptionHandlers.elementAt(k);
    		eh.setException(fe);
    		eh.visit(ctx);
    		
    		if (eh.isCaught())
    		{
    			matched = true;
    			break;
    		}
    	}
    	
    	if (!matched)	    		
    		throw fe;
	    
	    return true;
	}
	
	/**
	 * Recurses into the parent first, so fragments are ordered outermost first. For example, an
	 * outer js include "A" and an inner one "B" give "AB".
	 */
	private void appendLanguageCode(StringBuffer sb, String lang)
	{
		if (element.getParent() != null)
		{
			XmlNode2 parent = element.getParent();
			if (parent.userData != null &&
				parent.userData instanceof ScriptElement)
				((ScriptElement)parent.userData).appendLanguageCode(sb, lang);
		}
		
		if (appendedFragments.get(lang) != null)
			sb.append((String)appendedFragments.get(lang));
	}
	
	/**
	 * With no own cache and a sole script child, this follows that child, recursively. Compiled
	 * elements (element null) report null.
	 */
	public ScriptCache getCache()
	{
	    if (element == null)
	        return null;
	    
		Vector children = element.getChildren();
        
	    if (cache == null &&
            children.size() == 1 &&
            ((XmlNode2)children.elementAt(0)).userData instanceof ScriptElement)
	        return ((ScriptElement)((XmlNode2)children.elementAt(0)).userData).getCache();
	    else
	    	return cache;
	}
	
	/**
	 * Delegates like getCache. It also rebuilds the methods list from childScripts on every call
	 * and overwrites the info's value, even with an empty string.
	 */
	public OperationInfo getInfo()
	{
		if (element != null)
	    {
	        Vector children = element.getChildren();
	        
	        if (info == null &&
	            children.size() == 1 &&
	            ((XmlNode2)children.elementAt(0)).userData instanceof ScriptElement)
	            return ((ScriptElement)((XmlNode2)children.elementAt(0)).userData).getInfo();
	        else
	        {
				String methodString = "";
				for (int i = 0; i < childScripts.size(); i++)
				{
					ScriptElement script = (ScriptElement)childScripts.elementAt(i);
					if (script.method == null || script.method.equals(""))
						continue;
					
					if (!methodString.equals(""))
						methodString += ", ";
					
					methodString += script.method;
				}
				
				if (info != null)
					info.setMethods(methodString);
	        }
	    }
	    
    	return info;
	}
	
    public String getTargetName()
    {
        return targetName;
    }
    
	/**
	 * Dispatches on the child's userData type. Catch, info, cache, restrict and finally children
	 * are taken into fields and detached from the node. Script and include children stay in the
	 * node.
	 */
	@Override
	public void addChild(XmlNode2 element) throws SourceError
	{
		if (element.userData instanceof CatchElement)
		{
			this.element.removeChild(element);
			exceptionHandlers.addElement(element.userData);
		}
		else
		if (element.userData instanceof InfoTag)
		{		
			if (info != null)
				throw new SourceError("rsb:script", "rsb:info can not be repeated within a rsb:script section.", this.element);
	
			info = ((InfoTag)element.userData).getOutput();
			
			// restrictions declared in the info become allow directives
			if (info != null && (!NameUtils.isNullOrEmpty(info.restrictUser) || !NameUtils.isNullOrEmpty(info.restrictRole)))
			{		
				// The directive's source path is the target path known at this point.
				// setTargetPath updates it later.
				RestrictKeyword kw = new RestrictKeyword(info.restrictUser, info.restrictRole,
						getTargetPath());
				addAllowDirective2(kw);
			}
			
			this.element.removeChild(element);
		}
		else
		if (element.userData instanceof ScriptElement)
		{
		    // Only recorded for the methods list. The node stays a child, so executeChildren and
		    // the generators still visit it.
		    ScriptElement subs = (ScriptElement)element.userData;

		    childScripts.addElement(subs);
		}
		else
		if (element.userData instanceof ScriptCache)
		{
			if (cache != null)
				throw new SourceError("rsb:script", "rsb:cache can not be repeated within a rsb:script section.", this.element);
			
			cache = (ScriptCache)element.userData;
			
			this.element.removeChild(element);
		}
		else
		if (element.userData instanceof RestrictKeyword)
		{
			addAllowDirective2((RestrictKeyword)element.userData);
			
			this.element.removeChild(element);
		}
		else
		if (element.userData instanceof FinallyElement)
		{
			if (finallyBlock != null)
				throw new SourceError("rsb:script", "rsb:finally can not be repeated within a rsb:script section.", this.element);
			
			finallyBlock = (FinallyElement)element.userData;
			
			this.element.removeChild(element);
		}
		else
		if (element.userData instanceof IncludeTag)
		{
			// An include without a language, or whose content reads as null, contributes nothing.
			IncludeTag temp = (IncludeTag)element.userData;
			String key = temp.getLanguage();
			if (key == null)
				return;
			
			String value = temp.readFileContent();
			if (value == null)
				return;
			
			if (appendedFragments.containsKey(key))
				appendedFragments.put(key, 
						(String)appendedFragments.get(key) + value);
			else
				appendedFragments.put(key, value);
		}
	}
	
	/**
	 * Returns the sole child's ScriptElement when this section has no info and exactly one child,
	 * and that child is a script section; otherwise it returns null. Every run and generate method
	 * checks this first and forwards to the child.
	 */
	private ScriptElement getDelegateParent()
	{
	    Vector children = element.getChildren();
        
        if (info == null &&
            children.size() == 1 &&
            ((XmlNode2)children.elementAt(0)).userData instanceof ScriptElement)
            return (ScriptElement)((XmlNode2)children.elementAt(0)).userData;
		
		return null;
	}

	/**
	 * Used for compiled sections: there is no node, no attribute checks, and targetName stays null
	 * until setTargetPath.
	 */
	public ScriptElement(String method, String language, 
	    String scriptSource, String operation)
	{
		this.method = method;
		this.language = language;
		this.scriptSource = scriptSource;
		this.operation = operation;
	}
	
	public void setInfo2(OperationInfo info)
	{
		this.info = info;
	}
	
	public void setCache2(ScriptCache cache)
	{
		this.cache = cache;
	}
	
	/**
	 * CodeBuilder is tested first, then AspxCodeBuilder, then JavaWriter. Any other writer is
	 * reported as unsupported for rsb:root.
	 */
	@Override
	public void visit(CodeWriter writer) throws FunctionException 
	{
		if (writer instanceof CodeBuilder)
		    generateRoot((CodeBuilder)writer);
		else
		if (writer instanceof AspxCodeBuilder)
		    generateCSharpDirective((AspxCodeBuilder)writer);
		else
		if (writer instanceof JavaWriter)
		    generateJavaDirective((JavaWriter)writer);
		else
			writer.unsupported("rsb:root");
	}
	
	private void generateRoot(CodeBuilder writer) throws FunctionException
	{
		ScriptElement mbt = getDelegateParent();
		if (mbt != null)
		{
			mbt.generateRoot(writer);
			return;
		}
		
		writer.appendCall("rsb:root").newline();
		
		// The constructor values are passed as the declared variable's arguments, in the same
		// order as the compiled constructor at the other ScriptElement constructor.
		String instVar = writer.declareVariable("RSBRootKeyWord", method, language, scriptSource, operation);
		if (element.getChildren().size() > 0 || 
		        exceptionHandlers.size() > 0 || finallyBlock != null)
		{
			// Drops the final character declareVariable wrote so that three more slots can follow.
			// The exec, processException and execFinally slots are filled in that order, each with
			// either a body or a null placeholder.
			writer.truncate(1);
			writer.append2("/*@*/) {/*@*/").newline().indent();
			
			generateExecMethod(writer, true);
			generateExceptionHandler(writer, true);
			generateFinallyMethod(writer, true);			
			
			writer.outdent().append2("/*@*/}/*@*//*#)#*/");
		}
		else
			writer.truncate(1).append2("/*#, null, null, null#*/)");
		
		// The file and directory setters, then info, cache and allow directives, are applied
		// before Exec, so the instance is fully configured when it runs.
		writer.endStatement();
		writer.append2(instVar).append2(".setFileBeingParsed(getFileBeingParsed())").endStatement();
		writer.append2(instVar).append2(".setWorkingDirectory(getWorkingDirectory())").endStatement();
		     
		if (getInfo() != null)
		    writeInfo(writer, instVar);
		
		if (cache != null)
	        writeCache(writer, instVar);
		
		if (allowDirectives.size() > 0)
            writeAllowDirectives(writer, instVar);
		
		writer.appendFormatted(
		    "RSBRootKeyWord.Exec({0}, {1})", new String[] { instVar, writer.getContextVariable() }).endStatement();		
	}
	
	/**
	 * Each comma-separated method is upper-cased and becomes an Equals check. The checks are
	 * joined with ||; for example, "get,post" gives a GET check || a POST check around the execute
	 * block.
	 */
	private void generateCSharpDirective(AspxCodeBuilder writer) throws FunctionException
	{
		String[] methods = null;
		if (!StringUtil.isEmpty(method))
		{
			methods = method.split(",");
			if (methods != null && methods.length > 0)
			{
				writer.append2("if (");
				for (int i = 0; i < methods.length; i++)
				{
					if (i > 0)
						writer.newline().append2(" || ");

					writer.append2("Request.HttpMethod.Equals(\"" + methods[i].toUpperCase() + 
							"\", StringComparison.InvariantCultureIgnoreCase)");
				}

				writer.append2(") {").newline().indent();
			}
		}
		
		generateCSharpExecute(writer, true);
		
		// Closes the if opened above. The same non-empty test decides both the opening and the
		// closing.
		if (!StringUtil.isEmpty(method))
			writer.outdent().append2("}").newline();
	}
	
	/**
	 * Mirrors the C# directive but tests request.getMethod() with equalsIgnoreCase.
	 */
	private void generateJavaDirective(JavaWriter writer) throws FunctionException
	{	
		String[] methods = null;
		if (!StringUtil.isEmpty(method))
		{
			methods = method.split(",");
			if (methods != null && methods.length > 0)
			{
				writer.append2("if (");
				for (int i = 0; i < methods.length; i++)
				{
					if (i > 0)
						writer.newline().append2(" || ");

					writer.append2("request.getMethod().equalsIgnoreCase(\"" + methods[i].toUpperCase() + 
							"\")");
				}

				writer.append2(") {").newline().indent();
			}
		}
		
		generateJavaExecute(writer, true);
		
		if (!StringUtil.isEmpty(method))
			writer.outdent().append2("}").newline();
	}
	
	/**
	 * The constructor it writes calls super with the four constructor values and then applies
	 * info, cache and directives to "this".
	 */
	public void generateConstructor(CodeBuilder writer, String className) 
		throws FunctionException
	{
		ScriptElement mbt = getDelegateParent();
		if (mbt != null)
		{
			mbt.generateConstructor(writer, className);
			return;
		}
		
		writer.appendFormatted("public /*@*/{0}/*@*//*#{0}#*/() throws RSBException ", 
		    new String[] { className }).append2("{").newline().indent();
		
		writer.appendCall("super", method, language, scriptSource, operation).endStatement();
		     
		if (getInfo() != null)
		    writeInfo(writer, "this");
		
		if (cache != null)
	        writeCache(writer, "this");
		
		if (allowDirectives.size() > 0)
            writeAllowDirectives(writer, "this");
		
		writer.outdent().append2("}").newline().
		    newline();
	}
	
	public void emitCSharpInfo(AspxCodeBuilder writer, String targetName) throws FunctionException
	{
		ScriptElement mbt = getDelegateParent();
		if (mbt != null)
		{
			mbt.emitCSharpInfo(writer, targetName);
			return;
		}
		
		writeCSharpTableInfo(writer, targetName);
	}
	 
	public void emitJavaInfo(JavaWriter writer, String targetName) throws FunctionException
	{
		ScriptElement mbt = getDelegateParent();
		if (mbt != null)
		{
			mbt.emitJavaInfo(writer, targetName);
			return;
		}
		
		writeJavaTableInfo(writer, targetName);
	}
	
	/**
	 * Inline mode writes a delegate with a fresh context variable. Non-inline mode writes an
	 * overriding method. Every part, including the header checks below, is written only when the
	 * node has children.
	 */
	public void generateExecMethod(CodeBuilder writer, boolean inline) throws FunctionException
	{
		ScriptElement mbt = getDelegateParent();
		if (mbt != null)
		{
			mbt.generateExecMethod(writer, inline);
			return;
		}
		
		Vector children = element.getChildren();
		if (children.size() > 0)
		{
		    if (inline)
		        writer.append2("/*#, delegate#*//*@*/");
		    else
		        writer.append2("/*#override#*/").newline();
		        
    		writer.append2("protected void exec");
    		
    		if (inline)
    	        writer.append2("/*@*/").newContextVariable();
    		
    		writer.append2("(RSBIntContext ").
    	        appendContext().
		        append2(") throws RSBException {").
    		    newline().
    		    indent();

		if(!inline)
		{
			// A missing option counts as "true". The check is emitted only when an info exists.
			String paramVal = info == null ? "true" : info.getCompileOptionOrDefault("PreventCSRF", "true");
			if(info != null && paramVal.equalsIgnoreCase("true"))
			{
                                String stringBuilder2 = "RSBHttpContext context = WebHttpContext.current();\n    if (context != null && ctx.eitem.executingScript.size() <= 1) {\n      RSBHttpRequest request = context.getRequest();\n      if (request != null) {\n        String referer = request.getHeaderValue(\"referer\");\n        String host = request.getHeaderValue(\"host\");\n        String refererHost = null;\n        int hostStart = CRSBUtils.isNullOrEmpty(referer) ? -1 : referer.indexOf(\"://\");\n        if (hostStart >= 0) {\n          hostStart += 3;\n          int hostEnd = hostStart;\n          while (hostEnd < referer.length() && \"/?#\".indexOf(referer.charAt(hostEnd)) < 0) hostEnd++;\n          refererHost = referer.substring(hostStart, hostEnd);\n        }\n        if (refererHost == null || (host != null && !refererHost.equalsIgnoreCase(host))) {\n          RSBHttpResponse response = context.getResponse();\n          if (response != null) {\n            response.setStatusCode(403);\n          }\n          return;\n        }\n      }\n    }";
				writer.append2(stringBuilder2);

				writer.newline();
			}
			
			// Without an info the header is always SAMEORIGIN. With an info, the configured value
			// is written unless it is empty or "Any".
			paramVal = info == null? "SAMEORIGIN" : info.getCompileOptionOrDefault("X-Frame-Options", "SAMEORIGIN");
			if(info == null || (!NameUtils.isNullOrEmpty(paramVal) && !paramVal.equalsIgnoreCase("Any")))
			{
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("RSBHttpContext context2 = WebHttpContext.current();\n    if (context2 != null && ctx.eitem.executingScript.size() <= 1) {\n      RSBHttpResponse response = context2.getResponse();\n      response.appendHeader(\"X-Frame-Options\", \"");
				stringBuilder.append(paramVal).append("\");\n").append("    }");
				
				writer.append2(stringBuilder.toString());
				
				writer.newline();
			}
		} 
    			for (Enumeration en = children.elements();
	    		     en.hasMoreElements();)
	    		{
	    			ProfileVisitor visitor = 
	    				(ProfileVisitor)((XmlNode2)en.nextElement()).userData;
	    			if (visitor != null)
	    				visitor.visit(writer);
	    		}
    			
    			writer.outdent().append2("}").newline().
    			newline();
    			
    			// The context variable opened for the inline delegate is released only after all
    			// children have been rendered inside it.
    			if (inline)
    		        writer.releaseContextVariable();
		}
		else if (inline)
		    writer.append2("/*#, null#*/");
	}
	
	/**
	 * Non-inline mode wraps the children in an Execute call with a delegate for the normalized
	 * target. The new context variable is opened before the children and released after them, so
	 * nested code uses it.
	 */
	public void generateCSharpExecute(AspxCodeBuilder writer, boolean inline) throws FunctionException
	{
		ScriptElement mbt = getDelegateParent();
		if (mbt != null)
		{
			mbt.generateCSharpExecute(writer, inline);
			return;
		}
		
		if (!inline)
		{
			writer.append2(writer.getContextVariable()).append2(".Execute(\"" + 
                StringUtil.normalize(targetName) + "\", ");
            writer.append2("delegate(RSBContext ").append2(writer.newContextVariable()).append2(") {").newline().indent();
	    }
	    
	    for (Enumeration en = element.getChildren().elements();
	    	 en.hasMoreElements();)
		{
			ProfileVisitor visitor = 
				(ProfileVisitor)((XmlNode2)en.nextElement()).userData;
			if (visitor != null)
				visitor.visit(writer);
		}
	    
	    if (!inline)
	    {
	        writer.releaseContextVariable();
	        
	        writer.outdent().append2("})").
	            endStatement();
	    }
	}
	
	/**
	 * Same as the C# version, but with an anonymous RSBCallback. Two closings are needed: one for
	 * the callback method and one for the call.
	 */
	public void generateJavaExecute(JavaWriter writer, boolean inline) throws FunctionException
	{
		ScriptElement mbt = getDelegateParent();
		if (mbt != null)
		{
			mbt.generateJavaExecute(writer, inline);
			return;
		}
	
		if (!inline)
		{	
			writer.append2(writer.getContextVariable()).append2(".execute(\"" + 
                StringUtil.normalize(targetName) + "\", new RSBCallback() {").newline().indent();
	
            writer.append2("public void callback(RSBContext ").append2(writer.newContextVariable()).append2(") throws Exception {").newline().indent();
	    }
	    
	    for (Enumeration en = element.getChildren().elements();
	    	 en.hasMoreElements();)
		{
			ProfileVisitor visitor = 
				(ProfileVisitor)((XmlNode2)en.nextElement()).userData;
			if (visitor != null)
				visitor.visit(writer);
		}
	    
	    if (!inline)
	    {
	        writer.releaseContextVariable();
	        
	        writer.outdent().append2("}").newline();
	        
	        writer.outdent().append2("})").
	            endStatement();
	    }
	}
	
	/**
	 * Writes a method that mirrors processException. It takes the exception variable and a
	 * caughtEx flag, renders every catch element in order, rethrows when nothing was caught, and
	 * otherwise returns true.
	 */
	public void generateExceptionHandler(CodeBuilder writer, boolean inline) throws FunctionException
	{
		ScriptElement mbt = getDelegateParent();
		if (mbt != null)
		{
			mbt.generateExceptionHandler(writer, inline);
			return;
		}
		
		if (exceptionHandlers.size() > 0)
		{
		    if (inline)
		        writer.append2("/*#, delegate#*//*@*/");
		    else
		        writer.append2("/*#override#*/").newline();
		        
    		writer.append2("protected boolean processException");
    		
    		if (inline)
    	        writer.append2("/*@*/").newContextVariable();
    		
    		writer.append2("(RSBException ").
    			append2(writer.newVariable("exr")).
    			append2(", RSBIntContext ").
    			appendContext().
		        append2(") throws RSBException {").
    		    newline().
    		    indent();
    		  	    // The flag is declared before the handlers so each rendered catch can refer to
    		  	    // it through getVariable.
    		  	    writer.append2("boolean ").append2(writer.newVariable("caughtEx")).append2(" = false").endStatement();
    		   	    writer.append2("/*##if !OFFICE365#*/").newline();
    	
    			for (int k = 0; k < exceptionHandlers.size(); k++)
	    		{
    				CatchElement handler = (CatchElement)exceptionHandlers.elementAt(k);
	    			handler.visit(writer);
	    		}
    			
    		   	    writer.append2("/*##endif#*/").newline();
    	
    			//if (!caughtEx) throw ex
    			writer.append2("if(!").append2(writer.getVariable("caughtEx")).append2(") throw ").append2(writer.getVariable("exr")).endStatement();
    			//return true
    			writer.append2("return true").endStatement();
    			
    			writer.outdent().append2("}").newline().
    			newline();
    			
    			// Variables are released in the reverse order of their declaration.
    			writer.releaseVariable("caughtEx");
    			writer.releaseVariable("exr");
    			
    			if (inline)
    		        writer.releaseContextVariable();
		}
		else if (inline)
		    writer.append2("/*#, null#*/");
	}
	
	/**
	 * Writes the execFinally slot or method from the finally child. Inline mode without one writes
	 * a null placeholder.
	 */
	public void generateFinallyMethod(CodeBuilder writer, boolean inline) throws FunctionException
	{
		ScriptElement mbt = getDelegateParent();
		if (mbt != null)
		{
			mbt.generateFinallyMethod(writer, inline);
			return;
		}
		
		if (finallyBlock != null)
		{
		    if (inline)
		        writer.append2("/*#, delegate#*//*@*/");
		    else
		        writer.append2("/*#override#*/").newline();
		        
    		writer.append2("protected void execFinally");
    		
    		if (inline)
    	        writer.append2("/*@*/").newContextVariable();
    		
    		writer.append2("(RSBIntContext ").
    	        appendContext().
		        append2(") throws RSBException {").
    		    newline().
    		    indent();
    		
    		finallyBlock.visit(writer);
    		
    		writer.outdent().append2("}").newline().
    			newline();
    		
    		if (inline)
    	        writer.releaseContextVariable();
		}
		else if (inline)
		    writer.append2("/*#, null#*/");
	}
	
	/**
	 * getInfo is called first because it also refreshes the methods list that setMethods writes
	 * below.
	 */
	private void writeInfo(CodeBuilder writer, String targetName) throws FunctionException
	{
		if (getInfo() != null)
		{
			String infoVar = writer.declareVariable("RSBInfoImpl", info.getName());
			writer.endStatement();
			
			writer.append2(infoVar).
			    append2(".setDefaultValidate(true)").endStatement();
			
			// The runtime info is rebuilt from its XML form, and then the methods string is set
			// separately.
			writer.append2(infoVar).
			    append2(".deserializeFromString(").
			    appendLiteral(info.toInfoXml()).
			    append2(")").endStatement();
			writer.append2(infoVar).
			    append2(".setMethods(").
			appendLiteral(info.getMethods()).
			append2(")").endStatement();
		    
			writer.appendFormatted("{0}.setInfo({1})", 
			    new String[] { targetName, infoVar }).endStatement();
		}
	}
	
	private void writeCache(CodeBuilder writer, String targetName) throws FunctionException
	{
	    if (cache != null)
	    {
	        String cacheVar = cache.generateCode(writer);
	        
	        writer.appendFormatted("{0}.setCache({1})", 
    		    new String[] { targetName, cacheVar }).endStatement();
	    }
	}
	
	/**
	 * Each directive writes its own initialisation and is added in list order.
	 */
	private void writeAllowDirectives(CodeBuilder writer, String targetName) throws FunctionException
	{
        for (Enumeration en = allowDirectives.elements();
        	 en.hasMoreElements();)
        {
        	RestrictKeyword item = (RestrictKeyword)en.nextElement();
            String var = item.compileInit(writer);
            
        	writer.appendFormatted("{0}.addAllowDirective({1})", 
                new String[] { targetName, var }).endStatement();
        }
	}

	private static String escapeLiteral(String s)
	{
		if (s == null)
			return s;
		// Backslashes are escaped before quotes, so the backslashes added for quotes are not
		// doubled. For example, a"b\c becomes a\"b\\c.
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getTargetPath() {
		return targetName;
	}

	/**
	 * The new path is passed on to the cache and to the source path of each allow directive.
	 */
	public void setTargetPath(String targetName) {
		this.targetName = targetName;
		if (cache != null)
			cache.setTargetName(targetName);
		
		if (allowDirectives != null)
		{
			for (int i = 0; i < allowDirectives.size(); i++)
			{
				RestrictKeyword kw = (RestrictKeyword)allowDirectives.get(i);
				kw.setSourcePath(targetName);
			}		
		}
	}
	
	/**
	 * The type comes from the text after the last dot, with rsd as the default, and the name loses
	 * that extension. For example, "orders.rsd" gives SetTableInfo for "orders", "proc.rsb" gives
	 * SetSpInfo, "file." stays rsd, and "x.txt" throws.
	 */
	private void writeCSharpTableInfo(AspxCodeBuilder writer, String targetName) throws FunctionException
	{
		if (getInfo() != null)
		{
			String type = "rsd";
			int dotPos = targetName.lastIndexOf('.');
			if (dotPos > -1)
			{
				if (targetName.length() > dotPos + 1)
					type = targetName.substring(dotPos + 1);

				targetName = targetName.substring(0, dotPos);
			}

			// Only the title and description are escaped. Connection, methods, user and role are
			// inserted into the quoted literals exactly as stored.
			if (NameUtils.equalsIgnoreCase(type, "rsd"))
				writer.append2(writer.getContextVariable()).
				   append2(".SetTableInfo(\"").append2(targetName).append2("\", \"").
				   append2(escapeLiteral(info.title)).append2("\", \"").append2(info.connection).append2("\", \"").
				   append2(info.methods).append2("\", \"").append2(info.restrictUser).append2("\", \"").append2(info.restrictRole).
				   append2("\", \"").append2(escapeLiteral(info.description)).append2("\")").endStatement();
			else
			if (NameUtils.equalsIgnoreCase(type, "rsb"))
				writer.append2(writer.getContextVariable()).
				   append2(".SetSpInfo(\"").append2(targetName).append2("\", \"").
					append2(escapeLiteral(info.title)).append2("\", \"").append2(info.connection).append2("\", \"").
					append2(info.methods).append2("\", \"").append2(info.restrictUser).append2("\", \"").append2(info.restrictRole).
					append2("\", \"").append2(escapeLiteral(info.description)).append2("\")").endStatement();
			else
				throw new FunctionException("compileInfo", "Unsupported type [" + type + "].");
			// Attributes, inputs and outputs are each written in list order. Null or unnamed
			// entries are skipped.
			for (int i = 0; i < info.attributes.size(); i++)
			{
				ColumnInfo4 ci = (ColumnInfo4)info.attributes.get(i);
				if (ci == null || NameUtils.isNullOrEmpty(ci.name))
					continue;

				// An empty alias falls back to the column name. Key and readOnly are written as
				// lower-case unquoted literals, and columnSize as a number.
				writer.append2(writer.getContextVariable()).
				  append2(".SetColumnInfo(\"").append2(targetName).append2("\", \"").
				  append2(ci.name).append2("\", \"").
				  append2(NameUtils.isNullOrEmpty(ci.alias) ? ci.name : ci.alias).append2("\", ");

				writer.append2(("" + ci.key).toLowerCase()).append2(", \"");
				writer.append2(ci.dataType).append2("\", ").append2("" + ci.columnSize).
				  append2(", ").append2(("" + ci.readOnly).toLowerCase()).
				  append2(", \"").append2(ci.defaultValue).append2("\")").endStatement();
			}

			for (int i = 0; i < info.inputs.size(); i++)
			{
				ColumnInfo4 ci = (ColumnInfo4)info.inputs.get(i);
				if (ci == null || NameUtils.isNullOrEmpty(ci.name))
					continue;

				writer.append2(writer.getContextVariable()).
				  append2(".SetInputInfo(\"").append2(targetName).append2("\", \"").
				  append2(ci.name).append2("\", \"").append2(ci.dataType).append2("\", \"").
				   append2(ci.defaultValue).append2("\")").endStatement();
			}

			for (int i = 0; i < info.outputs.size(); i++)
			{
				ColumnInfo4 ci = (ColumnInfo4)info.outputs.get(i);
				if (ci == null || NameUtils.isNullOrEmpty(ci.name))
					continue;

				writer.append2(writer.getContextVariable()).
				  append2(".SetOutputInfo(\"").append2(targetName).append2("\", \"").
				  append2(ci.name).append2("\", \"").append2(ci.dataType).append2("\", \"").
				   append2(ci.defaultValue).append2("\")").endStatement();
			}
	    } 
	}
	
	/**
	 * Same rules as the C# writer, with lower-camel method names on the Java context variable.
	 */
	private void writeJavaTableInfo(JavaWriter writer, String targetName) throws FunctionException
	{
		if (getInfo() != null)
		{
			String type = "rsd";
			int dotPos = targetName.lastIndexOf('.');
			if (dotPos > -1)
			{
				if (targetName.length() > dotPos + 1)
					type = targetName.substring(dotPos + 1);
				
				targetName = targetName.substring(0, dotPos);
			}
			
			if (NameUtils.equalsIgnoreCase(type, "rsd"))
				writer.append2(writer.getContextVariable()).
				   append2(".setTableInfo(\"").append2(targetName).append2("\", \"").
				   append2(escapeLiteral(info.title)).append2("\", \"").append2(info.connection).append2("\", \"").
				   append2(info.methods).append2("\", \"").append2(info.restrictUser).append2("\", \"").append2(info.restrictRole).
				   append2("\", \"").append2(escapeLiteral(info.description)).append2("\")").endStatement();
			else
			if (NameUtils.equalsIgnoreCase(type, "rsb"))
				writer.append2(writer.getContextVariable()).
				   append2(".setSpInfo(\"").append2(targetName).append2("\", \"").
					append2(escapeLiteral(info.title)).append2("\", \"").append2(info.connection).append2("\", \"").
					append2(info.methods).append2("\", \"").append2(info.restrictUser).append2("\", \"").append2(info.restrictRole).
					append2("\", \"").append2(escapeLiteral(info.description)).append2("\")").endStatement();
			else
				throw new FunctionException("compileInfo", "Unsupported type [" + type + "].");
				
			for (int i = 0; i < info.attributes.size(); i++)
			{
				ColumnInfo4 ci = (ColumnInfo4)info.attributes.get(i);
				if (ci == null || NameUtils.isNullOrEmpty(ci.name))
					continue;
				
				writer.append2(writer.getContextVariable()).
				  append2(".setColumnInfo(\"").append2(targetName).append2("\", \"").
				  append2(ci.name).append2("\", \"").
				  append2(NameUtils.isNullOrEmpty(ci.alias) ? ci.name : ci.alias).append2("\", ");
				
				writer.append2(("" + ci.key).toLowerCase()).append2(", \"");
				writer.append2(ci.dataType).append2("\", ").append2("" + ci.columnSize).
				  append2(", ").append2(("" + ci.readOnly).toLowerCase()).
				  append2(", \"").append2(ci.defaultValue).append2("\")").endStatement();
			}
			
			for (int i = 0; i < info.inputs.size(); i++)
			{
				ColumnInfo4 ci = (ColumnInfo4)info.inputs.get(i);
				if (ci == null || NameUtils.isNullOrEmpty(ci.name))
					continue;
				
				writer.append2(writer.getContextVariable()).
				  append2(".setInputInfo(\"").append2(targetName).append2("\", \"").
				  append2(ci.name).append2("\", \"").append2(ci.dataType).append2("\", \"").
				   append2(ci.defaultValue).append2("\")").endStatement();
			}
			
			for (int i = 0; i < info.outputs.size(); i++)
			{
				ColumnInfo4 ci = (ColumnInfo4)info.outputs.get(i);
				if (ci == null || NameUtils.isNullOrEmpty(ci.name))
					continue;
				
				writer.append2(writer.getContextVariable()).
				  append2(".setOutputInfo(\"").append2(targetName).append2("\", \"").
				  append2(ci.name).append2("\", \"").append2(ci.dataType).append2("\", \"").
				   append2(ci.defaultValue).append2("\")").endStatement();
			}
		}
	}
}
