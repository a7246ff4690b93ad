package GardeZa;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * State of one script run: the named items, the stacks of input, output and session items, and
 * the line of the tag being run.
 */
public class RequestContext
{
  public static final String PREFIX_NAME = "_";
  public static final String INPUT_NAME = PREFIX_NAME + "input";
  public static final String OUTPUT_NAME = PREFIX_NAME + "output";
  public static final String META_NAME = PREFIX_NAME + "meta";
  private Hashtable items = new Hashtable();
  // The item table under the name nested runs use when they copy shared entries.
  public Hashtable sharedObjects = items;
  private Stack inputStack = new Stack();
  private Stack outputStack = new Stack();
  private Stack sessionStack = new Stack();
  private Stack metaStack = new Stack();
  /**
   * Scope names; a null scope sits at the bottom so peek never throws.
   */
  Stack scriptStack = new Stack();
  private int lineNumber = 0;
  private Handler pendingHandler = null;
  private Stack callbackStack = new Stack();
  // The provider the request runs in; it holds the scripts kept outside the file system.
  private Operation3 provider = null;
  // The HTTP settings of the rsb:call calls that are running, innermost on top.
  private Stack requestOptionsStack = new Stack();
  private Hashtable serviceObjects = new Hashtable();
  private ExtensionLoader resolver = new ExtensionLoader();
  /**
   * The rows of the feeds saved by rsb:call, by their rsbcache://local/mem/ URL.
   */
  public Hashtable feedCache = new Hashtable();
  /**
   * The options of the request; a nested run may be given a copy (ScopeCloner.copy) or share them.
   */
  public ScopeCloner options = new ScopeCloner();
  /**
   * The response stream of the request.
   */
  public OutputStream output = null;
  /**
   * The stream bound to the request; setOutputStream replaces it, e.g. with a cache stream.
   */
  private OutputStream outputStream = null;
  /**
   * The log of the provider the request runs in; a context made without a provider logs to no
   * sink.
   */
  public DataProviderLogger logger = new DataProviderLogger(null);

  /**
   * The input, output and meta items are made first: the output item starts as current input and
   * session item, and the meta item as the bottom of the output stack, so getRootItem returns it.
   */
  public RequestContext()
  {
    scriptStack.push(null);
    RsbItem input = createItem(INPUT_NAME);
    RsbItem meta = createItem(META_NAME);
    RsbItem output = createItem(OUTPUT_NAME);
    // Lookups on the output item fall through to the input of the request.
    output.addChild(input);
    pushInputItem(output);
    setCurrentItem(output);
    pushOutputItem(meta);
  }

  /**
   * The root context of a request: the handler is the bottom of the callback stack and receives
   * the items the request gives; responseStream is the response of the request and outputStream
   * the stream bound to it. The provider's settings are copied in by the caller
   * (Operation3.createContext).
   */
  public RequestContext(Operation3 provider, FeedHandler handler, OutputStream responseStream,
      OutputStream outputStream)
  {
    this();
    this.callbackStack.push(handler);
    this.output = responseStream;
    this.outputStream = outputStream;
    this.provider = provider;
    if (provider != null)
    {
      this.logger = provider.getProtocolHandler();
      this.options.parent = new ClassResolver2(provider.getTransport(), provider.getEventListener());
    }
  }

  /**
   * Turns "@"-prefixed request input values into output options. Only the first value of each name
   * is read. When several names set the format, the one handled last wins.
   */
  public void prepareRequest() throws ApiException2
  {
    RsbItem input = this.createItem(INPUT_NAME);
    RsbItem output = getRequestItem();

    Vector names = input.listMatches("*", false);

    boolean hasformat = false; // Once @format is seen, an otherwise unknown format name is taken as the format.
    for (int i = 0; i < names.size(); i++)
    {
      String name = (String) names.elementAt(i);
      Vector temp = input.lookupValues(name, true);
      String sval = (String) temp.elementAt(0);
      if (name.startsWith("@"))
      {
        // "@format=x" is rewritten to "@x" so it goes through the same branches as a direct "@x".
        if (name.equals("@format"))
        {
          hasformat = true;
          name = "@" + sval;
        }

        if (name.equals("@html"))
        {
          options.format = "html";
        }
        else if (name.equals("@html-x"))
        {
          options.format = "html";
          StringUtil3.applyOption("ex_non_rss", options);
        }
        else if (name.equals("@info"))
        {
          options.action = "info";
        }
        else if (name.equals("@info-j"))
        {
          options.format = "info-j";
          options.action = "info";
        }
        else if (name.equals("@x-http-method"))
        {
          // The method is overridden only when none is set or it is post or get.
          String httpmethod = output.lookupFirstValue("data:httpmethod", false);
          if (httpmethod == null || httpmethod.equalsIgnoreCase("post") || httpmethod.equalsIgnoreCase("get"))
          {
            output.setValue("data:httpmethod", sval.toLowerCase());
          }
        }
        else if (name.equals("@odata"))
        {
          options.format = "odata";
        }
        else if (name.equals("@odataj"))
        {
          options.format = "odata_json";
        }
        else if (name.equals("@infoxml"))
        {
          options.format = "infoxml";
          options.action = "info";
        }
        else if (name.equals("@json"))
        {
          options.format = "json";
        }
        else if (name.equals("@json-x"))
        {
          options.format = "json";
          StringUtil3.applyOption("ex_non_rss", options);
        }
        else if (name.equals("@jsonp") || name.equals("@callback"))
        {
          options.format = "jsonp";
          
          // When the value is blank, the callback name is taken from "callback", then "jsonp",
          // then the default.
          if( StringUtil3.isBlank(sval) )
          {
            Vector callbacks = input.lookupValues("callback", true);
            if( callbacks != null )
            {
              sval = (String) callbacks.elementAt( 0 );
            }
          }
          
          if( StringUtil3.isBlank(sval) )
          {
            Vector jsonp = input.lookupValues("jsonp", true);
            if( jsonp != null )
            {
              sval = (String) jsonp.elementAt( 0 );
            }
          }

          if( StringUtil3.isBlank(sval) )
          {
            sval = "jsonpResponse"; // Default callback name
          }          
          options.jsonpCallback = sval;
        }
        else if (name.equals("@rss"))
        {
          options.format = "rss";
        }
        else if (name.equals("@csv"))
        {
          options.format = "csv";
        }
        else if (name.equals("@console"))
        {
          options.format = "console";
        }
        else if (name.equals("@csv-x"))
        {
          options.format = "csv";
          StringUtil3.applyOption("ex_non_rss", options);
        }
        else if (name.equals("@tsv"))
        {
          options.format = "tsv";
        }
        else if (name.equals("@tsv-x"))
        {
          options.format = "tsv";
          StringUtil3.applyOption("ex_non_rss", options);
        }
        else if (name.equals("@ctable"))
        {
          options.crossTable = true;
        }
        else if (name.equals("@infocon"))
        {
          options.action = "info";
          options.format = "infocon";
        }
        else if (name.equals("@igoogle"))
        {
          if (sval.equals("info"))
          {
            options.action = "info";
            options.format = "googlegadgetinfo";
          }
          else
          {
            options.googleGadget = true;
          }
        }
        else if (name.equals("@xls"))
        {
          options.format = "iqy";
          options.action = "info";
        }
        else if (name.equals("@xls-x"))
        {
          options.format = "iqy";
          options.action = "info";
          StringUtil3.applyOption("ex_non_rss", options);
        }
        else if (name.equals("@atom"))
        {
          options.format = "atom";
        }
        else if (name.equals("@csize"))
        {
          options.columnSize = sval;
        }
        else if (name.equals("@soap"))
        {
          options.format = "soap";
        }
        else if (name.equals("@fmtoptions"))
        {
          StringUtil3.applyOption(sval, options);
        }
        else if (name.equals("@wsdl"))
        {
          options.action = "info";
          options.format = "wsdl";
        }
        else if (name.startsWith("@odata"))
        {
          options.format = "odata";
        }
        else if (name.startsWith("@dsdefault"))
        {
          options.format = "dsdefault";
        }
        else if (name.equals("@phone"))
        {
          options.format = "phone";
        }
        else if (name.equals("@phoneinfo"))
        {
          options.format = "phoneinfo";
          options.action = "info";
        }
        else if (name.equals("@" + AuthKeys.AUTH_TOKEN))
        {
          options.authToken = sval;
        }
        else if (hasformat)
        {
          options.format = sval;
        }
        else if (name.startsWith("@ns:"))
        {
          NamespaceDecl2 xmlns = new NamespaceDecl2();
          // "@ns:p" is parsed as "xmlns:p=value".
          xmlns.parseDeclaration("xml" + name.substring(1) + "=" + sval);
          if (xmlns.prefix != null)
          {
            input.addValue(xmlns.prefix, xmlns.uri);
          }
        }
        else if (name.startsWith("@xmlns:"))
        {
          NamespaceDecl2 xmlns = new NamespaceDecl2();
          xmlns.parseDeclaration(name.substring(1) + "=" + sval);
          if (xmlns.prefix != null)
          {
            input.addValue(xmlns.prefix, xmlns.uri);
          }
        }
        else
        {
          // Other "@" names are cleared from the input.
          input.setValuesFor(name, (Vector) null);
        }
      }
    }
  }

  public Hashtable getItems()
  {
    return items;
  }

  /**
   * Item names are not case sensitive; null when no item has the name.
   */
  public RsbItem getItem(String name)
  {
    return (RsbItem) this.items.get(name.toLowerCase());
  }

  public RsbItem findItem(String name) { return getItem(name); }

  public RsbItem getBundle(String name) { return getItem(name); }

  /**
   * Returns the item of that name, made and registered first when there is none.
   */
  public RsbItem createItem(String name)
  {
    RsbItem item = getItem(name);
    if (item == null)
    {
      item = new RsbItem(name);
      this.items.put(name.toLowerCase(), item);
    }
    return item;
  }

  /**
   * Appends 1, 2, ... to the name until no item has it, e.g. "x" gives "x1", or "x2" when "x1" is
   * taken. A null or empty name becomes "_default".
   */
  public String newItemName(String name)
  {
    if (name == null || name.equals(""))
    {
      name = "_default";
    }
    synchronized (this)
    {
      int counter = 1;
      String tempname;
      while (getItem(tempname = name + counter++) != null);
      return tempname;
    }
  }

  /**
   * Makes a new item under a free name made from the given one (see newItemName) and returns that
   * name; the caller removes the item when it is done with it.
   */
  public String resolveItemName(String name)
  {
    String itemName = newItemName(name);
    createItem(itemName);
    return itemName;
  }

  public RsbItem getCurrentItem()
  {
    return (RsbItem) this.inputStack.peek();
  }

  public RsbItem getRootItem()
  {
    return (RsbItem) this.outputStack.elementAt(0);
  }

  public void pushInputItem(RsbItem input)
  {
    this.inputStack.push(input);
  }

  public void pushItem(RsbItem input) { pushInputItem(input); }

  public RsbItem popInputItem()
  {
    try
    {
      return (RsbItem) this.inputStack.pop();
    }
    catch (EmptyStackException e)
    {
      return null;
    }
  }

  public RsbItem popItem() { return popInputItem(); }

  public void pushOutputItem(RsbItem output)
  {
    this.outputStack.push(output);
  }

  public RsbItem popOutputItem()
  {
    try
    {
      return (RsbItem) this.outputStack.pop();
    }
    catch (EmptyStackException e)
    {
      return null;
    }
  }

  /**
   * Makes the item the session item until exitScope.
   */
  public void setCurrentItem(RsbItem session)
  {
    this.sessionStack.push(session);
  }

  public RsbItem exitScope()
  {
    try
    {
      return (RsbItem) this.sessionStack.pop();
    }
    catch (EmptyStackException e)
    {
      return null;
    }
  }

  public void setPendingHandler(Handler pending)
  {
    this.pendingHandler = pending;
  }

  /**
   * Runs the pending handler, if one is set, before a tag starts.
   */
  public void reset()
  {
    if (pendingHandler != null)
    {
      pendingHandler.handle(this);
    }
  }

  public void enterScope() { reset(); }

  /**
   * Records the line of the tag being run.
   */
  public void setLineNumber(int line)
  {
    this.lineNumber = line;
  }

  public void setLocation(int line) { setLineNumber(line); }

  public void setPosition(int line) { setLineNumber(line); }

  public void setDepth(int line) { setLineNumber(line); }

  public void begin() { reset(); }

  public void enter() { reset(); }

  public void prepare() { reset(); }

  public void beginStep() { reset(); }

  public void startStep() { reset(); }

  public void startStatement() { reset(); }

  public void resetState() { reset(); }

  public void popScope() { reset(); }

  // A nested run reads its _input options (format, action, method) as the request did.
  public void resetScope() throws ApiException2 { prepareRequest(); }

  public RsbItem newItem()
  {
    return new RsbItem();
  }

  public RsbItem createBundle() { return newItem(); }

  public RsbItem getOrCreateItem(String name) { return createItem(name); }

  public RsbItem getStoredBundle(String name) { return createItem(name); }

  /**
   * Names starting with '_' are internal and are never removed here; the removed item's name is
   * cleared so it no longer claims its old slot.
   */
  public void removeItem(String name)
  {
    String tempname = name.toLowerCase();
    if (tempname.charAt(0) == '_')
    {
      return;
    }
    RsbItem item = (RsbItem) this.items.get(tempname);
    if (item != null)
    {
      this.items.remove(tempname);
      item.name = "";
    }
  }

  /**
   * The top of the session stack: the parameters the current call was given.
   */
  public RsbItem getParameters()
  {
    return (RsbItem) this.sessionStack.peek();
  }

  public RsbItem getInput() { return getParameters(); }

  public RsbItem getParams() { return getParameters(); }

  public RsbItem getCommand() { return getParameters(); }

  /**
   * The entry below the top of the session stack: the parameters of the call that made the
   * current one; the outermost call has no caller and gives its own.
   */
  public RsbItem getParentParams()
  {
    int size = this.sessionStack.size();
    return (RsbItem) this.sessionStack.elementAt(size > 1 ? size - 2 : size - 1);
  }

  public RsbItem getParentItem() { return getParentParams(); }

  public RsbItem getInputParams() { return getRequestItem(); }

  public void pushParameters(RsbItem input) { setCurrentItem(input); }

  public RsbItem popParameters() { return exitScope(); }

  /**
   * The top of the output stack.
   */
  public RsbItem getRequestItem()
  {
    return (RsbItem) this.outputStack.peek();
  }

  public RsbItem getResponseItem() { return getCurrentItem(); }

  public void pushHandler(FeedHandler callback)
  {
    this.callbackStack.push(callback);
  }

  public void pushFeedHandler(FeedHandler callback) { pushHandler(callback); }

  public FeedHandler popHandler()
  {
    try
    {
      return (FeedHandler) this.callbackStack.pop();
    }
    catch (EmptyStackException e)
    {
      return null;
    }
  }

  public FeedHandler popFeedHandler() { return popHandler(); }

  /**
   * The text of the script the provider holds under the name (given as bytes, a stream or text),
   * or null when it holds none or the request runs without a provider.
   */
  public String getVirtualFile(String name) throws ApiException2
  {
    String value = null;
    if ((provider != null) && (provider.getEventListener() != null))
    {
      Object buffer = provider.getEventListener().getResource(name);
      if (buffer instanceof byte[])
      {
        value = StringUtil3.bytesToString((byte[]) buffer);
      }
      else if (buffer instanceof java.io.InputStream)
      {
        try
        {
          value = StringUtil3.bytesToString(StringUtil3.readStream((java.io.InputStream) buffer));
        }
        catch (java.io.IOException e)
        {
          throw new ApiException2("RequestContext", e.getMessage());
        }
      }
      else if (buffer != null)
      {
        value = buffer.toString();
      }
    }
    return value;
  }

  public void pushRequestOptions(RequestOptions options)
  {
    this.requestOptionsStack.push(options);
  }

  /**
   * Takes the call's settings off again; settings that are not on top are left alone.
   */
  public void popRequestOptions(RequestOptions options)
  {
    if (!this.requestOptionsStack.isEmpty() && this.requestOptionsStack.peek() == options)
      this.requestOptionsStack.pop();
  }

  /**
   * The handler pushed last; null when none is pushed.
   */
  public FeedHandler getCallback()
  {
    try
    {
      return (FeedHandler) this.callbackStack.peek();
    }
    catch (EmptyStackException e)
    {
      return null;
    }
  }

  public FeedHandler getFeedHandler() { return getCallback(); }

  /**
   * Hands the item to the handler at the bottom of the callback stack, the one the request gives
   * its items to (rsb:push).
   */
  public void notifyRoot(RsbItem item) throws ApiException2
  {
    ((FeedHandler) this.callbackStack.elementAt(0)).process(this, item);
  }

  public FeedHandler getNextHandler() { return getCallback(); }

  /**
   * Hands the item to the handler pushed last.
   */
  public void addResult(RsbItem item) throws ApiException2
  {
    getCallback().process(this, item);
  }

  public OutputStream getOutputStream()
  {
    return this.outputStream;
  }

  public OutputStream getMetaOutput() { return getOutputStream(); }

  public void setOutputStream(OutputStream o)
  {
    this.outputStream = o;
  }

  public void setMetaOutput(OutputStream o) { setOutputStream(o); }

  /**
   * Object names are upper-cased, so lookups ignore case; null when nothing is stored.
   */
  public Object findObject(String objName) throws ApiException2
  {
    Object result = null;
    if (objName != null)
    {
      objName = objName.toUpperCase();
      if (serviceObjects.containsKey(objName)) result = serviceObjects.get(objName);
    }
    return result;
  }

  public Object findOperation(String objName) throws ApiException2 { return findObject(objName); }

  /**
   * findObject for callers that declare no exception: the lookup itself throws nothing.
   */
  public Object getObject(String objName)
  {
    return objName == null ? null : serviceObjects.get(objName.toUpperCase());
  }

  /**
   * A null value removes the entry; a null name is rejected.
   */
  public void setObject(String objName, Object objValue) throws ApiException2
  {
    if (objName != null)
    {
      objName = objName.toUpperCase();
      if (objValue != null)
      {
        serviceObjects.put(objName, objValue);
      }
      else if (serviceObjects.containsKey(objName))
      {
        serviceObjects.remove(objName);
      }
    }
    else
    {
      throw new ApiException2("rsb:setObject", "The 'objName' can not be null.");
    }
  }

  /**
   * Loads the operation of that name; an operation that can't be found is an error.
   */
  public ExpressionSource loadExpression(String name) throws ApiException2
  {
    return this.resolver.loadOperation(name, this);
  }

  /**
   * The store of the extension classes the request can load, by name and type (see
   * ExtensionLoader).
   */
  public ResultStore getCatalog()
  {
    return this.options.parent;
  }

  /**
   * Loads the compiled script of that name; one that can't be found is an error.
   */
  public CursorSource getOperation(String name) throws ApiException2
  {
    return this.resolver.loadCompiledScript(name, this);
  }

  /**
   * Loads the feed formatter of that name; a formatter that can't be found is an error.
   */
  public Formatter getFeedFormatter(String name) throws ApiException2
  {
    return this.resolver.loadFeedFormatter(name, this);
  }

  /**
   * Loads the value formatter of that name; a formatter that can't be found is an error.
   */
  public Formatter2 getFormatter(String name) throws ApiException2
  {
    return this.resolver.loadFormatter(name, this);
  }

  /**
   * Loads the item formatter of that name; a formatter that can't be found is an error.
   */
  public ItemFormatter getRecordFormatter(String name) throws ApiException2
  {
    return this.resolver.loadItemFormatter(name, this);
  }

  /**
   * The finder of the provider's extension libraries, or null for a context made without a
   * provider.
   */
  public PathResolver getTypeFinder()
  {
    return this.provider == null ? null : this.provider.getTransport();
  }

  /**
   * Runs the named operation with the given items pushed for the run.
   */
  public void invoke(String name, RsbItem input, FeedHandler callback, RsbItem session,
      RsbItem output) throws ApiException2
  {
    runScoped(new OperationHandler(name), input, callback, session, output);
  }

  public void invoke(ExpressionSource value, RsbItem input, FeedHandler callback, RsbItem session,
      RsbItem output) throws ApiException2
  {
    runScoped(new OperationHandler(value), input, callback, session, output);
  }

  public void callOperation(String name, RsbItem input, FeedHandler callback, RsbItem session,
      RsbItem output) throws ApiException2 { invoke(name, input, callback, session, output); }

  public void callExpression(ExpressionSource value, RsbItem input, FeedHandler callback,
      RsbItem session, RsbItem output) throws ApiException2 { invoke(value, input, callback, session, output); }

  public void execute(String name, RsbItem input, FeedHandler callback, RsbItem session,
      RsbItem output) throws ApiException2 { invoke(name, input, callback, session, output); }

  public void execute(ExpressionSource value, RsbItem input, FeedHandler callback, RsbItem session,
      RsbItem output) throws ApiException2 { invoke(value, input, callback, session, output); }

  /**
   * Pushes only the non-null arguments and pops exactly those in finally, so the stacks end as
   * they began even when the run throws.
   */
  private void runScoped(OperationHandler unit, RsbItem input, FeedHandler callback, RsbItem session,
      RsbItem output) throws ApiException2
  {
    try
    {
      if (input != null)
      {
        pushOutputItem(input);
      }
      if (session != null)
      {
        pushInputItem(session);
      }
      if (output != null)
      {
        pushOutputItem(output);
      }
      if (callback != null)
      {
        pushHandler(callback);
      }
      unit.execute(this, true);
    }
    finally
    {
      if (input != null)
      {
        popOutputItem();
      }
      if (session != null)
      {
        popInputItem();
      }
      if (output != null)
      {
        popOutputItem();
      }
      if (callback != null)
      {
        popHandler();
      }
    }
  }

  public RsbItem getItem() { return getCurrentItem(); }

  public RsbItem getResultItem() { return getCurrentItem(); }

  public void setResultItem(RsbItem item) throws ApiException2 { addResult(item); }

  public void addItem(RsbItem item) throws ApiException2 { addResult(item); }

  public RsbItem getFeedInfo() { return getRequestItem(); }

  /**
   * The meta item of the call being run (rsb:call meta=), or the request item outside one. It has
   * a stack of its own, so the output item of the call stays the top of the output stack, the
   * item its operation fills.
   */
  public RsbItem getMetaItem() { return this.metaStack.isEmpty() ? getRequestItem() : (RsbItem) this.metaStack.peek(); }

  public void pushMetaItem(RsbItem output) { this.metaStack.push(output); }

  public RsbItem popMetaItem() { return (RsbItem) this.metaStack.pop(); }

  public RsbItem getOutput() { return getParameters(); }

  public RsbItem getOutputItem() { return newItem(); }

  public RsbItem getInput(String name) { return getItem(name); }

  /**
   * Creates a missing item; names starting with '_' are reserved and cause an exception instead
   * of creation.
   */
  public RsbItem getOutput(String name) throws ApiException2
  {
    String item_name = name.toLowerCase();
    RsbItem item = getItem(item_name);
    if (item == null)
    {
      if (item_name.charAt(0) == '_')
      {
        throw new ApiException2("rsb:create_item", "Item names starting with the character '_' "
          + "are reserved for internal items."
          + "Such items cannot be created.  Item name \"" + item_name + "\".");
      }
      item = createItem(item_name);
    }
    return item;
  }

  public RsbItem getCallParams() { return getCurrentItem(); }

  public RsbItem getNamedItem(String name) { return createItem(name); }

  public RsbItem runDeferred() { return popOutputItem(); }

  /**
   * Builds a new context for a nested call: the handler is its bottom handler, its meta item and
   * output stack bottom are this context's current output item, and it gets a copy of this
   * context's object entries.
   */
  public RequestContext createChild(FeedHandler startingHandler, OutputStream responseStream,
      OutputStream outputStream) throws ApiException2
  {
    if (startingHandler == null)
    {
      throw new ApiException2("newCleanContext", "Callback can't be null.");
    }

    RequestContext c = new RequestContext();
    c.provider = this.provider;
    // The options of the request (its format and action, as "@info" sets them) hold for the
    // scripts it runs.
    c.options = ScopeCloner.copy(this.options);
    c.pushHandler(startingHandler);
    c.output = responseStream;
    c.setOutputStream(outputStream);

    // The child runs for the same request, so it reads this request's input.
    RsbItem input = getItem(INPUT_NAME);
    c.items.put(INPUT_NAME, input);
    c.getItem(OUTPUT_NAME).addChild(input);

    RsbItem meta = getRequestItem();
    c.items.put(META_NAME, meta);
    c.popOutputItem();
    c.pushOutputItem(meta);

    Enumeration eKeys = this.serviceObjects.keys();
    while (eKeys.hasMoreElements())
    {
      Object key = eKeys.nextElement();
      c.serviceObjects.put(key, this.serviceObjects.get(key));
    }

    return c;
  }

  public Hashtable getVariables() { return getItems(); }

  /**
   * Loads the feed keeping all items and returns every item after the first. The first item goes
   * to output only when there is no session and output is given. Fewer than two items yield an
   * empty vector.
   */
  public Vector query(FeedCacheProcessor inputQuery, RsbItem input, RsbItem session,
      RsbItem output) throws ApiException2
  {
    Vector rows = new Vector();
    inputQuery.mode = FeedCacheProcessor.MODE_APPEND;

    try
    {
      // The query's appendParams flag follows whether an input item was given.
      if (input != null)
      {
        inputQuery.appendParams = true;
        pushParameters(input);
      }
      else
      {
        inputQuery.appendParams = false;
      }

      if (session == null)
      {
        inputQuery.processFeed(this);
      }
      else
      {
        inputQuery.parseFeed(this, session);
      }

      Vector vals = inputQuery.getItems();

      if (vals != null && vals.size() > 1)
      {
        if ((session == null) && (output != null))
        {
          output.mergeFrom((RsbItem) vals.get(0), true);
        }

        for (int i = 1; i < vals.size(); i++)
        {
          rows.add(vals.elementAt(i));
        }
      }
    }
    finally
    {
      // Pops only what was pushed above.
      if (input != null)
      {
        popParameters();
      }
    }
    return rows;
  }

  public ScopeCloner getSettings()
  {
    return this.options;
  }

  public ScopeCloner getScriptState() { return getSettings(); }

  public RsbItem getResultInfo() { return newItem(); }

  /**
   * The users of the request by name; "" holds the user the request was authorized for, which
   * RestrictKeyword sets once the user passes its check.
   */
  public Hashtable users = new Hashtable();
  {
    users.put("", new UserInfo());
  }

  /**
   * The caller's session state, handed on to the context of a nested call (ResourceLoader).
   */
  public Object session;
}
