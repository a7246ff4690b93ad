/*
 * Wraps an HTTP connection so that each GET, POST or PUT response is parsed into an XML or a JSON
 * cache according to the returned content type, while any other body is handed to the handler as
 * text. submit runs the request first and parses whatever data was transferred afterwards. When
 * pendingText is non-empty and names a path present in the parsed document, that node's text is
 * delivered by throwing ApiException with code 0. Connection events and writer calls are forwarded
 * to a MessageWriter handler and dropped when none was given.
 */
package GardeZa;

public class DocumentParser extends HttpConnection implements CsvWriter, TextWriter
{

	// The first argument receives the parsing results if it is a MessageWriter.
	public DocumentParser(
			Object h,
			Object listener)
	{
		super(h, listener);
		if(h instanceof MessageWriter)
			this.handler = (MessageWriter)h;
		resultCache = new XmlDocument2(this, settings);

		parseCache = new JsonReader(this, settings);

		// reset calls finish and reset on both caches, so they must exist before this call; an
		// ApiException from this first reset is ignored.
		try{reset();}catch(ApiException e){
		}
	}



	/**
	 * Records which cache holds the last parse: true after parseXml, false after the JSON path.
	 */
	protected boolean xmlMode = true;
	private MessageWriter handler;
	protected XmlDocument2 resultCache;
	private JsonReader parseCache;

	// Releases the XML and JSON caches.
	@Override
	public void close(boolean manually)
	{
		if(resultCache != null) resultCache.free();
		if(parseCache != null) parseCache.release();
		super.close(manually);
	}

	@Override
	protected String getOrSetProperty(ConfigEntry request) throws ApiException
	{

		// Each handled name returns its value as text on a get, while a set falls through to the
		// empty string at the end; unknown names go to the superclass.
		if(request.isNamed("From"))
		{
			if(request.isGet()) return ""+super.getFrom();
			else super.setFrom(request.getString());
		}
		else if(request.isNamed("CacheContent"))
		{

			if(request.isGet()) return ""+resultCache.isCacheContent();
			else resultCache.setCacheContent(request.getBoolean());
		}
		else if(request.isNamed("ParseJSON"))
		{
			// Setting ParseJSON, whatever the value, reparses the last transferred data as JSON;
			// getting it returns the empty string.
			if(!request.isGet()) sendConnectRequest();
		}
		else if(request.isNamed("AttachedFile"))
		{
			if(request.isGet()) return getInputPath();
			else setInputPath(request.getValue());

		}
		else if(request.isNamed("StringProcessingOptions"))
		{
			if(request.isGet()) return ""+getProcessingOptions();
			else setProcessingOptions(request.getInt());
		}
		else return super.getOrSetProperty(request);
		return "";

	}

	/**
	 * Kept in 0 to 3; parseXml maps it to an entity mode and the JSON path passes it on as the
	 * parse mode.
	 */
	private int processingOptions = 0;
	/**
	 * Path looked up after each parse; reset makes it empty, which skips the lookup.
	 */
	private String pendingText;

	// Clears the state and both caches.
	@Override
	public void reset() throws ApiException
	{
		setContentLength(-1L);
		pendingText = "";
		processingOptions = 0;
		// Action 0 closes any open connection before a pending request is cancelled.
		super.performAction(0);
		super.performAction(4);
		setContentType("text/xml");
		resultCache.finish();
		parseCache.reset();
	}

	// Performs action 1 on the URL and parses the response.
	@Override
	public void getUrl(String urlString)  throws ApiException
	{
		submit(urlString, 1);
	}
	// Performs action 2 on the URL and parses the response.
	@Override
	public void postUrl(String urlString) throws ApiException
	{
		submit(urlString, 2);
	}
	// Performs action 5 on the URL and parses the response.
	@Override
	public void putUrl(String urlString) throws ApiException
	{
		submit(urlString, 5);
	}

	/**
	 * Shared by getUrl, postUrl and putUrl; the action code selects the kind of request.
	 */
	private void submit(String urlString, int action) throws ApiException
	{
		ApiException savedEe = null;
		setUrl(urlString);

		try
		{
			// A failed request is held back so that any body it transferred still gets parsed.
			performAction(action);
		}
		catch(ApiException e)
		{
			savedEe = e;
		}
		// A parse error is only thrown when the request itself did not fail:
		try
		{
			// Content types are matched by substring and xml is tested first, so a type containing
			// both goes to the XML parser; application/json reaches the JSON branch, and
			// text/plain is decoded with getEncoding and passed to writeWarning.
			if(getReturnedContentType().indexOf("xml") >= 0){
				parseXml();
			}
			else if(getReturnedContentType().indexOf("json") >= 0){
				sendConnectRequest();
			}
			else{
				writeWarning(ByteUtils.decode(getTransferredData(), getEncoding()));
			}
		}catch(ApiException xe){
			if(savedEe == null) throw xe;
		}
		// The request error is thrown only after parsing has run.
		if(savedEe != null) throw savedEe;
	}

	protected void parseXml()
	{
		xmlMode = true;
		// Clears the previous document before the new body is written, as reset does.
		resultCache.finish();
		// Options 0 and 1 use entity mode 0, options 2 and 3 entity mode 1.
		resultCache.setEntityMode(processingOptions <= 1 ? 0 : 1);

		resultCache.writeInput(ByteUtils.toText(getTransferredData()));
		if(pendingText.length() > 0)
		{
			if(resultCache.matchesXPath(pendingText))
			{
				resultCache.assertXPath(pendingText);
				// With a successful request the caller of getUrl, postUrl or putUrl receives this
				// exception carrying the node text; if the request failed, the request error is
				// thrown instead.
				throw new ApiException(0, resultCache.getNodeInnerText());
			}
		}
	}

	// Parses the response body as JSON.
	private void sendConnectRequest() {
		xmlMode = false;
		// Reset before input so each JSON parse starts from an empty reader.
		parseCache.reset();

		parseCache.setParseMode(processingOptions);


		parseCache.input(ByteUtils.toText(getTransferredData()));

		if(pendingText.length() > 0)
		{
			if(parseCache.hasPath(pendingText))
			{
				parseCache.selectPath(pendingText);
				throw (new ApiException(0, parseCache.getText()));
			}
		}
	}

	// Returns the string processing option (0 to 3).
	public int getProcessingOptions()
	{
		return processingOptions;
	}
	// Sets the string processing option; only 0 to 3 are accepted.
	public void setProcessingOptions(int value)
	{
		// Out-of-range values raise code 202 and leave the current option unchanged.
		if( value < 0 || value > 3)
		{
			throw new ApiException(202, "StringProcessingOptions may be set to 0, 1, 2, or 3.");
		}
		processingOptions = value;
	}


	@Override
	public void fireConnected(int level, String rowContent)
	{
		if(handler != null)
			handler.addCodedText(level, rowContent);
	}



	@Override
	public void fireStartTransfer(int level)
	{
		if(handler != null)
			handler.setCode(level);
	}

	@Override
	public void fireTransferProgress(int level, long stringLabel, int typeCode, byte[] primaryData)
	{
		if(handler != null)
			handler.addBlob(level, stringLabel, typeCode, primaryData);
	}

	@Override
	public void fireEndTransfer(int level)
	{
		if(handler != null)
			handler.addCode(level);
	}

	@Override
	public void fireConnectionStatus(String val, int level, String contextName, String targetName)
	{
		if(handler != null)
			handler.addNamedText(val, level, contextName);
	}

	@Override
	public void fireRedirect(String val, boolean[] flags)
	{
		if(handler != null)
			handler.addFlags(val, flags);
	}

	@Override
	public void fireDisconnected(int level, String rowContent)
	{
		if(handler != null)
			handler.setCodedText(level, rowContent);
	}

	@Override
	public void fireHeader(String name, String value)
	{
		// Headers and cookies are forwarded only when no error is pending.
		if(handler != null && lastError == null)
		{
			handler.addPair(name, value);
		}
	}

	@Override
	public void fireSetCookie(String name, String value, String comment, String domain, String path, boolean secure)
	{
		if(handler != null && lastError == null)
		{
			handler.addRecord(name, value, comment, domain, path, secure);
		}
	}

	@Override
	public void fireError(int level, String rowContent)
	{
		if(handler != null)
			handler.replaceCodedText(level, rowContent);
	}



	@Override
	public void fireStatus(String siteOnly, int level, String contextName)
	{
		if(handler != null)
			handler.setNamedText(siteOnly, level, contextName);
	}

	@Override
	public void fireLog(int code, String rowContent, String count)
	{
		if(handler != null)
			handler.addTriple(code, rowContent, count);
	}

	/**
	 * Each write method maps onto a single handler call; writeText and sendPlainText pass an empty
	 * name, an empty third value and false.
	 */
	public void writeWarning(String value)
	{
		if(handler != null)
			handler.addText(value);
	}

	public void writeInfo(String value)
	{
		if(handler != null)
			handler.setText(value);
	}

	public void writeRecord(String name, String value, String value2, boolean value3)
	{
		if(handler != null)
			handler.addQualified(name, value, value2, value3);
	}

	public void writeText(String value)
	{
		if(handler != null)
			handler.addQualified("", value, "", false);
	}

	public void writeDebug(String value)
	{
		if(handler != null)
			handler.removeText(value);
	}

	public void writeRow(String value, String[] value2)
	{
		if(handler != null)
			handler.addList(value, value2);
	}

	public void writeTrailer(String value)
	{
		if(handler != null)
			handler.dropText(value);
	}

	public void writeNotice(String value)
	{
		if(handler != null)
			handler.endText(value);
	}

	public void writeHeader(String value)
	{
		if(handler != null)
			handler.finishText(value);
	}

	public void writePair(String name, String value)
	{
		if(handler != null)
			handler.setPair(name, value);
	}

	public void writeEntry(String tableSite, String name, String value, boolean value2)
	{
		if(handler != null)
			handler.setQualified(tableSite,name,value,value2);
	}

	public void sendPlainText(String value)
	{
		if(handler != null)
			handler.setQualified("",value,"",false);
	}

	public void writeField(String value, String value2)
	{
		if(handler != null)
			handler.replacePair(value, value2);
	}
}
