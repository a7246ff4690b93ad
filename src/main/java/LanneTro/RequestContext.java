/*
 * Holds the state of one request while it is processed: a table of named items, stacks of input,
 * session and output items and of callbacks, a scope stack, format options and named service
 * objects. The constructor seeds the built-in underscore items and pushes the base frame of each
 * stack. runScoped and fetchRows push the frames a caller supplies and pop them in finally blocks,
 * so the stacks return to their earlier depth even when processing throws. Feed and path lookups
 * pass the top of the scope stack to NameUtils. createCleanContext builds a second context that
 * shares the feed registry and copies the service objects.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Request context: holds the request's items and the stacks of input, output and session items and of callbacks
 * while a request is processed.
 */
public class RequestContext
{
  /**
   * Every built-in name starts with this '_' prefix; getOrCreateItem will not create missing items
   * and removeItem will not remove items whose canonical name starts with '_'.
   */
  public static final String PREFIX_NAME = "_";
  public static final String INPUT_NAME = PREFIX_NAME + "input";
  public static final String OUTPUT_NAME = PREFIX_NAME + "output";
  public static final String CONNECTION_NAME = PREFIX_NAME + "connection";
  public static final String PROFILE_NAME = PREFIX_NAME + "profile";
  public static final String QUERY_NAME = PREFIX_NAME + "query";
  public static final String UPDATE_NAME = PREFIX_NAME + "update";
  public static final String HTTP_HEADERS_NAME = PREFIX_NAME + "httpheaders";
  public static final String WHERE_NAME = PREFIX_NAME + "where";
  public static final String FEEDS_NAME = PREFIX_NAME + "feeds";
  public static final String META_NAME = PREFIX_NAME + "meta";
  ServerContext provider = null;
  boolean aborted;
  boolean committed;
  /**
   * Feed configs keyed by NameUtils.normalizeKey of the route name; createCleanContext hands this
   * same table to the new context.
   */
  Hashtable registry;
  Hashtable attributes = new Hashtable();
  /**
   * Named items; getItem, getOrCreateItem and removeItem canonicalize the name first, while
   * peekItem and getOrCreateItemRaw use the key exactly as given.
   */
  Hashtable items;
  ServiceRegistry resolver;
  int level;
  /**
   * Run by flushPending when set.
   */
  ValueCallback pendingHandler = null;
  NameResolver config;
  String contentType;
  private Stack inputStack;
  private Stack sessionStack;
  private Stack outputStack;
  private Stack callbackStack;
  /**
   * The top entry is the scope passed to NameUtils for feed and path lookups; the constructor
   * pushes null as the bottom entry, so peek returns null rather than throwing before any scope is
   * pushed.
   */
  Stack scopeStack;
  EventDispatcher2 executor =  null;
  public CopyUtils options = new CopyUtils();
  @SuppressWarnings("rawtypes")
  private Hashtable serviceObjects = new Hashtable();
  Hashtable objectCache = new Hashtable();
  public ProviderLogger requestInfo = null;
  public OutputStream responseStream = null;
  /**
   * Set through bindOutputStream and returned by getOutputStream and getBoundStream;
   * responseStream is a separate public field set once by the constructor.
   */
  OutputStream outputStream = null;
  String newline = "\n";

  public RequestContext(ServerContext provider, Handler handler, OutputStream responseStream,
      OutputStream outputStream)
  {
    this.level = 0;
    this.aborted = false;
    this.committed = false;
    this.registry = new Hashtable();
    this.provider = provider;
    // provider is dereferenced here and below, so a null provider fails with a
    // NullPointerException.
    this.requestInfo = provider.getSession();

    this.config = provider.getConnector();
    this.executor = provider.getTransport();
    this.resolver = new ServiceRegistry();
    this.contentType = "";

    bindOutputStream(outputStream);
    this.responseStream = responseStream;

    this.items = new Hashtable();
    this.inputStack = new Stack();
    this.sessionStack = new Stack();
    this.outputStack = new Stack();
    this.callbackStack = new Stack();
    this.scopeStack = new Stack();

    // Bottom scope entry, so lookups made before any scope is pushed pass null as the scope.
    scopeStack.push(null);

    // Built-in items go through getOrCreateItemRaw because getOrCreateItem refuses missing names
    // starting with '_'.
    ODataAnnotations input = getOrCreateItemRaw(INPUT_NAME);
    getItems().put(INPUT_NAME, input);

    ODataAnnotations meta = getOrCreateItemRaw(META_NAME);
    ODataAnnotations output = getOrCreateItemRaw(OUTPUT_NAME);

    // Input is added as a child of output before it is pushed, so lookups on output fall through
    // to the request input.
    output.addChild(input);
    getItems().put(OUTPUT_NAME, output);
    pushInput(output);
    pushSession(output);
    pushOutput(meta);
    callbackStack.push(handler);
    // These items are built after the stacks exist and each receives this context.
    DelegatingAnnotations separatorItem = new DelegatingAnnotations(this);
    getItems().put(PREFIX_NAME, separatorItem);

    LogChannel channel = new LogChannel(this);
    getItems().put(LogChannel.logName, channel);

    AboutItem about = new AboutItem(this);
    getItems().put("_about", about);

    ContextItem context = new ContextItem(this);
    getItems().put("_context", context);
    FeedsItem feeds = new FeedsItem(this);
    getItems().put(FeedsItem.NAME, feeds);

    RsbItem rsb = new RsbItem(this);
    getItems().put("_rsb", rsb);

    // Runs last because it reads config and the provider's listener set above.
    initFormatter();
  }

  public void register(FeedConfig route)
  {
    // A second route whose name normalizes to the same key replaces the first.
    this.registry.put(NameUtils.normalizeKey(route.name), route);
  }

  public void unregister(FeedConfig route)
  {
    if (this.registry.get(NameUtils.normalizeKey(route.name)) != null)
    {
      this.registry.remove(NameUtils.normalizeKey(route.name));
    }
  }

  public OperationInfo resolveTarget(String name) throws FunctionException
  {
    // Finds the feed in the current scope and returns the writer it creates for this context.
    RequestHandler2 feed = NameUtils.lookupFeed(this, (String) this.scopeStack.peek(), name);
    return feed.createWriter(this);
  }

  public void runNamed(String name, ODataAnnotations input, Handler callback,
      ODataAnnotations session, ODataAnnotations output) throws FunctionException
  {
    // Looks the feed up in the current scope, then runs it through runScoped with the given name
    // as the operation name.
    RequestHandler2 unit = NameUtils.lookupFeed(this, (String) this.scopeStack.peek(), name);
    runScoped(unit, input, callback, session, output, name);
  }

  public void runItem(ProcedureCall value, ODataAnnotations input,
      Handler callback, ODataAnnotations session, ODataAnnotations output)
      throws FunctionException
  {
    // The procedure is wrapped so it runs through the same push, respond and pop path as a named
    // feed; its operation name comes from NameUtils.nameOf.
    OperationInvoker wrapper = new OperationInvoker(value);
    runScoped(wrapper, input, callback, session, output, NameUtils.nameOf(value));
  }

  public void delegateRun(String name, ODataAnnotations input, RecordConsumer output,
      ODataAnnotations session, ODataAnnotations output2) throws FunctionException
  {

    // Hands the call to the transport from the provider; no frames are pushed on this context's
    // stacks.
    executor.fireEvent(name, input, output, session, output2);
  }

  @SuppressWarnings({"rawtypes", "CallToThreadDumpStack"})
  private void runScoped(RequestHandler2 unit, ODataAnnotations input, Handler callback,
      ODataAnnotations session, ODataAnnotations output, String name) throws FunctionException
  {
    try
    {
      if (input != null)
      {
        pushInput(input);
      }

      if (session != null)
      {
        pushSession(session);
      }

      if (output != null)
      {
        pushOutput(output);
      }

      if (callback != null)
      {
        pushCallback(callback);
      }

      // Only the first run that finds no operation name sets it; nested runs keep the outer name.
      if (options.operationName == null)
      {
        options.operationName = name;
      }

      unit.respond(this, true);
    }
    finally
    {
      if (input != null)
      {
        popInput();
      }
      if (session != null)
      {
        popSession();
      }
      if (output != null)
      {
        popOutput();
      }
      if (callback != null)
      {
        this.popCallback();
      }
    }
  }

  public void addItem(String name, ODataAnnotations item)
  {
    // Unlike getOrCreateItem, the name is used as given, is also recorded in options.names, and
    // item.name is left unchanged.
    this.options.names.add(name);
    this.items.put(name, item);
  }

  public ODataAnnotations newItem()
  {
    return new ODataAnnotations();
  }

  public Vector fetchRows(FeedCache inputQuery, ODataAnnotations input, ODataAnnotations session,
      ODataAnnotations output) throws FunctionException
  {
    Vector rows = new Vector();
    // The query is set to keep every item before loading.
    inputQuery.mode = FeedCache.KEEP_ALL;

    try
    {
      if (input != null)
      {
        inputQuery.includeQuery = true;
        pushInput(input);
      }
      else
      {
        inputQuery.includeQuery = false;
      }

      // With no session the query loads against this context; with one, process2 runs it against
      // that session.
      if (session == null)
      {
        inputQuery.load(this);
      }
      else
      {
        inputQuery.process2(this, session);
      }

      Vector vals = inputQuery.getItems();

      // Element 0 is kept out of the rows; it is merged into output only when there is no session
      // and output is non-null. Elements 1 onward become the rows, so a result of size 3 yields
      // two rows, while a result of size 0 or 1 yields an empty vector and no merge.
      if (vals != null && vals.size() > 1)
      {
        if ((session == null) && (output != null))
        {
          output.mergeFrom((ODataAnnotations) vals.get(0), true);
        }

        for (int i = 1; i < vals.size(); i++)
        {
          rows.add(vals.elementAt(i));
        }
      }
    }
    finally
    {
      // Pops only the input frame pushed above.
      if (input != null)
      {
        this.popInput();
      }
    }
    return rows;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private void initFormatter()
  {
    // Builds a class resolver from config and the provider's listener and stores the importing
    // resolver in options, where getFunctionResolver and getFormatter read it.
    ClassResolver2 factory = new ClassResolver2(this.config, this.provider.getListener());
    ImportingFunctionResolver functions = new ImportingFunctionResolver(factory, this.config);
    this.options.functionResolver = functions;
  }

  public String readStreamValue(String name) throws FunctionException
  {
    String value = null;
    // Returns null when there is no provider, no listener, or no message for the name.
    if ((provider != null) && (provider.getListener() != null))
    {
      Object buffer = provider.getListener().onMessage(name);

      // A byte array or a fully read stream is turned into text; any other object uses toString. A
      // read failure is rethrown as a FunctionException.
      if (buffer instanceof byte[])
      {
        value = StringUtil.toText((byte[]) buffer);
      }
      else if (buffer instanceof InputStream)
      {
        try
        {
          value = StringUtil.toText(StringUtil.readFully((InputStream) buffer));
        }
        catch (IOException e)
        {
          throw new FunctionException("RequestContext", ServiceException.messageOf(e), e);
        }
      }
      else if (buffer != null)
      {
        value = buffer.toString();
      }

    }
    return value;
  }

  public void removeItem(String name)
  {
    try
    {
      // A name that cannot be canonicalized is ignored by the catch below, and reserved '_' names
      // are left in place.
      String tempname = NameUtils.canonicalName(name);
      if ((tempname.charAt(0) == '_'))
      {
        return;
      }
      ODataAnnotations item = (ODataAnnotations) this.getItems().get(tempname);
      if (item != null)
      {
        this.getItems().remove(tempname);
        // The removed item's name is cleared to "".
        item.name = "";
      }
    }
    catch (FunctionException localeae)
    {
      ;
    }
  }

  public void flushPending()
  {
    if (pendingHandler != null)
    {
      // The handler stays set after running, so each call runs it again.
      pendingHandler.accept(this);
    }
  }

  public String dumpItems()
  {
    // Lists each item's key with a separator line followed by every name and value; a value that
    // fails to read is replaced by the exception message. The order is the Hashtable's enumeration
    // order.
    String buffer = "";
    Enumeration names = this.getItems().keys();
    while (names.hasMoreElements())
    {
      String name = ((String) names.nextElement());
      buffer += "\nItem " + name + "\n";
      buffer += "--------------------------------------------------------\n";
      ODataAnnotations item = peekItem(name);
      Vector list = item.listMatches((String) null, false);
      for (int i = 0; i < list.size(); i++)
      {
        try
        {
          buffer += "\n" + ((String) list.elementAt(i)) + " = ";
          buffer += item.getValue((String) list.elementAt(i));
        }
        catch (Exception ex)
        {
          buffer += ServiceException.messageOf(ex);
        }
      }
    }
    return buffer;
  }

  public Handler getRootCallback()
  {
    // Element 0 is the handler given to the constructor unless setRootCallback has replaced it.
    return (Handler) this.callbackStack.elementAt(0);
  }

  public ODataAnnotations getRootItem()
  {
    // Element 0 is the meta item pushed by the constructor, or the parent's output in a context
    // made by createCleanContext.
    return (ODataAnnotations) this.outputStack.elementAt(0);
  }

  public Hashtable getItems()
  {
    return items;
  }

  public ItemValueFormatter findDefinition(String h) throws FunctionException
  {
    return this.resolver.lookupDefinition(h, this);
  }

  public FunctionDescriptor findProcedure(String h) throws FunctionException
  {
    return this.resolver.lookupProcedure(h, this);
  }

  public ODataAnnotations getItem(String name)
  {
    // Returns null when the item is missing or the name cannot be canonicalized.
    return this.findItemSafe(name);
  }

  public ODataAnnotations getDataItem(String name) { return getItem(name); }

  public ODataAnnotations getInput(String name) { return getItem(name); }

  public ODataAnnotations getOutput(String name) throws FunctionException { return getOrCreateItem(name); }

  public ODataAnnotations getOrCreateItem(String name) throws FunctionException
  {
    // Only a missing name is checked for the '_' prefix, so an existing "_input" is returned while
    // a missing "_foo" throws; a new item is stored under the canonical name and given that name.
    String item_name = NameUtils.canonicalName(name);
    ODataAnnotations item = (ODataAnnotations) this.getItems().get(item_name);
    if (item == null)
    {
      if (item_name.charAt(0) == '_')
      {
          throw new FunctionException("rsb:create_item", "Item names starting with the character '_' "
            + "are reserved for internal items."
            + "Such items cannot be created.  Item name \"" + item_name + "\".");
      }
      item = new ODataAnnotations();
      this.getItems().put(item_name, item);
      item.name = item_name;
    }
    return item;
  }

  public ODataAnnotations getOrCreateItemRaw(String name)
  {
    // No canonicalization and no reserved-prefix check; the constructor uses this for the built-in
    // items.
    ODataAnnotations item = (ODataAnnotations) this.getItems().get(name);
    if (item == null)
    {
      item = new ODataAnnotations();
      this.getItems().put(name, item);
      item.name = name;
    }
    return item;
  }

  public ODataAnnotations getVariable(String name) { return getOrCreateItemRaw(name); }

  public ItemFormatter resolveType(String name) throws FunctionException
  {
    return this.resolver.lookupJoin(name, this);
  }

  public ODataAnnotations findItemSafe(String name)
  {

    ODataAnnotations item = null;
    try
    {
      String item_name = NameUtils.canonicalName(name);
      item = (ODataAnnotations) this.getItems().get(item_name);
    }
    catch (FunctionException localeae)
    {
      ;
    }
    return item;
  }

  public ODataAnnotations peekItem(String name)
  {
    // Exact-key lookup with no canonicalization; used by dumpItems and uniqueName.
    return (ODataAnnotations) this.getItems().get(name);
  }

  public int getLevel()
  {
    return this.level;
  }

  public ServiceRegistry getResolver()
  {
    return this.resolver;
  }

  public PropertyStore getFunctionResolver()
  {
    return this.options.functionResolver;
  }

  public PropertyStore getFormatter() { return getFunctionResolver(); }

  public NameResolver getConfig()
  {
    return this.config;
  }

  public OutputStream getOutputStream()
  {
    return this.getBoundStream();
  }

  public String getContentType()
  {
    return this.contentType;
  }

  public ProcedureCall findSource(String h) throws FunctionException
  {
    return this.resolver.lookupCallable(h, this);
  }

  public StreamProcessor findSchema(String h) throws FunctionException
  {
    return this.resolver.lookupSource(h, this);
  }

  public Handler currentCallback()
  {
    return (Handler) this.callbackStack.peek();
  }

  public String uniqueName(String name)
  {
    // An empty or null base name becomes "_default".
    if (name == null || name.equals(""))
    {
      name = "_default";
    }
    synchronized (this)
    {
      // Appends a counter starting at 1 until peekItem finds no item; with "row1" and "row2"
      // present, "row" yields "row3". Nothing is stored, so the name is free only when it is
      // returned.
      int counter = 1;
      String tempname;
      while (this.peekItem(tempname = name + counter++) != null);
      return tempname;
    }
  }

  public String newVariableName(String name) { return uniqueName(name); }

  public ODataAnnotations currentInput()
  {
    // peek throws EmptyStackException on an empty stack; only the pop methods catch it.
    return (ODataAnnotations) this.inputStack.peek();
  }

  public ODataAnnotations getCurrentItem() { return currentInput(); }

  public ODataAnnotations currentOutput()
  {
    return (ODataAnnotations) this.outputStack.peek();
  }

  public Object createService(String s)
  {
    // Each call builds a new service object for one of four fixed names; null or any other name
    // gives null.
    if (s == null)
    {
      return (null);
    }
    else if (s.equals("file.service"))
    {
      return (new FileServiceRouter(this));
    }
    else if (s.equals("language.service"))
    {
      return (new LanguageService(this));
    }
    else if (s.equals("http.service"))
    {
      return (new ProviderAccessor());
    }
    else if (s.equals("log.service"))
    {
      return (new ErrorLogger2(this));
    }
    else
    {
      return (null);
    }
  }

  public ODataAnnotations currentSession()
  {
    return (ODataAnnotations) this.sessionStack.peek();
  }

  public Handler popCallback()
  {
    try
    {
      // The pop methods return null instead of throwing when their stack is empty.
      return (Handler) this.callbackStack.pop();
    }
    catch (EmptyStackException localese)
    {
      return null;
    }
  }

  public ODataAnnotations popInput()
  {
    try
    {
      return ((ODataAnnotations) this.inputStack.pop());
    }
    catch (EmptyStackException localese)
    {
      return null;
    }
  }

  public ODataAnnotations popImpersonation() { return popInput(); }

  public ODataAnnotations popOutput()
  {
    try
    {
      return (ODataAnnotations) this.outputStack.pop();
    }
    catch (EmptyStackException localese)
    {
      return null;
    }
  }

  public ODataAnnotations popSession()
  {
    try
    {
      return (ODataAnnotations) this.sessionStack.pop();
    }
    catch (EmptyStackException localese)
    {
      return null;
    }
  }

  public void applyFormatParams() throws FunctionException
  {
    // Reads the request's base input item by name, not the current top of the input stack, and
    // writes format settings into options.
    ODataAnnotations input = this.getOrCreateItemRaw("_input");
    ODataAnnotations output = currentOutput();

    // The names are listed once before the loop, so namespace prefixes added below are not visited
    // again.
    Vector names = input.listMatches("*", false);

    boolean hasformat = false; // Once @format is seen, an otherwise unknown format name is taken as the format.
    for (int i = 0; i < names.size(); i++)
    {
      String name = (String) names.elementAt(i);
      Vector temp = input.getValues(name, true);
      // Only the first value of each name is used, and only names starting with '@' are acted on.
      String sval = (String) temp.elementAt(0);
      if (name.startsWith("@"))
      {
        // @format is rewritten to '@' plus its value and handled as that name, so @format=json is
        // treated as @json and @format=odatav4 matches the "@odata" prefix branch.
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
          NameUtils.applyOption("ex_non_rss", options);
        }
        else if (name.equals("@info"))
        {
          options.outputMode = "info";
        }
        else if (name.equals("@info-j"))
        {
          options.format = "info-j";
          options.outputMode = "info";
        }
        else if (name.equals("@x-http-method"))
        {
          // The method is replaced, lower-cased, only when it is unset or currently post or get.
          String httpmethod = output.getString("data:httpmethod", false);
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
          options.outputMode = "info";
        }
        else if (name.equals("@json"))
        {
          options.format = "json";
        }
        else if (name.equals("@json-x"))
        {
          options.format = "json";
          NameUtils.applyOption("ex_non_rss", options);
        }
        else if (name.equals("@jsonp") || name.equals("@callback"))
        {
          options.format = "jsonp";
          
          // A blank callback name falls back to the input's "callback" value, then "jsonp", then
          // the default.
          if( NameUtils.isBlank(sval) )
          {
            Vector callbacks = input.getValues("callback", true);
            if( callbacks != null )
            {
              sval = (String) callbacks.elementAt( 0 );
            }
          }
          
          if( NameUtils.isBlank(sval) )
          {
            Vector jsonp = input.getValues("jsonp", true);
            if( jsonp != null )
            {
              sval = (String) jsonp.elementAt( 0 );
            }
          }

          if( NameUtils.isBlank(sval) )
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
          NameUtils.applyOption("ex_non_rss", options);
        }
        else if (name.equals("@tsv"))
        {
          options.format = "tsv";
        }
        else if (name.equals("@tsv-x"))
        {
          options.format = "tsv";
          NameUtils.applyOption("ex_non_rss", options);
        }
        else if (name.equals("@ctable"))
        {
          options.crossTable = true;
        }
        else if (name.equals("@infocon"))
        {
          options.outputMode = "info";
          options.format = "infocon";
        }
        else if (name.equals("@igoogle"))
        {
          // The value "info" selects the info format; any other value only sets the gadget flag.
          if (sval.equals("info"))
          {
            options.outputMode = "info";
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
          options.outputMode = "info";
        }
        else if (name.equals("@xls-x"))
        {
          options.format = "iqy";
          options.outputMode = "info";
          NameUtils.applyOption("ex_non_rss", options);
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
          NameUtils.applyOption(sval, options);
        }
        else if (name.equals("@wsdl"))
        {
          options.outputMode = "info";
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
          options.outputMode = "info";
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
          // "@ns:p=uri" is parsed as "xmlns:p=uri" and the parsed prefix is added to input as a
          // value holding the URI.
          XmlNamespace2 xmlns = new XmlNamespace2();
          xmlns.parse("xml" + name.substring(1) + "=" + sval);
          if (xmlns.prefix != null)
          {
            input.addValue(xmlns.prefix, xmlns.uri);
          }
        }
        else if (name.startsWith("@xmlns:"))
        {
          XmlNamespace2 xmlns = new XmlNamespace2();
          xmlns.parse(name.substring(1) + "=" + sval);
          if (xmlns.prefix != null)
          {
            input.addValue(xmlns.prefix, xmlns.uri);
          }
        }
        else
        {
          // Any other '@' name that is not handled has its values cleared from input.
          input.setValuesFor(name, (Vector) null);
        }
      }
    }
  }

  public void pushCallback(Handler callback)
  {
    // The push methods do not check for null; runScoped pushes only non-null frames.
    this.callbackStack.push(callback);
  }

  public void pushInput(ODataAnnotations input)
  {
    this.inputStack.push(input);
  }

  public void pushImpersonation(ODataAnnotations input) { pushInput(input); }

  public void notifyCurrent(ODataAnnotations data) throws FunctionException
  {
    // The top callback processes the data; notifyRoot below uses the bottom one.
    this.currentCallback().process(this, data);
  }

  public void notifyRoot(ODataAnnotations data) throws FunctionException
  {
    ((Handler) this.callbackStack.elementAt(0)).process(this, data);
  }

  public void pushOutput(ODataAnnotations output)
  {
    this.outputStack.push(output);
  }

  public void pushSession(ODataAnnotations session)
  {
    this.sessionStack.push(session);
  }

  public void setRootCallback(Handler callback)
  {
    // Replaces the bottom entry in place, so the stack depth is unchanged.
    this.callbackStack.setElementAt(callback, 0);
  }

  public void setPendingHandler(ValueCallback pending)
  {
    this.pendingHandler = pending;
  }

  public void setLevel(int i)
  {
    this.level = i;
  }

  public void setDepth(int i) { setLevel(i); }

  public void setOutputStream(OutputStream o)
  {
    this.bindOutputStream(o);
  }

  public void setContentType(String contentType)
  {
    this.contentType = contentType;
  }

  public void bindOutputStream(OutputStream outputStream)
  {
    this.outputStream = outputStream;
  }

  public OutputStream getBoundStream()
  {
    return this.outputStream;
  }

  public CopyUtils getOptions()
  {
    return this.options;
  }

  public void replaceItem(ODataAnnotations item, ODataAnnotations newItem)
  {
    // Matching is by identity: every key holding the old item now holds the new one, and every
    // matching session-stack entry is swapped. The input and output stacks are left as they are.
    Enumeration names = this.items.keys();
    while (names.hasMoreElements())
    {
      String name = (String) names.nextElement();
      ODataAnnotations thisItem = (ODataAnnotations) this.items.get(name);
      if (thisItem == item)
      {
        this.items.put(name, newItem);
      }
    }

    for (int i = 0; i < sessionStack.size(); i++)
    {
      ODataAnnotations thisItem = (ODataAnnotations) this.sessionStack.elementAt(i);
      if (thisItem == item)
      {
        this.sessionStack.setElementAt(newItem, i);
      }
    }
  }

  public Object getServiceObject(String objName) throws FunctionException
  {
    Object result = null;
    if (objName != null)
    {
      // A null name gives null.
      objName = objName.toUpperCase();
      if (serviceObjects.containsKey(objName)) result = serviceObjects.get(objName);
    }

    return result;
  }

  public void setServiceObject(String objName, Object objValue) throws FunctionException
  {
    if (objName != null)
    {
      objName = objName.toUpperCase();

      // A null value removes the entry; a null name throws.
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
      throw new FunctionException("rsb:setObject", "The 'objName' can not be null.");
    }

  }
  
  public String transformString(String publicid, String systemid, String input) throws FunctionException
  {
    // Same as transformWithRow with no row variables.
    return this.transformWithRow(publicid, systemid, input, null);
  }

  public String transformWithRow(String publicid, String systemid, String input, SettingsStore2 row) throws FunctionException
  {
    // The path is resolved against the current scope and normalized before FileExecution uses it;
    // the third argument chooses the writer through forLanguage, and the row becomes the writer's
    // variables.
    publicid = NameUtils.normalizePath(NameUtils.resolvePath(this, (String) this.scopeStack.peek(), publicid));
    
    FileExecution e = new FileExecution(publicid);
    e.setBuffered(true);
    e.setTarget(systemid);
    e.prepare();
    CodeWriter writer = CodeWriter.forLanguage(input);
    writer.setVariables(row);
    e.writeTo(writer, publicid);
    return writer.toString();
  }

  public String transformWithStreams(String action, String publicid, String documentElement, String systemid, String standalone,
      SettingsStore2 args)
      throws FunctionException
  {
    // Unlike transformWithRow, publicid is not resolved against the scope; runFile runs the
    // action, and standalone chooses the writer.
    FileExecution e = new FileExecution(null);
    e.setBuffered(true);
    e.setTarget(systemid);
    e.runFile(action, publicid, documentElement, null, null);
    CodeWriter writer = CodeWriter.forLanguage(standalone);
    writer.setVariables(args);
    e.writeTo(writer, publicid);
    return writer.toString();
  }

  /**
   * If the method's first parameter is TokenStore, a ConnectionHandle is passed first and the
   * string arguments shift by one. Any failure, including a cause, is reported as one
   * FunctionException.
   */
  @SuppressWarnings({"rawtypes", "CallToThreadDumpStack", "unchecked"})
  public Object invokeStatic(String className, String methodName, String[] data) throws FunctionException
  {
    Object result = null;
    try
    {
      // The method is invoked with a null target, so it must be static. pFinal has exactly as many
      // slots as the method has parameters, so the data plus any leading handle must fit:
      // parameters (TokenStore, String, String) with data ["a", "b"] give [handle, "a", "b"],
      // while extra data makes arraycopy throw, and that error is reported as the
      // FunctionException below.
      Method method = this.resolver.lookupMethod(className, methodName, data, this);
      Class[] params = method.getParameterTypes();
      Object[] pFinal = new Object[params.length];
      int pos = 0;
      if (params.length >= 1)
      {
        if (params[0].equals(TokenStore.class))
        {
          pFinal[0] = new ConnectionHandle(this);
          pos = 1;
        }
      }

      System.arraycopy(data, 0, pFinal, pos, data.length);
      result = method.invoke(null, pFinal);
    }
    catch (Exception e)
    {
      String message = "Execute '" + className + "." + methodName + "' function failed: "
          + ServiceException.messageOf(e);
      if (e.getCause() != null)
      {
        message += " " + ServiceException.messageOf(e.getCause());
      }
      throw new FunctionException("rsb:invoke_function", message);
    }

    return result;
  }

  public RequestContext createCleanContext(Handler startingHandler, OutputStream responseStream,
      OutputStream outputStream)
      throws FunctionException
  {
    if (startingHandler == null)
    {
      throw new FunctionException("newCleanContext", "Callback can't be null.");
    }

    // The new context gets its own stacks, items and options from the same provider.
    RequestContext c = new RequestContext(this.provider, startingHandler, responseStream, outputStream);

    // The parent's current output becomes the child's "_meta" item and replaces the meta the
    // child's constructor pushed, so it is the child's root output item.
    ODataAnnotations meta = currentOutput();
    c.items.put("_meta", meta);
    c.popOutput();
    c.pushOutput(meta);
    // The registry is shared by reference; the service objects are copied entry by entry into the
    // child's own table, so later additions or removals in one table do not affect the other.
    c.registry = this.registry;

    Enumeration eKeys = this.serviceObjects.keys();
    while (eKeys.hasMoreElements())
    {
      Object key = eKeys.nextElement();
      c.serviceObjects.put(key, this.serviceObjects.get(key));
    }

    return c;
  }
}
