package GardeZa;

/**
 * The session a script operation runs in, as the script engine hands it to the operation: the
 * session of DataSessionImpl, with the request context it belongs to.
 */
public class RsbContext extends DataSessionImpl
{
	public RsbContext(RequestContext context)
	{
		super(context);
	}

	public RsbContext(RequestContext context, BusItemAdapter resultItem, BusItemAdapter inputItem, BusItemAdapter outputItem, FeedHandler callback)
	{
		super(context, resultItem, inputItem, outputItem, callback);
	}

	/**
	 * The request context the session calls through.
	 */
	public RequestContext getRequestContext()
	{
		return getSession();
	}

	public RequestContext getRuntime() { return getRequestContext(); }

	/**
	 * A fresh request context for the same request, starting from the current callback and
	 * streams.
	 */
	public RequestContext createRequestContext() throws ApiException2
	{
		RequestContext context = getRequestContext();
		return context.createChild(context.getCallback(), context.output, context.getOutputStream());
	}

	/**
	 * Runs the script file at that path (a schema file such as table.rsd), as a built-in script is
	 * run: in a fresh request context of this request.
	 */
	public void runScript(String scriptFile) throws ApiException2
	{
		ExecCall script = new ExecCall(scriptFile);
		script.load();
		script.run(createRequestContext());
	}

	/**
	 * The item of values the operation was called with (the result item).
	 */
	public ConnectionSettings4 getBusItem()
	{
		return getResultItem();
	}
}
