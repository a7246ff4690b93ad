package GardeZa;

public class AwsQueryClient extends HttpConnection
{
	//member variables for internal use
	protected XmlDocument2 xmlParser;
	private JsonReader jsonParser;
	private TextBuffer accessKeyId = new TextBuffer();
	private TextBuffer secretKey = new TextBuffer();
	private TextBuffer apiVersion = new TextBuffer();
	private TextBuffer url = new TextBuffer();
	private TextBuffer errorCodePath = new TextBuffer();
	private TextBuffer errorMessagePath = new TextBuffer();
	private boolean interrupted;
	private boolean jsonResponse;
	private boolean jsonResponses;
	
	protected boolean signCustomRequest;
	protected TextBuffer httpMethod =  new TextBuffer();
	protected TextBuffer signatureVersion =  new TextBuffer();
	private TextBuffer nameOnlyParams =  new TextBuffer();
	
	protected AwsQuerySigner querySigner = new AwsQuerySigner();
	private Marker ownerComponent = null;
	
	private boolean secure;
	private TextBuffer service = new TextBuffer();
	private TextBuffer region = new TextBuffer();
	private TextBuffer path2 = new TextBuffer();
	private TextBuffer method = new TextBuffer();
	
	private StringRecordList headerNames = new StringRecordList();
	private StringRecordList headerValues = new StringRecordList();
	private StringRecordList queryNames = new StringRecordList();
	private StringRecordList queryValues = new StringRecordList();
	
	private TextBuffer encodeBuffer = new TextBuffer();
	
	//constructor
	public AwsQueryClient(Object owner, Object settings)
	{
		super(owner, settings);
		if (owner instanceof Marker)
		{
			this.ownerComponent = (Marker)owner;
		}
		this.xmlParser = new XmlDocument2(null, this);
		this.jsonParser = new JsonReader(null, this);
		this.signCustomRequest = true;
		this.interrupted = false;
		this.jsonResponse = false;
	}
		
	//getter and setter methods
	protected int readResponse(TextBuffer2 encoded)
	{
		super.setLocalFile(encoded.getData());
		return 0;
	}
	
	protected String getUrl()
	{
		return url.getValue();
	}
	
	protected String getApiVersion()
	{
		return apiVersion.getValue();
	}
	
	public String getAccessKeyId()
	{
		return accessKeyId.getValue();
	}
	
	public String getSecretKey()
	{
		return secretKey.getValue();
	}
	
	protected int setApiVersion(String version)
	{
		return apiVersion.setValue(version);
	}
	
	protected int setUrl2(String address)
	{
		return url.setValue(address);
	}
	
	protected int setErrorCodePath(String path)
	{
		return errorCodePath.setValue(path);
	}
	
	/** Services that always answer in JSON set this, so a response is read as JSON whatever its Content-Type. */
	protected void setJsonResponses(boolean value)
	{
		this.jsonResponses = value;
	}
	
	protected int setErrorMessagePath(String path)
	{
		return errorMessagePath.setValue(path);
	}
	
	public int setSecretKey(String secretKey) throws ApiException
	{
		int returnVal = 0;
	
		this.secretKey.setValue(secretKey);
		this.secretKey.normalize();
	
		return returnVal;
	}
	
	public int setAccessKeyId(String accessKeyId) throws ApiException
	{
		int returnVal = 0;
		
		this.accessKeyId.setValue(accessKeyId);
		this.accessKeyId.normalize();
		
		return returnVal;
	}
	
	protected int addSigningParams()
	{
		int returnVal = 0;
		querySigner.reset();
		querySigner.addParam("AWSAccessKeyId", this.accessKeyId.getValue());
		querySigner.addParam("Version", this.apiVersion.getValue());
		querySigner.addParam("SignatureVersion","2");
		querySigner.addParam("SignatureMethod","HmacSHA1");
		querySigner.prepare();
		querySigner.setSecretKey(getSecretKey());
		
		return returnVal;
	}
	
	protected int prepareRequest()
	{
		// Per-request defaults are restored before each new request.
		setContentType("");
		setLogLevel(4);
		setTransferredDataLimit(0);
		setInBufferSize(64000);
		setFollowRedirects(1);
		setRequestUriOverride("GET");
		// Any request still in flight is cancelled before the new one is set up.
		cancel();
		this.xmlParser.reset();
		this.xmlParser.setBuildDom(true);
		this.jsonParser.reset();
		this.jsonParser.setBuildDom(true);
		
		return 0;
	}
	
	protected void appendEncoded(String name, TextBuffer buffer)
	{
		buffer.appendEncoded(
			name, 
			new boolean[] {
				false ,false ,false ,false ,false ,false ,false ,false ,
				false ,false ,false ,false ,false ,true  ,true  ,false ,
				true  ,true  ,true  ,true  ,true  ,true  ,true  ,true  ,
				true  ,true  ,false ,false ,false ,false ,false ,false ,
				false ,true  ,true  ,true  ,true  ,true  ,true  ,true  ,
				true  ,true  ,true  ,true  ,true  ,true  ,true  ,true  ,
				true  ,true  ,true  ,true  ,true  ,true  ,true  ,true  ,
				true  ,true  ,true  ,false ,false ,false ,false ,true  ,
				false ,true  ,true  ,true  ,true  ,true  ,true  ,true  ,
				true  ,true  ,true  ,true  ,true  ,true  ,true  ,true  ,
				true  ,true  ,true  ,true  ,true  ,true  ,true  ,true  ,
				true  ,true  ,true  ,false ,false ,false ,true  ,false
				},
			"" 
		);
	}
	
	protected void appendParam(String name, String value, TextBuffer prefix)
	{
		// Empty values are skipped entirely, and no separator is added for them.
		if (lengthOf(value) == 0)
		{
			return;
		}
		if (prefix.length() > 0)
		{
			prefix.append("&");
		}
		// When the name is empty, the "&" separator has already been appended but no pair follows
		// it.
		if (lengthOf(name) > 0)
		{
			prefix.append(name);
			prefix.append('=');
			appendEncoded(value, prefix);
		}
	}
	
	protected void appendHeader(String elementName, String xPath, TextBuffer buffer)
	{
		TextBuffer xPathBuffer = new TextBuffer();
		xPathBuffer.append(elementName);
		xPathBuffer.append(xPath);
		appendValue(xPathBuffer.getValue(), buffer);
	}
	
	/**
	 * Always clears the buffer first, so a missing path leaves it empty. For JSON responses, a
	 * literal null becomes empty and surrounding quotes are stripped.
	 */
	protected void appendValue(String xPath, TextBuffer buffer)
	{
		buffer.clear();
	
		if (jsonResponse)
		{
			if (this.jsonParser.hasXPath(xPath))
			{
				this.jsonParser.setXPath(xPath);
				buffer.setValue(this.jsonParser.getText());
	
				if (buffer.equalsText("null"))
				{
					buffer.clear();
				}
	
				if (buffer.startsWith("\"") && buffer.endsWith("\""))
				{
					buffer.substring(1, buffer.length() - 1);
				}
			}
		}
		else
		{
			if (xmlParser.hasXPath(xPath))
			{
				xmlParser.setXPath(xPath);
				buffer.setValue(xmlParser.getText());
			}
		}
	}
	
	/**
	 * Returns the child count at the given path. The path is set without checking that it exists
	 * first.
	 */
	protected int getNodeLength(String xPath)
	{
		if (jsonResponse)
		{
			this.jsonParser.setXPath(xPath);
			return this.jsonParser.getChildCount();
		}
		else
		{
			xmlParser.setXPath(xPath);
			return xmlParser.getChildCount();
		}
	}
	
	protected int executeGet() throws ApiException
	{
		return invoke("GET", true, true);
	}
	
	protected int invoke(String methodName, boolean freshRequest, boolean appendParams) throws ApiException
	{
		return invokeWithUrl(methodName, freshRequest, appendParams, null);
	}
	
	/**
	 * Sends the request and then parses the body as JSON or XML, chosen by the response
	 * Content-Type. Both parsers are reset first, so stale results from an earlier call never
	 * survive.
	 */
	protected int invokeWithUrl(String methodName, boolean freshRequest, boolean appendParams, String customUrl) throws ApiException
	{
		int returnVal = 0;
		this.jsonResponse = false;
	
		if (freshRequest) { prepareRequest(); }
	
		this.jsonParser.reset();
		this.jsonParser.setBuildDom(true);
		this.xmlParser.reset();
		this.xmlParser.setBuildDom(true);
		boolean doConnect;
	
		try
		{
			TextBuffer urlBuffer = new TextBuffer();
			// An empty customUrl falls back to the stored URL. Signed query parameters are still
			// computed against the stored URL.
			urlBuffer.append(customUrl != null && lengthOf(customUrl) > 0 ? customUrl : this.url.getValue());
	
			if (appendParams)
			{
				urlBuffer.append("?");
				querySigner.appendSignedQuery(this.url.getValue(), urlBuffer, methodName);
			}

			TextBuffer methodBuffer = new TextBuffer();
			methodBuffer.setValue(methodName);
	
			if (methodBuffer.equalsText("GET"))
			{
				getUrl(urlBuffer.getValue());
			}
			else if (methodBuffer.equalsText("POST"))
			{
				postUrl(urlBuffer.getValue());
			}
			else if (methodBuffer.equalsText("PUT"))
			{
				putUrl(urlBuffer.getValue());
			}
			else if (methodBuffer.equalsText("MOVE"))
			{
				// MOVE is sent through the PUT path.
				putUrl(urlBuffer.getValue());
			}
			else if (methodBuffer.equalsText("DELETE"))
			{
				deleteUrl(urlBuffer.getValue());
			}
			else if (methodBuffer.equalsText("HEAD"))
			{
				headUrl(urlBuffer.getValue());
			}
		}
		catch (ApiException ex)
		{
			TextBuffer headers = new TextBuffer();
			TextBuffer errorMessage = new TextBuffer();
	
			headers.setBytes(getTransferredData());
	
			if (headers.length() != 0)
			{
				doConnect = sendConnectRequest();
				if (doConnect)
				{        
					this.jsonResponse = true;
	
					this.jsonParser.parse(headers.getValue());
			
					TextBuffer tempText = new TextBuffer();
					appendValue(errorCodePath.getValue(), tempText);
					if (tempText.length() > 0)
					{
						errorMessage.setValue(tempText.getValue());
						errorMessage.append(':');
					}
	
					tempText.clear();
					appendValue(errorMessagePath.getValue(), tempText);
					errorMessage.append(tempText.getValue());
				}
				else
				{
					doConnect = isXmlContent();
					if (doConnect)
					{
						xmlParser.parse(headers.getValue());
						boolean exists;
	
						exists = xmlParser.hasXPath(errorCodePath.getValue());
						if (exists)
						{
							xmlParser.setXPath(errorCodePath.getValue());
							errorMessage.setValue(xmlParser.getText());
							errorMessage.append(':');
						}
						exists = xmlParser.hasXPath(errorMessagePath.getValue());
						if (exists)
						{
							xmlParser.setXPath(errorMessagePath.getValue());
							errorMessage.append(xmlParser.getText());
						}
					}
				}
			}
	
			if (errorMessage.length() == 0)
			{
				//if we can't find an error message, just re-raise the original exception.
				throw ex;
			}
			else
			{
				//if we find an error message, throw a new exception with the new error message.
				throw new ApiException(601, errorMessage.getValue());
			}
		}
	
		doConnect = sendConnectRequest();
		if (doConnect)
		{        
			jsonResponse = true;
			this.jsonParser.parse(ByteUtils.bytesToString(getTransferredData()));
		}
	
		else
		{
			doConnect = isXmlContent();
			if (doConnect)
			{
				xmlParser.parse(ByteUtils.bytesToString(getTransferredData()));
			}
		}
		return returnVal;
	}
	
	protected int setRequestBody(String requestBody) throws ApiException
	{
		setPostData(ByteUtils.stringToBytes(requestBody));
		return 0;
	}
	
	protected int setRequestBodyBuffer(TextBuffer requestBody) throws ApiException
	{
		setPostData(requestBody.getBytes());
		return 0;
	}
	
	/**
	 * The flag makes the next checkInterrupted call throw once and then reset itself.
	 */
	@Override
	public void close() throws ApiException
	{
		interrupted = true;
		super.close();
	}
	
	protected void checkInterrupted() throws ApiException
	{
		if (interrupted)
		{
			interrupted = false;
			throw new ApiException(301,"Interrupted.");
		}
	}
	
	/**
	 * Dispatches a custom request. A body needs signCustomRequest and is sent as PUT unless
	 * httpMethod names another supported verb. Without a body, a URL that already carries a
	 * Signature, or a request with signing turned off, is sent unsigned. Otherwise it is signed
	 * with version 4 when SignatureVersion is "4", and with version 2 if not.
	 */
	public String submitRequest(String requestData,String requestBody,String customHeaders) throws ApiException
	{
		//This submits a customized request.
	
		if (customHeaders != null)
		{
			setOtherHeaders(customHeaders);
		}
	
		if (requestBody != null && lengthOf(requestBody) > 0)
		{
			if (signCustomRequest)
			{
				setRequestBody(requestBody);
				if ((httpMethod.length() == 0) || !dispatchMethod(httpMethod, requestData))
				{
					putUrl(requestData);
				}
			}
			else
			{
				throw new ApiException(601, "This component only supports GETs. You cannot use this method to PUT custom requests containing RequestData.");
			}
		}
		else
		{
			TextBuffer buffer = new TextBuffer();
			buffer.setValue(requestData);
			// A URL that already contains "Signature=" is treated as pre-signed and is not signed
			// again.
			if (buffer.indexOf("Signature=") != -1 || !signCustomRequest)
			{
				if ((httpMethod.length() == 0) || !dispatchMethod(httpMethod, requestData))
				{
					getUrl(requestData);
				}
			}
			else if ( signatureVersion.equalsText("4"))
			{
				return findProxyServer(requestData);
			}
			else
			{
				return configureProxy(requestData);
			}
		}
	
		return ByteUtils.bytesToString(getTransferredData());
	}
	
	/**
	 * Re-signs a query-string request. Query pairs with an empty name or value are dropped, and
	 * the part before "?" replaces the stored URL.
	 */
	private String configureProxy(String requestData) throws ApiException
	{
		// The signer is reset and filled with the standard parameters before the caller's pairs
		// are added.
		addSigningParams();
	
		TextBuffer url = new TextBuffer();
		TextBuffer queryParams = new TextBuffer();
		url.setValue(requestData);
		queryParams.setValue(requestData);
		int index = url.indexOf("?");
		if (index > -1)
		{
			queryParams.substring(index + 1);
			url.substring(0, index);
		}
	
		Tokenizer2 tokenizer = new Tokenizer2();
		Tokenizer2 nameValueTokenizer;
		setUrl2(url.getValue());
		tokenizer.split(queryParams.getValue(), "&");
	
		while (tokenizer.hasMoreTokens())
		{
			nameValueTokenizer = new Tokenizer2();
			nameValueTokenizer.split(tokenizer.nextToken(), "=");
			String name = nameValueTokenizer.nextPart();
			String value = nameValueTokenizer.nextPart();
			
			if (lengthOf(name) != 0 && lengthOf(value) != 0)
			{
				querySigner.addParam(name, value);
			}
		}
	
		executeGet();
		return ByteUtils.bytesToString(getTransferredData());
	}
	
	private String findProxyServer(String requestData) throws ApiException
	{
		clearQueryParams();
		clearHeaders();
		setMethod("GET");
		setPath("");
	
		TextBuffer url = new TextBuffer();
		TextBuffer queryParams = new TextBuffer();
		TextBuffer extraBuffer = new TextBuffer();
		url.setValue(requestData);
		int index = url.indexOf("?");
	
		// A trailing "?" with nothing after it is left in the URL rather than stripped.
		if (index > -1 && index + 1 < url.length())
		{      
			queryParams.setValue(url.getTextFrom(index + 1));
			url.substring(0, index);
		}
		if (queryParams.length() > 0)
		{
			parseQueryParams(queryParams.getValue());
		}
	
		index = url.indexOf("://");
		if (index > 0)
		{
			index += 3;
			extraBuffer.setValue(url.getTextFrom(index));
			int nextIndex = extraBuffer.indexOf("/");
			if (nextIndex > 0 && nextIndex + 1 < extraBuffer.length())
			{
				extraBuffer.substring(nextIndex + 1);
				setPath(extraBuffer.getValue());
				url.substring(0, index + nextIndex + 1);
			}
		}
	
		setUrl2(url.getValue());
	
		TextBuffer headerName = new TextBuffer();
		TextBuffer amzContHash = new TextBuffer();
		TextBuffer extraHeaders = new TextBuffer();
	
		headerName.append("x-amz-");
		headerName.append(getService());
		headerName.append("-version");
		addHeader(headerName.getValue(), getApiVersion());
	
		// The amzContHash argument is still empty at this point. The hash therefore covers an
		// empty payload, and extraBuffer is overwritten with its hex digest.
		sha256(amzContHash, extraBuffer);
	
		addHeader("x-amz-content-sha256", extraBuffer.getValue());
	
		// Custom headers are moved out of the shared header string into the signed header list.
		// The string is then cleared so they are not sent twice.
		extraHeaders.setValue(getOtherHeaders());
	
		setOtherHeaders("");
	
		if (extraHeaders.length() > 0)
		{
			StringRecordList extraHeaderNames = new StringRecordList();
			StringRecordList extraHeaderValues = new StringRecordList();
	
			parseHeaders(extraHeaders.getValue(), extraHeaderNames, extraHeaderValues);
	
			for (int i = 0; i < extraHeaderNames.size(); i++)
			{
				addHeader(extraHeaderNames.get(i), extraHeaderValues.get(i));
			}
		}
	
		// Signing must come after every addHeader call, because headers added later would not be
		// covered by the signature.
		signRequest(extraBuffer.getValue());
		// The query is sent exactly as it was parsed, without encoding. It has to match the
		// canonical query that was signed.
		buildUrl();
		return ByteUtils.bytesToString(getTransferredData());
	}
	
	/**
	 * Appends to the existing query list rather than replacing it, so callers must clear the list
	 * first. Pairs with empty names are skipped, while empty values are kept.
	 */
	protected void parseQueryParams(String queryParams)
	{
		//The queryParams are of the form name=value.
	
		String name;
		String value;
		Tokenizer2 tokenizer = new Tokenizer2();
		Tokenizer2 nameValueTokenizer;
		tokenizer.split(queryParams, "&");
	
		while (tokenizer.hasMoreTokens())
		{
			nameValueTokenizer = new Tokenizer2();
			nameValueTokenizer.split(tokenizer.nextToken(), "=");
			name = nameValueTokenizer.nextPart();
			value = nameValueTokenizer.nextPart();
		
			if (lengthOf(name) == 0)
			{
				continue;
			}
	
			queryNames.add(name);
			queryValues.add(value);
		}
	}
	
	/**
	 * Empty lines are dropped. A line with no colon is stored whole as both its name and its
	 * value.
	 */
	protected int parseHeaders(String headers, StringRecordList headerNames, StringRecordList headerValues)
	{
		int returnValue = 0;
	
		StringRecordList tokens = new StringRecordList();
		TextBuffer headerName = new TextBuffer();
		TextBuffer headerValue = new TextBuffer();
		splitInto(headers, "\r\n", tokens);
	
		for (int i = 0; i < tokens.size(); i++)
		{
			headerName.setValue(tokens.get(i));
			headerValue.setValue(tokens.get(i));
			int colon = headerName.indexOf(':');
			if (colon != -1 )
			{
				headerName.substring(0, colon);
				headerValue.substring(colon + 1);
				headerName.trim();
				headerValue.trim();
			}
			headerNames.add(headerName.getValue());
			headerValues.add(headerValue.getValue());
		}
		return returnValue;
	}
	
	/**
	 * Clears the tokens first and drops empty pieces, so "a,,b" gives two tokens.
	 */
	public static void splitInto(String list, String delimiter, StringRecordList tokens)
	{
		tokens.clear();
		String[] array = ByteUtils.split(list, delimiter );
		for (int i=0; i<array.length; i++)
		{
			if (array[i].length() > 0)
			{
				tokens.add(array[i]);
			}
		}
	}
	
	/**
	 * Re-parses the current response body as XML on every call. Returns null when the path is
	 * absent.
	 */
	public String getResponseValue(String xPath) throws ApiException
	{
		String xml;
		xmlParser.setBuildDom(true);
		xml = ByteUtils.bytesToString(getTransferredData());
		xmlParser.parse(xml);
	
		if (xmlParser.hasXPath(xPath))
		{
			xmlParser.setXPath(xPath);
			return xmlParser.getText();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Returns false for verbs it does not recognise, so callers can fall back to a default verb.
	 */
	public boolean dispatchMethod(TextBuffer method, String url)
	{
		if (method.equalsText("DELETE"))
		{
			deleteUrl(url);
		}
		else if (method.equalsText("GET"))
		{
			getUrl(url);
		}
		else if (method.equalsText("HEAD"))
		{
			headUrl(url);
		}
		else if (method.equalsText("POST"))
		{
			postUrl(url);
		}
		else if (method.equalsText("PUT"))
		{
			putUrl(url);
		}
		else
		{
			return false;
		}
	
		return true;
	}
	
	@Override
	protected String getOrSetProperty(ConfigEntry config) throws ApiException
	{
		if (config.nameIs("TransferredData"))
		{
			if (config.isGet())
			{
				return ByteUtils.bytesToString(getTransferredData());
			}
			return "";
		}
		else if (config.nameIs("TransferredHeaders"))
		{
			if (config.isGet())
			{
				return getTransferredHeaders();
			}
		}
		else if (config.nameIs("SignCustomRequest"))
		{
			if (config.isGet())
			{
				return signCustomRequest ? "True" : "False";
			}
			signCustomRequest = config.getBooleanValue();
			return "";
		}
		else if (config.nameIs("APIVersion"))
		{
			if (config.isGet())
			{
				return apiVersion.getValue();
			}
			apiVersion.setValue(config.getValue());
			return "";
		}
		else if (config.nameIs("SentHeaders"))
		{
			if (!isTransferTraceEnabled())
			{
				throw new ApiException(601, "You must set TransferredRequest to On first.");
			}
			else if (config.isGet())
			{
				return ByteUtils.toText(requestBytes);
			}
			return "";
		}
		else if (config.nameIs("HTTPMethod"))
		{
			if (config.isGet())
			{
				return this.httpMethod.getValue();
			}
			this.httpMethod.setValue(config.getValue());
			return "";
		}
		else if (config.nameIs("FullRequest"))
		{
			if (!isTransferTraceEnabled())
			{
				throw new ApiException(601, "You must set TransferredRequest to On first.");
			}
			else if (config.isGet())
			{
				return ByteUtils.toText(requestBytes) + ByteUtils.toText(transferTrace.toByteArray());
			}
			return "";
		}
		else if (config.nameIs("FullResponse"))
		{
			if (config.isGet())
			{
				return super.getStatusLine() + "\r\n" + super.getTransferredHeaders() + "\r\n" + ByteUtils.bytesToString( super.getTransferredData() );
			}
			return "";
		}
		else if (config.nameIs("URL"))
		{
			if (config.isGet())
			{
				return getUrl();
			}
			setUrl2(config.getValue());
			return "";
		}
		else if (config.nameIs("SignatureVersion"))
		{
			if (config.isGet())
			{
				return this.signatureVersion.getValue();
			}
			this.signatureVersion.setValue(config.getValueText());
			return "";
		}
		else if (config.nameIs("Region"))
		{
			if (config.isGet())
			{
				return getRegion();
			}
			setRegion(config.getValue());
			return "";
		}
		else if (config.nameIs("NameOnlyQueryParams"))
		{
			if (config.isGet())
			{
				return this.nameOnlyParams.getValue();
			}
			this.nameOnlyParams.setValue(config.getValue());
			return "";
		}
	
		return super.getOrSetProperty(config);
	}

	public boolean isSecure2() {
		return secure;
	}

	public String getService() {
		return service.getValue();
	}

	public String getRegion() {
		return region.getValue();
	}

	public String getPath2() {
		return path2.getValue();
	}

	public String getMethod() {
		return method.getValue();
	}

	/**
	 * The URL is rebuilt only when the scheme actually changes.
	 */
	public void setSecure(boolean secure) {
		if(this.secure != secure) {
			this.secure = secure;
			sendNtlmConnect();
		}
	}

	/**
	 * The service is lowercased, because it appears in the host name, the signing scope and the
	 * version header name.
	 */
	public void setService(String service) {
		this.service.setValue(service);
		this.service.toLowerCase();
		sendNtlmConnect();
	}

	public void setRegion(String region) {
		this.region.setValue(region);
		sendNtlmConnect();
	}

	public void setPath(String path) {
		this.path2.setValue(path);
	}

	public void setMethod(String method) {
		this.method.setValue(method);
	}
	
	/**
	 * The URL is the stored URL plus the path plus the query. Names listed in NameOnlyQueryParams
	 * are sent without "=value".
	 */
	public void buildUrl() {
		TextBuffer urlQuery = new TextBuffer();
		StringRecordList nameOnly = new StringRecordList();
	
		urlQuery.append(getUrl());
		urlQuery.append(getPath2());
		splitInto(nameOnlyParams.getValue(), ",", nameOnly);
	
		if(queryNames.size() > 0) {
			urlQuery.append("?");
			for(int i = 0; i < queryNames.size(); i++){
				if(i > 0) {
					urlQuery.append("&");
				}
				urlQuery.append(queryNames.get(i));
				if(nameOnly.indexOf(queryNames.get(i)) == -1){
					urlQuery.append('=');
					urlQuery.append(queryValues.get(i));
				}
			}
		}
		invokeWithUrl(getMethod(), false, false, urlQuery.getValue());
	}

	/**
	 * Returns true when some header already has the given name, so the version header is not added
	 * twice.
	 */
	private boolean findProxyPort(String serviceVersion)
	{
		for (int i = 0; i < headerNames.size(); i++)
		{
			if (compare(headerNames.get(i), serviceVersion) == 0)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * The response is treated as JSON when the service always answers JSON (setJsonResponses) or its Content-Type contains "/json".
	 */
	private boolean sendConnectRequest()
	{
		TextBuffer buffer = new TextBuffer();
		getHeaderValue("Content-Type", buffer);
		return jsonResponses || buffer.contains("/json");
	}

	private boolean isXmlContent()
	{
		TextBuffer buffer = new TextBuffer();
		getHeaderValue("Content-Type", buffer);
		return  buffer.contains("/xml");
	}

	private void sendNtlmConnect()
	{
		TextBuffer buffer = new TextBuffer();
		buffer.append((secure ? "https://" : "http://"));
		buffer.append(service.getValue());
		buffer.append(".");
		buffer.append(region.getValue());
		buffer.append(".amazonaws.com/");

		setUrl2(buffer.getValue());
	}

	protected void appendHost(TextBuffer hostBuffer)
	{
		TextBuffer url = new TextBuffer();
		url.setValue(getUrl());
		int index = url.indexOf("://");
		if (index > 0)
		{
			url.substring(index + 3);
		}
		index = url.indexOf("/");
		if (index > 0)
		{
			url.substring(0, index);
		}
		hostBuffer.append(url.getValue());
	}

	/**
	 * Exchange sort by signer comparison, O(n²). After sorting, the query is appended followed by
	 * a newline.
	 */
	private void sortQueryParams(TextBuffer prefix)
	{
		TextBuffer tmpName1 = new TextBuffer();
		TextBuffer tmpName2 = new TextBuffer();
		TextBuffer tmpValue1 = new TextBuffer();
		TextBuffer tmpValue2 = new TextBuffer();

		int compareResult;
		for (int c = 0; c < queryNames.size() - 1; c++)
		{
			for (int d = c + 1; d < queryNames.size(); d++)
			{
				tmpName1.setValue(queryNames.get(c));
				tmpValue1.setValue(queryValues.get(c));
				tmpName2.setValue(queryNames.get(d));
				tmpValue2.setValue(queryValues.get(d));
				compareResult = AwsQuerySigner.safeEquals(tmpName1.getValue(), tmpName2.getValue());
				if (compareResult > 0)
				{
					queryNames.set(c, tmpName2.getValue());
					queryNames.set(d, tmpName1.getValue());
					queryValues.set(c, tmpValue2.getValue());
					queryValues.set(d, tmpValue1.getValue());
				}
			}
		}

		appendQueryString(prefix);
		prefix.append("\n");
	}

	protected void appendQueryString(TextBuffer queryString)
	{
		for (int i = 0; i < queryNames.size(); i++)
		{
			if (i > 0)
			{
				queryString.append("&");
			}
			queryString.append(queryNames.get(i));
			queryString.append("=");
			queryString.append(queryValues.get(i));
		}
	}

	private void sortHeaders(StringRecordList headerNames, StringRecordList headerValues)
	{
		TextBuffer tmpName1 = new TextBuffer();
		TextBuffer tmpName2 = new TextBuffer();
		TextBuffer tmpValue1 = new TextBuffer();
		TextBuffer tmpValue2 = new TextBuffer();

		int compareResult;
		for (int c = 0; c < headerNames.size() - 1; c++)
		{
			for (int d = c + 1; d < headerNames.size(); d++)
			{
				tmpName1.setValue(headerNames.get(c));
				tmpName2.setValue(headerNames.get(d));
				tmpValue1.setValue(headerValues.get(c));
				tmpValue2.setValue(headerValues.get(d));
				compareResult = AwsQuerySigner.safeEquals(tmpName1.getValue(), tmpName2.getValue());
				if (compareResult > 0)
				{
					headerNames.set(c, tmpName2.getValue());
					headerNames.set(d, tmpName1.getValue());
					headerValues.set(c, tmpValue2.getValue());
					headerValues.set(d, tmpValue1.getValue());
				}
			}
		}
	}

	private void joinWithSemicolon(TextBuffer prefix, StringRecordList headerNames)
	{
		for (int i = 0; i < headerNames.size(); i++)
		{
			if (i > 0)
			{
				prefix.append(";");
			}
			prefix.append( headerNames.get(i) );
		}
	}

	private void appendHeaderLines(TextBuffer prefix, StringRecordList headerNames, StringRecordList headerValues)
	{
		for (int i = 0; i < headerNames.size(); i++)
		{
			prefix.append( headerNames.get(i) );
			prefix.append(":");
			prefix.append(headerValues.get(i));
			prefix.append("\n");
		}
	}

	protected void clearQueryParams()
	{
		queryNames.clear();
		queryValues.clear();
	}

	protected void clearHeaders()
	{
		headerNames.clear();
		headerValues.clear();
	}

	/**
	 * The parameter is added only when it differs from the default. The name is URI-encoded.
	 */
	protected void addIntParam(String name, int value, int defaultValue)
	{
		if (value != defaultValue)
		{
			queryNames.add(uriEncode(name));
			queryValues.addInt(value);
		}
	}

	/**
	 * Adds a query parameter, not a header. Both the name and the value are
	 * encoded.
	 */
	protected void addQueryParam(String name, String value, String defaultValue)
	{
		if (compare(value, defaultValue) != 0)
		{
			queryNames.add(uriEncode(name));
			queryValues.add(uriEncode(value));
		}
	}

	protected void addHeader(String name, String value)
	{
		headerNames.add(name);
		headerValues.add(value);
	}

	/**
	 * Matches "Name: " exactly, including the case and the single space. The value is left
	 * unchanged when the header is missing or empty.
	 */
	protected void getHeaderValue(String name, TextBuffer value)
	{
		TextBuffer headerName = new TextBuffer();
		TextBuffer maxHeaders = new TextBuffer();
		headerName.setValue(name);
		headerName.append(": ");
		maxHeaders.setValue(getTransferredHeaders());
		int start = maxHeaders.indexOf(headerName.getValue());
		if (start >= 0)
		{
			start += headerName.length();
			int nextPos = maxHeaders.indexOf("\r\n", start);
			if (nextPos > start)
			{
				maxHeaders.substring(start, nextPos);
				value.setValue( maxHeaders.getValue());
			}
		}
	}

	/**
	 * Builds the canonical request and string to sign, derives the signing key, and adds an
	 * Authorization header. Every header must already be added, because the header list is read
	 * here to make the signed-header set.
	 */
	protected void signRequest(String contentSHA256) throws ApiException
	{
		TextBuffer authorizationHeader = new TextBuffer();
		TextBuffer dateBuffer = new TextBuffer();
		TextBuffer temp = new TextBuffer();
		TextBuffer temp2 = new TextBuffer();
		TextBuffer extraBuffer = new TextBuffer();
		TextBuffer temp3 = new TextBuffer();
		StringRecordList amzHeaders = new StringRecordList();
		StringRecordList amzHeaderValues = new StringRecordList();

		AwsQuerySigner.formatDates(dateBuffer, temp);

		addHeader("Date", dateBuffer.getValue());
		addHeader("x-amz-date", temp.getValue());

		temp2.setValue("x-amz-");
		temp2.append(getService());
		temp2.append("-version");

		if (!findProxyPort(temp2.getValue()))
		{
			addHeader(temp2.getValue(), getApiVersion());
		}

		// Names are lowercased only in the copies used for signing. The headers that are actually
		// sent keep their original case.
		for (int i = 0; i < headerNames.size(); i++)
		{
			temp2.setValue(headerNames.get(i));
			temp2.toLowerCase();
			amzHeaders.add(temp2.getValue());
			amzHeaderValues.add( headerValues.get(i) );
		}

		// The host is signed as the host part of the current URL, so the URL has to be set before
		// this point.
		appendHost(extraBuffer);
		amzHeaders.add("host");
		amzHeaderValues.add(extraBuffer.getValue());
		// The signed header names and their canonical lines must be in the same sorted order.
		// Values are swapped along with their names so that each pair stays together.
		sortHeaders(amzHeaders, amzHeaderValues);
		TextBuffer signedHeaders = new TextBuffer();        
		joinWithSemicolon(signedHeaders, amzHeaders);
		TextBuffer canonicalRequest = new TextBuffer();
		canonicalRequest.append(getMethod());
		canonicalRequest.append("\n");
		// The path is stored without a leading slash, so one is added here. Encoded slashes are
		// turned back into real ones for the canonical path.
		canonicalRequest.append("/");
		temp3.setValue(getPath2());
		temp3.replace("%2F", "/");
		canonicalRequest.append(temp3.getValue());
		canonicalRequest.append("\n");
		// Sorting happens in place, so the query order that buildUrl later sends matches the
		// signed order.
		sortQueryParams(canonicalRequest);
		appendHeaderLines(canonicalRequest, amzHeaders, amzHeaderValues);
		canonicalRequest.append("\n");
		canonicalRequest.append(signedHeaders.getValue());
		canonicalRequest.append("\n");
		canonicalRequest.append(contentSHA256);

		TextBuffer stringToSign = new TextBuffer();
		stringToSign.append("AWS4-HMAC-SHA256\n");
		stringToSign.append(temp.getValue());
		stringToSign.append("\n");
		TextBuffer scope = new TextBuffer();
		// The first 8 characters of the x-amz-date value are the date part of the scope. For
		// example, "20240101T000000Z" gives "20240101".
		extraBuffer.setValue(temp.getValue());
		extraBuffer.substring(0, 8);
		scope.setValue(extraBuffer.getValue());
		scope.append("/");
		scope.append(getRegion());
		scope.append("/");
		scope.append(getService());
		scope.append("/aws4_request");
		stringToSign.append(scope.getValue());
		stringToSign.append("\n");
		TextBuffer temp4 = new TextBuffer();
		sha256(canonicalRequest, temp4);
		stringToSign.append(temp4.getValue());
		TextBuffer signingDateBuffer = new TextBuffer();
		TextBuffer firstHash = new TextBuffer();
		signingDateBuffer.append("AWS4");
		signingDateBuffer.append(getSecretKey());
		// The key chain runs date, then region, then service, then "aws4_request". Each step's
		// HMAC output becomes the key for the next step, and the final HMAC over the string to
		// sign is the signature.
		hmacSha256(signingDateBuffer, extraBuffer.getValue(), firstHash);
		// The length is passed explicitly so that raw HMAC bytes are copied in full.
		signingDateBuffer.setValue(firstHash.getValue(), firstHash.length());
		hmacSha256(signingDateBuffer, getRegion(), firstHash);
		signingDateBuffer.setValue(firstHash.getValue(), firstHash.length());
		hmacSha256(signingDateBuffer, getService(), firstHash);
		signingDateBuffer.setValue(firstHash.getValue(), firstHash.length());
		hmacSha256(signingDateBuffer, "aws4_request", firstHash);
		signingDateBuffer.setValue(firstHash.getValue(), firstHash.length());
		hmacSha256(signingDateBuffer, stringToSign.getValue(), firstHash);
		TextBuffer signature = new TextBuffer();
		hexEncode(firstHash, signature);

		authorizationHeader.setValue("AWS4-HMAC-SHA256 ");
		authorizationHeader.append("Credential=");
		authorizationHeader.append(getAccessKeyId());
		authorizationHeader.append("/");
		authorizationHeader.append(scope.getValue());
		authorizationHeader.append(",");
		authorizationHeader.append("SignedHeaders=");
		authorizationHeader.append(signedHeaders.getValue());
		authorizationHeader.append(",");
		authorizationHeader.append("Signature=");
		authorizationHeader.append(signature.getValue());
		addHeader("Authorization", authorizationHeader.getValue());
	}

	protected void hmacSha256(TextBuffer key, String data, TextBuffer sig)
	{
		TextBuffer algName = new TextBuffer();
		TextBuffer dataBuffer = new TextBuffer();
		algName.setValue(key.getValue(), key.length());
		dataBuffer.setValue(data);
		sig.clear();

		querySigner.hmac(algName, dataBuffer, "SHA-256", sig, false);
	}

	protected void sha256(TextBuffer prefix, TextBuffer amzContHash)
	{
		digest(prefix, "sha-256", 1, amzContHash);
	}

	/**
	 * Encoding 0 gives raw bytes, 1 gives lowercase hex, and 2 gives the setBytesEncoded form. Any
	 * other value leaves the hash empty.
	 */
	protected void digest(TextBuffer input, String algorithm, int encoding, TextBuffer hash)
	{
		String algoName = algorithm;
		byte[] data;
		data = input.getBytes();
		byte[] hashBytes = new byte[0];
		try
		{
			hashBytes = CryptoUtils3.hash(algoName, data);
		}
		catch (Exception ex)
		{
			throw new ApiException(601, "Error when using hashing data with hash method '" + algorithm + "'.");
		}

		hash.clear();
		if (encoding == 0)
		{
			hash.setBytes(hashBytes);
		}
		else if (encoding == 1)
		{
			TextBuffer tmpHashBuffer = new TextBuffer();
			tmpHashBuffer.setBytes(hashBytes);
			hexEncode(tmpHashBuffer, hash);
		}
		else if (encoding == 2)
		{
			hash.setBytesEncoded(hashBytes, hashBytes.length);
		}
	}

	protected void hexEncode(TextBuffer bytes, TextBuffer encoded)
	{
		byte[] tmpBytes;
		tmpBytes = bytes.getBytes();
		encoded.append(ByteUtils.decode(CipherDecoder.toHex(tmpBytes, false), "US-ASCII"));
	}
	
	protected void decodeHex(TextBuffer encoded, TextBuffer bytes)
	{
		byte[] hex = encoded.getBytes();
		byte[] data = new byte[hex.length / 2];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = CipherDecoder.parseHexByte(hex, 2 * i);
		}
		bytes.setBytes(data);
	}

	protected void base64Encode(TextBuffer bytes, TextBuffer encoded )
	{
		byte[] tmpBytes;
		tmpBytes = bytes.getBytes();
		encoded.append(ByteUtils.decode(CipherDecoder.toBase64(tmpBytes), "ISO-8859-1"));
	}

	protected void appendWithSeparator(StringRecordList list, String delimiter, TextBuffer prefix)
	{
		for (int i = 0; i < list.size(); i++)
		{
			if (i > 0)
			{
				prefix.append(delimiter);
			}
			prefix.append(list.get(i));
		}
	}

	/**
	 * Joins two strings with exactly one delimiter between them, removing a duplicate at the seam.
	 * With no delimiter, it concatenates them directly.
	 */
	protected void appendWithSeparator(TextBuffer list, TextBuffer suffix, String delimiter)
	{
		int delimiterLength = delimiter == null ? 0 : lengthOf(delimiter);

		if (delimiterLength > 0)
		{
			if (list.endsWith(delimiter))
			{
				list.substring(0, list.length() - delimiterLength);
			}
			if (suffix.startsWith(delimiter))
			{
				suffix.substring(delimiterLength);
			}
			list.append(delimiter);
		}
		list.append(suffix.getValue());
	}

	/**
	 * Reuses a shared buffer, so calls to it must not overlap.
	 */
	protected String uriEncode(String str)
	{
		encodeBuffer.clear();
		appendEncoded(str, encodeBuffer);
		return encodeBuffer.getValue();
	}
	
	@Override
	protected void appendExtraHeaders(StringBuffer res)
	{
		for (int i = 0; i < headerNames.size(); i++)
		{
			res.append(headerNames.get(i));
			res.append(": ");
			res.append(headerValues.get(i));
			res.append("\r\n");
		}
	}
}
