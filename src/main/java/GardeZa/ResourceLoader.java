/*
 * Chooses a script source from a resource string's scheme and path, then runs it as a child call
 * whose rows come back through the row callback and are forwarded to the caller's onResult. The
 * constructor picks and loads the source. process(dh, hasOutputData) saves the caller's parameters
 * and handler, builds a child context sharing the caller's options, and runs the source. That run
 * must precede the row callback, which reads the saved state; rows the loaded handler did not
 * write are held and written after the run.
 */
package GardeZa;

import java.io.File;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Loads a script resource and runs it as a nested call, passing the rows it
 * produces on to the caller's handler.
 */
public class ResourceLoader implements SessionHandler, FeedHandler
{
  /**
   * Filled by parseResourcePath: element 0 is the script location used for loading, and element 1,
   * when set, becomes the call's operation name.
   */
  private String[] pathParts = new String[2];

  private FeedHandler parentContext = null;
  private RequestContext context = null;
  private RsbItem inputParams = null;
  private RsbItem paramsCopy = null;
  private RsbItem callParams = null;

  private boolean executed = false;
  private String resourcePath = "";

  protected CursorSource loader;
  protected Vector warnings = new Vector();

  // values parsed from the resource path, passed to the call as _input
  protected RsbItem inputData = new RsbItem();

  /**
   * A known scheme prefix is stripped and records where the script comes from. A string with no
   * known prefix is tried in order as a virtual file, a file on disk and a catalog entry, and
   * otherwise loaded as a file.
   */
  public ResourceLoader(RequestContext dh, String resource, String language) throws ApiException2
  {
    boolean isExternal = false;
    boolean isJar = false;
    boolean isClass = false;
    boolean isDbCode = false;
    boolean isExcelSource = false;

    if (resource.startsWith("resource://"))
    {
      resourcePath = resource.substring("resource://".length());
      isExternal = true;
    }
    else if (resource.startsWith("jar://"))
    {
      resourcePath = resource.substring("jar://".length());
      isJar = true;
    }
    else if (resource.startsWith("compiled://"))
    {
      resourcePath = resource.substring("compiled://".length());
      isClass = true;
    }
    else if (resource.startsWith("database://"))
    {
      resourcePath = resource.substring("database://".length());
      isDbCode = true;
    }
    else if (resource.startsWith("template://"))
    {
      resourcePath = resource.substring("template://".length());
      isExcelSource = true;
    }
    else
    {
      resourcePath = resource;
    }

    StringUtil3.parseResourcePath(resourcePath, inputData, pathParts);

    // A path ending in .xlsx is treated as a template even without the template scheme.
    if (!isExcelSource && pathParts[0] != null && pathParts[0].endsWith(".xlsx"))
    {
      isExcelSource = true;
    }
  
    if (isClass)
    {
      loader = new ResourceReference(pathParts[0], language);
    }
    else if (isDbCode)
    {
      loader = new ExecCall(null);
      ((ExecCall)loader).load(null, pathParts[0], StringUtil3.readDatabaseScript(pathParts[0]), null, null);
    }
    else if (isExcelSource)
    {
      loader = new TemplateSource(pathParts[0], language);
      ((TemplateSource)loader).open();
    }
    else if (isJar)
    {
      loader = new ExecCall(null);
      ((ExecCall)loader).useCache = false;
      ((ExecCall)loader).load(null, pathParts[0], StringUtil3.readJarScript(pathParts[0]), null, null);
    }
    else if (!isExternal)
    {
      String script = dh.getVirtualFile(pathParts[0]);

      if (script != null)
      {
        loader = new ExecCall(null);
        ((ExecCall)loader).load(language, pathParts[0], script, null, null);
      }
      else if (new File(pathParts[0]).exists())
      {
        loader = StringUtil3.isEmpty(language)
          ? new ExecCall(pathParts[0])
          : new ExecCall(pathParts[0], language);
        ((ExecCall)loader).loadFile();
      }
      else
      {
        String resName = StringUtil3.toResourceName(pathParts[0]);

        // Only a catalog hit is loaded as a reference, which prepareLoader resolves on first use.
        if (dh.getCatalog().get(Visitor2.getNamespace(resName) + "." + Visitor2.getLocalName(resName), 5) != null)
        {
          loader = new ResourceReference(resName, language);
        }
        else
        {
          loader = StringUtil3.isEmpty(language)
            ? new ExecCall(pathParts[0])
            : new ExecCall(pathParts[0], language);
          ((ExecCall)loader).loadFile();
        }
      }
    }
    else
    {
      loader = new ExecCall(null);
      ((ExecCall)loader).load(null, pathParts[0], StringUtil3.readResourceScript(pathParts[0]), null, null);
    }
  }

  public ResourceLoader(RequestContext dh, String resName) throws ApiException2
  {
    this(dh, resName, null);
  }

  /**
   * Rebuilds the input values from the stored path with rpath appended; pathParts keeps what the
   * constructor parsed.
   */
  @Override
  public void reset(String rpath)
  {
    this.inputData = new RsbItem();
    StringUtil3.parseResourcePath(resourcePath + rpath, inputData, null);
  }

  /**
   * Returns the operation info of the loaded resource.
   * @param dh The request context for this call.
   */
  @Override
  public OperationInfo load(RequestContext dh) throws ApiException2
  {
    prepareLoader(dh);

    return loader.getCursor().getOperation();
  }

  @Override
  public void process(RequestContext dh, boolean hasOutputData) throws ApiException2
  {
    prepareLoader(dh);

    OutputStream mainStream = null;
    OutputStream metaStream = null;

    // keep the caller's state
    callParams = dh.getCallParams();
    // The row callback merges into these saved values and forwards them, so this method must run
    // before it.
    inputParams = dh.getInputParams();
    parentContext = dh.getFeedHandler();
    paramsCopy = dh.getParentItem();

    context = dh;

    // The loaded cursor is pushed for the run and popped in the finally block, which keeps the
    // stack balanced even when the run throws.
    context.options.handlerStack.push(this.loader.getCursor());

    // note that we could get output data
    if (hasOutputData)
    {
      // get streams to read or write to.
      mainStream  = dh.output;
      metaStream = dh.getMetaOutput();
    }

    // create the context for the call.
    RequestContext childContext = this.context.createChild(this, mainStream, metaStream);

    // share the caller's state with the call
    childContext.options = this.context.options;

    // The child holds the same options object as the caller, so the pushed handler and any
    // operation name set below are visible to the caller too. Only shared keys the caller holds a
    // value for are copied.
    for (int i=0; i < childContext.options.sharedKeys.size(); i++)
    {
      String object = (String)context.options.sharedKeys.get(i);

      if (context.sharedObjects.get(object) != null)
      {
        childContext.sharedObjects.put(object, context.sharedObjects.get(object));
      }
    }

    if (pathParts[1] != null)
    {
      childContext.options.operationName = pathParts[1];
    }

    // build the _input item of the call
    RsbItem input = childContext.getNamedItem("_input");

    // The call's _input item carries the values parsed from the path, followed by the caller's
    // input parameters.
    input.addChild(inputData);
    input.addChild(inputParams);

    childContext.resetScope();

    childContext.session = dh.session;

    // Held rows start empty on each run and are written through the loaded handler only if the run
    // completes without throwing.
    warnings = new Vector();

    try
    {
      // run the loaded resource
      this.loader.visit(childContext);

      if (warnings != null && warnings.size() > 0)
      {
        this.loader.getCursor().getHandler().writeRows(dh, warnings);
      }
    }
    finally
    {
      // Deferred work runs only if at least one row reached onResult during this call.
      if (executed)
      {
        // The flag is cleared so the next run does deferred work only if it too produces rows.
        this.context.runDeferred();
        executed = false;
      }

      // remove the handler pushed for this call.
      this.context.options.handlerStack.pop();

      // The child's streams, possibly replaced during the run, are copied back so the caller
      // continues writing to them.
      if (hasOutputData)
      {
        // copy streams
        dh.output = childContext.output;
        dh.setMetaOutput(childContext.getMetaOutput());
      }
    }
  }

  /**
   * Runs for each row the loaded script produces. The row's data is merged into the saved call
   * parameters, the parent item is attached to the current row unless they are the same item, and
   * the parameters go to the caller's onResult.
   */
  @Override
  public void process(RequestContext dh, RsbItem data) throws ApiException2
  {
    callParams.setFilter((String)null);
    callParams.mergeFrom(data, false);

    RsbItem row = dh.getCurrentItem();
    RsbItem rightHandSide = dh.getParentItem();

    if (row != rightHandSide)
    {
      row.addChild(rightHandSide);
    }

    context.setCurrentItem(row);
    executed = true;

    // continue execution
    // call the callback of the caller.
    parentContext.onResult(context, callParams);
    callParams.setFilter((String)null);

    if (loader.getCursor() != null &&
      loader.getCursor().getHandler() != null)
    {
      ResultCache handlerRR = loader.getCursor().getHandler();

      // When the handler has written nothing and wraps output, the row is held; a copy of the
      // saved parent item is placed before the first held row.
      if (!handlerRR.isWritten() && handlerRR.wrapOutput)
      {
        // append this row to hold, since it wasn't written downstream
        if (warnings.size() == 0)
        {
          warnings.add(RsbItem.copyItem(paramsCopy, false));
        }
        warnings.add(RsbItem.copyItem(data, false));
      }
    }
  }

  /**
   * Resolves a reference loader once, on its first use by load or process.
   */
  private void prepareLoader(RequestContext dh) throws ApiException2
  {
    if (loader instanceof ResourceReference)
    {
      ResourceReference handlerReference = (ResourceReference)loader;
      if (!handlerReference.isResolved())
      {
        handlerReference.resolve(dh);
      }
    }
  }
}
