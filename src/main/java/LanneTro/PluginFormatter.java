package LanneTro;

/**
 * Writes a response through a plugin feed formatter: its header before the first item, its text
 * for each item and its footer at the end, each to the context's response stream.
 */
public class PluginFormatter implements RequestHandler
{
	private ItemFormatter plugin;
	private boolean headerWritten = false;
	private StringBuffer buffer = new StringBuffer();

	public PluginFormatter(ItemFormatter plugin)
	{
		this.plugin = plugin;
	}

	private void writeHeader(RequestContext ctx) throws FunctionException
	{
		if (headerWritten == false)
		{
			buffer.append(plugin.openHtml(new ItemView(ctx.getRootItem()), null));
			headerWritten = true;
		}
	}

	@Override
	public void process(RequestContext ctx, ODataAnnotations item) throws FunctionException
	{
		writeHeader(ctx);
		buffer.append(plugin.formatItems(new ItemView(item)));
		flushOutput(ctx);
	}

	@Override
	public void handleRequest(RequestContext ctx) throws FunctionException
	{
		writeHeader(ctx);
		buffer.append(plugin.closeHtml());
		flushOutput(ctx);
	}

	@Override
	public void handleRequestError(RequestContext ctx, FunctionException error) throws FunctionException
	{
		throw error;
	}

	@Override
	public void handleResponse(RequestContext ctx) throws FunctionException
	{
	}

	/**
	 * Writes and then empties the pending text; without a response stream the text is discarded.
	 */
	private void flushOutput(RequestContext ctx) throws FunctionException
	{
		try
		{
			byte[] bytes = StringUtil4.toBytes(buffer.toString());
			if (ctx != null && ctx.responseStream != null)
			{
				ctx.responseStream.write(bytes);
				ctx.responseStream.flush();
			}
			buffer = new StringBuffer();
		}
		catch (Exception e)
		{
			throw new FunctionException("rsb:plugin_response",
					"Unable to write the formatted feed to the response. " + ServiceException.messageOf(e));
		}
	}
}
