/*
 * Implements the rsb:restrict keyword, which decides whether the current request may run a block
 * of script. The constructor reads the keyword's attributes into expressions, and registerChild
 * detaches a nested else directive. At run time execute calls isAuthorized2, which tries
 * configured users, roles and tokens first, then falls back to an authorize operation and an
 * authenticate-then-authorize round trip, recording the resolved user and role as it goes. On
 * failure with a live request it sets a challenge header and sends 401 or 403. generate and
 * generateCode write equivalent code for block and top-level use respectively.
 */
package GardeZa;

import java.util.Enumeration;
import java.util.Vector;

public class RestrictKeyword implements CallStep, CipherCallback {

    /**
     * A top-level restrict has no children and guards the whole script; a block restrict guards
     * only its child elements.
     */
    public static final int MODE_TOP_LEVEL = 0;
    public static final int MODE_BLOCK = 1;

    // boolean visible..
    public boolean visible = true;
    /**
     * Starts as top level; the element constructor switches to block mode when the element has any
     * children, and the string constructors take the mode as given or leave it at top level.
     */
    public int mode = 0;

    /**
     * Null when built through a string constructor; writeCode and generateCodeString test it
     * before writing a source location.
     */
    private Element element;

    // the else branch..:
    private CipherCallback elseBranch;

    /**
     * A null expression means that kind of check is not configured and is skipped in
     * isAuthorized2.
     */
    private Expression user = null;
    private Expression role = null;
    private Expression authToken = null;
    private Expression authScheme = null;
    private String currentFile = null;
    /**
     * Overwritten from each authorize or authenticate result record, so they hold the values from
     * the last operation that returned a record, or "" if none did.
     */
    private String resolvedUser = "";
    private String resolvedRole = "";

    public RestrictKeyword(Element e) throws LocatedException {
        element = e;
        currentFile = e.source.file;
        elseBranch = null;
        Vector vc = element.getChildren();
        // Any child element makes this a block restrict; an empty or null child list keeps it top
        // level.
        if (vc != null && vc.size() > 0) {
            mode = MODE_BLOCK;
        }


        // A top-level restrict is accepted only when its parent's handler, inspected after the
        // factory call on the parent, is a ScriptTag; otherwise parsing stops with a located
        // error.
        if (mode == MODE_TOP_LEVEL) {

            KeywordActionFactory.create(e.getParent());
            if (!(e.getParent().handler instanceof ScriptTag)) {
                throw new LocatedException("rsb:restrict", "rsb:restrict can only appear at the top of the script.", e);
            }
        }


        int cnt = 0;
        // Attribute names are matched case-insensitively; any name beginning with user, such as
        // userName, sets the user expression. visibility is false only for the value local in any
        // case, and any unrecognised attribute aborts construction.
        Enumeration en = e.attributes.elements();
        while (en.hasMoreElements()) {
            XmlAttribute attr = (XmlAttribute) en.nextElement();
            String key = attr.getName();
            String value = attr.getValue();
            if (key.toLowerCase().startsWith("user")) {
                // user, username, userName or user_name, at least.
                user = new Expression(value, element);
            } else if (key.equalsIgnoreCase("role")) {
                role = new Expression(value, element);
            } else if (key.equalsIgnoreCase("authtoken")) {
                authToken = new Expression(value, element);
            } else if (key.equalsIgnoreCase("visibility")) {
                visible = !value.equalsIgnoreCase("local");
            } else if (key.equalsIgnoreCase("authscheme")) {
                authScheme = new Expression(value, element);
            } else {
                throw new LocatedException("rsb:restrict", "Unknown attribute " + key + ".", e);
            }
            cnt++;
        }


    }

    @Override
    public void registerChild(Element e) throws LocatedException {
        // A nested directive child is removed from the element's children so the child loops in
        // execute and writeCode skip it; it runs only as the else branch. If several are
        // registered, the last one wins.
        if (e.handler instanceof NestedDirective) {
            element.removeChild(e);
            elseBranch = (NestedDirective) e.handler;
        }
    }

    /**
     * Only null arguments leave an expression unset, so an empty string still creates an
     * expression; expressions get no element, and the element field stays null.
     */
    public RestrictKeyword(int mode, String user1, String role1, String authToken1, boolean visible,
                           String authScheme, String cf) throws LocatedException {
        this.mode = mode;
        if (user1 != null) {
            user = new Expression(user1, null);
        }
        if (role1 != null) {
            role = new Expression(role1, null);
        }
        if (authToken1 != null) {
            authToken = new Expression(authToken1, null);
        }
        this.visible = visible;
        if (authScheme != null) {
            this.authScheme = new Expression(authScheme, null);
        }
        currentFile = cf;
    }

    /**
     * Unlike the other string constructor, empty strings count as absent here; mode stays top
     * level, visible stays true, and no token or scheme expression is created.
     */
    public RestrictKeyword(String user1, String role1, String cf) throws LocatedException {

        if (!StringUtil3.isEmpty(user1)) {
            user = new Expression(user1, null);
        }
        if (!StringUtil3.isEmpty(role1)) {
            role = new Expression(role1, null);
        }

        currentFile = cf;


    }

    public String getCurrentFile() {
        return currentFile;
    }

    public void setCurrentFile(String currentFile) {
        this.currentFile = currentFile;
    }

    @Override
    public void execute(RequestContext context) throws ApiException2 {
        // Only block mode does anything at run time; a top-level restrict is used through
        // generated code instead.
        if (mode == MODE_BLOCK) {
            // When authorized, child handlers run in document order, null handlers skipped;
            // otherwise the else branch runs if one was registered.
            if (isAuthorized2(context)) {
                Enumeration en = element.getChildren().elements();
                while (en.hasMoreElements()) {
                    CipherCallback co = ((Element) en.nextElement()).handler;
                    if (co != null) {
                        co.execute(context);
                    }
                }
            } else if (elseBranch != null) {
                elseBranch.execute(context);
            }
        }
    }


    // check whether the current request is authorized..
    public boolean isAuthorized2(RequestContext context) throws ApiException2 {

        // Checks run in order and stop at the first success: listed users, listed roles, listed
        // tokens, then the authorize operation, then authentication followed by a second
        // authorize. Success with a known identity sets the context user; failure with a request
        // scope also writes the challenge and error status.
        boolean rc = false;
        String s1User = user == null ? null : user.evaluate(context);
        String s1Role = role == null ? null : role.evaluate(context);
        String[] roles = StringUtil3.isEmpty(s1Role) ? null : StringUtil.split(s1Role, true, new char[]{}, true, true);
        String[] authTokens = authToken == null ? null : StringUtil.split(authToken.evaluate(context), true, new char[]{}, true, true);

        String userIdentity = null;
        String authIdentity = null;
        boolean hasParsedAuth = false;

        // first check principal..
        RequestScope scope = RequestContext2.current();
        // Without a request scope there is no user name, so the user and role checks can only pass
        // through the operations.
        if (scope != null) {
            // we don't bother if there is no scope..
            userIdentity = scope.getUserName();
            // also get the auth token from the request..
            authIdentity = scope.getRequest().getHeader(AuthKeys.AUTH_HEADER);
            // Token sources are tried in order: main header, alternate header, an @-prefixed query
            // parameter, an @-prefixed path segment, and finally the context options.
            if (authIdentity == null) {
                authIdentity = scope.getRequest().getHeader(AuthKeys.ALT_AUTH_HEADER);
            }
            if (authIdentity == null) {
                // third possibility..
                authIdentity = scope.getRequest().getParameter("@" + AuthKeys.AUTH_TOKEN);
                // Records whether the @-prefixed token name occurs in the full URL after its first
                // character; this is later sent to authentication as the token-in-URL flag.
                hasParsedAuth = scope.getRequest().getFullUrl().indexOf("@" + AuthKeys.AUTH_TOKEN) > 0;
            }

            if (authIdentity == null) {
                // yet another possibility:
                authIdentity = findPathAlias(scope);
                if (authIdentity != null) {
                    hasParsedAuth = true;
                }
            }
        }


        if (authIdentity == null) {
            authIdentity = context.options.authToken;
        }


        // first, 'plain vanilla' authentication without an operation in the middle..
        // typically username and role passed in.

        if (s1User != null) {
            // The configured user list is compared only with a user name taken from the request
            // scope.
            if (!StringUtil3.isEmpty(userIdentity)) {

                rc = StringUtil.matchesAny(userIdentity, StringUtil.split(s1User, true, new char[]{}, true, true));

            }
        }

        if (roles != null) {
            if (!rc) {
                // A non-empty user identity can only come from the scope, so scope is not null
                // when isUserInRole is called.
                if (!StringUtil3.isEmpty(userIdentity)) {
                    // just go over the roles..
                    for (int i = 0; i < roles.length; i++) {
                        if (scope.isUserInRole(roles[i])) {
                            rc = true;
                            break;
                        }
                    }
                }
            }

        }

        // token style authorization.
        if (authTokens != null) {
            if (!rc) {
                if (!StringUtil3.isEmpty(authIdentity)) {
                    // just go over tokens..
                    for (int i = 0; i < authTokens.length; i++) {
                        // Token comparison is exact and case-sensitive.
                        if (authIdentity.equals(authTokens[i])) {
                            rc = true;
                            break;
                        }
                    }
                }
            }
        }


        // operation style authorization.
        if (!rc) {

            // this case is complex: query the authorization operation.
            RequestContext ctx = context.createChild(context.getCallback(), context.output, context.getOutputStream());
            // The child context gets its own options object with the chain cleared before the
            // authorization operations run on it.
            ctx.options = ScopeCloner.copy(context.options);
            ctx.options.chain = null;
            TableAccessor ct = new RsbContext(ctx);
            // the current file, with the root path stripped if it contains it.
            String curFile = StringUtil3.normalizePath(currentFile);
            String alt = StringUtil3.normalizePath(context.options.rootPath);
            // The root path is stripped by length from the front whenever it occurs anywhere in
            // the file path and is shorter; for example, a file /root/api/a.rsb with root /root/
            // becomes api/a.rsb.
            if (curFile.indexOf(alt) != -1) {
                if (alt.length() < curFile.length()) {
                    curFile = curFile.substring(alt.length());
                }
            }
            // Credentials are sent empty; the token and the configured user and role strings go
            // along so the operation can decide on its own.
            ConnectionSettings4 eqs = ct.newRecord();
            eqs.set(AuthKeys.USER, userIdentity);
            eqs.set(AuthKeys.CREDENTIALS, ""); // no password here
            if (scope != null) {
                eqs.set(AuthKeys.HTTP_METHOD, scope.getRequest().getMethod());
                eqs.set(AuthKeys.REMOTE_HOST, scope.getRequest().getRemoteHost());
            } else {
                eqs.set(AuthKeys.HTTP_METHOD, context.getInput().get("data:httpmethod"));
            }
            eqs.set(AuthKeys.RESOURCE, curFile);
            eqs.set(AuthKeys.AUTH_TOKEN, authIdentity);
            eqs.set(AuthKeys.REQUIRED_USERS, s1User);
            eqs.set(AuthKeys.REQUIRED_ROLES, s1Role);
            // then, execute..
            ConnectionSettings4[] recs = ct.execute(OperationRunner.AUTHORIZE, eqs, ct.getOptions());

            // Only the first returned record is read, and the resolved user and role are taken
            // from it even when AUTHORIZED is not true.
            if (recs != null) {
                if (recs.length > 0) {
                    ConnectionSettings4 rq = recs[0];
                    String authFlag = rq.get(AuthKeys.AUTHORIZED);
                    resolvedUser = rq.get(AuthKeys.RESOLVED_USER);
                    resolvedRole = rq.get(AuthKeys.RESOLVED_ROLE);
                    if (authFlag != null) {
                        if (authFlag.equalsIgnoreCase("true")) {
                            rc = true;
                        }
                    }
                }
            }

            // here we must first authenticate with the request's credentials, then authorize again.

            if (!rc) {

                // Without a scope or a usable header, the username stays the scope identity and
                // the password and scheme stay empty.
                String username = userIdentity;
                String password = "";
                String authScheme = "";


                if (scope != null) {
                    // only with an actual request..

                    // read the credentials from the Authorization header..
                    String header = context.getItem("_httpheaders").get("Authorization");
                    if (header != null && header.length() > 0) {
                        // The header is split on single spaces and the second field is the
                        // credential; for Basic, a decoded value u:p gives user u and password p,
                        // and a value without a colon becomes the whole username with an empty
                        // password.
                        String[] fields = header.split(" ");
                        if (fields.length > 1) {
                            // first field is authentication method, second one is authentication token,
                            // Base64-encoded in the Basic case.
                            authScheme = fields[0];
                            String authToken = fields[1];
                            if (authScheme.toLowerCase().equals("basic")) {
                                // decode base 64
                                username = StringUtil.bytesToString(StringUtil3.decodeBase64(authToken));
                                int p = username.indexOf(':');
                                if (p >= 0) {
                                    password = username.substring(p + 1);
                                    username = username.substring(0, p);
                                }
                            }
                        }
                    }
                }

                // second pass: if we have any credentials at all,..
                if (!StringUtil3.isEmpty(username) || !StringUtil3.isEmpty(authIdentity)) {
                    ConnectionSettings4 aset = ct.newRecord();
                    aset.set(AuthKeys.USER, username);
                    aset.set(AuthKeys.PASSWORD, password);
                    aset.set(AuthKeys.AUTH_SCHEME, authScheme);
                    aset.set(AuthKeys.AUTH_TOKEN, authIdentity);
                    aset.set(AuthKeys.TOKEN_IN_URL, "" + hasParsedAuth);
                    ConnectionSettings4[] recordL = ct.execute(OperationRunner.AUTHENTICATE, aset, ct.getOptions());
                    if (recordL != null) {
                        if (recordL.length > 0) {
                            ConnectionSettings4 result = recordL[0];
                            String authOut = result.get(AuthKeys.AUTHORIZED);
                            resolvedUser = result.get(AuthKeys.RESOLVED_USER);
                            resolvedRole = result.get(AuthKeys.RESOLVED_ROLE);
                            if (authOut != null) {
                                if (authOut.equalsIgnoreCase("true")) {
                                    // we have the *real user identity here too.
                                    if (scope != null) {
                                        // After a successful authentication the scope's user name
                                        // is preferred, and the USER field of the result is used
                                        // only when that is empty.
                                        userIdentity = scope.getUserName();
                                    }
                                    if (StringUtil3.isEmpty(userIdentity)) {
                                        userIdentity = result.get(AuthKeys.USER);
                                    }

                                }
                            }

                        }
                    }
                }

                // The second authorize sends the possibly updated identity but no token this time.
                if (!StringUtil3.isEmpty(userIdentity) || !StringUtil3.isEmpty(authIdentity)) {
                    eqs = ct.newRecord();
                    eqs.set(AuthKeys.USER, userIdentity);
                    eqs.set(AuthKeys.CREDENTIALS, ""); // no password here
                    if (scope != null) {
                        eqs.set(AuthKeys.HTTP_METHOD, scope.getRequest().getMethod());
                        eqs.set(AuthKeys.REMOTE_HOST, scope.getRequest().getRemoteHost());
                    } else {
                        eqs.set(AuthKeys.HTTP_METHOD, context.getInput().get("data:httpmethod"));
                    }
                    eqs.set(AuthKeys.RESOURCE, curFile);
                    eqs.set(AuthKeys.REQUIRED_USERS, s1User);
                    eqs.set(AuthKeys.REQUIRED_ROLES, s1Role);
                    // then, execute..
                    // the auth token is not passed this time.
                    recs = ct.execute(OperationRunner.AUTHORIZE, eqs, ct.getOptions());


                    if (recs != null) {
                        if (recs.length > 0) {
                            ConnectionSettings4 rq = recs[0];
                            String authFlag = rq.get(AuthKeys.AUTHORIZED);
                            resolvedUser = rq.get(AuthKeys.RESOLVED_USER);
                            resolvedRole = rq.get(AuthKeys.RESOLVED_ROLE);
                            if (authFlag != null) {
                                if (authFlag.equalsIgnoreCase("true")) {
                                    rc = true;
                                }
                            }
                        }
                    }

                }

            }


        }

        if (rc && !StringUtil3.isEmpty(userIdentity)) {
            // set auth...
            ((UserInfo) context.users.get("")).user = userIdentity;
        }
        // failure
        if (!rc && scope != null) {
            // The challenge scheme defaults to Basic when no authscheme attribute was given; each
            // matching scheme overwrites the same header, so a later match replaces an earlier
            // one.
            RsbItem resources = context.getItem("_httpheaders");
            // challenge for each requested scheme
            String sa = authScheme == null ? "Basic" : authScheme.evaluate(context);
            if (StringUtil.matches(sa, "Basic")) {
                resources.set("WWW-Authenticate", "Basic realm=\"Acme Portal\"");
            }
            if (StringUtil.matches(sa, "")) {
                resources.set("WWW-Authenticate", "");
            }
            if (StringUtil.matches(sa, "Negotiate")) {
                resources.set("WWW-Authenticate", "Negotiate");
            }
            if (StringUtil.matches(sa, "Digest")) {
                resources.set("WWW-Authenticate", "Digest");
            }
            resources = context.getItem("_response");
            // No identity at all means the client must authenticate (401); a known identity that
            // was still refused gets 403.
            if (StringUtil3.isEmpty(userIdentity)) {
                resources.set("statuscode", "401");
                resources.set("statusdescription", "Unauthorized.");
                scope.getResponse().sendError(401, "Unauthorized.");

            } else {
                resources.set("statuscode", "403");
                resources.set("statusdescription", "Forbidden.");
                scope.getResponse().sendError(403, "Forbidden.");
            }


        }
        return rc;
    }

    /**
     * Reflects the last authorization operation that returned a record, or "" before any has.
     */
    public String getResolvedUser() {
        return resolvedUser;
    }

    public String getResolvedRole() {
        return resolvedRole;
    }

    public static String findPathAlias(RequestScope scp) {
        if (scp == null) {
            return null;
        }
        // the request path below the context path
        String sb = scp.getRequest().getRequestPath().substring(scp.getRequest().getContextPath().length());
        String rc = null;
        if (sb.length() > 1) {
            // the first segment starting with @ carries the auth token, if any.
            String[] fields = sb.split("/");
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].startsWith("@") && fields[i].length() > 1) {
                    return fields[i].substring(1);
                }
            }
        }
        return rc;
    }

    @Override
    public void generate(Visitor2 cg) throws ApiException2 {
        // Block restricts compile here, while top-level ones go through generateCode; the two
        // entry points reject each other's mode.
        if (mode == MODE_TOP_LEVEL) {
            throw new ApiException2("rsb:compile", "The file RSBRestrictKeyWord only should be compiled via RSBRootKeyWord.");
        }
        // call the code writer..
        if (cg instanceof CodeWriter) {
            CodeWriter cw = (CodeWriter) cg;
            writeCode(cw);
        } else {
            cg.reportUnsupported("rsb:restrict");
        }
        return;
    }

    /**
     * Writes the construct call with the keyword's mode, expressions and visibility, then
     * .isAuthorized( with the context argument, opening a brace; children are compiled inside and
     * the else branch, if any, follows in an else block.
     */
    private void writeCode(CodeWriter cr) throws ApiException2 {

        if (element != null) {
            cr.writeLocation(element).newLine();
        }

        cr.write("");
        cr.writeConstruct("RSBRestrictKeyWord", mode, user, role, authToken, visible, authScheme, "getFileBeingParsed()")
                .write(".isAuthorized(");
        cr.writeContextArgument().write(")) {").newLine().indent();
        Enumeration en = element.getChildren().elements();
        while (en.hasMoreElements()) {
            Element ke = (Element) en.nextElement();
            CipherCallback co = ke.handler;
            if (co != null) {
                co.compile(cr);
            }
        }
        if (elseBranch != null) {
            cr.unindent().write("} else {").newLine().indent();
            elseBranch.compile(cr);
        }
        cr.unindent().write("}").newLine();
        return;
    }

    public String generateCode(Visitor2 cg) throws ApiException2 {
        // Returns the declared name of the restrict object for top-level use, or null when the
        // writer is not a CodeWriter.
        if (mode == MODE_BLOCK) {
            throw new ApiException2("rsb:compile", "The block RSBRestrictKeyWord only should not be compiled via compileInit.");
        }
        // call the code writer..
        if (cg instanceof CodeWriter) {
            CodeWriter cw = (CodeWriter) cg;
            return generateCodeString(cw);
        } else {
            cg.reportUnsupported("rsb:restrict");
        }
        return null;
    }

    private String generateCodeString(CodeWriter cr) throws ApiException2 {

        // special case for the top level page
        if (element != null) {
            cr.writeLocation(element).newLine();
        }
        // print out the block now...
        String rc = cr.declareConstruct("RSBRestrictKeyWord", mode, user, role, authToken, visible, authScheme, "getFileBeingParsed()");
        cr.endStatement();
        return rc;
    }
}
