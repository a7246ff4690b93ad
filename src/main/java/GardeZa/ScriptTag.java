/*
 * Models an rsb:script element that runs a request at runtime and also writes generated source.
 * The constructors and registerChild build the tag: attributes become method, language,
 * inline-script and operation settings, and child elements are sorted into error handlers,
 * operation info, a cache, restrict directives, a finally block, per-language includes and nested
 * script tags. execute and executeScript register the operation info, apply the restrict
 * directives, filter by HTTP method, then either run the child steps or hand assembled source to a
 * language export method, with the cache and finally block around the run. generate dispatches to
 * writers for three code targets. When a tag has no info and its only child element is another
 * script tag, findSingleChild makes execution and most writers forward to that child.
 */
package GardeZa;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents a &lt;rsb:script&gt; tag.
 */
public class ScriptTag implements CallStep, CipherCallback {

  private static final int CODE_3 = 3;

  private static final int CODE_1 = 1;

  private static final int CODE_0 = 0;

  private static final int CODE_5 = 5;

  private static final int CODE_4 = 4;

  private static final int CODE_2 = 2;
  /**
   * Set by an rsb:cache child in registerChild or by setCache. executeScript runs it before the
   * body, skips the body when it reports the response as written, and finishes it after success or
   * failure.
   */
  private ResultCache cache = null;

  /**
   * The error handlers associated with this script tag.
   */
  private Vector errorHandlers = new Vector();

  /**
   * Included texts by language.
   */
  private Hashtable textByName = new Hashtable();

  /**
   * False if the operation information was created on execution.
   */
  private boolean infoDeclared = true;

  /**
   * The operation name.
   */
  public String operation = "*";

  /**
   * The inline script.
   */
  private String inlineScript = null;

  /**
   * The child script tags within this instance.
   */
  public Vector children = new Vector();

  /**
   * The script language used.
   */
  public String language = null;

  /**
   * The element of this tag.
   */
  private Element element;

  /**
   * The security directives.
   */
  private Vector allowDirectives = new Vector();

  /**
   * The HTTP methods mapped to this script tag.
   */
  private String httpMethods = null;

  /**
   * The operation information.
   */
  private OperationInfo info = null;

  /**
   * The finally block.
   */
  private FinallyBlock finallyBlock = null;

  /**
   * The file path.
   */
  private String path = null;

  /**
   * The label.
   */
  private String label = null;

  /**
   * Creates an empty script tag.
   */
  public ScriptTag() {
  }

  /**
   * Creates a new script tag.
   * 
   * @param e the element to initialize this script tag with
   * @throws LocatedException if an error occurred during parsing
   */
  public ScriptTag(Element e) throws LocatedException {
    // The source file path becomes the key under which executeScript registers operation info and
    // the default info title.
    this.element = e;
    path = this.element.source.file;
    // A top-level element has no parent and is accepted. A nested one must sit directly inside
    // another script tag. The parent's handler is created first so the instanceof test has a
    // handler to check.
    if (this.element.getParent() != null) {
      KeywordActionFactory.create(this.element.getParent());
      if (!(this.element.getParent().handler instanceof ScriptTag)) {
        throw new LocatedException("rsb:script", "rsb:script can not be used here.", this.element);
      }
    }
    // Attribute names are tested in this order: "method" in any case; names beginning with "lang";
    // exactly "js"; names beginning with "python"; "operation" in any case. Any other name throws,
    // so an unknown attribute stops parsing. The prefix tests are case-sensitive.
    int i = 0;
    Enumeration e1 = this.element.attributes.elements();
    while (e1.hasMoreElements()) {
      XmlAttribute a = (XmlAttribute) (e1.nextElement());
      String attrName = a.getLocalName();
      String attrValue = a.getValue();
      if (attrName.equalsIgnoreCase("method")) {
        // Stored lowercased, so method="GET,Post" is kept as "get,post". executeScript and the
        // generated method checks split this list on commas.
        httpMethods = attrValue.toLowerCase();
      } else if (attrName.startsWith("lang")) {
        language = attrValue;
      } else if (attrName.equals("js")) {
        inlineScript = attrValue;
        language = "js";
      } else if (attrName.startsWith("python")) {
        inlineScript = attrValue;
        // The attribute name itself becomes the language, so python3="..." gives language
        // "python3", and executeScript later calls "python3Execute".
        language = attrName;
      } else if (attrName.equalsIgnoreCase("operation")) {
        operation = attrValue;
      } else {
        throw new LocatedException("rsb:set", "Unknown attribute \""
            + attrName + "\".", this.element);
      }

      i++;
    }
    // Hands this tag's cache down to every child script tag that has none. After the loop z equals
    // the child count, so the tag drops its own cache only when at least one child received it.
    if (cache != null) {
      int z = 0;
      for (z = 0; z < children.size(); z++) {
        ScriptTag sk = (ScriptTag) (children.elementAt(z));
        if (sk.cache == null) {
          sk.cache = cache;
        }
      }
      if (z > 0) {
        cache = null;
      }
    }
  }

    /**
     * Adds a &lt;rsb:restrict&gt; that is bound to this script tag.
     *
     * @param directive the restriction to add
     */
    public void addAllowDirective(RestrictKeyword directive) {
    // Only directives whose mode is 0 are kept. Any other directive is dropped without an error,
    // including ones built from rsb:info in registerChild.
    if (directive.mode == 0) {
      allowDirectives.addElement(directive);
    }
  }

  /**
   * Invoked during runtime and causes this script tag to handle a request.
   * 
   * @param context the request context
   * @throws ApiException2 if an error occurred
   */
  @Override
  public void execute(RequestContext context) throws ApiException2 {
    // previously defined element
    ScriptTag script = findSingleChild();
    // A wrapper with no info and a single script child forwards the whole request to that child.
    // Nested definitions therefore run as if they were the outer tag.
    if (script != null) {
      script.execute(context);
      return;
    }

    // process
    context.prepare();
    // The context is prepared and given this element's line number before the shared static
    // routine runs the tag.
    context.setLocation(element.lineNumber);
    executeScript(this, context);
  }

  /**
   * Executes one script tag.
   * 
   * @param tag the script tag
   */
  @SuppressWarnings("unchecked")
  public static void executeScript(ScriptTag tag, RequestContext ctx)
      throws ApiException2 {
    // Without an rsb:info child, a minimal info named after the normalized path is created and
    // infoDeclared is cleared. Because of this, no request item is built further down.
    if (tag.info == null) {
      tag.info = new OperationInfo(StringUtil.normalize(tag.path));
      tag.info.simpleUsage = true;
      tag.infoDeclared = false;
    }
    // stores the info title
    if (tag.info.title == null || tag.info.title.equals("")) {
      tag.info.title = StringUtil.normalize(tag.path);
    }
    // The first tag to register a path wins. A later tag with the same normalized path leaves the
    // stored info in place.
    if (ctx.options.infos.get(StringUtil.normalize(tag.path)) == null) {
      ctx.options.infos.put(StringUtil.normalize(tag.path), tag.info);
    }

    // security
    boolean allowed = true;
    // allowed starts true and becomes false as soon as any directive exists. The loop stops at the
    // first directive that authorizes the context. Each failing directive may overwrite the two
    // strings, so the last non-empty user and role are kept: failing directives with user "u1" and
    // then role "r1" leave "u1" and "r1".
    boolean allAllowed = true;
    if (tag.allowDirectives.size() > 0) {
      allowed = false;
    }
    String authenticationChallenges = "";
    String uName = "";
    Enumeration e = tag.allowDirectives.elements();
    while (e.hasMoreElements()) {
      RestrictKeyword rkw = (RestrictKeyword) e.nextElement();
      if (rkw.isAuthorized2(ctx)) {
        allowed = true;
        break;
      } else {
        if (!StringUtil.isEmpty(rkw.getResolvedUser())) {
          authenticationChallenges = rkw.getResolvedUser();
        }
        if (!StringUtil.isEmpty(rkw.getResolvedRole())) {
          uName = rkw.getResolvedRole();
        }
      }
    }
    // allAllowed turns false if any directive, authorized or not, has visible set to false.
    Enumeration e1 = tag.allowDirectives.elements();
    while (e1.hasMoreElements()) {
      RestrictKeyword rkw = (RestrictKeyword) e1.nextElement();
      if (!rkw.visible) {
        allAllowed = false;
        break;
      }
    }

    // checks if the current user is allowed to access this resource
    RequestScope scope = RequestContext2.current();
    // A denial ends in one of three ways. With no scope or response, a plain located error is
    // thrown. An authenticated user with a name gets 403 and an error. Anyone else gets a 401
    // challenge, the response is ended, and an AuthenticationRequiredException is thrown.
    if (!allowed) {
      if (scope == null || scope.getResponse() == null) {
        throw new LocatedException("rsb:restrict",
            "This user is not allowed access to the requested resource."
                + authenticationChallenges, tag.element);
      } else {
        if (scope.getUserName() != null && scope.isAuthenticated()) { // forbidden
          scope.getResponse().setStatus(403, "Forbidden.");
          throw new LocatedException("rsb:restrict", "User [" + (StringUtil
              .isEmpty(scope.getUserName()) ? "No User" : scope.getUserName())
              + "] " + "is not allowed to access to this resource. "
              + authenticationChallenges, tag.element);
        } else {
          // Status is changed to 401 only when the current status is below 400 or already 401. A
          // 200 becomes 401, a 401 gets the new message, and a 404 or 500 is left as it is.
          if (scope.getResponse().getStatus() < 400 || scope.getResponse().getStatus() == 401) {
            scope.getResponse().setStatus(401,
                "Access denied. " + authenticationChallenges);
          }
          scope.getResponse().end();
          throw new AuthenticationRequiredException(new LocatedException(
              "rsb:restrict",
              "Authentication is required for access to this resource. "
                  + authenticationChallenges, tag.element));
        }
      }
    } else {
      // When access is allowed but some directive is not visible, a request whose URL is this
      // script's own path gets 401 and nothing runs. Both sides are normalized and lowercased
      // before comparison. A request for a different URL that reaches this tag continues.
      if (allAllowed == false) {
        String uName2 = "";
        if (scope != null && scope.getRequest() != null) {
          uName2 = StringUtil.normalize(scope.getRequest().getUrl()).toLowerCase();
          if (StringUtil.normalize(tag.path.toLowerCase()).equals(uName2)) {
            scope.getResponse().setStatus(401, "Access denied");
            scope.getResponse().end();
            return;
          }
        }
      }
    }

    // The request method is read from the root item's data:httpmethod and compared with equals
    // against each entry of the split list. With list "get,post", "get" matches and "put" does
    // not. No match returns silently: no body, no cache and no finally block. If either value is
    // null, no filtering happens.
    String method = ctx.getRootItem().getAttribute("data:httpmethod");
    if (tag.httpMethods != null && method != null) {
      boolean check = false;
      String[] method_ok = ByteUtil.split(tag.httpMethods, ",", true, false);
      for (int f = 0; f < method_ok.length; f++) {
        if (method_ok[f].equals(method)) {
          check = true;
        }
      }
      if (check == false) {
        return;
      }
    }

    // Fills an empty method list from the child script tags, joined by ", ". Children with "get"
    // and "post,put" give "get, post,put".
    if (TextUtil.isNullOrEmpty(tag.info.getMethods())) {
      String meth = "";
      for (int c = 0; c < tag.children.size(); c++) {
        ScriptTag ct = (ScriptTag) (tag.children.elementAt(c));
        if (ct.httpMethods != null && !ct.httpMethods.equals("")) {
          if (!meth.equals("")) {
            meth += ", ";
          }
          meth += ct.httpMethods;
        }
      }
      tag.info.setMethods(meth);
    }

    // The body runs only when one of these holds: the tag has no element, is top-level, sits in an
    // rsb:connector, has operation "*", or its path equals its operation name. Otherwise the call
    // does nothing.
    if (tag.element == null
        || tag.element.getParent() == null
        || tag.element.getParent().getTagName().equals(
            "rsb:connector") || tag.operation.equals("*")
        || tag.path.equals(tag.operation)) {
      // Action "info" means describing the operation instead of running it, which is handled in
      // the else branch below.
      if (ctx.options.action == null || !ctx.options.action.equals("info")) {
        try {

          // The cache runs first. If it wrote the response, the return still goes through the
          // finally clause, so runFinally executes.
          if (tag.cache != null) {
            tag.cache.execute(ctx);
            if (tag.cache.isWritten()) {
              return;
            }
          }

          // creates a rsb item node that reflects the request
          if (tag.infoDeclared) {
            // infoDeclared is false only when the info was synthesized at the top of this method,
            // so request items are built only for declared operations. Paths ending in .rsd or
            // .rsc get a request item built from the parameters, and all others get a result item.
            RsbItem requestItem = null;
            if ((tag.path != null)
                && (tag.path.endsWith(".rsd") || tag.path.endsWith(".rsc"))) {
              requestItem = tag.info.buildRequestItem(ctx.getParameters(), ctx);
            } else {
              requestItem = tag.info.buildResultItem(ctx.getParameters(), ctx);
            }
            RsbItem inputItem = ctx.getItem("_input");

            // sets prefixes
            RsbItem rootItem = ctx.getRootItem();
            // namespacePrefixes and namespaceUris are read as parallel lists. Entry i of each
            // forms one prefix-to-URI property on the root item.
            for (int i = 0; i < tag.info.namespacePrefixes.size(); i++) {
              rootItem.setProperty((String) (tag.info.namespacePrefixes
                  .elementAt(i)), (String) (tag.info.namespaceUris
                  .elementAt(i)));
            }

            // With resetInput on, _input is emptied first and holds only this request's item.
            // Without it, the item is appended after any existing children.
            if (ctx.getSettings().resetInput) {
              inputItem.setFilter((String) null);
              inputItem.clearChildren();
            }

            inputItem.addChild(requestItem);
          }

          // executes the script content in all children
          if (tag.language == null) {
            try {
              tag.runChildren(ctx);
            } catch (BreakOutsideBlockException boobx) {
            } catch (ApiException2 rsbx) {
              tag.handleError(rsbx, ctx);
            } catch (Exception x) {
              tag.handleError(new ApiException2("system",
                  ErrorUtil.describe(x)), ctx);
            }
          } else {
            // The language path reads source from the parsed element, so a tag built through the
            // four-argument constructor cannot use it.
            if (tag.element == null) {
              throw new ApiException2("rsb:script",
                  "Compiled script doesn't support language attribute.");
            } else {
              // A language without a dot gets "Execute" appended, so "js" becomes "jsExecute". A
              // language containing a dot is used unchanged as the method name.
              String exportMethodName = tag.language;
              if (tag.language.indexOf('.') == -1) {
                exportMethodName = tag.language + "Execute";
              }
              // Source order: includes from the outermost ancestor inward, then this tag's
              // includes, then either the inline script or, when that is empty, the text of the
              // PrintStatement children. Other child elements contribute nothing here.
              StringBuffer srcBuff = new StringBuffer();
              tag.appendIncludes(srcBuff, tag.language);
              Vector children = tag.element.getChildren();
              if (tag.inlineScript != null && !tag.inlineScript.equals("")) {
                srcBuff.append(tag.inlineScript);
              } else {
                Enumeration childElements = children.elements();
                while (childElements.hasMoreElements()) {
                  Element printElement = (Element) childElements.nextElement();
                  if (printElement.handler instanceof PrintStatement) {
                    PrintStatement printContent = (PrintStatement) printElement.handler;
                    // The print statement is switched to literal before rendering. The flag stays
                    // set on that statement afterwards.
                    printContent.literal = true;
                    srcBuff.append(PrintStatement.renderText(printContent, null));
                  }
                }
              }
              // The invoked method receives one item carrying the source, the current file, the
              // info prefix when present, and the request's root item as a child.
              RsbItem scriptInfo = new RsbItem();
              scriptInfo.putValue("rsb:script", srcBuff.toString());
              scriptInfo.putValue("_rsbfile", ctx.options.file);
              if (tag.info != null) {
                scriptInfo.putValue("rsb:defaultprefix", tag.info.getPrefix());
              }

              scriptInfo.addChild(ctx.getRootItem());

              ctx.invoke(exportMethodName, null, null, null, scriptInfo);
            }
          }

          // On success the cache is finished with no exception. The catch below finishes it with
          // the failure before rethrowing.
          if (tag.cache != null) {
            tag.cache.finishCache(ctx, null);
          }

        }

        // error handling
        catch (Exception x) {
          if (tag.cache != null) {
            tag.cache.finishCache(ctx, x);
          }
          // ApiException2 is rethrown unchanged. Any other exception is wrapped under "rsb:script"
          // with its message and cause kept.
          if (x instanceof ApiException2) {
            throw (ApiException2) x;
          } else {
            throw new ApiException2("rsb:script",
                        x.getMessage(), x);
          }
        }

        // finally block
        finally {
          // Runs after success, after a failure, and after the early return on a cache hit.
          tag.runFinally(ctx);
        }

      } else {
        // In info mode the operation's info is written as the response. Without info, formats
        // "iqy" and "wsdl" get a response from placeholder info named "rsbscript", and any other
        // format is an error.
        if (tag.info != null) {
          tag.info.writeResponse(ctx);
        } else {
          String fmt = ctx.options.format;
          if (fmt != null
              && (fmt.equals("iqy") || fmt.equals("wsdl"))) {
            OperationInfo ficticInfo = new OperationInfo("rsbscript");
            ficticInfo.writeResponse(ctx);
          } else {
            throw new LocatedException("rsb:script",
                "Info is not available for the called operation.",
                tag.element);
          }
        }
        // The info action is cleared only after the info response was written without an
        // exception.
        ctx.options.action = null;

      }
    }
  }

  /**
   * Runs the children of the script.
   * 
   * @param ctx the request context
   * @throws ApiException2 if an error occurred
   */
  protected void runChildren(RequestContext ctx) throws ApiException2 {
    // A tag with no element has no steps and returns at once.
    if (this.element == null) {
      return;
    }
    // Handlers moved out in registerChild (error handlers, info, cache, restrict, finally) are no
    // longer children, so only body steps, include tags and nested script tags execute here, in
    // document order. Children without a handler are skipped.
    Enumeration e = this.element.getChildren().elements();
    while (e.hasMoreElements()) {
      CipherCallback step = ((Element) e
          .nextElement()).handler;
      if (step != null) {
        step.execute(ctx);
      }
    }
  }

  /**
   * Runs the finally block.
   * 
   * @param ctx the request context
   * @throws ApiException2 if an error occurred
   */
  protected void runFinally(RequestContext ctx) throws ApiException2 {
    if (finallyBlock != null) {
      finallyBlock.execute(ctx);
    }
  }

  /**
   * Handles an error.
   * 
   * @param rsbx the exception
   * @param context the request context
   * @return if the error was handled
   * @throws ApiException2 if this error has not been handled by any error
   *           handler
   */
  protected boolean handleError(ApiException2 rsbx, RequestContext context)
      throws ApiException2 {
    ErrorHandler2 current;
    boolean handled = false;
    // Handlers are tried in registration order. Each receives the exception and runs, and the
    // first that reports it handled stops the loop. With no handlers, or none handling it, the
    // original exception is rethrown.
    for (int i = 0; i < errorHandlers.size(); i++) {
      current = (ErrorHandler2) (errorHandlers.elementAt(i));
      current.setException(rsbx);
      current.execute(context);
      handled = current.isHandled();
      if (handled) {
        break;
      }
    }
    if (!handled) {
      throw rsbx;
    } else {
      return true;
    }
  }

  /**
   * Appends the includes.
   *
   * @param result the result buffer
   * @param language the language
   */
  private void appendIncludes(StringBuffer result, String language) {
    // The parent is visited before this tag's own text is appended, so outer includes come first.
    // A parent include "A" and an own include "B" for the same language yield "AB".
    if (element.getParent() != null) {
      Element parent = element.getParent();
      if (parent.handler != null
          && parent.handler instanceof ScriptTag) {
        ((ScriptTag) (parent.handler)).appendIncludes(result, language);
      }
    }
    if (textByName.get(language) != null) {
      result.append((String) textByName.get(language));
    }
  }

  public ResultCache getCache() {

    // Descends through single-child wrappers that have no cache of their own and returns the
    // innermost cache found, or null.
    if (element == null) {
      return null;
    }
    Vector children = element.getChildren();
    if (cache == null && children.size() == 1
        && ((Element) children.elementAt(0)).handler instanceof ScriptTag) {
      return ((ScriptTag) (((Element) children.elementAt(0)).handler)).getCache();
    } else {
      return cache;
    }
  }

  public OperationInfo getInfo() {
    // A wrapper without info returns its single child's info. Otherwise every call rebuilds the
    // method list from the child script tags and overwrites info's methods with it, even when the
    // list is empty.
    if (element != null) {
      Vector children = element.getChildren();
      if (info == null && children.size() == 1
          && ((Element) children.elementAt(0)).handler instanceof ScriptTag) {
        return ((ScriptTag) (((Element) children.elementAt(0)).handler)).getInfo();
      } else {
        String meth = "";
        for (int c = 0; c < this.children.size(); c++) {
          ScriptTag ct = (ScriptTag) (this.children.elementAt(c));
          if (ct.httpMethods != null && !ct.httpMethods.equals("")) {
            if (!meth.equals("")) {
              meth += ", ";
            }
            meth += ct.httpMethods;
          }
        }
        if (info != null) {
          info.setMethods(meth);
        }
      }
    }
    return info;
  }

  /**
   * Alias of getInfo.
   */
  public OperationInfo getOperation() { return getInfo(); }

  /**
   * Alias of getInfo.
   */
  public OperationInfo getDefinition() { return getInfo(); }

  /**
   * Gets the file path.
   * 
   * @return the file path
   */
  public String getPath() {
    return path;
  }

  /**
   * Alias of getPath.
   */
  public String getFileName() { return getPath(); }

  /**
   * Adds a child.
   * 
   * @param e the element
   * @throws LocatedException if an error occurred during parsing
   */
  @Override
  public void registerChild(Element e)
      throws LocatedException {

    // error handling
    if (e.handler instanceof ErrorHandler2) {
      // The handler leaves the element's children so runChildren never executes it as a body step.
      // It is kept in order for handleError and writeExceptionHandler.
      this.element.removeChild(e);
      errorHandlers.addElement(e.handler);
    }

    // info tag
    else if (e.handler instanceof InfoTag) {
      // Only one rsb:info is allowed per tag. A second one fails at parse time.
      if (info != null) {
        throw new LocatedException("rsb:script",
            "rsb:info can not be repeated within a rsb:script section.",
            this.element);
      }
      info = ((InfoTag) (e.handler)).getContent();

      // prepares restrict keywords
      if (info != null
          && (!StringUtil.isEmpty(info.restrictUser) || !StringUtil
              .isEmpty(info.restrictRole))) {
        // A user or role restriction in the info becomes an allow directive tied to the path known
        // at this moment. setPath later updates the file on every directive.
        addAllowDirective(new RestrictKeyword(info.restrictUser,
            info.restrictRole, getUrl()));
      }
      this.element.removeChild(e);
    }

    // script tag
    else if (e.handler instanceof ScriptTag) {
      // Nested script tags stay among the element's children, so they still run in order through
      // runChildren. They are also listed here for method aggregation and cache hand-down.
      ScriptTag t1 = (ScriptTag) e.handler;
      children.addElement(t1);
    }

    // cache tag
    else if (e.handler instanceof ResultCache) {
      // A second rsb:cache in the same tag is rejected, and the first one is kept.
      if (cache != null) {
        throw new LocatedException("rsb:script",
            "rsb:cache can not be repeated within a rsb:script section.",
            this.element);
      } else {
        cache = (ResultCache) e.handler;
      }
      this.element.removeChild(e);
    }

    // rsb:restrict tag
    else if (e.handler instanceof RestrictKeyword) {
      // Goes through addAllowDirective, so the mode filter applies here too.
      addAllowDirective(((RestrictKeyword) e.handler));
      this.element.removeChild(e);
    }

    // finally block
    else if (e.handler instanceof FinallyBlock) {
      // At most one rsb:finally per tag. It is removed from the children and run only through
      // runFinally.
      if (this.finallyBlock != null) {
        throw new LocatedException("rsb:script",
            "rsb:finally can not be repeated within a rsb:script section.",
            this.element);
      } else {
        this.finallyBlock = (FinallyBlock) e.handler;
      }
      this.element.removeChild(e);
    }

    // include tag
    else if (e.handler instanceof IncludeTag) {
      // Included text is keyed by language, and several includes for one language are joined in
      // document order. An include with no language or no content adds nothing. The element itself
      // stays among the children.
      IncludeTag incNode = (IncludeTag) e.handler;
      String key = incNode.getLanguage();
      if (key != null) {
        String val = incNode.loadContent();
        if (val != null) {
          if (textByName.containsKey(key)) {
            textByName.put(key, (String) (textByName.get(key)) + val);
          } else {
            textByName.put(key, val);
          }
        }
      }
    }

  }

  /**
   * Finds the single child.
   * 
   * @return the script tag (null if it does not exist)
   */
  private ScriptTag findSingleChild() {

    // previously defined element
    Vector children = element.getChildren();
    // The forwarding rule: no info and exactly one child element whose handler is a script tag.
    // Children already removed by registerChild do not count, so a tag whose other children were
    // only a cache, restrict or error handler still qualifies.
    if (info == null && children.size() == 1
        && ((Element) children.elementAt(0)).handler instanceof ScriptTag) {
      return (ScriptTag) (((Element) children.elementAt(0)).handler);
    } else {
      return null;
    }
  }

  /**
   * Creates a script tag with the given attributes.
   * 
   * @param httpMethods the HTTP methods
   * @param language the language
   * @param inlineScript the inline script
   * @param operation the operation name
   */
  public ScriptTag(String httpMethods, String language, String inlineScript,
      String operation) {
    // The four values appear in the same order in the super call written by writeConstructor and
    // the arguments written by writeRoot. The element, path and child collections keep their
    // defaults.
    this.httpMethods = httpMethods;
    this.language = language;
    this.inlineScript = inlineScript;
    this.operation = operation;
  }

  public void setInfo(OperationInfo info) {
    this.info = info;
  }

  public void setCache(ResultCache cache) {
    this.cache = cache;
  }

  @Override
  public void generate(Visitor2 visitor) throws ApiException2 {
    // The visitor's type selects the target. CodeWriter gets a root statement, AspxCodeBuilder an
    // ASPX method and JavaWriter a Java method. Any other visitor is reported as unsupported under
    // "rsb:root".
    if (visitor instanceof CodeWriter) {
      writeRoot((CodeWriter) visitor);
    } else if (visitor instanceof AspxCodeBuilder) {
      writeAspxMethod((AspxCodeBuilder) visitor);
    } else if (visitor instanceof JavaWriter) {
      writeJavaMethod((JavaWriter) visitor);
    } else {
      visitor.reportUnsupported("rsb:root");
    }
  }

  /**
   * Writes the root keyword.
   * 
   * @param visitor the writer
   * @throws ApiException2 if an error occurred
   */
  private void writeRoot(CodeWriter visitor) throws ApiException2 {

    // previously defined element
    ScriptTag script = findSingleChild();
    if (script != null) {
      script.writeRoot(visitor);
      return;
    }

    // write
    visitor.appendComment("rsb:root").newLine();
    // The declaration receives the four attribute values. When the tag has body children, error
    // handlers or a finally block, the three writers below add their parts in a fixed order: exec,
    // exception handler, finally. Otherwise three null placeholders are written.
    String content = visitor.declareVariable("RSBRootKeyWord", new Object[] {
        this.httpMethods, this.language, this.inlineScript,
        this.operation });
    if ((this.element.getChildren().size() > 0)
        || (errorHandlers.size() > 0) || (this.finallyBlock != null)) {
      visitor.appendIndent(1).append("/*@*/) {/*@*/").newLine().indent();
      writeExec(visitor, true);
      writeExceptionHandler(visitor, true);
      writeFinally(visitor, true);
      visitor.unindent().append("/*@*/}/*@*//*#)#*/");
    } else {
      visitor.appendIndent(1).append("/*#, null, null, null#*/)");
    }
    visitor.endStatement();
    // After the declaration the object gets the current file and working directory, then info,
    // cache and allow directives when present, and only then the Exec call.
    visitor.append(content).append(".setFileBeingParsed(getFileBeingParsed())").endStatement();
    visitor.append(content).append(".setWorkingDirectory(getWorkingDirectory())")
        .endStatement();
    if (getInfo() != null) {
      writeInfoCode(visitor, content);
    }
    if (cache != null) {
      writeCacheCode(visitor, content);
    }
    if (allowDirectives.size() > 0) {
      writeAllowDirectives(visitor, content);
    }
    visitor.appendFormat("RSBRootKeyWord.Exec({0}, {1})", new String[] { content,
        visitor.getContextName() }).endStatement();
  }

  /**
   * Writes the ASPX method.
   * 
   * @param builder the builder
   * @throws ApiException2 if an error occurred
   */
  private void writeAspxMethod(AspxCodeBuilder builder) throws ApiException2 {
    // The body is wrapped in a test that accepts any listed method. The list is uppercased and
    // compared ignoring case, so "get,post" yields two Equals checks joined by "||". Entries are
    // split on "," as they are, so "get, post" yields " POST" with its space.
    if (!TextUtil.isNullOrEmpty(this.httpMethods)) {
      String[] httpMethod = this.httpMethods.split(",");
      if ((httpMethod != null) && (httpMethod.length > 0)) {
        builder.append("if (");
        for (int i = 0; i < httpMethod.length; i++) {
          if (i > 0) {
            builder.newLine().append(" || ");
          }
          builder.append("Request.HttpMethod.Equals(\""
                  + httpMethod[i].toUpperCase()
                  + "\", StringComparison.InvariantCultureIgnoreCase)");
        }
        builder.append(") {").newLine().indent();
      }
    }
    writeAspxBody(builder, true);

    // The closing brace is written under the same non-empty test that opened the block.
    if (!TextUtil.isNullOrEmpty(this.httpMethods)) {
      builder.unindent().append("}").newLine();
    }
  }

  /**
   * Writes the Java method.
   * 
   * @param w the writer
   * @throws ApiException2 if an error occurred
   */
  private void writeJavaMethod(JavaWriter w) throws ApiException2 {
    // Same scheme as the ASPX writer, using request.getMethod().equalsIgnoreCase in the generated
    // test.
    if (!TextUtil.isNullOrEmpty(this.httpMethods)) {
      String[] httpMethod = this.httpMethods.split(",");
      if ((httpMethod != null) && (httpMethod.length > 0)) {
        w.append("if (");
        for (int i = 0; i < httpMethod.length; i++) {
          if (i > 0) {
            w.newLine().append(" || ");
          }
          w.append("request.getMethod().equalsIgnoreCase(\""
                  + httpMethod[i].toUpperCase()
                  + "\")");
        }
        w.append(") {").newLine().indent();
      }
    }
    writeJavaBody(w, true);
    if (!TextUtil.isNullOrEmpty(this.httpMethods)) {
      w.unindent().append("}").newLine();
    }
  }

  /**
   * Writes the constructor.
   * 
   * @param visitor the visitor
   * @param cName the class name
   * @throws ApiException2 if an error occurred
   */
  public void writeConstructor(CodeWriter visitor, String cName)
      throws ApiException2 {
    // Writes a constructor that passes the four attributes to super and then sets info, cache and
    // allow directives on "this", in that order.
    ScriptTag script = findSingleChild();
    if (script != null) {
      script.writeConstructor(visitor, cName);
      return;
    }

    // constructor
    visitor
        .appendFormat("public /*@*/{0}/*@*//*#{0}#*/() throws RSBException ", new String[] { cName })
        .append("{").newLine().indent();
    visitor.appendCall("super", this.httpMethods, this.language,
        this.inlineScript, this.operation).endStatement();
    if (getInfo() != null) {
      writeInfoCode(visitor, "this");
    }
    if (cache != null) {
      writeCacheCode(visitor, "this");
    }
    if (allowDirectives.size() > 0) {
      writeAllowDirectives(visitor, "this");
    }
    visitor.unindent().append("}").newLine().newLine();
  }

  /**
   * Writes the info object for ASPX.
   * 
   * @param builder the builder
   * @throws ApiException2 if an error occurred
   */
  public void writeAspxInfo(AspxCodeBuilder builder, String fName)
      throws ApiException2 {
    // Forwards through single-child wrappers and then writes the table info of the innermost tag.
    ScriptTag script = findSingleChild();
    if (script != null) {
      script.writeAspxInfo(builder, fName);
      return;
    }
    writeAspxTableInfo(builder, fName);
  }

  /**
   * Writes the info object for Java.
   * 
   * @param w the writer
   * @throws ApiException2 if an error occurred
   */
  public void writeJavaInfo(JavaWriter w, String fName) throws ApiException2 {
    // Java counterpart of writeAspxInfo, with the same forwarding.
    ScriptTag script = findSingleChild();
    if (script != null) {
      script.writeJavaInfo(w, fName);
      return;
    }
    writeJavaTableInfo(w, fName);
  }

  /**
   * Writes the ASPX body.
   * 
   * @param builder the builder
   * @throws ApiException2 if an error occurred
   */
  public void writeAspxBody(AspxCodeBuilder builder, boolean isTopElement)
      throws ApiException2 {
    ScriptTag script = findSingleChild();
    if (script != null) {
      script.writeAspxBody(builder, isTopElement);
      return;
    }
    // A nested tag wraps its steps in a context Execute call keyed by its normalized path, with a
    // delegate bound to a fresh context variable that is popped afterwards. A top element writes
    // its steps inline.
    if (!isTopElement) {
      builder.append(builder.getContextName())
          .append(".Execute(\"" + StringUtil.normalize(this.path) + "\", delegate(RSBContext ")
          .append(builder.newContextVariable()).append(") {")
          .newLine().indent();
    }
    Enumeration e = this.element.getChildren().elements();
    while (e.hasMoreElements()) {
      CipherCallback step = ((Element) e
          .nextElement()).handler;
      if (step != null) {
        step.accept(builder);
      }
    }
    if (!isTopElement) {
      builder.popContext();
      builder.unindent().append("})").endStatement();
    }
  }

  /**
   * Writes the Java body.
   * 
   * @param w the writer
   * @throws ApiException2 if an error occurred
   */
  public void writeJavaBody(JavaWriter w, boolean isTopElement)
      throws ApiException2 {
    ScriptTag script = findSingleChild();
    if (script != null) {
      script.writeJavaBody(w, isTopElement);
      return;
    }
    // A nested tag writes an anonymous RSBCallback whose callback method takes a fresh context
    // variable. The two closing lines close the method and then the callback expression.
    if (!isTopElement) {
      w.append(w.getContextName())
          .append(".execute(\"" + StringUtil.normalize(this.path) + "\", new RSBCallback() {")
          .newLine().indent();
      w.append("public void callback(RSBContext ").append(w.newContextVariable())
          .append(") throws Exception {").newLine().indent();
    }
    Enumeration e = this.element.getChildren().elements();
    while (e.hasMoreElements()) {
      CipherCallback step = ((Element) e
          .nextElement()).handler;
      if (step != null) {
        step.accept(w);
      }
    }
    if (!isTopElement) {
      w.popContext();
      w.unindent().append("}").newLine();
      w.unindent().append("})").endStatement();
    }
  }

  /**
   * Writes the exec() procedure.
   * 
   * @param visitor the visitor
   * @throws ApiException2 if an error occurred
   */
  public void writeExec(CodeWriter visitor, boolean isTopElement)
      throws ApiException2 {
    // The exec method is written only when the element has children. A top element pushes a
    // context around the method and pops it after. A nested one is marked as an override and gets
    // the header checks below.
    ScriptTag script = findSingleChild();
    if (script != null) {
      script.writeExec(visitor, isTopElement);
      return;
    }
    Vector children = this.element.getChildren();
    if (children.size() > 0) {
      if (isTopElement) {
        visitor.append("/*#, delegate#*//*@*/");
      } else {
        visitor.append("/*#override#*/").newLine();
      }
      visitor.append("protected void exec");
      if (isTopElement) {
        visitor.append("/*@*/");
        visitor.pushContext();
      }
      visitor.append("(RSBIntContext ");
      visitor.appendContextParameter().append(") throws RSBException {").newLine().indent();
      if (!isTopElement) {
        // preventCSRF parameter
        String preventCSRF = info != null ? info.getCompileOptionOr("PreventCSRF",
                "true") : "true";
        // The CSRF check is on by default. The generated code answers 403 and returns when the
        // referer is missing or its host part does not match the host header, but only for the
        // outermost executing script.
        if ((info != null) && preventCSRF.equalsIgnoreCase("true")) {
          visitor.append("RSBHttpContext context = WebHttpContext.current();\n"
                  + "    if (context != null && ctx.eitem.executingScript.size() <= 1) {\n"
                  + "      RSBHttpRequest request = context.getRequest();\n"
                  + "      if (request != null) {\n"
                  + "        String referer = request.getHeaderValue(\"referer\");\n"
                  + "        String host = request.getHeaderValue(\"host\");\n"
                  + "        int refStart = CRSBUtils.isNullOrEmpty(referer) ? -1 : referer.indexOf(\"://\");\n"
                  + "        String refHost = refStart < 0 ? null : referer.substring(refStart + 3);\n"
                  + "        if (refHost != null) refHost = refHost.split(\"[/?#]\", 2)[0];\n"
                  + "        if (refHost == null || (host != null && !refHost.equalsIgnoreCase(host))) {\n"
                  + "          RSBHttpResponse response = context.getResponse();\n"
                  + "          if (response != null) {\n"
                  + "            response.setStatusCode(403);\n"
                  + "          }\n"
                  + "          return;\n"
                  + "        }\n"
                  + "      }\n"
                  + "    }");
          visitor.newLine();
        }
        // X-Frame-Options
        String frameOptions = info != null ? info.getCompileOptionOr("X-Frame-Options",
                "SAMEORIGIN") : "SAMEORIGIN";
        // && binds tighter than ||, so the header code is written when info is null, or when the
        // option is non-empty and not "Any". No info gives "SAMEORIGIN", "Any" writes nothing, and
        // "DENY" writes a DENY header.
        if ((info == null) || (!StringUtil.isEmpty(frameOptions)) && (!frameOptions.equalsIgnoreCase("Any"))) {
          visitor.append("RSBHttpContext context2 = WebHttpContext.current();\n"
                  + "    if (context2 != null && ctx.eitem.executingScript.size() <= 1) {\n"
                  + "      RSBHttpResponse response = context2.getResponse();\n"
                  + "      response.appendHeader(\"X-Frame-Options\", \"" + frameOptions + "\");\n"
                  + "    }");
          visitor.newLine();
        }
      }
      // Each child handler writes its own statements into the method body, in document order.
      Enumeration e = children.elements();
      while (e.hasMoreElements()) {
        CipherCallback step = ((Element) e
            .nextElement()).handler;
        if (step != null) {
          step.accept(visitor);
        }
      }
      visitor.unindent().append("}").newLine().newLine();
      if (isTopElement) {
        visitor.popContext();
      }
    } else {
      // A top element with no children writes a null placeholder so the argument slot stays
      // filled.
      if (isTopElement) {
        visitor.append("/*#, null#*/");
      }
    }
  }

  /**
   * Writes the exceptionHandler() procedure.
   * 
   * @param visitor the visitor
   * @throws ApiException2 if an error occurred
   */
  public void writeExceptionHandler(CodeWriter visitor, boolean isTopElement)
      throws ApiException2 {
    ScriptTag script = findSingleChild();
    if (script != null) {
      script.writeExceptionHandler(visitor, isTopElement);
      return;
    }
    // The generated method declares locals for the exception and a caught flag. Each error handler
    // writes its code in registration order, and the exception is rethrown unless a handler set
    // the flag, which matches handleError at runtime. Both locals are released afterwards so later
    // code can reuse the names.
    if (errorHandlers.size() > 0) {
      if (isTopElement) {
        visitor.append("/*#, delegate#*//*@*/");
      } else {
        visitor.append("/*#override#*/").newLine();
      }
      visitor.append("protected boolean processException");
      if (isTopElement) {
        visitor.append("/*@*/");
        visitor.pushContext();
      }
      visitor.append("(RSBException " + visitor.declareLocal("exr") + ", RSBIntContext ");
      visitor.appendContextParameter().append(") throws RSBException {");
      visitor.newLine().indent();
      visitor.append("boolean ").append(visitor.declareLocal("caughtEx")).append(" = false").endStatement();
      visitor.append("/*##if !OFFICE365#*/").newLine();
      for (int i = 0; i < errorHandlers.size(); i++) {
        ((ErrorHandler2) (errorHandlers.elementAt(i))).accept(visitor);
      }
      visitor.append("/*##endif#*/").newLine();
      visitor.append("if(!").append(visitor.getLocal("caughtEx")).append(") throw ")
          .append(visitor.getLocal("exr")).endStatement();
      visitor.append("return true").endStatement();
      visitor.unindent().append("}").newLine().newLine();
      visitor.releaseLocal("caughtEx");
      visitor.releaseLocal("exr");
      if (isTopElement) {
        visitor.popContext();
      }
    } else {
      if (isTopElement) {
        visitor.append("/*#, null#*/");
      }
    }
  }

  /**
   * Writes the finally() procedure.
   * 
   * @param visitor the visitor
   * @throws ApiException2 if an error occurred
   */
  public void writeFinally(CodeWriter visitor, boolean isTopElement)
      throws ApiException2 {
    ScriptTag script = findSingleChild();
    if (script != null) {
      script.writeFinally(visitor, isTopElement);
      return;
    }
    // Written only when a finally block exists. Otherwise a top element writes a null placeholder,
    // as in writeExec.
    if (this.finallyBlock != null) {
      if (isTopElement) {
        visitor.append("/*#, delegate#*//*@*/");
      } else {
        visitor.append("/*#override#*/").newLine();
      }
      visitor.append("protected void execFinally");
      if (isTopElement) {
        visitor.append("/*@*/");
        visitor.pushContext();
      }
      visitor.append("(RSBIntContext ");
      visitor.appendContextParameter().append(") throws RSBException {").newLine().indent();
      this.finallyBlock.accept(visitor);
      visitor.unindent().append("}").newLine().newLine();
      if (isTopElement) {
        visitor.popContext();
      }
    } else {
      if (isTopElement) {
        visitor.append("/*#, null#*/");
      }
    }
  }

  /**
   * Writes the info code.
   * 
   * @param visitor the visitor
   * @param content the content
   * @throws ApiException2 if an error occurred
   */
  private void writeInfoCode(CodeWriter visitor, String content)
      throws ApiException2 {
    // Writes a local info object built from the info name, with default validation on, loaded from
    // the info's serialized form, given its method list, and then attached to the target with
    // setInfo. The getInfo call first refreshes that method list from the children.
    if (getInfo() != null) {
      String opInfoLocalName = visitor.declareVariable("RSBInfoImpl", new Object[] { info
          .getName() });
      visitor.endStatement();
      visitor.append(opInfoLocalName).append(".setDefaultValidate(true)")
          .endStatement();
      visitor
          .append(opInfoLocalName).append(".deserializeFromString(").appendLiteral(
              info.toRsbXml()).append(")").endStatement();
      visitor.append(opInfoLocalName).append(".setMethods(").appendLiteral(info.getMethods())
          .append(")").endStatement();
      visitor.appendFormat("{0}.setInfo({1})", new String[] { content,
          opInfoLocalName }).endStatement();
    }
  }

  /**
   * Backslashes are doubled before quotes are escaped, so a"b\c becomes a\"b\\c. In the other
   * order, the backslashes added for quotes would be doubled as well. null is returned unchanged.
   */
  private static String escapeLiteral(String s) {
    if (s == null)
      return s;
    // Only title and description pass through this escaping in the table-info writers.
    return s.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  /**
   * Writes the ASPX code for the table info.
   * 
   * @param builder the builder
   */
  private void writeAspxTableInfo(AspxCodeBuilder builder, String javaClassName)
      throws ApiException2 {
    // The name is split at its last dot: "Orders.rsd" gives class "Orders" and type "rsd".
    // "Orders." keeps the default type "rsd". A name without a dot keeps both the name and the
    // default type.
    if (getInfo() != null) {
      String fileExtension = "rsd";
      int dotIndex = javaClassName.lastIndexOf('.');
      if (dotIndex > -1) {
        if (javaClassName.length() > (dotIndex + 1)) {
          fileExtension = javaClassName.substring(dotIndex + 1);
        }
        javaClassName = javaClassName.substring(0, dotIndex);
      }
      // Type "rsd" writes table info, "rsb" writes stored-procedure info, and any other type
      // throws.
      if (StringUtil.equalsIgnoreCase(fileExtension, "rsd")) {
        builder.append(builder.getContextName())
            .append(".SetTableInfo(\"" + javaClassName + "\", \"")
            .append(escapeLiteral(info.title)).append("\", \"").append(info.connection)
            .append("\", \"").append(info.methods).append("\", \"")
            .append(info.restrictUser).append("\", \"").append(info.restrictRole)
            .append("\", \"").append(escapeLiteral(info.description)).append("\")").endStatement();
      } else if (StringUtil.equalsIgnoreCase(fileExtension, "rsb")) {
        builder.append(builder.getContextName())
            .append(".SetSpInfo(\"" + javaClassName + "\", \"")
            .append(escapeLiteral(info.title)).append("\", \"").append(info.connection)
            .append("\", \"").append(info.methods).append("\", \"")
            .append(info.restrictUser).append("\", \"").append(info.restrictRole)
            .append("\", \"").append(escapeLiteral(info.description)).append("\")").endStatement();
      } else {
        throw new ApiException2("compileInfo", "Unsupported type ["
            + fileExtension + "].");
      }
      // One column call for each non-null attribute with a name. The alias falls back to the name,
      // and key and readOnly are written as lowercase text such as "true".
      for (int i = 0; i < info.attrs.size(); i++) {
        ParamInfo col = (ParamInfo) (info.attrs.get(i));
        if (col != null && !StringUtil.isEmpty(col.name)) {
          builder.append(builder.getContextName())
              .append(".SetColumnInfo(\"" + javaClassName + "\", \"").append(
                  col.name).append("\", \"").append(
                  StringUtil.isEmpty(col.alias) ? col.name
                      : col.alias).append("\", ");
          builder.append(("" + col.key).toLowerCase()).append(", \"").append(
              col.dataType).append("\", ").append("" + col.columnSize).append(", ")
              .append(("" + col.readOnly).toLowerCase()).append(", \"")
              .append(col.description).append("\")").endStatement();
        }
      }
      // Inputs and then outputs follow, again one call per non-null entry with a name.
      for (int i = 0; i < info.inputs.size(); i++) {
        ParamInfo col = (ParamInfo) (info.inputs.get(i));
        if (col != null && !StringUtil.isEmpty(col.name)) {
          builder.append(builder.getContextName())
              .append(".SetInputInfo(\"" + javaClassName + "\", \"").append(
                  col.name).append("\", \"").append(col.dataType).append("\", \"")
              .append(col.description).append("\")").endStatement();
        }
      }
      for (int i = 0; i < info.outputs.size(); i++) {
        ParamInfo col = (ParamInfo) (info.outputs.get(i));
        if (col != null && !StringUtil.isEmpty(col.name)) {
          builder.append(builder.getContextName())
              .append(".SetOutputInfo(\"" + javaClassName + "\", \"").append(
                  col.name).append("\", \"").append(col.dataType).append("\", \"")
              .append(col.description).append("\")").endStatement();
        }
      }
    }
  }

  /**
   * Writes the Java code for the table info.
   * 
   * @param w the writer
   */
  private void writeJavaTableInfo(JavaWriter w, String javaClassName)
      throws ApiException2 {
    // Same split and type rules as the ASPX writer. Only the generated method names differ in
    // case.
    if (getInfo() != null) {
      String fileExtension = "rsd";
      int dotIndex = javaClassName.lastIndexOf('.');
      if (dotIndex > -1) {
        if (javaClassName.length() > (dotIndex + 1)) {
          fileExtension = javaClassName.substring(dotIndex + 1);
        }
        javaClassName = javaClassName.substring(0, dotIndex);
      }
      if (StringUtil.equalsIgnoreCase(fileExtension, "rsd")) {
        w.append(w.getContextName())
            .append(".setTableInfo(\"" + javaClassName + "\", \"")
            .append(escapeLiteral(info.title)).append("\", \"").append(info.connection)
            .append("\", \"").append(info.methods).append("\", \"")
            .append(info.restrictUser).append("\", \"").append(info.restrictRole)
            .append("\", \"").append(escapeLiteral(info.description)).append("\")").endStatement();
      } else if (StringUtil.equalsIgnoreCase(fileExtension, "rsb")) {
        w.append(w.getContextName())
            .append(".setSpInfo(\"" + javaClassName + "\", \"")
            .append(escapeLiteral(info.title)).append("\", \"").append(info.connection)
            .append("\", \"").append(info.methods).append("\", \"")
            .append(info.restrictUser).append("\", \"").append(info.restrictRole)
            .append("\", \"").append(escapeLiteral(info.description)).append("\")").endStatement();
      } else {
        throw new ApiException2("compileInfo", "Unsupported type ["
            + fileExtension + "].");
      }
      for (int i = 0; i < info.attrs.size(); i++) {
        ParamInfo col = (ParamInfo) (info.attrs.get(i));
        if (col != null && !StringUtil.isEmpty(col.name)) {
          w.append(w.getContextName())
              .append(".setColumnInfo(\"" + javaClassName + "\", \"").append(
                  col.name).append("\", \"").append(
                  StringUtil.isEmpty(col.alias) ? col.name
                      : col.alias).append("\", ");
          w.append(("" + col.key).toLowerCase()).append(", \"").append(
              col.dataType).append("\", ").append("" + col.columnSize).append(", ")
              .append(("" + col.readOnly).toLowerCase()).append(", \"")
              .append(col.description).append("\")").endStatement();
        }
      }
      for (int i = 0; i < info.inputs.size(); i++) {
        ParamInfo col = (ParamInfo) (info.inputs.get(i));
        if (col != null && !StringUtil.isEmpty(col.name)) {
          w.append(w.getContextName())
              .append(".setInputInfo(\"" + javaClassName + "\", \"").append(
                  col.name).append("\", \"").append(col.dataType).append("\", \"")
              .append(col.description).append("\")").endStatement();
        }
      }
      for (int i = 0; i < info.outputs.size(); i++) {
        ParamInfo col = (ParamInfo) (info.outputs.get(i));
        if (col != null && !StringUtil.isEmpty(col.name)) {
          w.append(w.getContextName())
              .append(".setOutputInfo(\"" + javaClassName + "\", \"").append(
                  col.name).append("\", \"").append(col.dataType).append("\", \"")
              .append(col.description).append("\")").endStatement();
        }
      }
    }
  }

  /**
   * Writes the cache code to instantiate an RSBCache.
   * 
   * @param visitor the visitor
   * @param cName the creation string
   * @throws ApiException2 if an error occurred
   */
  private void writeCacheCode(CodeWriter visitor, String cName)
      throws ApiException2 {
    if (cache != null) {
      // The cache writes its own expression, which is passed to setCache on the target.
      visitor.appendFormat("{0}.setCache({1})", new String[] { cName,
          cache.evaluate(visitor) }).endStatement();
    }
  }

  /**
   * Writes the allow/deny directives code.
   * 
   * @param visitor the visitor
   * @param cName the creation string
   * @throws ApiException2 if an error occurred
   */
  private void writeAllowDirectives(CodeWriter visitor, String cName)
      throws ApiException2 {
    // One addAllowDirective statement per kept directive, in the order they were added, each with
    // code written by the directive.
    Enumeration e = allowDirectives.elements();
    while (e.hasMoreElements()) {
      RestrictKeyword rkw = (RestrictKeyword) e.nextElement();
      visitor.appendFormat("{0}.addAllowDirective({1})", new String[] {
          cName, rkw.generateCode(visitor) }).endStatement();
    }
  }

  /**
   * Gets the label.
   * 
   * @return the label
   */
  public String getLabel() {
    return label;
  }

  /**
   * Sets the label.
   * 
   * @param label the label
   */
  public void setLabel(String label) {
    this.label = label;
  }

    public String getUrl() {
        // Returns the file path. registerChild passes it to restrict directives built from
        // rsb:info.
        return  path;
    }

    public void setPath(String path) {
        // Besides storing the path, it pushes the new path to the cache and to every allow
        // directive. Directives created earlier with an older path therefore follow the change.
        this.path = path;
        if(this.cache != null) this.cache.setFilePath(path);
        if (allowDirectives != null) {
            for (int i = 0; i < allowDirectives.size(); ++i) {
                RestrictKeyword rkw = (RestrictKeyword) (allowDirectives.get(i));
                rkw.setCurrentFile(path);
            }
        }
    }
}
