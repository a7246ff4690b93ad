package GardeZa;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * TransferRequest sends HTTP requests built from a URL, a content type
 * and a list of name/value pairs, using the given input and output streams.
 */
public class TransferRequest extends HttpConnection
{
	private InputStream iStream = null;
	private OutputStream oStream = null;
	
	/**
	 * UTF-8 byte order mark, removed from the start of replies in readBody.
	 */
	protected static final byte[] UTF8_BOM = new byte[] {(byte)0xef, (byte)0xbb, (byte)0xbf};
	
	protected TextBuffer headerBuffer = new TextBuffer();
	protected StringRecordList counter = new StringRecordList();
	protected int resultCode;

	private boolean sending;
	/**
	 * Transferred-data limit applied by restoreOffset; set through the TransferredDataLimit
	 * property.
	 */
	private long	offset;

	//request parameter values
	protected TextBuffer urlBuffer = new TextBuffer();
	protected TextBuffer pathBuffer = new TextBuffer();
	private TextBuffer queryBuffer = new TextBuffer();
	private TextBuffer2 requestHeaders = new TextBuffer2();

	/**
	 * Construct the request and reset all internal values.
	 */
	public TransferRequest(Object parent, Object keyMatrix)
	{
		super(parent, keyMatrix);

		// Any failure while resetting during construction is swallowed, so the object is still
		// created.
		try
		{
			resetState();
			sending = false;
			offset = 0;
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Puts the request state back to its defaults: no streams, result code -1, zero count, empty
	 * buffers and UTF-8 text.
	 */
	private void resetState()
	{
		//input stream of the request
		iStream = null;
		//output stream of the request
		oStream = null;

		resultCode = -1;
		counter.truncate(0);
		headerBuffer.clear();
		requestHeaders.clear();
		
		queryBuffer.clear();
		urlBuffer.clear();
		
		super.setTransferredDataLimit(0);
		settings.setInputCharset("utf-8");
		settings.setOutputCharset("utf-8");
		super.resetConnection();
		resetTransferredData();
		setFollowRedirects(1);
		super.setSslReserved(Integer.MIN_VALUE);
	}

	public int getResultCode()
	{
		return resultCode;
	}

	public int getRequestCount()
	{
		return counter.size();
	}

	/**
	 * Sets the result code.
	 */
	public void checkJdk(int value)
	{
		setResultCodeFlag(value, false);
	}

	/*
	 * Sets the result code; the flag is not used.
	 */
	public void setResultCodeFlag(int level, boolean depth)
	{
		this.resultCode = level;
	}

	/**
	 * Appends the transferred request to the buffer.
	 * @param arg = TextBuffer that will be appended with the request
	 **/
	public void appendUrl(TextBuffer arg)
	{
		// Needs transfer tracing turned on; otherwise the request bytes were not kept.
		if (!isTransferTraceEnabled())
			throw new ApiException(631, "You must set TransferredRequest to On first.");

		arg.append(ByteUtils.decodeBytes(requestBytes)+
		  ByteUtils.decodeBytes(transferTrace.toBytes()));
	}


	/**
	 * Appends the status line, the transferred headers and the transferred data.
	 * @param arg = TextBuffer that will be appended with them
	 **/
	public void appendHeaders(TextBuffer arg)
	{
		if (!isTransferTraceEnabled())
			throw new ApiException(631, "You must set TransferredRequest to On first.");

		arg.append(super.getStatusLine() + "\r\n" +
			super.getTransferredHeaders() + "\r\n" +
			ByteUtils.formatBytes(super.getTransferredData()));
	}

  @Override
  public void reset() throws ApiException
  {
  	resetState();
	}

	@Override
	public String getOtherHeaders()
	{
		return urlBuffer.toText();
	}

	@Override
	public void setOtherHeaders(String value)
	{
		urlBuffer.setText(value);
		super.setOtherHeaders(value);
	}

	@Override
	public String getAccept()
	{
		return queryBuffer.toText();
	}

	@Override
	public void setAccept(String value)
	{
		queryBuffer.setText(value);
		super.setAccept(value);
	}

	@Override
	public String getPragma()
	{
		return requestHeaders.toText();
	}

	@Override
	public void setPragma(String value)
	{
		requestHeaders.setText(value);
	}

  /**
	 * Set HTTP header arguments variables used in the HTTP request sent.
	 */
	public void setHeaderList(TextBuffer2 headers)
	{
		requestHeaders.copyFrom(headers);
	}

	protected void sendConnectRequest()
	{
		super.setTransferredDataLimit(0);
	}

	protected void restoreOffset()
	{
		super.setTransferredDataLimit(offset);
	}

  /**
   * Gets or sets the TransferredHeaders and TransferredDataLimit properties.
   */
  @Override
  protected String getOrSetProperty(ConfigEntry rvalue) throws ApiException
  {
    // TransferredHeaders is read-only; assigning a value does nothing and gives an empty string.
    if (rvalue.matchesKey("TransferredHeaders"))
    {
    	if (rvalue.isBare())
    		return super.getTransferredHeaders();
    	else
			return "";
		}
    else if (rvalue.matchesKey("TransferredDataLimit"))
    {
    	if (rvalue.isBare())
    		return offset + "";
    	else
    	{
    		// Only stored here; it takes effect when restoreOffset runs.
    		offset = rvalue.getLong();
    		return "";
    	}
    }
    else
    	return super.getOrSetProperty(rvalue);
  }

  public void refreshMode()
  {
  }

	/**
	 * Sets the buffer to the given url and appends the name/value pairs
	 * that the url does not contain yet: a category as path segments,
	 * the other pairs as query string.
	 *  @param url = url to start with
	 *  @param resultUrl = resulting url
	 *  @param pairs = name/value pairs
	 **/
	protected void appendQuery(String url, TextBuffer resultUrl, Vector pairs)
	{
		// The url is normalized before the names are searched, so both the search and the appends
		// work on that form.
		resultUrl.setText(url);

		resultUrl.normalize();

		TextBuffer query = new TextBuffer();
		for(int x = 0; x < pairs.size(); x++)
		{
			DualValue pair = (DualValue)pairs.get(x);
			String name = pair.getKey();
			String value = pair.getValue();

			//process name=value;
			TextBuffer match = new TextBuffer();
			match.append(name);
			match.append("=");

			//look for the name in path
			int nameIndex = indexOfParam(resultUrl.toText(), match.toText());
			// A name already present as "name=" is skipped so it is not added twice.
			if(nameIndex != -1)
				continue;

			int result = compare(name, "entryID");
			// When sending is set, an entryID value replaces the whole url and the remaining pairs
			// are dropped.
			if (result == 0 && sending)
			{
				resultUrl.setText(value);
				return;
			}

			result = compareTextNoCase(name, "category");
			if (result == 0)
			{
				//handle multiple categories
				if (!resultUrl.endsWith("/"))
					resultUrl.append("/");
				resultUrl.append("-/");
				// Slashes inside braces do not split segments; for example "a/{b/c}/d" gives the
				// segments "a", "{b/c}" and "d".
				int level = 0;
				TextBuffer tmp = new TextBuffer();

				for (int a = 0; a < lengthOf(value); a++)
				{
					char c = value.charAt(a);
					if (c == '/' && level <= 0)
					{
						resultUrl.appendEncoded(tmp.toText());
						resultUrl.append("/");
						tmp.clear();
						continue;
					}
					else if (c == '{')
						level++;
					else if (c == '}')
						level--;

					tmp.appendChar(c);
				}
				if (tmp.length() > 0)
					resultUrl.appendEncoded(tmp.toText());
			}
			else
			{
				if (query.length() > 0)
					query.append("&");
				query.appendEncoded(name);
				query.append("=");
				query.appendEncoded(value);
			}
		}
		if (query.length() > 0)
		{
			// Appends with "?" or "&" depending on whether the url already has a query.
			if (resultUrl.indexOf("?") == -1)
				resultUrl.append("?");
			else
				resultUrl.append("&");
			resultUrl.append(query.toText());
		}
	}

	/**
	 * Index of "name=" in the url where it starts a whole parameter name, or -1.
	 */
	private static int indexOfParam(String url, String match)
	{
		int i = url.indexOf(match);
		while (i != -1)
		{
			if (i == 0 || "?&;/".indexOf(url.charAt(i - 1)) != -1)
				return i;
			i = url.indexOf(match, i + 1);
		}
		return -1;
	}

	/**
	 * The HTTP request is sent with the given text as data.
	 * @param url = url of the request
	 * @param command = request command
	 * @param HTTP_Method = HTTP method
	 * @param data = data of the request
	 */
	protected void sendText(String url, int command, int HTTP_Method, String data)
	{
		//set the url
		setRequestUrl(url, command);

		//set the data
		setPostDataText(data);

		//send it out
		execute(command, HTTP_Method, true);
	}

	/**
	 * The HTTP request is sent with the contents of a byte array.
	 * @param url = url of the request
	 * @param command = request command
	 * @param HTTP_Method = HTTP method
	 * @param data = data of the request
	 */
	protected void sendBytes(String url, int command, int HTTP_Method, byte[] data)
	{
		//set the url
		setRequestUrl(url, command);

		//set the binary data
		setPostData(data);

		//send it out
		sendRaw(command, HTTP_Method);
	}

	/**
	 * The HTTP request is sent with the first bytes of a byte array.
	 * @param url = url of the request
	 * @param command = request command
	 * @param HTTP_Method = HTTP method
	 * @param value = data of the request
	 * @param actualLength = number of bytes to send
	 */
	protected void sendBytesLength(String url, int command, int HTTP_Method,
	 byte[] value, int actualLength)
	{
		sendBytesChunk(url, command, HTTP_Method, value, actualLength, true);
	}

	/**
	 * The HTTP request is sent with the first bytes of a byte array.
	 * @param url = url of the request
	 * @param command = request command
	 * @param HTTP_Method = HTTP method
	 * @param data = data of the request
	 * @param actualLength = number of bytes to send
	 * @param parseResponse = flag passed on to onError
	 */
	protected void sendBytesChunk(String url, int command, int HTTP_Method,
	 byte[] data, int actualLength, boolean parseResponse)
	{
		//set the url
		setRequestUrl(url, command);

		//set the binary data
		setPostDataRange(data, 0, actualLength);

		//send it out
		execute(command, HTTP_Method, parseResponse);
	}

	/**
	 * Arguments are passed in the same order as execute's parameters.
	 */
	private void sendRaw(int command, int HTTP_Method)
	{
		//send it out
		execute(command, HTTP_Method, true);
	}

	private void execute(int command, int httpMethod, boolean parseResponse)
	{
		ApiException e = null;
		try
		{
			// PATCH is requested only when both values are 5, and the override is cleared again
			// afterwards.
			if(command == 5 && httpMethod == 5)
			{
				setRequestUriOverride("PATCH");
			}

			if (requestHeaders.size() > 0)
			{
				super.setPragma(requestHeaders.toText());
			}
			else
				super.setPragma("");

			//set the stream for output
			super.setDownloadStream(oStream);
			//set the stream for input
			super.setUploadStream(iStream);

			//send it out
			performAction(httpMethod);
		}
		catch (ApiException ne)
		{
			e = ne;
		}
		// Reached on success and on ApiException. urlBuffer is cleared and onError is called with
		// the exception, or null, instead of it being rethrown. Other exception types skip these
		// steps.
		urlBuffer.clear();

		onError(e, parseResponse);

		if(command == 5 && httpMethod == 5)
		{
			setRequestUriOverride("");
		}
	}

	/**
	 * The HTTP reply is obtained from the HttpConnection, without a UTF-8 BOM.
	 * @param arg is the TextBuffer to set to the data
	 **/
	protected void readBody(TextBuffer arg)
	{
		byte[] rawData = getTransferredData();
		// A leading UTF-8 byte order mark is removed before decoding.
		if (ByteArrayBuilder.startsWith(rawData, UTF8_BOM))
			arg.setText(settings.decodeRange(rawData, UTF8_BOM.length,
			  rawData.length - UTF8_BOM.length));
		else
			arg.setText(settings.decode(rawData));
	}
	
	/**
	 * Called after each request with the exception it raised, if any.
	 */
	protected void onError(ApiException bx, boolean td)
	{
	}
	
	protected void onResponseCode(int code)
	{
	}

	private void setRequestUrl(String url, int command)
	{
		selectPlatform(command);

		//set the content data
		super.setContentType(pathBuffer.toText());
		//set the url
		super.setUrl(url);
	}

	protected void selectPlatform(int cmd) {
		// Passes queryBuffer to the base class before every request, so the value set through
		// setAccept is applied to each call.
		super.setAccept(queryBuffer.toText());
	}

	private void setPostDataText(String data)
	{
		setPostData(settings.encode(data));
	}

	@Override
	public void setUploadStream(InputStream s) throws ApiException
	{
		iStream = s;
	}

	@Override
	public void setDownloadStream(OutputStream s) throws ApiException
	{
		oStream = s;
	}
}
