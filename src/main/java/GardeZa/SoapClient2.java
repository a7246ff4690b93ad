/*
 * Builds SOAP request envelopes over the inherited HTTP transport, sends them, and parses the
 * response XML into name/value parameters. The public operations (invoke, buildRequest,
 * receiveResponse, parseResponse, reset) each pass a code to runOperation. runOperation lets only
 * one non-connect operation run at a time, stores any ProtocolException as the last error and
 * calls raiseError at the end. The parameters vector holds request parameters before a call and is
 * refilled from the response body by parseResult. The XmlReader holds both the parsed response and
 * the namespace declarations written into the envelope. Logging and transfer callbacks go to the
 * owner when it is a Recorder.
 */
package GardeZa;

import java.util.Vector;

public class SoapClient2 extends HttpProtocol
{
	// Fields of SOAP client.

	private int operationState = 0;
	/**
	 * 0 returns the response text escaped (raw), 1 returns it as XML, and 2 wraps it in its
	 * element tag. It also decides how attributes and values of parameters are written into the
	 * envelope.
	 */
	private int outputMode = 1;
	private String encodingStyleUri = "http://schemas.xmlsoap.org/soap/encoding/";
	private String headerContent = "";
	/**
	 * These are never null, because their setters turn null into an empty string. Both must be
	 * non-empty before buildEnvelope will run.
	 */
	private String methodName = "";
	private String methodUri = "";
	/**
	 * Recomputed as methodUri#methodName whenever either part is set and one of them is non-empty,
	 * so a later setMethodName or setMethodUri call overwrites a value given to setSoapAction.
	 */
	private String soapAction = "";
	/**
	 * 0 selects the SOAP 1.1 envelope, content type and fault paths, and 1 selects SOAP 1.2. Any
	 * other value behaves like 0.
	 */
	private int soapVersion = 0;
	/**
	 * Holds ByteBufferText entries. They are the request parameters before a call and are replaced
	 * by the response's children in parseResult.
	 */
	private Vector parameters = new Vector();

	// Extended options of SOAP client.

	private String methodPrefix = "m";
	/**
	 * Attribute name written on Envelope under the envelope prefix, for example
	 * SOAP-ENV:encodingStyle.
	 */
	private String encodingStylePrefix = "encodingStyle";
	private String methodAttributes = "";

	// The XML document that contains the response.

	private XmlReader xmlDocument = null;

    // Component that delivers logging-level events.

    private Recorder listener = null;

    /**
     * When false, invoke leaves the response unparsed until parseResponse is called.
     */
    protected boolean parseResponseFlag = true;

	public SoapClient2(Object owner, Object logger)
	{
		super(owner, logger);

        // An owner that is a Recorder receives all the log and transfer events forwarded by the
        // callback overrides.
        if (owner instanceof Recorder)
            listener = (Recorder)owner;

		setTimeout(0L);

		xmlDocument = new XmlReader(null, logger);

		try
		{
			xmlDocument.setIgnoreBadElementPrefixes(true);
			xmlDocument.setIgnoreBadAttributePrefixes(true);

            // Starts with an empty parameter list.
            setParameterCount(0);
		}
		catch (ProtocolException eErr)
		{
		}

        setDefaultHeaders(false);
	}

    @Override
    public void close(boolean bClose)
    {
        // The XML reader is released before the transport connection is closed.
        if (xmlDocument != null)
            xmlDocument.dispose();

        super.close(bClose);
    }

    public String getRequestPacket()
    {
        return StringUtil4.bytesToString(getRequestData());
    }

	@Override
	protected String config(ConfigLine optionRequest) throws ProtocolException
	{
		// Each option handled here returns its current value when the request is bare and stores a
		// new value otherwise. Stores fall through to the final empty return. XML reader options
		// go to the reader and unknown names go to the superclass.
		if (optionRequest.nameMatches("IgnoreBadAttributePrefixes") ||
			optionRequest.nameMatches("IgnoreBadElementPrefixes") ||
			optionRequest.nameMatches("CacheContent") || 
			optionRequest.nameMatches("PreserveWhitespace"))
				return xmlDocument.config(optionRequest); 

		else if (optionRequest.nameMatches("MethodNamespacePrefix"))
		{
			if (optionRequest.isBare())
				return methodPrefix;
			else
				methodPrefix = optionRequest.getRawValue();
		}

		else if (optionRequest.nameMatches("EncodingStyleNamespacePrefix"))
		{
			if (optionRequest.isBare())
				return encodingStylePrefix;
			else
				encodingStylePrefix = optionRequest.getRawValue();
		}

		else if (optionRequest.nameMatches("XSubTree") && optionRequest.isBare())
			return getXmlSubTree();

        else if (optionRequest.nameMatches("RequestPacket") && optionRequest.isBare())
            return getRequestPacket();

		else if (optionRequest.nameMatches("MethodAttributes"))
		{
			if (optionRequest.isBare())
				return methodAttributes;
			else
				methodAttributes = optionRequest.getRawValue();
		}

        else if (optionRequest.nameMatches("ParseResponse"))
        {
            if (optionRequest.isBare())
                return "" + parseResponseFlag;
            else
                parseResponseFlag = optionRequest.getBooleanValue();
        }

		else
			return super.config(optionRequest);

		return "";
	}

	/**
	 * Codes passed to doOperation: 0 connect, 1 invoke, 2 reset, 3 build request, 4 receive
	 * response, 5 parse response. runOperation dispatches on them.
	 */
	public void buildRequest() throws ProtocolException
	{
        doOperation(3);
	}

	public void parseResponse() throws ProtocolException
	{
        doOperation(5);
	}

	@Override
	public void connect() throws ProtocolException
	{
        doOperation(0);
	}

	@Override
	public void reset() throws ProtocolException
	{
        doOperation(2);
	}

	public void receiveResponse() throws ProtocolException
	{
        doOperation(4);
	}

	public void invoke() throws ProtocolException
	{
        doOperation(1);
	}

	public String getParameter(String name) throws ProtocolException
	{
		// Linear search by exact, case-sensitive name, where the first match wins. A missing name
		// throws code 174.
		for (int i = 0; i < parameters.size(); i++)
		{
			ByteBufferText param = (ByteBufferText)(parameters.elementAt(i));

			if (param.getName().equals(name))
				return param.getValue();
		}

		throw new ProtocolException(174, "The requested parameter was not found.");
	}

	public void addHeader(String headerValue, String headerName) throws ProtocolException
	{
		// Headers are stored as namespace declarations in the XML reader. The declaration takes
		// headerName first, then headerValue. buildEnvelope writes each one as an xmlns attribute,
		// and envelopePrefix uses them to pick the envelope prefix.
		xmlDocument.getNamespaces().add(new NamespaceDecl(headerName, headerValue));
	}

	public void addParameter(String name, String value) throws ProtocolException
	{
		parameters.add(new ByteBufferText(name, value));
	}

	public String getSoapAction()
	{
		return soapAction;
	}

	public void setSoapAction(String soapAction) throws ProtocolException
	{
		this.soapAction = (soapAction == null ? "" : soapAction);
	}

	public String getMethodName()
	{
		return methodName;
	}

	public void setMethodName(String methodName) throws ProtocolException
	{
		this.methodName = (methodName == null ? "" : methodName);

		// Example: URI urn:x and name Add give soapAction urn:x#Add. When both are empty,
		// soapAction is left unchanged.
		if (this.methodUri.length() > 0 || this.methodName.length() > 0)
			this.soapAction = this.methodUri + "#" + this.methodName;
	}

	public String getMethodUri()
	{
		return methodUri;
	}

	public void setMethodUri(String methodUri) throws ProtocolException
	{
		this.methodUri = (methodUri == null ? "" : methodUri);

		if (this.methodUri.length() > 0 || this.methodName.length() > 0)
			this.soapAction = this.methodUri + "#" + this.methodName;
	}

	// Getters and setters for SOAP properties.

	public int getSoapVersion()
	{
		return this.soapVersion;
	}

	// Getters and setters for XML properties.

	public String getXmlSubTree()
	{
		return xmlDocument.getSubTree();
	}

	// Getters and setters for ANY properties.

	public Vector getHeaders()
	{
		return xmlDocument.getNamespaces();
	}

	public Vector getParameters()
	{
		return parameters;
	}

	public String getFirstParameterValue()
	{
		// Returns an empty string when there are no parameters or when the first slot is a null
		// padding entry.
		if (parameters.size() == 0)
			return "";

		ByteBufferText param = (ByteBufferText)(parameters.elementAt(0));

        if (param != null)
		    return param.getValue();
        else
            return "";
	}

	public String getEncodingStyle()
	{
		return encodingStyleUri;
	}

	public void setEncodingStyle(String newVal) throws ProtocolException
	{
		encodingStyleUri = (newVal == null ? "" : newVal);
	}

	public String getHeader()
	{
		return headerContent;
	}

	public void setHeader(String newVal) throws ProtocolException
	{
		headerContent = (newVal == null ? "" : newVal);
	}

	public String getRequestText()
	{
		// Uses the transfer buffer and falls back to the request data when the buffer is empty.
		// loadResponse parses the text returned here.
		byte[] b = getTransferData();

        if (b.length == 0)
            b = getRequestData();

        return StringUtil4.bytesToString(b);
	}

	public void setRequestText(String newVal) throws ProtocolException
	{
		// Null resets the buffer to emptyData.
		setTransferData((newVal == null ? emptyData : StringUtil4.stringToBytes(newVal))  );
	}

	public int getOutputMode()
	{
		return outputMode;
	}

	public void setOutputMode(int newVal) throws ProtocolException
	{
		outputMode = newVal;
	}

	public Vector getResponseHeaders()
	{
		return xmlDocument.getResponseHeaders();
	}

	public Vector getResponseElements()
	{
        return xmlDocument.getChildren();
	}

	public String getElementName()
	{
        return xmlDocument.getElementName();
	}

	public String getElementNamespace()
	{
        return xmlDocument.getElementNamespace();
	}

	public String getElementText()
	{
        return xmlDocument.getElementText();
	}

	public String getElementNamespaceUri()
	{
        return xmlDocument.getElementNamespaceUri();
	}

	public void selectNode(String newVal) throws ProtocolException
	{
		xmlDocument.selectNode(newVal);
	}

	public String getNodeName()
	{
        return xmlDocument.getNodeName();
	}

	public String getOutputText()
	{
		String ret = "";

		// An outputMode other than 0, 1 or 2 gives an empty string.
		switch (outputMode)
		{
			case 0:  // eSoapOutputRaw

                ret = escapeXml(xmlDocument.getText(), false);

				break;

			case 1:  // eSoapOutputXml

                ret = xmlDocument.getText();

				break;

			case 2:  // eSoapOutputElement

				ret = toElementString();

				break;
		}

		return ret;
	}

	public String toElementString()
	{
        // Example: element Result with text 5 gives <Result>5</Result>, and empty text gives
        // <Result/>. The text is inserted without escaping.
        if (xmlDocument.getText().length() > 0)
			return "<" + xmlDocument.getElementName() + ">" + xmlDocument.getText() + "</" + xmlDocument.getElementName() + ">";
		else
			return "<" + xmlDocument.getElementName() + "/>";
	}

	public String getEnvelopeNamespace()
	{
		// Version 1 gives the SOAP 1.2 namespace, and 0 or any other value gives the SOAP 1.1 one.
		switch (getSoapVersion())
		{
			case 0:

				return "http://schemas.xmlsoap.org/soap/envelope/";

			case 1:  // SOAP 1.2
		    
				return "http://www.w3.org/2003/05/soap-envelope";

			default:

				return "http://schemas.xmlsoap.org/soap/envelope/";
		}
	}

	public String getContentType()
	{
		// Only SOAP 1.2 carries the action inside the content type. For 1.1 it goes into the
		// SOAPAction header written by appendCustomHeaders.
		switch (getSoapVersion())
		{
			case 0:

				return "text/xml;charset=UTF-8";

			case 1:  // SOAP 1.2

				return "application/soap+xml; action=\"" + this.soapAction + "\";charset=UTF-8";

			default:

				return "text/xml;charset=UTF-8";
		}
	}

	// Internal methods.

    @Override
    public void doOperation(int operation) throws ProtocolException
    {
        // Overrides the transport entry point so that every operation code passes through
        // runOperation's busy check. runOperation itself calls super.doOperation to reach the
        // transport.
        runOperation(operation);
    }

	/**
	 * Escapes <, > and &, and double quotes only when insertQuotes is true. Whitespace and every
	 * other character is copied unchanged. Example: a<b & "c" with insertQuotes false gives a&lt;b
	 * &amp; "c".
	 */
	private static String escapeXml(String s, boolean insertQuotes)
	{
		// Replace invalid XML characters that can occur legitimately within field values.

		StringBuffer ret = new StringBuffer();
		char ch;

		for (int i = 0; i < s.length(); i++)
		{
			ch = s.charAt(i);

			switch (ch)
			{
				case '<':

					ret.append("&lt;");

					break;

				case '>':

					ret.append("&gt;");

					break;

				case '&':

					ret.append("&amp;");

					break;

				case '"':

					if (insertQuotes)
						ret.append("&quot;");
					else
						ret.append(ch);

					break;

				case ' ':
				case '\n':
				case '\r':
				case '\t':

					ret.append(ch);

					break;

				default:

					ret.append(ch);

					break;
			}
		}

		return ret.toString();
	}

	private void runOperation(int operation) throws ProtocolException
	{
		// Handle the operation.

        if (operation == 0)  // eConnect
        {
            openConnection();
            return;
        }

		// While operationState is non-zero, a second operation fails with code 168. That error is
		// thrown before the try, so the finally does not clear the state of the operation already
		// running.
		synchronized (lock)
		{
			if (this.operationState != 0)
				throw new ProtocolException(168, "Busy performing current operation.");
			else
            {
                clearLastError();
				this.operationState = operation;
            }
		}

		try
		{
			switch (operation)
			{
				case 1:  // eInvoke

					// Invoke builds the envelope, then runs transport operation 2, which
					// receiveResponse also uses.
					buildEnvelope();

					try
					{
                        super.doOperation(2);
					}
					catch (ProtocolException eErr)
					{
						// On error 151 with an XML response content type, the response is parsed
						// first. A SOAP fault then surfaces as code 173 in place of the transport
						// error, and without a fault the original error is rethrown.
						if (eErr.getCode() == 151 && getResponseContentType().indexOf("xml") >= 0)
						{
                            setTransferData(getTransferData());
	
							parseResult();
						}

						throw eErr;  // Re-throw the original exception.
					}

                    if (parseResponseFlag)
                    {
					    parseResult();
                    }

					break;

					case 2:  // eReset

					// Reset clears the transfer buffer, the parsed XML and the parameter list,
					// then runs transport operation 4.
					setTransferData(emptyData);

					xmlDocument.reset();

					setParameterCount(0);

                    super.doOperation(4);

					break;

				case 3:  // eBuildRequest

					buildEnvelope();

					break;

				case 4:  // eReceiveResponse

					try
					{
                        super.doOperation(2);
					}
					catch (ProtocolException eErr)
					{
						if (eErr.getCode() == 151 && getResponseContentType().indexOf("xml") >= 0)
						{
                            setTransferData(getTransferData());
	
							parseResult();
						}

						throw eErr;  // Re-throw the original exception.
					}

					// The received data is kept after receive; it is not parsed here.
                    setTransferData(getTransferData());

					break;

				case 5:  // eParseResponse

					parseResult();

					break;
			}
		}
 		catch (ProtocolException eErr)
		{
			// Any ProtocolException clears the transfer buffer and is stored as the last error
			// instead of being thrown from here.
			setTransferData(emptyData);

			setLastError((Exception) eErr);
		}
		finally
		{
			synchronized (lock)
			{
				// The state is cleared before raiseError is called, so the next operation can
				// start even if raiseError throws. lastError was cleared when this operation
				// began, so only this operation's error is raised.
				this.operationState = 0;

                if (lastError != null)
                {
                    // Error 201 also drops the connection.
                    if (lastError.getCode() == 201)
                        dropConnection();

                    raiseError();
                }
			}
		}
	}

	@Override
	protected void appendCustomHeaders(StringBuffer productTypeBuffer)
	{
        // SOAP 1.1 sends the action as a SOAPAction HTTP header, while 1.2 sends it in the content
        // type.
        if (getSoapVersion() == 0)
		    productTypeBuffer.append("SOAPAction: " + this.soapAction + "\r\n");
	}

	private String envelopePrefix()
	{
		// Uses the prefix of the first header declaration whose URI matches the envelope
		// namespace, ignoring case, and otherwise falls back to SOAP-ENV.
		String uri = getEnvelopeNamespace();
		int i;

		for (i = 0; i < getHeaders().size(); i++)
		{
			NamespaceDecl namespaceDecl = (NamespaceDecl)(getHeaders().get(i));

			if (uri.equalsIgnoreCase(namespaceDecl.getUri()))
				return namespaceDecl.getPrefix();
		}

		return "SOAP-ENV";
	}

	/**
	 * Writes the whole request as UTF-8 XML into the transfer buffer. The Envelope carries the
	 * namespace, encoding style and header declarations, followed by an optional Header and a Body
	 * that holds the method element with one child per parameter. Example with the default
	 * prefixes and method Add in urn:x: <SOAP-ENV:Body><m:Add
	 * xmlns:m="urn:x">...</m:Add></SOAP-ENV:Body>.
	 */
	protected void buildEnvelope() throws ProtocolException
	{
		if (this.methodName.length() == 0)
			throw new ProtocolException(171, "No method name. Please specify a valid MethodName.");

		if (this.methodUri.length() == 0)
			throw new ProtocolException(172, "No method URI. Please specify a valid MethodURI.");

		// A content type already set on the request is kept. Only an empty one is filled from
		// getContentType.
		if (StringUtil4.isEmpty(getRequestContentType()))
        {
            setRequestContentType(getContentType());
        }

		String prefix = envelopePrefix();
		String uri = getEnvelopeNamespace();

        ByteArrayBuilder envelopeBytes = new ByteArrayBuilder();
        envelopeBytes.setEncoding("UTF8");

        envelopeBytes.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        envelopeBytes.append("<" + prefix + ":Envelope xmlns:" + prefix + "=\"" + uri + "\"");

		if (this.encodingStyleUri.length() > 0)
		{
            envelopeBytes.append(" " + prefix + ":" + this.encodingStylePrefix + "=\"" + this.encodingStyleUri + "\"");
        }

		for (int i = 0; i < xmlDocument.getNamespaceCount(); i++)
		{
			NamespaceDecl namespaceDecl = xmlDocument.getNamespace(i);
			// Declarations for the envelope URI are skipped because the Envelope tag already
			// declares it.
			if (!(namespaceDecl.matchesUri(uri)))
                envelopeBytes.append(" xmlns:" + namespaceDecl.getPrefix() + "=\"" + namespaceDecl.getUri() + "\"");
		}
        envelopeBytes.append(">");

		// headerContent is written verbatim, without escaping.
		if (headerContent.length() > 0)
        envelopeBytes.append("<" + prefix + ":Header>" + headerContent + "</" + prefix + ":Header>");

        envelopeBytes.append("<" + prefix + ":Body>");
		envelopeBytes.append("<");

		if (methodPrefix.length() > 0)
            envelopeBytes.append(methodPrefix + ":");

        envelopeBytes.append(methodName);

		if (methodUri.length() > 0)
		{
            envelopeBytes.append(" xmlns");

			if (methodPrefix.length() > 0)
                envelopeBytes.append(":" + methodPrefix);

            envelopeBytes.append("=\"" + methodUri + "\"");
		}

		// methodAttributes is appended as it is, with a space added when it lacks a leading one.
		if (methodAttributes != null && methodAttributes.length() > 0)
		{
			if (!methodAttributes.startsWith(" "))
                envelopeBytes.append(" ");

            envelopeBytes.append(methodAttributes);
		}

        envelopeBytes.append(">");

		for (int i = 0; i < parameters.size(); i++)
		{
			ByteBufferText param = (ByteBufferText)(parameters.elementAt(i));

            // Null entries, such as padding from setParameterCount, produce no element.
            if (param != null)
            {
                String paramName = param.getName();

                if (paramName == null)
				    paramName = "";

                String attrString = param.getAttributes();

                if (attrString == null)
                    attrString = "";
                else
                if (attrString.length() > 0)
                {
                    // Parameter attributes are escaped only in XML mode (1).
                    if (outputMode == 1) // eSoapOutputXml
                        attrString = escapeXml(attrString, false);

                    attrString = " " + attrString;
                }

                envelopeBytes.append("<" + paramName + attrString + ">");

                int paramLen = param.getLength();

                // An empty value gives an empty element. Raw mode (0) escapes the value text, and
                // the other modes copy it unescaped in chunks.
                if (paramLen == 0)
                    envelopeBytes.append("");
                else
                if (outputMode == 0) // eSoapOutputRaw
                    envelopeBytes.append(escapeXml(param.getValue(), false));
                else
                {
                    // Copy the value in chunks of at most 64 KB.
                    int chunkSize = 0x10000;
                    int offset = 0;

                    while (paramLen > 0)
                    {
                        // Example: a length of 150,000 is copied as 65,536 + 65,536 + 18,928, with
                        // the last chunk shrunk to what remains.
                        if (paramLen <= chunkSize)
                            chunkSize = paramLen;

			            envelopeBytes.append(param.getChunk(offset, chunkSize));

                        paramLen -= chunkSize;
                        offset += chunkSize;
                    }
                }

                envelopeBytes.append("</" + paramName + ">");
            }
        }

		if (this.methodPrefix.length() > 0)
            envelopeBytes.append("</" + methodPrefix + ":");
		else
            envelopeBytes.append("</");

        envelopeBytes.append(methodName + ">");
        envelopeBytes.append("</" + prefix + ":Body>");
		envelopeBytes.append("</" + prefix + ":Envelope>");

        byte[] envelopeData = envelopeBytes.toBytes();
        setTransferData(envelopeData);
	}

	protected void loadResponse() throws ProtocolException
	{
        // Reads the response from the text returned by getRequestText.
        xmlDocument.load(getRequestText(), false);
	}

	protected void parseResult() throws ProtocolException
	{
		loadResponse();

		// A Fault element selects the fault node and throws code 173, leaving the parameter list
		// as it was. getFaultCode, getFaultString and getFaultActor read the details afterwards.
		if (xmlDocument.exists("/Envelope/Body/Fault"))
		{
            xmlDocument.selectNode("/Envelope/Body/Fault");

			throw new ProtocolException(173, "SOAP Fault. See the FaultCode or FaultString property for details.");
		}

        // Clearing here means the request parameters are replaced by the response values.
        setParameterCount(0);  // Reset the parameters list.

        if (xmlDocument.hasNode("/Envelope/Body/[1]"))
        {
            // Each child of the first body element becomes a parameter.

            xmlDocument.selectNode("/Envelope/Body/[1]");

            int arraySize = xmlDocument.getChildren().size();

            // Child positions are 1-based, and the loop stops early at the first missing position.
            for (int i = 1; i <= arraySize; i++)
            {
                if (!xmlDocument.hasNode("/Envelope/Body/[1]/[" + i + "]"))
                    break;

                xmlDocument.selectNode("/Envelope/Body/[1]/[" + i + "]");

                StringBuffer attrBuf = new StringBuffer();
                boolean firstAttr = true;

                // Attributes are rebuilt as space-separated local-name="value" pairs, which drops
                // prefixes and leaves values unescaped. Example: two attributes give a="1" b="2".
                for (int j = 0; j < xmlDocument.attributes.size(); j++)
                {
                    XmlAttribute2 xmlAttr = (XmlAttribute2)xmlDocument.attributes.elementAt(j);

                    if (!firstAttr)
                        attrBuf.append(' ');

                    attrBuf
                      .append(xmlAttr.getLocalName())
                      .append("=\"")
                      .append(xmlAttr.getValue())
                      .append("\"");

                    firstAttr = false;
                }

                parameters.add(new ByteBufferText(xmlDocument.getElementName(), xmlDocument.getText(), attrBuf.toString()));
            }
        }
	}

	public String getFaultCode()
	{
		String ret = "";

		// SOAP 1.2 joins Code/Value and, if present, Subcode/Value with a space, so env:Sender
		// plus m:Bad gives "env:Sender m:Bad". SOAP 1.1 and other versions read faultcode. Each
		// fault getter leaves the reader's selected node on the last element it read.
		switch (getSoapVersion())
		{
			case 0:

				if (xmlDocument.exists("/Envelope/Body/Fault/faultcode"))
				{
                    xmlDocument.selectNode("/Envelope/Body/Fault/faultcode");
                    ret = xmlDocument.getText();
				}

				break;

			case 1:  // SOAP 1.2

				if (xmlDocument.exists("/Envelope/Body/Fault/Code/Value"))
				{
                    xmlDocument.selectNode("/Envelope/Body/Fault/Code/Value");
                    ret = xmlDocument.getText();

					if (xmlDocument.exists("../Subcode/Value"))
					{
                        xmlDocument.selectNode("../Subcode/Value");
                        ret += " " + xmlDocument.getText();
					}
				}

				break;

			default:

				if (xmlDocument.exists("/Envelope/Body/Fault/faultcode"))
				{
                    xmlDocument.selectNode("/Envelope/Body/Fault/faultcode");
                    ret = xmlDocument.getText();
				}

				break;
		}

		return ret;
	}

	public String getFaultString()
	{
		String ret = "";

		// SOAP 1.2 reads Reason/Text and the other versions read faultstring. The result is empty
		// when the element is absent.
		switch (getSoapVersion())
		{
			case 0:

				if (xmlDocument.exists("/Envelope/Body/Fault/faultstring"))
				{
                    xmlDocument.selectNode("/Envelope/Body/Fault/faultstring");
                    ret = xmlDocument.getText();
				}

				break;

			case 1:  // SOAP 1.2

				if (xmlDocument.exists("/Envelope/Body/Fault/Reason/Text"))
				{
                    xmlDocument.selectNode("/Envelope/Body/Fault/Reason/Text");
                    ret = xmlDocument.getText();
				}

				break;

			default:

				if (xmlDocument.exists("/Envelope/Body/Fault/faultstring"))
				{
                    xmlDocument.selectNode("/Envelope/Body/Fault/faultstring");
                    ret = xmlDocument.getText();
				}

				break;
		}

		return ret;
	}

	public String getFaultActor()
	{
		String ret = "";

		// SOAP 1.2 reads Role and the other versions read faultactor. The result is empty when the
		// element is absent.
		switch (getSoapVersion())
		{
			case 0:

				if (xmlDocument.exists("/Envelope/Body/Fault/faultactor"))
				{
                    xmlDocument.selectNode("/Envelope/Body/Fault/faultactor");
                    ret = xmlDocument.getText();
				}

				break;

			case 1:  // SOAP 1.2

				if (xmlDocument.exists("/Envelope/Body/Fault/Role"))
				{
                    xmlDocument.selectNode("/Envelope/Body/Fault/Role");
                    ret = xmlDocument.getText();
				}

				break;

			default:

				if (xmlDocument.exists("/Envelope/Body/Fault/faultactor"))
				{
                    xmlDocument.selectNode("/Envelope/Body/Fault/faultactor");
                    ret = xmlDocument.getText();
				}

				break;
		}

		return ret;
	}

    @Override
    public void reportCode(int code, String message)
    {
        // The callbacks below forward to the Recorder owner when there is one and otherwise do
        // nothing. fireError is the only one that also calls the superclass.
        if (listener != null)
            listener.reportCode(code, message);
    }

    @Override
    public void logData(String dir, int bytes, String hex, String text)
    {
        // Only the direction, size and hex arguments are forwarded, not the text.
        if (listener != null)
            listener.logData(dir, bytes, hex);
    }

    @Override
    public void flush(String category, boolean bFlush[])
    {
        if (listener != null)
            listener.flush(category, bFlush);
    }

    @Override
    public void fireError(int code, String message)
    {
        super.fireError(code, message);

        if (listener != null)
            listener.fireError(code, message);
    }

    @Override
    public void logInfo(String category, String description)
    {
        if (listener != null)
            listener.logInfo(category, description);
    }

    @Override
    public void logPropertyChange(String dir, String operation, String propPath, String oldValue, String newValue, boolean bIsResponse)
    {
        if (listener != null)
            listener.logPropertyChange(dir, operation, propPath, oldValue, newValue, bIsResponse);
    }

    @Override
    public void onTransferStart(int length)
    {
        // Start events are forwarded only for length 1, and transfer and end events only for
        // direction 1.
        if ((length == 1) && (listener != null))
            listener.onTransferStart(length);
    }

    @Override
    public void onTransfer(int dir, long length, byte[] buf)
    {
        if ((dir == 1) && (listener != null))
        {
            // The forwarded bytes come from buffers[dir], not from the buf argument.
            listener.onTransfer(dir, length, buffers[dir].getBytes(length));
        }
    }

    @Override
    public void onTransferEnd(int dir)
    {
        if ((dir == 1) && (listener != null))
            listener.onTransferEnd(dir);
    }

    @Override
    public void onDataReceived(int size, String preview)
    {
        if (listener != null)
            listener.onDataReceived(size, preview);
    }

    @Override
    public void logMessage(int type, String message, String name)
    {
        if (listener != null)
            listener.logMessage(type, message, name);
    }

    // XmlReader explorer methods.

    public String getXmlValue(String pattern)
    {
        return xmlDocument.getValue(pattern);
    }

    public boolean hasAttribute(String pattern)
    {
        return xmlDocument.hasAttribute(pattern);
    }

    public boolean hasNode(String pattern)
    {
        return xmlDocument.hasNode(pattern);
    }

	private void setParameterCount(int count) throws ProtocolException
	{
        if (count < 0)
            throw new ProtocolException(202, "SOAPParamCount must be greater than or equal to 0.");

		// Vector.setSize truncates the list, or pads it with nulls when it grows. A negative count
		// is rejected first with code 202.
		parameters.setSize(count);
	}

}
