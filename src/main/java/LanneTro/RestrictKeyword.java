/*
 * Implements the restrict element of a script, which gates content on the caller's identity, and
 * emits code for the same check. An element without children is in MODE_INIT and must sit directly
 * under the script element. An element with children is in MODE_BLOCK: visit runs the children
 * only when isAuthorized3 passes, and otherwise runs the else element that addChild detached.
 * isAuthorized3 first tries the configured users, roles and tokens, then asks a TokenStore to
 * authorize, authenticate and authorize again. On failure it writes a 401 or 403 status.
 */
package LanneTro;

import java.util.Enumeration;
import java.util.Vector;

public class RestrictKeyword implements ProfileVisitor, Generatable
{
    /**
     * MODE_INIT applies the check to the whole script, while MODE_BLOCK guards only the element's
     * children. The XML constructor picks the mode from whether the element has children.
     */
    public static final int MODE_INIT  = 0;
    public static final int MODE_BLOCK = 1;
    /**
     * Cleared only by a visibility attribute equal to "local", ignoring case; any other value
     * keeps it true.
     */
    public boolean          visible    = true;
    public int              mode       = MODE_INIT;
    private XmlNode2  element;
    private ProfileVisitor  fallback;
    /**
     * Each expression stays null when its attribute is absent. A null expression makes
     * isAuthorized3 skip that check, or pass null on to the store.
     */
    private Expression2     users      = null;
    private Expression2     roles      = null;
    private Expression2     authToken  = null;
    private Expression2     authScheme  = null;
    private Expression2     methods  = null;
    /**
     * Overwritten from the first record of every store lookup that returns one, so they hold the
     * last lookup's values, possibly null.
     */
    private String userName  = "";
    private String userRole  = "";
    private String sourcePath = null;
    
    public RestrictKeyword(XmlNode2 ctx) throws SourceError
    {
        int counter;
        element = ctx;
        sourcePath = element.handler.filePath;
        fallback = null;
        Vector childs = element.getChildren();
        if (childs != null && childs.size() > 0)
        {
            mode = MODE_BLOCK;
        }
        if (mode == MODE_INIT)
        {
            TagHandlerFactory.createHandler(element.getParent());
            XmlNode2 parent = element.getParent();
            // Only an element whose parent's userData is a ScriptElement is accepted. Anywhere
            // else, construction fails with a SourceError.
            if (!(parent.userData instanceof ScriptElement))
            {
                throw new SourceError("rsb:restrict", "rsb:restrict can only appear at the top of the script.",
                        element);
            }
        }
        counter = 0;
        Enumeration it = element.extras.elements();
        NamedAttribute attr;
        String ns;
        String val;
        while (it.hasMoreElements())
        {
            attr = (NamedAttribute) (it.nextElement());
            ns = attr.getName();
            val = attr.getValue();
            // Any attribute name starting with "user" in any case, such as "user" or "users", sets
            // the users expression. When a kind repeats, the later attribute wins. An unrecognized
            // name aborts construction, so a misspelling is reported rather than ignored.
            if (ns.toLowerCase().startsWith("user"))
            {
                users = new Expression2(val, element);
            }
            else if (ns.equalsIgnoreCase("role"))
            {
                roles = new Expression2(val, element);
            }
            else if (ns.equalsIgnoreCase("authtoken"))
            {
                authToken = new Expression2(val, element);
            }
            else if (ns.equalsIgnoreCase("visibility"))
            {
                visible = !val.equalsIgnoreCase("local");
            }
            else if (ns.equalsIgnoreCase("authscheme"))
            {
                authScheme = new Expression2(val, element);
            }
            else if (ns.equalsIgnoreCase("method"))
            {
                methods = new Expression2(val, element);
            }
            else
            {
                throw new SourceError("rsb:restrict",
                        "Unknown attribute " + ns + ".", element);
            }
            counter++;
        }
    }
    
    /**
     * Builds the object without an element, so mode stays MODE_INIT. Null or empty users and roles
     * leave their expressions null, and the token, scheme and method checks are absent.
     */
    public RestrictKeyword(String users, String roles, String sourcePath) throws SourceError
    {
        if (!NameUtils.isNullOrEmpty(users))
        {
            this.users = new Expression2(users, null);
        }
        if (!NameUtils.isNullOrEmpty(roles))
        {
            this.roles = new Expression2(roles, null);
        }
        this.sourcePath = sourcePath;
    }
    
    @Override
    public void visit(RequestContext context) throws FunctionException
    {
        // Nothing happens in MODE_INIT; only block mode gates children here.
        if (mode == MODE_BLOCK)
        {
            if (isAuthorized3(context))
            {
                ProfileVisitor pv = null;
                // Children run in document order through the visitor kept in each node's userData;
                // nodes without one are skipped.
                Enumeration iter = element.getChildren().elements();
                while (iter.hasMoreElements())
                {
                    pv = (ProfileVisitor) ((XmlNode2) iter.nextElement()).userData;
                    if (pv != null)
                    {
                        pv.visit(context);
                    }
                }
            }
            else if (fallback != null)
            {
                // Without an else element, an unauthorized block produces nothing. Any status code
                // has already been set inside isAuthorized3.
                fallback.visit(context);
            }
        }
    }
    
    /**
     * Returns whether the caller may proceed, trying local checks before store lookups. The local
     * checks are: the name in the users list, any listed role, then the request token in the
     * authToken list. After those come a store authorize, a store authenticate and a final
     * authorize. It may also set the context's default user, the WWW-Authenticate header and the
     * status code.
     */
    public boolean isAuthorized3(RequestContext context) throws FunctionException
    {
        boolean isAuthorized = false;
        String userStr = users == null ? null : users.evaluate(context);
        String roleStr = roles == null ? null : roles.evaluate(context);
        String method = methods == null ? null : methods.evaluate(context);
        // A null or empty role string leaves roleArr null, which turns the role check off.
        String[] roleArr = NameUtils.isNullOrEmpty(roleStr) ? null : FunctionUtil.split(roleStr, true, new char[] {}, true, true);
        String[] authArr = authToken == null ? null : FunctionUtil.split(authToken.evaluate(context), true, new char[] {}, true, true);
        // ht is null when no request descriptor is available. name then stays null, so only the
        // token check and the store lookups can succeed.
        ComponentDescriptor ht = RequestContext2.get();
        String name = null;
        String authKey = null;
        boolean useUrlAuth = false;
        if (ht != null)
        {
            name = ht.getDescription();
            authKey = ht.getConfig().getHeader(AuthKeys.AUTH_TOKEN_HEADER);
            if (authKey == null) 
            {
            	authKey = ht.getConfig().getHeader(AuthKeys.AUTH_TOKEN_ALT_HEADER);
            }
            if (authKey == null) 
            {
            	authKey = ht.getConfig().getParameter("@" + AuthKeys.AUTH_TOKEN);
            	// The test is indexOf > 0, so the parameter name counts anywhere in the URL except
            	// at its first character.
            	useUrlAuth = ht.getConfig().getRequestUrl().indexOf("@" + AuthKeys.AUTH_TOKEN) > 0;
            }
            if (authKey == null) 
            {
            	authKey = extractAtPart(ht);
            	if (authKey != null)
            	{
            		useUrlAuth = true;
            	}
            }
        }
        if (authKey == null) 
        {
        	authKey = context.options.authToken;
        }
        if (userStr != null && !NameUtils.isNullOrEmpty(name))
        {
            isAuthorized = FunctionUtil.inList(name, FunctionUtil.split(userStr, true, new char[] {}, true, true));
        }
        // name is only ever set from ht, so when it is non-empty ht is non-null and isInRole can
        // be called.
        if (roleArr != null && !isAuthorized && !NameUtils.isNullOrEmpty(name))
        {
            for (int i = 0; i < roleArr.length; i = i + 1)
            {
                if (ht.isInRole(roleArr[i]))
                {
                    isAuthorized = true;
                    break;
                }
            }
        }
        if (authArr != null && !isAuthorized && !NameUtils.isNullOrEmpty(authKey))
        {
            for (int i = 0; i < authArr.length; i = i + 1)
            {
                // Tokens are compared exactly, with case: "Abc" does not match the list entry
                // "abc".
                if (authKey.equals(authArr[i]))
                {
                    isAuthorized = true;
                    break;
                }
            }
        }
        
        if(!isAuthorized) {
	        // The lookups go through a connection built on a fresh context. Its options come from
	        // CopyUtils.copy, with the listener cleared.
	        RequestContext tempCtx = context.createCleanContext(
	        	    context.currentCallback(),
	        	    context.responseStream,
	        	    context.outputStream);
	        tempCtx.options = CopyUtils.copy(context.options);
	        tempCtx.options.listener = null;
        	TokenStore cc = new ConnectionHandle(tempCtx);
        	// Makes the resource path relative to the root. When the normalized root occurs in the
        	// normalized source path and is shorter, the first root-length characters are dropped.
        	// For example, if normalization leaves them as they are, root "/www" and source
        	// "/www/api/x.rsb" give "/api/x.rsb".
        	String relFileName = NameUtils.normalizePath(sourcePath);
        	String dir = NameUtils.normalizePath(context.options.rootPath);
    		if (relFileName.indexOf(dir) != -1 && dir.length() < relFileName.length()) 
        	{
        		relFileName = relFileName.substring(dir.length());
        	}
        	// The first lookup, selected by ServerContext.proxySsl, asks the store to authorize
        	// the known name for this method, request and resource. It also passes the token and
        	// the configured lists.
        	SettingsStore2 values = cc.getDefault();
           	values.addProperty(AuthKeys.USER, name);
           	values.addProperty(AuthKeys.AUTH_MODE, "");
        	if (ht != null)
        	{
        		values.addProperty(AuthKeys.HTTP_METHOD, ht.getConfig().getMethod());
        		values.addProperty(AuthKeys.REQUEST_INFO, ht.getConfig().getRequestInfo());
        		
        	}
        	else
        	{  
                String httpMethod = context.getRootItem().getValue("data:httpmethod");
        		values.addProperty(AuthKeys.HTTP_METHOD, httpMethod);
        	}
           	values.addProperty(AuthKeys.RESOURCE_PATH, relFileName);
    		values.addProperty(AuthKeys.AUTH_TOKEN, authKey);
    		values.addProperty(AuthKeys.USERS, userStr);
    		values.addProperty(AuthKeys.ROLES, roleStr);
    		values.addProperty(AuthKeys.METHODS, method);
        	// Only the first record counts. Access is granted only when its AUTHORIZED property
        	// equals "true", ignoring case; no record leaves the result false.
        	SettingsStore2[] records = cc.getValuesRange(ServerContext.proxySsl, values, cc.getTertiary());
        	if(records != null && records.length > 0) {
        		SettingsStore2 result = records[0];
        		String isAuthorizedStr = result.getStringProperty(AuthKeys.AUTHORIZED);
        		userName = result.getStringProperty(AuthKeys.RESOLVED_USER);
        		userRole = result.getStringProperty(AuthKeys.RESOLVED_ROLE);
        		if(isAuthorizedStr != null && isAuthorizedStr.equalsIgnoreCase("true")) {
        			isAuthorized = true;
        		}
        	}
	        if(!isAuthorized) {
        		String password = "";
        		String authScheme = "";
        		String userNameToUse = name;
	        	if (ht != null)
	        	{
	        		// Reads credentials from an Authorization header with a space between scheme
	        		// and value. For Basic, "Basic dXNlcjpwdw==" decodes to "user:pw", giving user
	        		// "user" and password "pw". Without a colon the whole decoded text is the
	        		// user. Other schemes keep the descriptor's name and record only the scheme.
	        		String authHdr = context.getItem("_httpheaders").getValue("Authorization");
	        		if(authHdr != null && authHdr.length() > 0 ) {
	        			String[] values1 = authHdr.split(" ");
	        			if(values1.length > 1)
	        			{
	        				authScheme = values1[0];
	        				authHdr = values1[1];
	        				if(authScheme.toLowerCase().equals("basic")) 
	        				{
	        					userNameToUse = StringUtil.base64Decode(authHdr);
	        					int delimPos = userNameToUse.indexOf(':');
	        					if(delimPos >= 0) {
	        						password = userNameToUse.substring(delimPos + 1); 
	        						userNameToUse = userNameToUse.substring(0, delimPos);
	        					}
	        				}
	        			}
	        		}
	        	}
	        	// authenticate the caller
	        	if((!NameUtils.isNullOrEmpty(userNameToUse) || !NameUtils.isNullOrEmpty(authKey))) {
	            	// Reached only with a user name or a token. This authenticate lookup uses
	            	// ServerContext.proxyPort and passes useUrlAuth as the text "true" or "false".
	            	SettingsStore2 values1 = cc.getDefault();
	               	values1.addProperty(AuthKeys.USER, userNameToUse);
	               	values1.addProperty(AuthKeys.PASSWORD, password);
	               	values1.addProperty(AuthKeys.AUTH_SCHEME, authScheme);
	        		values1.addProperty(AuthKeys.AUTH_TOKEN, authKey);
	        		values1.addProperty(AuthKeys.URL_AUTH, "" + useUrlAuth);
	            	SettingsStore2[] records1 = cc.getValuesRange(ServerContext.proxyPort, values1, cc.getTertiary());
	            	if(records1 != null && records1.length > 0) {
	            		values1 = records1[0];
	            		String auth = values1.getStringProperty(AuthKeys.AUTHORIZED);
	            		userName = values1.getStringProperty(AuthKeys.RESOLVED_USER);
	            		userRole = values1.getStringProperty(AuthKeys.RESOLVED_ROLE);
	            		// On success the name is refreshed from the descriptor, or taken from the
	            		// record's USER property when still empty. A token-only caller therefore
	            		// has a name for the final authorize.
	            		if(auth != null && auth.equalsIgnoreCase("true")) {
	            			if (ht != null)
	        	        	{
	            				name = ht.getDescription();
	        	        	}
	            			if(NameUtils.isNullOrEmpty(name)) {
		            			name = values1.getStringProperty(AuthKeys.USER);
	            			}
	            		}
	            	}
	        	}
	        	// authorize the resolved user
	        	if (!NameUtils.isNullOrEmpty(name) || !NameUtils.isNullOrEmpty(authKey)) {
	            	// The final authorize uses the name that authentication resolved. Unlike the
	            	// first lookup, it does not pass the token.
	            	SettingsStore2 values2 = cc.getDefault();
	               	values2.addProperty(AuthKeys.USER, name);
	        		values2.addProperty(AuthKeys.AUTH_MODE, "");
		        	if (ht != null)
		        	{
		        		values2.addProperty(AuthKeys.HTTP_METHOD, ht.getConfig().getMethod());
		        		values2.addProperty(AuthKeys.REQUEST_INFO, ht.getConfig().getRequestInfo());
		        		
		        	}
		        	else
		        	{  
		                String hdr = context.getRootItem().getValue("data:httpmethod");
		               	values2.addProperty(AuthKeys.HTTP_METHOD, hdr);
		        	}
		           	values2.addProperty(AuthKeys.RESOURCE_PATH, relFileName);
		    		values2.addProperty(AuthKeys.USERS, userStr);
		    		values2.addProperty(AuthKeys.ROLES, roleStr);
		    		values2.addProperty(AuthKeys.METHODS, method);
		    		
		        	SettingsStore2[] records2 = cc.getValuesRange(ServerContext.proxySsl, values2, cc.getTertiary());
		        	if(records2 != null && records2.length > 0) {
		        		SettingsStore2 result2 = records2[0];
		        		String isAuthorizedStr = result2.getStringProperty(AuthKeys.AUTHORIZED);
		        		userName = result2.getStringProperty(AuthKeys.RESOLVED_USER);
		        		userRole = result2.getStringProperty(AuthKeys.RESOLVED_ROLE);
		        		if(isAuthorizedStr != null && isAuthorizedStr.equalsIgnoreCase("true")) {
		        			isAuthorized = true;
		        		}
		        	}
	        	}
	        }
    	}
        
        // An authorized name becomes the default user of the context's RsbItem. A grant with no
        // name leaves that user unchanged.
        if(isAuthorized && !NameUtils.isNullOrEmpty(name)) {
        	RsbItem curUserObj = (RsbItem)context.items.get(RsbItem.ITEM_NAME);
        	curUserObj.defaultUser = name;
        }
        
        // Failure is reported only to HTTP callers; when ht is null, no header or status is
        // written.
        if (!isAuthorized && ht != null)
        {
            ODataAnnotations http = context.getItem("_httpheaders");
            // With no authScheme attribute the challenge is Basic. Values are matched ignoring
            // case: "" clears the header, and any value other than Basic, Negotiate, Digest or ""
            // leaves the header as it was.
            String authSch = authScheme == null ?  "Basic" : authScheme.evaluate(context);
            if (FunctionUtil.matchesIgnoreCase(authSch, "Basic"))
            {
                http.setValue("WWW-Authenticate", "Basic realm=\"Acme Server\"");
            }
            if (FunctionUtil.matchesIgnoreCase(authSch, ""))
            {
                http.setValue("WWW-Authenticate", "");
            }
            if (FunctionUtil.matchesIgnoreCase(authSch, "Negotiate"))
            {
                http.setValue("WWW-Authenticate", "Negotiate");
            }
            if (FunctionUtil.matchesIgnoreCase(authSch, "Digest"))
            {
                http.setValue("WWW-Authenticate", "Digest");
            }
            ODataAnnotations response = context.getItem("_response");
            // A caller with no known name gets 401; a known name that failed every check gets 403.
            if (NameUtils.isNullOrEmpty(name))
            {
                response.setValue("statuscode", "401");
                response.setValue("statusdescription", "Unauthorized.");
                ht.getState().setStatus(401, "Unauthorized.");
            }
            else
            {
                response.setValue("statuscode", "403");
                response.setValue("statusdescription", "Forbidden.");
                ht.getState().setStatus(403, "Forbidden.");
            }
        }
        return isAuthorized;
    }

    /**
     * Both getters return what the last store record held. The value is "" if no lookup returned a
     * record, and null if the record lacked the property.
     */
    public String getResolvedUser() {
		return userName;
	}
    
    public String getResolvedRole() {
		return userRole;
	}
    
    /* (non-Javadoc)
     * @see LanneTro.Generatable#addChild(LanneTro.XmlNode2)
     */
    @Override
    public void addChild(XmlNode2 elem) throws SourceError
    {
        // An else child is detached and kept as fallback, so neither visit nor emitBlock runs it
        // among the ordinary children. Other children stay in place.
        if (elem.userData instanceof ElseElement)
        {
            element.removeChild(elem);
            fallback = (ElseElement) elem.userData;
        }
    }
        
    public static String extractAtPart(ComponentDescriptor ht) {
    	String authKey = null;
    	if (ht != null)
    	{
    		String path = ht.getConfig().getPath();
    		String fileName = path.substring(ht.getConfig().getContextPath().length());
    		if (fileName.length() > 1)
    		{
    			for (String segment : fileName.split("/")) {
    				if (segment.startsWith("@") && segment.length() > 1) {
    					authKey = segment.substring(1);
    					break;
    				}
    			}
    		}
    	}
    	return authKey;
	}
    /**
     * Null arguments leave their checks off. Empty strings still become expressions, unlike in the
     * two-argument constructor, and element stays null.
     */
    public RestrictKeyword(int mode, String users, String roles, String authToken, boolean visible, String authScheme, String methods, String sourcePath)
    	throws SourceError {
        this.mode = mode;
        if (users != null)
        {
            this.users = new Expression2(users, null);
        }
        if (roles != null)
        {
            this.roles = new Expression2(roles, null);
        }
        if (authToken!= null)
        {
            this.authToken = new Expression2(authToken, null);
        }
        this.visible = visible;
        if (authScheme != null)
        {
            this.authScheme = new Expression2(authScheme, null);
        }
        if (methods != null)
        {
            this.methods = new Expression2(methods, null);
        }        
        this.sourcePath = sourcePath;
    }
	@Override
	public void visit(CodeWriter writer) throws FunctionException
	{
		// Block code is emitted only in MODE_BLOCK and only by a CodeBuilder. An init-mode
		// restrict is rejected here because compileInit handles it, and other writers report the
		// element as unsupported.
		if (mode == MODE_INIT)
		{
			throw new FunctionException("rsb:compile", "The file RSBRestrictKeyWord only should be compiled via RSBRootKeyWord.");
		}
		else if (writer instanceof CodeBuilder)
		{
			emitBlock((CodeBuilder) writer);
		}
		else
		{
			writer.unsupported("rsb:restrict");
		}
	}

	/**
	 * Writes the element's source, then a call that builds a restrict from the same mode,
	 * expressions, visibility and source path, calls isAuthorized on the context and opens a
	 * brace. Each child's code follows, then the fallback after "} else {", then the closing
	 * brace. indent and outdent keep the output nesting balanced.
	 */
	private void emitBlock(CodeBuilder writer) throws FunctionException
	{
		if (element != null)
		{
			writer.appendSource(element).newLine();
		}
		writer.declareVariable("");
		CodeWriter ria = writer.appendCall("RSBRestrictKeyWord", mode, users, roles, authToken, visible, this.authScheme, this.methods, "getFileBeingParsed()");
		ria.append(".isAuthorized(");
		writer.appendContext().append(")) {").newLine().indent();
		Enumeration iter = element.getChildren().elements();
		ProfileVisitor pv = null;
		while (iter.hasMoreElements())
		{
			pv = (ProfileVisitor) ((XmlNode2) iter.nextElement()).userData;
			if (pv != null)
			{
				pv.visit(writer);
			}
		}
		if (fallback != null)
		{
			writer.outdent().append("} else {").newLine().indent();
			fallback.visit(writer);
		}
		writer.outdent().append("}").newLine();
	}
	/**
	 * Counterpart of visit for MODE_INIT. It rejects block mode and returns the name of the
	 * variable emitInit declares, or null for writers that are not a CodeBuilder.
	 */
	public String compileInit(CodeWriter writer) throws FunctionException
	{
		if (mode == MODE_BLOCK)
		{
			throw new FunctionException("rsb:compile", "The block RSBRestrictKeyWord only should not be compiled via compileInit.");
		}
		else if (writer instanceof CodeBuilder)
		{
			return emitInit((CodeBuilder) writer);
		}
		else
		{
			writer.unsupported("rsb:restrict");
			return null;
		}
	}

	private String emitInit(CodeBuilder writer) throws FunctionException
	{
		if (element != null)
		{
			writer.appendSource(element).newLine();
		}
		// The declared variable gets a restrict built from the same arguments as the
		// eight-argument constructor, and its name is returned to the caller.
		String restrictRef = writer.declareVariable("RSBRestrictKeyWord", mode, users, roles, authToken, visible, this.authScheme, this.methods, "getFileBeingParsed()");
		writer.endStatement();
		return restrictRef;
	}

	/**
	 * isAuthorized3 turns this path into the resource path it sends to the store.
	 */
	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}
}
