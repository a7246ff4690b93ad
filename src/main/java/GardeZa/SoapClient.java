package GardeZa;

import java.util.Vector;

/**
 * Builds a SOAP envelope from the method and its parameters, posts it and
 * parses the response into response parameters or a SOAP fault.
 */
public class SoapClient extends HttpConnection {
  private int operation  = 0;      // The current operation.
  private int resultMode = 1;      // How parameter values are written and read
  private String encodingStyleUri        // Initially this is the namespace for
                 = "http://schemas.xmlsoap.org/soap/encoding/"; // soap/encoding
  private String header                  = "";   // The header XML
  private String methodName              = "";   // The method name
  private String methodUri               = "";   // The method URI
  private String soapAction              = "";   // The SOAPAction header
  private int soapVersion                = 0;    // The SOAP Version (0 = 1.1, 1 = 1.2)
  private Vector parameters              = new Vector();     // ByteBufferTexts
  private String methodNamespacePrefix        // The namespace prefix for the
                 = "m";        // method element
  private String encodingStyleNamespacePrefix // The name of the envelope
                 = "encodingStyle";    // attribute holding the encoding style
  private String methodAttributes = "";   // Extra attributes of the method element
  private XmlDocument2   xpath     = null;// The parser object
  private SoapListener listener11 = null;// SoapListener event handlers
  protected boolean parseResponse = true;// Parse the response after posting

  /**
   * Registers the agent as the event listener only when it implements SoapListener; otherwise the
   * events below are dropped.
   */
  public SoapClient(Object agent, Object memOwner) {
    super(agent, memOwner);
    if (agent instanceof SoapListener) {
      listener11 = (SoapListener) agent;
    }
    setTransferredDataLimit(0L);
    // The parser is namespace-aware and builds a tree, so the XPaths below can use local names
    // like /Envelope/Body whatever prefix the server chose.
    xpath  = new XmlDocument2(null, memOwner); // no default named configuration
    try {
      xpath.setNamespaceAware(true); // Always namespace-aware
      xpath.setBuildTree(true);
      // Starts with an empty parameter list; a count of 0 can never trip the negative check, so
      // the empty catch only guards the declared exception.
      setParameterCount(0);
    } catch (BerException e) {       // ignored
    }
    setAuthenticateAfterHeader(false);
  }

  @Override
  public void close(boolean bClean) {
    if (this.xpath != null) {
      this.xpath.free();
    }
    super.close(bClean);
  }

  /**
   * @return the SOAP request that is posted, as text.
   */
  public String sendConnectRequest() {
    return ByteUtils.decode(getPostData());
  }

  /**
   * Gets or sets a configuration property. Settings of the parser are passed
   * on to it; unknown properties go to the superclass.
   * @param nb the property to get (bare) or set.
   * @throws BerException if the property cannot be handled.
   * @return the value when getting, otherwise an empty string.
   */
  @Override
  protected String getOrSetProperty(ConfigEntry nb) throws BerException {
    // These parser settings are passed straight to the parser, so they take effect on the next
    // parse.
    if (nb.matchesKey("IgnoreBadAttributePrefixes")
        || nb.matchesKey("IgnoreBadElementPrefixes")
        || nb.matchesKey("CacheContent") || nb.matchesKey("PreserveWhitespace")) {
      return xpath.getOrSetProperty(nb);
    }
    if (nb.matchesKey("MethodNamespacePrefix")) {
      if (nb.isBare()) {
        return methodNamespacePrefix;
      }
      methodNamespacePrefix = nb.getValueText();
    } else if (nb.matchesKey("EncodingStyleNamespacePrefix")) {
      if (nb.isBare()) {
        return encodingStyleNamespacePrefix;
      }
      encodingStyleNamespacePrefix = nb.getValueText();
    } else if (nb.matchesKey("XSubTree") && nb.isBare()) {
      return sendNtlmConnect();
    } else if (nb.matchesKey("RequestPacket") && nb.isBare()) {
      return sendConnectRequest();
    } else if (nb.matchesKey("MethodAttributes")) {
      if (nb.isBare()) {
        return methodAttributes;
      }
      methodAttributes = nb.getValueText();
    } else if (nb.matchesKey("ParseResponse")) {
      if (nb.isBare()) {
        return "" + parseResponse;
      }
      // When false, a successful post leaves the response unparsed until operation 5 runs.
      parseResponse = nb.getBoolean();
    } else {
      return super.getOrSetProperty(nb);
    }
    return "";
  }

  /**
   * Interrupts the current operation.
   * @throws BerException if an error occurs.
   */
  @Override
  public void interrupt() throws BerException {
    performAction(0);
  }

  /**
   * Clears the post data, the parser and the parameters.
   * @throws BerException if an error occurs.
   */
  @Override
  public void reset() throws BerException {
    performAction(2);
  }

  /**
   * Builds and posts the SOAP request and, if enabled, parses the response.
   * @throws BerException if an error occurs.
   */
  public void invoke() throws BerException {
    performAction(1);
  }

  /**
   * Adds a SOAP parameter.
   * @param name the parameter name.
   * @param value the parameter value.
   * @throws BerException if an error occurs.
   */
  public void maskHeaders(String name, String value) throws BerException {
    parameters.add(new ByteBufferText(name, value));
  }

  /**
   * Sets the value of the SOAPAction header.
   * @throws BerException if an error occurs.
   */
  public void setSoapAction(String s) throws BerException {
    this.soapAction = (s == null ? "" : s);
  }

  /**
   * Sets the method name; the SOAPAction becomes methodUri#methodName.
   * @throws BerException if an error occurs.
   */
  public void configureProxy(String s) throws BerException {
    // An empty name and an empty URI leave the SOAPAction as it was; otherwise it becomes
    // "uri#name", e.g. "urn:x#Add", even if one half is empty ("#Add").
    this.methodName = (s == null ? "" : s);
    if (methodUri.length() > 0 || methodName.length() > 0) {
      this.soapAction = methodUri + "#" + methodName;
    }
  }

  /**
   * Sets the method URI; the SOAPAction becomes methodUri#methodName.
   * @throws BerException if an error occurs.
   */
  public void findProxyServer(String s) throws BerException {
    // Same rule as configureProxy: a set URI or a set method name rebuilds the SOAPAction.
    this.methodUri = (s == null ? "" : s);
    if (methodUri.length() > 0 || methodName.length() > 0) {
      this.soapAction = methodUri + "#" + methodName;
    }
  }

  /**
   * @return the SOAP version: 0 for 1.1, 1 for 1.2.
   */
  public int getSoapVersion() {
    return this.soapVersion;
  }

  public String sendNtlmConnect() {
    return xpath.getNodeText();
  }

  public Vector sendHttpConnect() {
    return xpath.getNamespaces();
  }

  /**
   * Sets the number of SOAP parameters.
   * @throws BerException if the count is negative.
   */
  private void setParameterCount(int count) throws BerException {
    if (count < 0) {
      throw new BerException(202
          , "SOAPParamCount must be greater than or equal to 0.");
    }
    // Vector.setSize pads with nulls or truncates; the null slots are skipped when the envelope is
    // written.
    parameters.setSize(count);
  }

  /**
   * @return the received data as text, or the request if nothing was received.
   */
  public String sendSocks4Connect() {
    byte[] bytes = getTransferredData();
    // Falls back to the post data, which holds the request until a post succeeds and a failed XML
    // reply after an error.
    return ByteUtils.decode((bytes.length != 0 ? bytes : getPostData()));
  }

  public void checkJdk(int mode) throws BerException {
    resultMode = mode;
  }

  public int sendSocks4aConnect() {
    return xpath.getNodeLevel();
  }

  public void selectNode(String s) throws BerException {
    xpath.assertXPath(s);
  }

  /**
   * @return the value of the current node in the form chosen by resultMode.
   */
  public String sendSocks5Greeting() {
    String s = "";
    // 0 escapes &, < and > in the node text, 1 returns it raw, 2 wraps it in its element; any
    // other mode gives "".
    switch (resultMode) {
      case 0:
        // Escaped text
        s = escapeXml(xpath.getNodeInnerText(), false);
        break;
      case 1:
        // Text as it is
        s = xpath.getNodeInnerText();
        break;
      case 2:
        // The whole element
        s = sendSocks5Auth();
        break;
      default:
    }
    return s;
  }

  public String lookupValue(String name) {
    return xpath.getAttributeValueByName(name);
  }

  /**
   * @return the current node written as an element.
   */
  public String sendSocks5Auth() {
    // An empty node is written as a self-closing tag, e.g. "<x/>", not "<x></x>".
    if (xpath.getNodeInnerText().length() > 0) {
      return "<" + xpath.getNodeName() + ">" + xpath.getNodeInnerText()
          + "</" + xpath.getNodeName() + ">";
    }
    return "<" + xpath.getNodeName() + "/>";
  }

  /**
   * @return the envelope namespace URI for the SOAP version.
   */
  public String sendSocks5Begin() {
    switch (this.getSoapVersion()) {
      case 1:
        return "http://www.w3.org/2003/05/soap-envelope";
      default:
        return "http://schemas.xmlsoap.org/soap/envelope/";
    }
  }

  /**
   * @return the content type for the SOAP version.
   */
  public String sendSocks5Connect() {
    switch (this.getSoapVersion()) {
      case 1:
        // SOAP 1.2 carries the action in the content type; SOAP 1.1 sends it as the SOAPAction
        // header instead.
        return "application/soap+xml; action=\"" + this.soapAction + "\";charset=UTF-8";
      default:
        return "text/xml;charset=UTF-8";
    }
  }

  @Override
  public void performAction(int eOperation) throws BerException {
    dispatch(eOperation);
  }

  private static String escapeXml(String strVal, boolean forAttribute) {
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < strVal.length(); i++) {
      char ch = strVal.charAt(i);
      switch (ch) {
        // Whitespace characters pass through unchanged; every character not listed is copied as
        // is.
        case 0x20:
        case 0x09:
        case 0x0D:
        case 0x0A:
          result.append(ch);
          break;
        // chars that need escape
        case '&':
          result.append("&amp;");
          break;
        case '<':
          result.append("&lt;");
          break;
        case '>':
          result.append("&gt;");
          break;
        case '"':
          // quotes are only escaped in attributes
          if (forAttribute) {
            result.append("&quot;");
          } else {
            result.append(ch);
          }
          break;
        default:
          result.append(ch);
      }
    }
    return result.toString();
  }

  /**
   * Runs an operation: 0 interrupts, 1 builds, posts and parses, 2 resets,
   * 3 only builds the request, 4 only posts, 5 only parses the response.
   */
  private void dispatch(int eOperation) throws BerException {
    // Interrupt runs without the busy check so it can stop an operation already running on another
    // thread.
    if (eOperation == 0) {
      super.interrupt();
      return;
    }
    synchronized (lock) {
      // Only one operation runs at a time; a second call throws code 168 instead of waiting.
      if (operation != 0) {
        throw new BerException(168
            , "Busy performing current operation.");
      }
      setLastError(null);
      operation = eOperation;
    }
    try {
      switch (eOperation) {
        case 1:
          sendSocks5BindHost();
          try {
            super.performAction(2);
          } catch (ApiException ex) {
            // an XML reply to a failed request may still hold a SOAP fault
            if (ex.getCode() == 151
                && getReturnedContentType().indexOf("xml") >= 0) {
              setPostData(getTransferredData());
              onProxyConnected();
            }
            throw ex;
          }
          if (parseResponse) { // Parse the response
            onProxyConnected();
          }
          break;
        case 2:
          // Reset order: post data, parser state, then the parameters, before the superclass
          // resets its own state.
          setPostData(emptyBytes);
          xpath.resetParser();
          setParameterCount(0);
          super.performAction(4);
          break;
        case 3:
          sendSocks5BindHost();
          break;
        case 4:
          try {
            super.performAction(2);
          } catch (ApiException ex) {
            if (ex.getCode() == 151
                && getReturnedContentType().indexOf("xml") >= 0) {
              setPostData(getTransferredData());
              onProxyConnected();
            }
            throw ex;
          }
          // The post data is cleared after a plain post, so sendSocks4Connect then returns only
          // the received data.
          setPostData(emptyBytes);
          break;
        case 5:
          onProxyConnected();
          break;
        default:
          break;
      }
    } catch (RuntimeException exception) {
      // Any failure also drops the built request so a stale envelope is not reposted.
      setPostData(emptyBytes);
      setLastError(exception);
    } finally {
      synchronized (lock) {
        // The busy flag is always cleared, even on failure; error 201 also closes the connection
        // before it is thrown to the caller.
        operation = 0;
        if (lastError != null) {
          if (lastError.getCode() == 201) {
            closeQuietly();
          }
          throwLastError();
        }
      }
    }
  }

  /**
   * Adds the SOAPAction header; only done for SOAP 1.1.
   * @param headers the request headers.
   */
  @Override
  protected void appendExtraHeaders(StringBuffer headers) {
    if (this.getSoapVersion() == 0) {
      headers.append("SOAPAction: " + this.soapAction + "\r\n");
    }
  }

  /**
   * @return the prefix declared for the envelope namespace (compared case
   *         insensitively), or "SOAP-ENV".
   */
  private String getEnvelopePrefix() {
    String uri = this.sendSocks5Begin();
    // Takes the first prefix bound to the envelope URI among the parser's namespaces, so a reply's
    // prefix is reused in the next request.
    for (int i = 0; i < this.sendHttpConnect().size(); i++) {
      XmlNamespace occ = (XmlNamespace) this.sendHttpConnect().get(i);
      if (uri.equalsIgnoreCase(occ.getUri())) {
        return occ.getPrefix();
      }
    }
    return "SOAP-ENV";
  }

  /**
   * Builds the SOAP document and sets it as the post data.
   * @throws BerException if the method name or URI is missing.
   */
  protected void sendSocks5BindHost() throws BerException {

    // Both the method name and URI are required; an empty one throws 171 or 172 before anything is
    // built.
    if (methodName.length() == 0) {
      throw new BerException(171
          , "No method name. Please specify a valid MethodName.");
    }

    if (methodUri.length() == 0) {
      throw new BerException(172
          , "No method URI. Please specify a valid MethodURI.");
    }

    // A content type set by the caller is kept; only an empty one gets the version default.
    if (ByteUtils.isEmpty(getContentType())) {
      setContentType(sendSocks5Connect());
    }
    ByteBufferText param;

    String prefix = getEnvelopePrefix();
    String uri = sendSocks5Begin();

    ByteArrayBuilder outBuffer = new ByteArrayBuilder();
    outBuffer.setCharset("UTF8");

    outBuffer.appendText2("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

    // Envelope tag with namespaces.
    outBuffer.appendText2("<"
                + prefix
                + ":"
                + "Envelope"
                + " xmlns:"
                + prefix
                + "="
                + "\""
                + uri
                + "\"");
    // The encodingStyle attribute, if a URI is set
    if (this.encodingStyleUri.length() > 0) {
      outBuffer.appendText2(" "
                  + prefix
                  + ":"
                  + this.encodingStyleNamespacePrefix
                  + "="
                  + "\""
                  + this.encodingStyleUri
                  + "\"");
    }

    // The other namespaces known to the parser
    for (int i = 0; i < xpath.namespaceCount(); i++) {
      XmlNamespace ns = xpath.getNamespace(i);
      // The envelope namespace was declared above, so it is skipped here to avoid declaring it
      // twice.
      if (!ns.matchesUri(uri)) {
        outBuffer.appendText2(" " + "xmlns:"
                    + ns.getPrefix()
                    + "="
                    + "\""
                    + ns.getUri()
                    + "\"");
      }
    }
    outBuffer.appendText2(">");

    // Tag the header, if present.
    if (this.header.length() > 0) {
      outBuffer.appendText2("<" + prefix + ":" + "Header>"
                  + this.header + "</" + prefix + ":" + "Header>");
    }

    // Start the body tag and the method element, like &lt;m:MethodName
    outBuffer.appendText2("<" + prefix + ":" + "Body>" + "<");
    if (methodNamespacePrefix.length() > 0) { // m:
      outBuffer.appendText2(this.methodNamespacePrefix + ":");
    }
    outBuffer.appendText2(this.methodName);
    // With prefix "m" and URI "urn:x" this writes <m:Add xmlns:m="urn:x">; with an empty prefix it
    // writes xmlns="urn:x".
    if (methodUri.length() > 0) {
      // xmlns="methodUri", or xmlns:m="methodUri" with a prefix
      outBuffer.appendText2(" xmlns");
      if (methodNamespacePrefix.length() > 0) {
        outBuffer.appendText2(":" + this.methodNamespacePrefix);
      }
      outBuffer.appendText2("=" + "\"" + methodUri + "\"");
    }

    // Additional attributes, separated by a space if they have none.
    if ((methodAttributes != null) && (methodAttributes.length() > 0)) {
      // A space is added only when the caller's attribute text has no leading space.
      if (!methodAttributes.startsWith(" ")) {
        outBuffer.appendText2(" ");
      }
      outBuffer.appendText2(methodAttributes);
    }
    outBuffer.appendText2(">");

    // Write the parameters as, for example:
    //  &lt;ParamName1>FooStuff&lt;/ParamName1>
    String tmpText;

    for (int i = 0; i < parameters.size(); i++) {
      param = (ByteBufferText) parameters.elementAt(i);
      // Null slots left by setParameterCount are skipped and write nothing.
      if (param != null) {
        tmpText = param.getName();
        String strName = (tmpText == null ? "" : tmpText);

        tmpText = param.getAttributes();
        String strParam = (tmpText == null ? "" : tmpText);

        // Attributes follow the name after a space.
        if (strParam.length() > 0) {
          // Parameter attributes are escaped, keeping their quotes, only in mode 1; other modes
          // write them as given.
          if (resultMode == 1) {
            strParam = escapeXml(strParam, false);
          }
          strParam = " " + strParam;
        }

        outBuffer.appendText2("<" + strName + strParam + ">");

        // Write large data in blocks of 64 KB.
        int lenBytes = param.getLength();
        if (lenBytes == 0) {
          outBuffer.appendText2("");
        } else if (resultMode == 0) {
          outBuffer.appendText2(escapeXml(param.getValue(), false));
        } else {
          int index = 0;
          while (lenBytes > 0) {
            // E.g. 150000 bytes are copied as 65536, 65536 and 18928.
            int readLen = (lenBytes > 65536 ? 65536 : lenBytes);
            outBuffer.appendText2(param.getChunk(index, readLen));
            lenBytes -= readLen;
            index += readLen;
          }
        }

        outBuffer.appendText2("</" + strName + ">");
      }
    }

    // Close up the operation.
    if (methodNamespacePrefix.length() > 0) {
      outBuffer.appendText2("</" + methodNamespacePrefix + ":");
    } else {
      outBuffer.appendText2("</");
    }

    outBuffer.appendText2(this.methodName + ">" + "</" + prefix + ":" + "Body>");
    outBuffer.appendText2("</" + prefix + ":" + "Envelope" + ">");

    setPostData(outBuffer.toBytes());
  }

  /**
   * Parses the received data.
   * @throws BerException if the data cannot be parsed.
   */
  protected void parseSoapResponse() throws BerException {
    xpath.parse(sendSocks4Connect(), false);
  }

  /**
   * Parses the SOAP response and reads the children of the method element
   * into the parameters.
   * @throws BerException if the response holds a SOAP fault.
   */
  protected void onProxyConnected() throws BerException {
    parseSoapResponse();

    String match = "/Envelope/Body/Fault";
    // A fault throws code 173 with the parser left on the Fault node; the fault getters read it
    // from there.
    if (xpath.matchesXPath(match)) {
      xpath.assertXPath(match);
      throw new BerException(173
          , "SOAP Fault. See the FaultCode or FaultString property for details.");
    }

    // Parameters are cleared only when there is no fault, so a faulted call keeps the request
    // parameters.
    setParameterCount(0);

    // Drill down to the Body.
    if (!xpath.xpathSelects("/Envelope/Body/[1]")) {
      return;
    }

    int count = xpath.getChildren().size();
    String strTmp = "/Envelope/Body/[1]/";
    // Each child of the method element becomes one parameter, in document order; XPath indexes
    // start at 1.
    for (int i = 1; i <= count && xpath.xpathSelects(strTmp + "[" + i + "]"); i++) {
      // Attributes as name="value" separated by spaces
      StringBuffer strAtts = new StringBuffer();
      boolean isFirst = true;
      for (int j = 0; j < xpath.attributes.size(); j++) {
        XmlAttribute nbatt = (XmlAttribute) xpath.attributes.elementAt(j);
        if (!isFirst) {
          strAtts.append(' ');
        }
        strAtts.append(nbatt.getName())
            .append("=\"")
            .append(nbatt.getValue())
            .append("\"");
        isFirst = false;
      }

      parameters.add(new ByteBufferText(xpath.getNodeName()
                                     , xpath.getNodeInnerText()
                                     , strAtts.toString()));
    }
  }

  /**
   * Returns the fault code of the SOAP response.
   */
  public String finishConnect() {
    String faultCode = "";
    String match;

    switch (this.getSoapVersion()) {
      case 1:
        match = "/Envelope/Body/Fault/Code/Value";
        if (xpath.matchesXPath(match)) {
          xpath.assertXPath(match);
          faultCode = xpath.getNodeInnerText();
          // SOAP 1.2 may add a subcode
          match = "../Subcode/Value";
          if (xpath.matchesXPath(match)) {
            xpath.assertXPath(match);
            faultCode += " " + xpath.getNodeInnerText();
          }
        }
        break;
      default:
        match = "/Envelope/Body/Fault/faultcode";
        if (xpath.matchesXPath(match)) {
          xpath.assertXPath(match);
          faultCode = xpath.getNodeInnerText();
        }
        break;
    }
    return faultCode;
  }

  /**
   * Returns the fault string of the SOAP response.
   */
  public String notifyConnected() {
    String faultStr = "";
    String match;
    switch (this.getSoapVersion()) {
      case 1:
        match = "/Envelope/Body/Fault/Reason/Text";
        if (xpath.matchesXPath(match)) {
          xpath.assertXPath(match);
          faultStr = xpath.getNodeInnerText();
        }
        break;
      default:
        match = "/Envelope/Body/Fault/faultstring";
        if (xpath.matchesXPath(match)) {
          xpath.assertXPath(match);
          faultStr = xpath.getNodeInnerText();
        }
        break;
    }
    return faultStr;
  }

  /**
   * Returns the error code from the fault detail if available.
   */
  public String getFaultErrorCode() {
    String match;
    switch (this.getSoapVersion()) {
      case 1:
        // SOAP 1.2 names the detail element "Detail" and SOAP 1.1 "detail"; the paths are
        // case-sensitive.
        match = "/Envelope/Body/Fault/Detail/errorcode";
        if (xpath.matchesXPath(match)) {
          xpath.assertXPath(match);
          return xpath.getNodeInnerText();
        }
        break;
      default:
        match = "/Envelope/Body/Fault/detail/errorcode";
        if (xpath.matchesXPath(match)) {
          xpath.assertXPath(match);
          return xpath.getNodeInnerText();
        }
        break;
    }
    return "";
  }

  /**
   * Returns the error string from the fault detail if available.
   */
  public String getFaultErrorString() {
    String match;
    switch (this.getSoapVersion()) {
      case 1:
        match = "/Envelope/Body/Fault/Detail/errorstring";
        if (xpath.matchesXPath(match)) {
          xpath.assertXPath(match);
          return xpath.getNodeInnerText();
        }
        break;
      default:
        match = "/Envelope/Body/Fault/detail/errorstring";
        if (xpath.matchesXPath(match)) {
          xpath.assertXPath(match);
          return xpath.getNodeInnerText();
        }
        break;
    }
    return "";
  }

  //-----------------------------------------------------------------------
  //-- Events passed on to the listener
  //-----------------------------------------------------------------------

  @Override
  public void onStatus(int state, String msg) {
    if (listener11 != null) {
      listener11.writeSection(state, msg);
    }
  }

  @Override
  public void onDetailedStatus(String image, int data, String cookie, String descr) {
    if (listener11 != null) {
      listener11.writeEntry(image, data, cookie);
    }
  }

  @Override
  public void fireRedirect(String alias, boolean[] accept) {
    if (listener11 != null) {
      listener11.writeFlags(alias, accept);
    }
  }

  @Override
  public void onProxyStatus(int rc, String msg) {
    super.onProxyStatus(rc, msg);
    if (listener11 != null) {
      listener11.writeHeader(rc, msg);
    }
  }

  @Override
  public void fireHeader(String name, String line) {
    if (listener11 != null) {
      listener11.writeAttribute(name, line);
    }
  }

  @Override
  public void fireSetCookie(String name, String strPice
      , String value, String domain, String path
      , boolean secure) {
    if (listener11 != null) {
      listener11.writeRecord(name, strPice, value, domain, path
          , secure);
    }
  }

  @Override
  public void onBlockEnd(int dwNum) {
    // Block and chunk events are forwarded only for index 1; other indexes are ignored.
    if (dwNum == 1 && listener11 != null) {
      listener11.writeCount(dwNum);
    }
  }

  @Override
  public void onChunk(int transfer, long bytesRead, byte[] encoded) {
    if (transfer == 1 && listener11 != null) {
      // The listener is handed the percent done of transferProgress[transfer], not the encoded argument.
      listener11.writeValue(transfer, bytesRead, transferProgress[transfer].percentOf(bytesRead));
    }
  }

  @Override
  public void onBlockStart(int processId) {
    if (processId == 1 && listener11 != null) {
      listener11.writeMarker(processId);
    }
  }

  @Override
  public void writeCode(int code, String msg) {
    if (listener11 != null) {
      listener11.writeLabel(code, msg);
    }
  }

  @Override
  public void fireLog(int code, String msg, String reason) {
    if (listener11 != null) {
      listener11.writeItem(code, msg, reason);
    }
  }
}
