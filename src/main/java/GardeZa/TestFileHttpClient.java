/*
 * Sends an HTTP request either by replaying a scripted test file or by configuring a DefaultBridge
 * and performing a live call, then exposes status, headers, cookies and body through the inherited
 * fields. executeRequest picks the path from the "__httptestfile" setting. In test mode,
 * loadTestFile follows a chain of directive lines linked by NextData, using the static
 * sequenceCounter to choose how far along the chain each call goes. It checks the submitted
 * request against expected lines as XML, JSON or text, and fills responseHeaders and responseText.
 * In live mode the bridge calls back into the ColumnMetaDataAccess methods, which forward to the
 * optional delegate and record the status line, cookies, raw header lines and body. Multipart
 * bodies share one lazily created boundary, and upload parts build up in fileBytes through
 * addUploadFile.
 */
package GardeZa;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implementing ColumnMetaDataAccess lets an instance pass itself to DefaultBridge as the receiver
 * of its events, while also relaying each event to an optional delegate.
 */
public class TestFileHttpClient extends HttpClientBase implements ColumnMetaDataAccess {
  /**
   * Sent to the bridge as the "UserAgent=" setting on every live request; setUserAgent replaces
   * it.
   */
  protected String userAgent = "Acme Data Provider Engine - www.provider.example - Accepts: gzip";
  /**
   * Filled only by the writeBuffer callback during a live request, so it stays null in test mode
   * or until the bridge delivers a body.
   */
  private byte[] responseBody = null;
  /**
   * Each header line passed to writeHeader is appended here; nothing in this class clears it, so
   * lines build up across requests on the same instance.
   */
  private Vector rawLines = new Vector();
  /**
   * statusText, statusCode and httpVersion are written by the logEntry, logDebug and logTriple
   * callbacks and read by getStatusLine; before any callback they yield "HTTP/1.1 0 ".
   */
  private String statusText = "";
  private int statusCode = 0;
  private String httpVersion = "1.1";
  /**
   * When non-null, every callback below forwards to it first; setDelegate replaces it, and null
   * turns forwarding off.
   */
  private ColumnMetaDataAccess delegate = null;

  /*constructor*/
  public TestFileHttpClient()
  {
  }

   /**
    * The settings table is later read for "__httptestfile", "UsePlatformHTTP" and, through
    * StringUtil, for opening input and upload files.
    */
   public TestFileHttpClient(TableAccessor settings) throws ApiException2 {
    super(settings);
   }

   public TestFileHttpClient(String httpMethod, TableAccessor settings) throws ApiException2 {
    super(httpMethod, settings);
   }

  /**
   * Callers invoke this only when boundary is empty, so one instance keeps a single boundary once
   * one exists. The millisecond timestamp makes boundaries made at different times differ, and
   * boundaryBytes carries the leading "--" that multipart delimiter lines need, encoded in the
   * configured charset.
   */
  private void createMultipartBoundary() throws ApiException2
  {
    this.boundary = "####RSSBus.IHttpService." + new Date().getTime() + ".RSSBus.IHttpService####";
    this.boundaryBytes = StringUtil.toBytes("--" + this.boundary, this.charset);
  }

  public void loadTestFile() throws ApiException2 {
    String fileContents = StringUtil.readFileText(settings.getProperty("__httptestfile"));

    //sets up a delimitting character
    String nl = "\r\n";
    // Chooses the separator the file actually uses: CRLF when present, otherwise LF, otherwise
    // empty, meaning one unbroken line; with an empty separator the directive scan below is
    // skipped and no ranges are read.
    if (fileContents.indexOf(nl) <= -1)
    {
      if (fileContents.indexOf("\n") > -1)
        nl = "\n";
      else
        nl = "";
    }

    // Request bodies are checked as XML unless a ValidateRequest directive says otherwise, and
    // names compare case-sensitively unless CaseInsensitive appears.
    String validate = "xml";
    // All six range bounds are 1-based, inclusive file line numbers, and -1 means the directive
    // was not given.
    int responseHeadersStart = -1;
    int responseHeadersEnd = -1;
    int requestLinesStart = -1;
    int requestLinesEnd = -1;
    int responseLinesStart = -1;
    int responseLinesEnd = -1;
    int nextData = -1;
    boolean isCaseSensitive = true;

    // lines is indexed 0-based, so a directive value N refers to lines[N - 1].
    String[] lines = StringUtil.splitByString(fileContents, nl);

    if (nl.length() > 0)
    {
      // i is the 0-based index of the directive line being read; the chain always starts at the
      // file's first line.
      int i = 0;
      // nodeCount is the position of the current directive line within the NextData chain,
      // starting at 0.
      int nodeCount=0;
      while (true)
      {
        // A NextData value past the end of the file stops the test here instead of indexing out of
        // range.
        if (i >= lines.length)
        {
          throw new XmlWriterException("The working line: " + i + " is greater than file lines.");
        }
        // nextData is cleared for each line, so a line without a NextData directive ends the
        // chain. NextData takes the 1-based number of the next directive line.
        nextData = -1;
        /*Each line holds '|'-separated test directives.*/
        String[] data = StringUtil.splitByChar(lines[i], '|');
        // Directives on a line are applied left to right, so a later directive of the same kind
        // overrides an earlier one; ranges set on earlier lines of the chain also stay in force
        // unless a later line sets them again.
        for (int k=0; k<data.length; k++)
        {
          /*Always trim off whitespace.*/
          data[k] = data[k].trim();
          if (data[k].toLowerCase().startsWith("requestlines="))
          {
            // Strips the 13-character "requestlines=" prefix. For example, "RequestLines=5,9"
            // leaves "5,9", giving start 5 and end 9; a value without a comma after its first
            // character leaves the bounds unchanged.
            data[k] = data[k].substring(13);
            if (data[k].indexOf(",") > 0 && data[k].indexOf(",") < data[k].length())
            {
              requestLinesStart = StringUtil.toInt(data[k].substring(0, data[k].indexOf(",")));
              requestLinesEnd = StringUtil.toInt(data[k].substring(data[k].indexOf(",") + 1));
            }
          }
          else if (data[k].toLowerCase().startsWith("responselines="))
          {
            // Strips the 14-character "responselines=" prefix and splits the bounds the same way
            // as RequestLines.
            data[k] = data[k].substring(14);
            if (data[k].indexOf(",") > 0 && data[k].indexOf(",") < data[k].length())
            {
              responseLinesStart = StringUtil.toInt(data[k].substring(0, data[k].indexOf(",")));
              responseLinesEnd = StringUtil.toInt(data[k].substring(data[k].indexOf(",") + 1));
            }
          }
          else if (data[k].toLowerCase().startsWith("responseheaders="))
          {
            // Strips the 16-character "responseheaders=" prefix; the bounds name the file lines
            // that hold "Name: value" headers.
            data[k] = data[k].substring(16);
            if (data[k].indexOf(",") > 0 && data[k].indexOf(",") < data[k].length())
            {
              responseHeadersStart = StringUtil.toInt(data[k].substring(0, data[k].indexOf(",")));
              responseHeadersEnd = StringUtil.toInt(data[k].substring(data[k].indexOf(",") + 1));
            }
          }
          else if (data[k].toLowerCase().startsWith("validaterequest="))
          {
            // Takes the text after the 16-character prefix; it is lower-cased later and must be
            // xml, json or text.
            validate = data[k].substring(16);
          }
          else if (data[k].toLowerCase().equals("caseinsensitive"))
          {
            // Affects only element, prefix and attribute names during validation, never values.
            isCaseSensitive = false;
          }
          else if (data[k].toLowerCase().startsWith("nextdata="))
            nextData = StringUtil.toInt(data[k].substring(9));
          else if (data[k].toLowerCase().startsWith("validateurl=") )
          {
            // Checked as soon as the directive is read, with an exact, case-sensitive comparison
            // against the URL this client was given.
            String testUrl = data[k].substring(12);
            if (!testUrl.equals(this.url))
            {
              throw new XmlWriterException("The submitted url does not match the expected url.\r\nSubmitted " + this.url + ".\r\nExpected " + testUrl);
            }
          }
          else if (data[k].toLowerCase().startsWith("validatehttpmethod=") )
          {
            // The HTTP method check ignores case, so "POST" matches "post".
            String testHttpMethod = data[k].substring(19);
            if (!testHttpMethod.equalsIgnoreCase(this.httpMethod))
            {
              throw new XmlWriterException("The submitted method does not match the expected method. Submitted " + this.httpMethod + ". Expected "+ testHttpMethod + ".");
            }
          }
        }

        //getting the next bit of data to test
        if (nextData == -1)
        {
          // The last line of a chain has no NextData and is used without advancing the counter, so
          // every later call keeps replaying that line.
          break;
        }
        if (nodeCount == sequenceCounter)
        {
          sequenceCounter++;
          break;
        }
        // Moves to the next directive line, converting the 1-based NextData value to an index.
        nodeCount++;
        //NextData holds a 1-based line number
        i = nextData - 1;
      }
    }

    // Expected request and response text is always joined with CRLF, whatever separator the file
    // used, with one CRLF after each line including the last.
    String delim = "\r\n";
    String sRequestLines = "";
    String sResponseLines = "";
    boolean hasRequestLines = false;

    // Setting either bound counts as expecting a request body. The range must satisfy 1 <= start
    // <= end <= line count; for example, start 3 and end 5 joins lines[2], lines[3] and lines[4].
    if (requestLinesEnd > -1 || requestLinesStart > -1)
    {
      hasRequestLines = true;
      if (requestLinesEnd > requestLinesStart - 1 && requestLinesStart - 1 > -1 && requestLinesEnd <= lines.length)
      {
        for (int k=requestLinesStart - 1; k<requestLinesEnd; k++)
        {
          sRequestLines += (lines[k] + delim);
        }
      }
      else
        throw new XmlWriterException("There is a problem with the test. Please make sure the RequestLines are set properly.");
    }
    // Headers are merged into the existing responseHeaders table; this path does not reset it, so
    // entries from earlier use of the table remain unless overwritten.
    if (responseHeadersEnd > -1 || responseHeadersStart > -1)
    {
      if (responseHeadersEnd > responseHeadersStart - 1 && responseHeadersStart - 1 > -1 && responseHeadersEnd <= lines.length)
      {
        for (int k=responseHeadersStart - 1; k<responseHeadersEnd; k++)
        {
          String nodeName = "", nodeValue = "";
          try {
            // Splits at the first ": " and stores the name lower-cased, so getContentType can find
            // "content-type". A line without ": " makes indexOf return -1 and substring throw,
            // which is reported as a malformed header.
            nodeName = lines[k].substring(0, lines[k].indexOf(": "));
            nodeValue = lines[k].substring(lines[k].indexOf(": ") + 2);
            this.responseHeaders.put(nodeName.toLowerCase(), nodeValue);
          }
          catch (Exception e)
          {
            throw new XmlWriterException("There is a problem with the test. Please make sure the ResponseHeaders are specified properly.");
          }
        }
      }
      else
      {
        throw new XmlWriterException("There is a problem with the test. Please make sure the ResponseHeaders are set properly.");
      }
    }
    // Uses the same range rule as RequestLines; the joined lines become the response body.
    if (responseLinesEnd > -1 || responseLinesStart  > -1)
    {
      if (responseLinesEnd > responseLinesStart - 1 && responseLinesStart - 1 > -1 && responseLinesEnd <= lines.length)
      {
        for (int k=responseLinesStart - 1; k<responseLinesEnd; k++)
        {
          sResponseLines += (lines[k] + delim);
        }
      }
      else
        throw new XmlWriterException("There is a problem with the test. Please make sure the ResponseLines are set properly.");
    }

    // Validation runs only when RequestLines was given, and in that case an empty submitted body
    // is itself a failure.
    if (hasRequestLines)
    {
      if (!StringUtil.isNullOrEmpty(this.requestBody ))
      {
        if (validate.toLowerCase().equals("xml"))
        {
          // xh1 is loaded with the submitted body and xh2 with the expected lines. Both start at
          // the document's first node "/[1]", and the recursive walk below moves their subjects in
          // step.
          ObjectFacade xh1 = new ObjectFacade();
          ObjectFacade xh2 = new ObjectFacade();

          xh1.resolveName("ResolveXPathOnSet=false");
          xh2.resolveName("ResolveXPathOnSet=false");

          xh1.applySetting(requestBody);
          xh2.applySetting(sRequestLines);

          xh1.setSubject("/[1]");
          xh2.setSubject("/[1]");

          validateXmlNodes(xh1, xh2, isCaseSensitive);
        }
        else if (validate.toLowerCase().equals("json"))
        {
          // The JSON check mirrors the XML one: jh1 holds the submitted body, jh2 the expected
          // lines, and both start at the root path "/".
          DefaultSession jh1 = new DefaultSession();
          DefaultSession jh2 = new DefaultSession();

          jh1.setAndReset(requestBody);
          jh2.setAndReset(sRequestLines);

          jh1.setPath("/");
          jh2.setPath("/");

          validateJsonNodes(jh1, jh2, isCaseSensitive);
        }
        else if (validate.toLowerCase().equals("text"))
        {
          // Text mode trims both sides and then requires an exact, case-sensitive match, including
          // the CRLF separators between expected lines.
          if (sRequestLines.trim().equals(requestBody.trim()))
          {
            /*everything's fine*/
          }
          else
            throw new XmlWriterException("The submitted request text does not match the expected request text.");
        }
        else
        {
          throw new XmlWriterException("Unable to validate a request of type " + validate + ". Only XML, JSON, and TEXT are currently supported.");
        }
      }
      else
        throw new XmlWriterException("Component failed to submit postdata when postdata was expected.");
    }


    // Test responses never set statusCode or statusText, so getStatusLine keeps whatever an
    // earlier live request or callback left there.
    this.responseText = sResponseLines;
    this.responseBytes = StringUtil.getBytes(sResponseLines);

    //report the response data to the delegate in chunks of up to 1024 bytes
    if (delegate != null)
    {
      int chunk = 0;
      int offset = 0;
      // Splits the response into pieces of at most 1024 bytes. For 2500 bytes: at offset 0, 1024 <
      // 2500 gives 1024; at 1024, 2048 < 2500 gives 1024; at 2048, 3072 is not below 2500, so the
      // remaining 452 is taken.
      while (offset < responseBytes.length) 
      {
        int prev = offset;
        offset += (offset + 1024) < responseBytes.length ? 1024 : responseBytes.length - offset;

        byte[] buff = new byte[offset - prev];
        for (int i = 0; i<buff.length; i++)
        {
          buff[i] = responseBytes[prev + i];
        }
        // Each piece goes to the delegate with 1 as the first argument, its length as the second
        // and 10 as the third.
        delegate.writeRecord(1, offset - prev, 10, buff);
      }
    }
  }

  /**
   * Compares the expected tree (xh2) against the submitted tree (xh1) from the node each currently
   * points at, and throws on the first difference. Names and prefixes follow isCaseSensitive.
   * Child and attribute counts must be equal, attribute values must match exactly, and the element
   * value must match unless the expected value is "*".
   */
  private void validateXmlNodes(ObjectFacade xh1, ObjectFacade xh2, boolean isCaseSensitive) throws ApiException2
  {
    /*Verify that the element names match*/
    if ((!isCaseSensitive && !xh2.getName().toLowerCase().equals(xh1.getName().toLowerCase())) 
      || (isCaseSensitive && !xh2.getName().equals(xh1.getName()))) 
    {
      throw new XmlWriterException("Element names do not match. Expected " + xh2.getName() + " but found " + xh1.getName());
    }
    /*Verify that the prefixes are valid*/
    if ((!isCaseSensitive && !xh2.getPrefix().toLowerCase().equals(xh1.getPrefix().toLowerCase())) 
      || (isCaseSensitive && !xh2.getPrefix().equals(xh1.getPrefix()))) 
    {
      throw new XmlWriterException("Prefixes do not match. For element " + xh2.getName() + " expected prefix " + xh2.getPrefix() + " but found " + xh1.getPrefix());
    }
    /*Check the number of children*/
    if (xh2.getChildCount() != xh1.getChildCount())
    {
      throw new XmlWriterException("Children count does not match for element " + xh2.getName() + ".");
    }
    else
    {
      /*Check the number of attributes*/
      if (xh2.getAttributeCount() != xh1.getAttributeCount())
      {
        throw new XmlWriterException("Attribute count does not match for element " + xh2.getName() + ".");
      }
      else
      {
        /*Now check all attributes as the current node.*/
        for (int i=0; i<xh2.getAttributeCount(); i++)
        {
          // Attributes are compared by position, so the submitted document must list them in the
          // same order as the expected one.
          if ((isCaseSensitive && !xh2.getAttributeName(i).equals(xh1.getAttributeName(i))) || (!isCaseSensitive && !xh2.getAttributeName(i).toLowerCase().equals(xh1.getAttributeName(i).toLowerCase()))) 
          {
            throw new XmlWriterException("Attributes do not match for element " + xh2.getName() + ". Expected attribute named " + xh2.getAttributeName(i) + " but instead found " + xh1.getAttributeName(i) + ".");
          }
          if ((isCaseSensitive && !xh2.getAttributePrefix(i).equals(xh1.getAttributePrefix(i))) || (!isCaseSensitive && !xh2.getAttributePrefix(i).toLowerCase().equals(xh1.getAttributePrefix(i).toLowerCase()))) 
          {
            throw new XmlWriterException("Attribute prefixes do not match for element " + xh2.getName() + " attribute " + xh2.getAttributeName(i) + ". Expected prefix " + xh2.getAttributePrefix(i) + " but instead found " + xh1.getAttributePrefix(i) + ".");
          }
          // Attribute values are always compared case-sensitively, even when CaseInsensitive is
          // set.
          if (!xh2.getAttributeValue(i).equals(xh1.getAttributeValue(i)))
          {
            throw new XmlWriterException("Attribute values do not match for element " + xh2.getName() + " attribute " + xh2.getAttributeName(i) + ". Expected value " + xh2.getAttributeValue(i) + " but instead found " + xh1.getAttributeValue(i) + ".");
          }
        }
      }
    }
    /*verify the value of the current element; "*" matches any value*/
    if (!"*".equals(xh2.getValue()) && !xh2.getValue().equals(xh1.getValue())) 
    {
      throw new XmlWriterException("Element values do not match. Expected element " + xh2.getName() + " to have value " + xh2.getValue() + ", but instead found " + xh1.getValue() + ".");
    }
    /*Iterate through this nodes child elements if there are any*/
    for (int i=0; i<xh2.getChildCount(); i++)
    {
      // Descends into the 1-based child i + 1 on both sides and then restores the parent path, so
      // every sibling is addressed from the same base. For example, "/[1]" becomes "/[1]/[2]" for
      // the second child.
      String xPath = xh2.getSubject();
      xh2.setSubject(xPath + "/[" + (i + 1) + "]");
      xh1.setSubject(xPath + "/[" + (i + 1) + "]");
      validateXmlNodes(xh1, xh2, isCaseSensitive);
      xh2.setSubject(xPath);
      xh1.setSubject(xPath);
    }
  }

  /**
   * Walks both JSON trees in the same way as validateXmlNodes, with no prefix or attribute checks
   * and no "*" wildcard. Values must match exactly, and only names honour isCaseSensitive.
   */
  private void validateJsonNodes(DefaultSession jh1, DefaultSession jh2, boolean isCaseSensitive) throws ApiException2
  {
    /*Verify that the element names match*/
    if ((!isCaseSensitive && !jh2.getName().toLowerCase().equals(jh1.getName().toLowerCase())) 
      || (isCaseSensitive && !jh2.getName().equals(jh1.getName()))) 
    {
      throw new XmlWriterException("Element names do not match. Expected " + jh2.getName() + " but found " + jh1.getName());
    }
    /*Check the number of children*/
    if (jh2.getChildCount() != jh1.getChildCount())
    {
      throw new XmlWriterException("Children count does not match for element " + jh2.getName() + ".");
    }
    /*verify the value of the current element*/
    if (!jh2.getValue().equals(jh1.getValue())) 
    {
      throw new XmlWriterException("Element values do not match. Expected element " + jh2.getName() + " to have value " + jh2.getValue() + ", but instead found " + jh1.getValue() + ".");
    }
    /*Iterate through this nodes child elements if there are any*/
    for (int i=0; i<jh2.getChildCount(); i++)
    {
      // Saves the parent path, visits child i + 1 on both sides in step, and restores the path for
      // the next sibling.
      String jPath = jh2.getPath();
      jh2.setPath(jPath + "/[" + (i + 1) + "]");
      jh1.setPath(jPath + "/[" + (i + 1) + "]");
      validateJsonNodes(jh1, jh2, isCaseSensitive);
      jh2.setPath(jPath);
      jh1.setPath(jPath);
    }
  }

  /**
   * A non-empty "__httptestfile" setting replaces the network call with the scripted response;
   * otherwise a DefaultBridge is configured, run and disposed.
   */
  @Override
  protected void executeRequest() throws ApiException2 {
    //if there is a test file to load.
    if (!StringUtil.isNullOrEmpty(settings.getProperty("__httptestfile")))
    {
      loadTestFile();
    }
    else
    {
      // The bridge receives this instance, so its events arrive through the ColumnMetaDataAccess
      // methods below and update the status, cookie and header fields.
      DefaultBridge httpBridge = new DefaultBridge(this);
      httpBridge.config("OutBufferSize=0x10100");
      httpBridge.config("InBufferSize=0x10100");
      httpBridge.config("SynchronizeEvents=false");
      httpBridge.config("SSLIncludeCertChain=True");
      // A missing UsePlatformHTTP setting counts as false.
      if (StringUtil.toBoolean(settings.getProperty("UsePlatformHTTP"), false)) {
        httpBridge.config("UsePlatformHTTPClient=true");
      }
      if (useManagedSecurityApi)
      {
        httpBridge.config("UseManagedSecurityAPI=true");
      }

      httpBridge.setEnabled(true);

      //set the user agent
      httpBridge.config("UserAgent=" + getUserAgent());
      if (!StringUtil.isNullOrEmpty(recordToFile))
      {
        httpBridge.config("RecordToFile=\"" + recordToFile + "\"");
      }
      if (!StringUtil.isNullOrEmpty(this.authorization))
      {
        httpBridge.config("Authorization=\"" + this.authorization + "\"");
      }

      // Extra options are passed after the built-in settings, in array order.
      if (this.extraOptions != null && this.extraOptions.length > 0)
      {
        for (int i=0; i < this.extraOptions.length; i++)
        {
          httpBridge.config(this.extraOptions[i]);
        }
      }

      // Clears the results of any earlier request so that only this request's callbacks and
      // headers fill them.
      this.responseText = null;
      this.cookies = new Hashtable();
      this.responseHeaders = new Hashtable();

      //set the url
      httpBridge.setUrl(this.url);

      //set authorization scheme
      if (!StringUtil.isNullOrEmpty(this.authScheme)) {
        // Scheme names are matched ignoring case, and an unrecognised name leaves the bridge's
        // scheme unchanged. The Kerberos KDC and realm are passed only for negotiate, while the
        // SPN below is passed for any scheme.
        if (this.authScheme.equalsIgnoreCase("basic")) {
          httpBridge.setAuthScheme(AUTH_BASIC);
        }
        else if (this.authScheme.equalsIgnoreCase("digest")) {
          httpBridge.setAuthScheme(AUTH_DIGEST);
        }
        else if (this.authScheme.equalsIgnoreCase("none")) {
          httpBridge.setAuthScheme(AUTH_NONE);
        }
        else if (this.authScheme.equalsIgnoreCase("ntlm")) {
          httpBridge.setAuthScheme(AUTH_NTLM);
        }
        else if (this.authScheme.equalsIgnoreCase("negotiate")) {
          httpBridge.setAuthScheme(AUTH_NEGOTIATE);

          if (!StringUtil.isNullOrEmpty(this.kerberosKdc))
          {
            httpBridge.config("KerberosKDC=" + this.kerberosKdc);
          }
          if (!StringUtil.isNullOrEmpty(this.kerberosRealm))
          {
            httpBridge.config("KerberosRealm=" + this.kerberosRealm);
          }
        }

      }

      //set the Kerberos SPN.
      if (!StringUtil.isNullOrEmpty(this.kerberosSpn))
      {
        httpBridge.config("KerberosSPN=\"" + this.kerberosSpn + "\"");
      }

      if (this.httpMethod.equalsIgnoreCase("post"))
      {
        // A POST in querystring mode becomes a GET with the form fields in the URL. Because
        // httpMethod is rewritten to "get", the later method branches and the send step both treat
        // it as a GET.
        if (!StringUtil.isNullOrEmpty(this.postMode) && this.postMode.equalsIgnoreCase("querystring"))
        {
          //set the correct method
          this.httpMethod = "get";

          //build the query string
          httpBridge.setUrl(this.url + "?" + buildQueryString(this.formFields));
        }
      }

      //set the HTTP version
      httpBridge.config("HTTPVersion=" + this.protocolVersion);

      // Any failure opening the input file is rethrown as XmlWriterException carrying only the
      // original message.
      if (this.inputFile != null)
      {
        Object previous = null;
        InputStream stream = null;
        try {
          stream = StringUtil.openInputStream(settings, this.inputFile);
        }
        catch(Exception e) {
          throw new XmlWriterException(e.getMessage());
        }
        httpBridge.setInputStream(stream);
      }

      //Add flag to reset cookies if true
      if (this.resetCookies == true) {
        httpBridge.setResetCookies(1);
      }
      else {
        httpBridge.setResetCookies(0);
      }

      //set the headers
      Enumeration e;
      // Extra headers are added one at a time, in Hashtable enumeration order rather than
      // insertion order.
      if ((this.extraHeaders != null) && (this.extraHeaders.size() > 0))
      {
        e = this.extraHeaders.keys();
        while (e.hasMoreElements())
        {
          String key = (String)e.nextElement();
          httpBridge.addHeader(key, (String)this.extraHeaders.get(key));
        }
      }

      // Joins the request headers into one CRLF-separated block and drops the final CRLF. For
      // example, A=1 and B="" give "A: 1\r\nB: \"\"", because an empty value is sent as two double
      // quotes.
      if ((this.requestHeaders != null) && (this.requestHeaders.size() > 0))
      {
        StringBuffer sbHeaders = new StringBuffer();

        e = this.requestHeaders.keys();
        while (e.hasMoreElements())
        {
          String headerName = (String)e.nextElement();
          String headerValue = (String)this.requestHeaders.get(headerName);
          sbHeaders.append(headerName);
          sbHeaders.append(": ");
          if (StringUtil.isNullOrEmpty(headerValue))
            sbHeaders.append("\"\"");
          else
            sbHeaders.append(headerValue);
          sbHeaders.append("\r\n");
        }
        httpBridge.setOtherHeaders(sbHeaders.toString().substring(0, sbHeaders.length() - 2));
      }

      if (!StringUtil.isNullOrEmpty(this.proxyRealm))
      {
        httpBridge.setProxyRealm(this.proxyRealm);
      }

      // Applied on every request, whatever its method.
      httpBridge.setTimeout(this.timeout);

      //set the client certificate if there is one
      if (!StringUtil.isNullOrEmpty(this.clientCertName))
      {
        httpBridge.setClientCertName(this.clientCertName);
      }
      if (!StringUtil.isNullOrEmpty(this.sslClientCert))
      {
        httpBridge.setSslClientCert(this.sslClientCert);
      }
      if (!StringUtil.isNullOrEmpty(this.sslClientKey))
      {
        httpBridge.setSslClientKey(this.sslClientKey);
      }

      //set the proxy server info
      if (!StringUtil.isNullOrEmpty(this.proxyHost) && !this.proxyEnabled.equals("true"))
      {
        // All proxy settings are applied only inside this branch. Auth scheme names are matched
        // ignoring case, and unknown names leave the bridge's setting unchanged.
        httpBridge.setProxy(this.proxyHost, proxyPort);

        //set the authentication type
        String authType = getProxyAuthScheme();
        if (!StringUtil.isNullOrEmpty(authType))
        {
          if (authType.equalsIgnoreCase("basic"))
          {
            httpBridge.setProxyAuthScheme(AUTH_BASIC);
          }
          else if (authType.equalsIgnoreCase("digest"))
          {
            httpBridge.setProxyAuthScheme(AUTH_DIGEST);
          }
          else if (authType.equalsIgnoreCase("proprietary"))
          {
            httpBridge.setProxyAuthScheme(AUTH_PROPRIETARY);
          }
          else if (authType.equalsIgnoreCase("none"))
          {
            httpBridge.setProxyAuthScheme(AUTH_NONE);
          }
          else if (authType.equalsIgnoreCase("ntlm"))
          {
            httpBridge.setProxyAuthScheme(AUTH_NTLM);
          }
          else if (authType.equalsIgnoreCase("negotiate"))
          {
            httpBridge.setProxyAuthScheme(AUTH_NEGOTIATE);
          }
        }

        //set the username
        if (!StringUtil.isNullOrEmpty(this.proxyUser))
        {
          httpBridge.setProxyUser(this.proxyUser);
        }

        //set the password
        if (!StringUtil.isNullOrEmpty(this.proxyPassword))
        {
          httpBridge.setProxyPassword(this.proxyPassword);
        }

        String authValue = getProxyAuthorization();
        if (!StringUtil.isNullOrEmpty(authValue))
        {
          httpBridge.config("ProxyAuthorization=" + authValue);
        }

        //set the proxy auth method
        String proxyAuthMethod = getProxyAuthMethod();
        // Method names map to the PROXY_ codes, "tunnel" maps to 3, and any other value leaves the
        // bridge's proxy auth method unchanged.
        if (proxyAuthMethod.equalsIgnoreCase("auto"))
        {
          httpBridge.setProxyAuthMethod(PROXY_AUTO);
        }
        else if (proxyAuthMethod.equalsIgnoreCase("always"))
        {
          httpBridge.setProxyAuthMethod(PROXY_ALWAYS);
        }
        else if (proxyAuthMethod.equalsIgnoreCase("never"))
        {
          httpBridge.setProxyAuthMethod(PROXY_NEVER);
        }
        else if (proxyAuthMethod.equalsIgnoreCase("tunnel"))
        {
          httpBridge.setProxyAuthMethod(3);
        }
      }
      if (!StringUtil.isNullOrEmpty(getSocksHost()))
      {
        // Resets previous SOCKS settings before applying new ones. The password is passed only
        // when a user is set, and type names are matched ignoring case to 0 through 3.
        httpBridge.resetSocks();
        httpBridge.setSocksHost(getSocksHost());
        httpBridge.setSocksPort(getSocksPort());

        String socksUser = getSocksUser();
        if (!StringUtil.isNullOrEmpty(socksUser))
        {
          httpBridge.setSocksUser(socksUser);
          httpBridge.setSocksPassword(getSocksPassword());
        }

        String socksType = getSocksType();
        if (socksType.equalsIgnoreCase("none"))
          httpBridge.setSocksType(0);
        else if (socksType.equalsIgnoreCase("tunnel"))
          httpBridge.setSocksType(1);
        else if (socksType.equalsIgnoreCase("socks4"))
          httpBridge.setSocksType(2);
        else if (socksType.equalsIgnoreCase("socks5"))
          httpBridge.setSocksType(3);
      }

      // The raw body is encoded once and is used as-is for PATCH, PUT and plain POST.
      byte[] body = StringUtil.toBytes(this.requestBody, this.charset);
      if (this.httpMethod.equalsIgnoreCase("patch"))
      {
        httpBridge.setHttpMethod("PATCH");
        httpBridge.setContentType(this.requestContentType);
        httpBridge.setPostData(body);
      } else if (this.httpMethod.equalsIgnoreCase("put"))
      {
        httpBridge.setHttpMethod("PUT");
        httpBridge.setContentType(this.requestContentType);
        httpBridge.setPostData(body);
      }
      else if (this.httpMethod.equalsIgnoreCase("post"))
      {
        httpBridge.setContentType(this.requestContentType);
        if (this.postMode.equalsIgnoreCase("querystring"))
        {
          httpBridge.setUrl(this.url + "?" + buildQueryString(this.formFields));
          httpBridge.setHttpMethod("GET");
        }
        else if (this.postMode.equalsIgnoreCase("multipartformdata"))
        {
          //create the boundary marker
          if (StringUtil.isNullOrEmpty(this.boundary))
            createMultipartBoundary();

          //set the correct method
          httpBridge.setHttpMethod("POST");
          //content-type is multipart/form-data with the quoted boundary
          httpBridge.setContentType("multipart/form-data; boundary=\"" + this.boundary + "\"");

          //write the boundary, newline
          byte[] tmpBody = new byte[1];
          // The multipart body starts with "\n", then "--boundary", then "\n", followed by the
          // encoded form fields. Each field ends with its own boundary line.
          tmpBody[0] = '\n';
          int offset = tmpBody.length;
          // The array grows to 1 + boundary length + 1, the boundary is copied after the leading
          // newline, and the last slot receives the second newline.
          tmpBody = resizeBytes(tmpBody, tmpBody.length + this.boundaryBytes.length + 1);
          copyBytesInto(this.boundaryBytes, tmpBody, offset);

          //newline
          tmpBody[tmpBody.length - 1] = '\n';

          //write the form fields second.
          byte[] tmpFormFields = StringUtil.toBytes(buildMultipartFormFields(this.formFields), this.charset);
          offset = tmpBody.length;
          tmpBody = resizeBytes(tmpBody, tmpBody.length + tmpFormFields.length);
          copyBytesInto(tmpFormFields, tmpBody, offset);

          //finally, copy the total request into the object
          httpBridge.setPostData(tmpBody);
        }
        else {

          //set the correct method
          httpBridge.setHttpMethod("POST");

          // With no raw body, the form fields are sent URL-encoded instead. The default content
          // type applies only when requestContentType, set above, left the bridge without one.
          if (body == null || body.length == 0)
          {
            body = StringUtil.toBytes(buildQueryString(this.formFields), this.charset);
          }
          if (StringUtil.isNullOrEmpty(httpBridge.getContentType()))
          {
            httpBridge.setContentType("application/x-www-form-urlencoded");
          }

          httpBridge.setPostData(body);
        }
      }
      else if (this.httpMethod.equalsIgnoreCase("get"))
      {
        //set the correct method
        httpBridge.setHttpMethod("GET");
      }
      else if (this.httpMethod.equalsIgnoreCase("delete"))
      {
        //set the correct method
        httpBridge.setHttpMethod("DELETE");
      }
      else if (this.httpMethod.equalsIgnoreCase("upload"))
      {
        //create the boundary marker
        if (StringUtil.isNullOrEmpty(this.boundary))
          createMultipartBoundary();

        //set the correct method
        httpBridge.setHttpMethod("POST");
        //content-type is multipart/form-data with the quoted boundary
        httpBridge.setContentType("multipart/form-data; boundary=\"" + this.boundary + "\"");

        //write the boundary, newline
        byte[] tmpBody = new byte[0];
        // Unlike the multipart POST, an upload body starts directly with the boundary line, with
        // no leading newline.
        int offset = 0;
        tmpBody = resizeBytes(tmpBody, this.boundaryBytes.length + 1);
        copyBytesInto(this.boundaryBytes, tmpBody, offset);
        tmpBody[this.boundaryBytes.length] = '\n';

        //write the form fields second.
        if (this.formFieldBytes != null && this.formFieldBytes.length > 0)
        {
          // Form fields are included only when formFieldBytes is non-empty, and are appended
          // before the file parts gathered by addUploadFile.
          offset = tmpBody.length;
          byte[] tmpFormFields = StringUtil.toBytes(buildMultipartFormFields(this.formFields), this.charset);
          tmpBody = resizeBytes(tmpBody, tmpBody.length + tmpFormFields.length);
          copyBytesInto(tmpFormFields, tmpBody, offset);
        }

        //write the file bytes last.
        if (this.fileBytes != null && this.fileBytes.length > 0)
        {
          // fileBytes already holds complete parts from addUploadFile, each ending with a boundary
          // line, so it is appended unchanged.
          offset = tmpBody.length;
          tmpBody = resizeBytes(tmpBody, tmpBody.length + this.fileBytes.length);
          copyBytesInto(this.fileBytes, tmpBody, offset);
        }

        //finally, copy the total request into the object
        httpBridge.setPostData(tmpBody);
      }

      try
      {
        // Starting the range at 0 requests the whole resource.
        httpBridge.setRangeStart(0L);

        if (!StringUtil.isNullOrEmpty(this.logKey))
        {
          // Logs the upper-cased method and the bridge's final URL, which includes any query
          // string added above.
          SharedLogWriter.find(this.logKey).logWithArgs(2, "[Request] {0} {1}", new String[] { httpMethod.toUpperCase(), httpBridge.getUrl() });
        }

        // GET, HEAD and PUT have their own send calls. PATCH, DELETE, POST and upload go through
        // doPost, using the verb set on the bridge above.
        if (this.httpMethod.equalsIgnoreCase("get"))
        {
          httpBridge.doGet(httpBridge.getUrl());
        }
        else if (this.httpMethod.equalsIgnoreCase("head"))
        {
          httpBridge.doHead(httpBridge.getUrl());
        }
        else if (this.httpMethod.equalsIgnoreCase("put"))
        {
          httpBridge.doPut(httpBridge.getUrl());
        }
        else
        {
          //every other method, with the verb set above, is sent through doPost
          httpBridge.doPost(httpBridge.getUrl());
        }

        // responseBytes comes from the bridge, while responseHeaders is rebuilt from its raw
        // header block. Each line is split at the first ": ", and the status line, which has no ":
        // ", is skipped.
        this.responseBytes = httpBridge.getTransferredData();
        String sHeaders = httpBridge.getResponseHeaders();
        String[] headers = StringUtil.splitByString(sHeaders, "\r\n");
        for (int i=0; i < headers.length; ++i ) {
          String header = headers[i];
          String nodeValue = null;
          String nodeName = null;

          // Skip the HTTP/1.1 status line
          if(header.indexOf(": ") > -1)
          {
            nodeValue = header.substring(header.indexOf(": ") + 2);
            nodeName = header.substring(0, header.indexOf(": "));
            // Set-Cookie lines are left out of responseHeaders because cookies are gathered
            // separately by setOptions. For any other repeated header, the last value wins.
            if (!nodeName.equalsIgnoreCase("Set-Cookie")) {
              this.responseHeaders.put(nodeName.toLowerCase(), nodeValue);
            }
          }
        }
        //get charset
        String contType = this.parseCharset(this.getContentType());
        if (!StringUtil.isNullOrEmpty(contType))
        {
          try {
            this.responseText = StringUtil.decode(this.responseBytes, contType);
          }
          catch(Exception ex)
          {
            // fall back to the configured charset when the server's charset cannot be used
            this.responseText = StringUtil.decode(this.responseBytes, this.charset);
          }
        }
        else
        {
          this.responseText = StringUtil.decode(this.responseBytes, this.charset);
        }
      } catch (Exception ex)
      {
        // On any failure, whatever bytes did arrive are decoded with the configured charset so the
        // caller can still read an error body, and the exception is then rethrown wrapped.
        this.responseText = StringUtil.decode(httpBridge.getTransferredData(), this.charset);
        throw new XmlWriterException(ex);
      }
      finally
      {
        //log the results
        if (!StringUtil.isNullOrEmpty(this.logKey))
        {
          // Logging happens in finally, so both successful and failed requests are recorded, using
          // the bridge's status line.
          SharedLogWriter.find(this.logKey).logWithArgs(2, "[Response] {0}", new String[] { httpBridge.getStatusLine() });

          StringBuilder headerValues = new StringBuilder();

          //if this is from a connection, log the connection name.
          if (!StringUtil.isNullOrEmpty(this.connectionName))
          {
            headerValues.append("\t[Connection: ").append(this.connectionName).append("]\t");
          }

          headerValues.append("[Request]\r\n");
          headerValues.append("[HTTP Headers]\r\n");
          headerValues.append("HTTP Auth Scheme: ").append(httpBridge.getAuthScheme());
          headerValues.append("\r\nUser: ").append(httpBridge.getUser());
          headerValues.append("\r\nPassword: ").append(StringUtil.replaceAll(httpBridge.getPassword(), ".", "*")).append("\r\n");

          // statusCode here holds the value last reported through the callbacks during this
          // request.
          if ((httpBridge.getAuthScheme() == AUTH_NTLM) && StringUtil.isNullOrEmpty(httpBridge.getUser())
                  && StringUtil.isNullOrEmpty(httpBridge.getPassword()))
          {
            headerValues.append("NTLM: User and password were not specified, using credentials from the credential cache.\r\n");

            if (this.statusCode == 401) {
              headerValues.append("NTLM: The server requested authentication but credentials were not specified and none were found in credential cache.\r\n");
            }
          }

          if (httpBridge.getAuthScheme() == AUTH_NEGOTIATE)
          {
            headerValues.append(httpBridge.config("KerberosLog"));
          }

          //get the request headers
          headerValues.append(httpBridge.config("SentHeaders"));

          // Request and response bodies are logged only when logBody is set or logLevel is 4 or
          // higher; headers are always logged.
          if (this.logBody || this.logLevel >= 4)
          {
            //get the request body
            byte[] requestBytes = httpBridge.getPostData();
            if (requestBytes != null)
            {
              headerValues.append(StringUtil.bytesToString(requestBytes));
            }
          }

          headerValues.append("\r\n");

          SharedLogWriter.find(this.logKey).log(3, headerValues.toString());

          // The same builder is emptied and reused for the response section.
          headerValues.setLength(0);

          //if this is from a connection, log the connection name.
          if (!StringUtil.isNullOrEmpty(this.connectionName))
          {
            headerValues.append("\t[Connection: " + this.connectionName + "]\t");
          }

          headerValues.append("[Response]\r\n");
          headerValues.append("[HTTP Headers]\r\n").append(httpBridge.getStatusLine()).append("\r\n").append(httpBridge.getResponseHeaders());

          if (this.logBody || this.logLevel >= 4)
          {
            //get the response body
            byte[] responseBytes = httpBridge.getTransferredData();
            if (responseBytes != null)
            {
              headerValues.append(StringUtil.bytesToString(responseBytes));
            }
          }

          SharedLogWriter.find(this.logKey).log(3, headerValues.toString());

        }

        // Disposing in finally releases the bridge whether the request succeeded or threw.
        httpBridge.dispose();
      }
    }
  }

  /**
   * Returns the value of the first ";"-separated part that starts with "charset" and contains
   * exactly one "=". For example, "text/html; charset=utf-8" gives "utf-8". It returns "" when
   * there is no such part, and quotes around the value are kept.
   */
  public String parseCharset(String contType)
  {
    String result = "";
    if(contType != null && contType != "") {
      String[] parts = contType.split(";");
      for (int i=0; i<parts.length; i++)
      {
        String nvpair = parts[i].trim();
        if (nvpair.toLowerCase().startsWith("charset")) {
          String[] nvsplit = nvpair.split("=");
          if (nvsplit.length == 2) {
            result = nvsplit[1].trim();
            return result;
          }
        }
      }
    }
    return result;
  }

  /**
   * Numeric scheme codes passed to setAuthScheme and setProxyAuthScheme; AUTH_NTLM and
   * AUTH_NEGOTIATE are also compared with getAuthScheme when building log text.
   */
  public static final int AUTH_BASIC = 0;
  public static final int AUTH_DIGEST = 1;
  public static final int AUTH_PROPRIETARY = 2;
  public static final int AUTH_NONE = 3;
  public static final int AUTH_NTLM = 4;
  public static final int AUTH_NEGOTIATE = 5;
  /**
   * Codes passed to setProxyAuthMethod for the auto, always and never settings.
   */
  public static final int PROXY_AUTO = 0;
  public static final int PROXY_ALWAYS = 1;
  public static final int PROXY_NEVER = 2;

  /**
   * Built from the callback fields; for example, logTriple("1.1", 200, "OK") makes this return
   * "HTTP/1.1 200 OK".
   */
  @Override
  public String getStatusLine()
  {
    int statusPlaceholder = 999;

    StringBuffer sb = new StringBuffer();
    sb.append("HTTP/");
    sb.append(httpVersion);
    sb.append(" ");
    sb.append(statusCode);
    sb.append(" ");
    sb.append(statusText);
    return sb.toString();
  }

  /**
   * Uses the same format as getStatusLine, taken from the same three callback fields.
   */
  @Override
  public String getFullStatusLine()
  {
    int statusPlaceholder = 999;

    StringBuffer sb = new StringBuffer();
    sb.append("HTTP/");
    sb.append(httpVersion);
    sb.append(" ");
    sb.append(statusCode);
    sb.append(" ");
    sb.append(statusText);
    return sb.toString();
  }

  @Override
  public int getStatusCode()
  {
    return statusCode;
  }

  @Override
  public String getContentType()
  {
    // Depends on keys having been lower-cased when stored. It returns null when the header is
    // absent or its value is not a String.
    Object ct = responseHeaders.get("content-type");
    if (ct instanceof String)
    {
      return (String)ct;
    }
    else
      return null;
  }

  @Override
  public String getResponseText()
  {
    return responseText;
  }

  @Override
  public byte[] getResponseBytes()
  {
    return responseBytes;
  }

  @Override
  public ByteArrayInputStream getResponseStream() throws ApiException2 {
    // Re-encodes responseText with the configured charset, so these bytes can differ from
    // responseBytes when the server used another charset.
    if (this.responseText != null)
    {
      return new ByteArrayInputStream(StringUtil.toBytes(this.responseText, this.charset));
    }
    else
      return null;
  }

  /**
   * Returns the live Vector, so a caller sees lines added later and can change the contents.
   */
  public Vector getRawLines()
  {
    return rawLines;
  }

  public byte[] getResponseBody()
  {
    return responseBody;
  }

  /**
   * Emits one part per field: the Content-Disposition line, a blank line, the field value, a
   * newline, the boundary line (including its "--") and a newline. For example, field x with value
   * 1 gives "Content-Disposition: form-data; name=\"x\"\n\n1\n--<boundary>\n". An empty table
   * gives "".
   */
  private String buildMultipartFormFields(Hashtable fields) throws ApiException2
  {
    StringBuffer sb = new StringBuffer();

    Enumeration keys;
    String key;
    keys = fields.keys();
    while (keys.hasMoreElements())
    {
      key = (String)keys.nextElement();

      //write the headers
      String nameVal = "Content-Disposition: form-data; name=\"" + key + "\"\n\n";

      //create the boundary marker
      if (StringUtil.isNullOrEmpty(this.boundary))
        createMultipartBoundary();

      sb.append(nameVal);
      sb.append(StringUtil.toFieldValue((String)fields.get(key)));
      sb.append('\n');
      sb.append(StringUtil.decode(this.boundaryBytes, this.charset));
      sb.append('\n');
    }
    return sb.toString();
  }

  @Override
  public void addUploadFile(String fileFormKey, String filename) throws ApiException2
  {
    //headers
    String headers = "Content-Disposition: form-data; name=\"" + fileFormKey + "\"; "
            + "filename=\"" + filename + "\"\n" + "Content-Type: application/octet-stream\n\n";
    byte[] headerBytes = null;

    //file
    byte[] fileBits = null;

    // fileBytes must already be a non-null array, because the new part is appended after its
    // current length.
    int offset = this.fileBytes.length;

    //create the boundary marker
    if (StringUtil.isNullOrEmpty(this.boundary))
      createMultipartBoundary();

    //write the headers and the file
    headerBytes = StringUtil.toBytes(headers, this.charset);

    //write headerBytes to the buffer where the file bits will go
    this.fileBytes = resizeBytes(this.fileBytes, this.fileBytes.length + headerBytes.length);
    // The part headers are written first, at the old end of the buffer.
    copyBytesInto(headerBytes, this.fileBytes, offset);
    offset = this.fileBytes.length;

    //get the filebits
    try {
      // Starts out empty. A failed read removes the part headers written above and is reported to
      // the caller.
      fileBits = new byte[0];
      // Starts out empty. A failed read removes the part headers written above and is reported to
      // the caller.
      fileBits = StringUtil.readFileBytes(settings, filename);
    }
    catch (Throwable ex) {
      // offset equals the old length plus the header length, so this shrinks the buffer back to
      // its size before this call.
      this.fileBytes = resizeBytes(this.fileBytes, offset - headerBytes.length);
      throw new XmlWriterException("Unable to read upload file " + filename + ": " + ex.getMessage());
    }

    //write the outputStream to the buffer
    this.fileBytes = resizeBytes(this.fileBytes, this.fileBytes.length + fileBits.length);
    copyBytesInto(fileBits, this.fileBytes, offset);

    offset = this.fileBytes.length;
    // With a boundary of B bytes, the buffer grows by B + 2: "\n" at offset, the boundary at
    // offset + 1 through offset + B, and "\n" at offset + B + 1, the last index.
    this.fileBytes = resizeBytes(this.fileBytes, this.fileBytes.length + this.boundaryBytes.length + 2);
    this.fileBytes[offset] = '\n';
    copyBytesInto(this.boundaryBytes, this.fileBytes, offset + 1);
    this.fileBytes[this.boundaryBytes.length + offset + 1] = '\n';
  }

  @Override
  public void logLine(String logCategory, int priority, String message)
  {
    if (delegate != null)
      delegate.logLine(logCategory, priority, message);
  }

  @Override
  public void logEntry(int statusCode, String statusText )
  {
    // Forwards first, then records the code and text that getStatusLine reports.
    if (delegate != null)
      delegate.logEntry(statusCode, statusText);
    this.statusCode = statusCode;
    this.statusText = statusText;

  }

  @Override
  public void logNotice(int code, String description)
  {
    if (delegate != null)
      delegate.logNotice(code, description);
  }

  @Override
  public void logDebug(int statusCode, String statusText)
  {
    if (delegate != null)
      delegate.logDebug(statusCode, statusText);
    // The status is recorded only while StringUtil's global flag is not set, though the delegate
    // always receives it.
    if (!StringUtil.isGlobalFlagSet())
    {

      this.statusCode = statusCode;
      this.statusText = statusText;
    }
  }

  @Override
  public void logTriple( String version, int statusCode, String message)
  {
    if (delegate != null)
      delegate.logTriple(version, statusCode, message);
    // Records all three parts of the status line, including the HTTP version shown by
    // getStatusLine.
    httpVersion = version;
    this.statusCode = statusCode;
    statusText = message;
  }

  /**
   * Ignores the event and, unlike the other callbacks, does not forward it to the delegate.
   */
  @Override
  public void logPair( int category, String key, String value)
  {
  }

  @Override
  public void setProperty(String key, String value)
  {
    if (delegate != null)
      delegate.setProperty(key, value);
  }

  @Override
  public void writeRecord( int type, long timestamp,  int version, byte[] data)
  {
    if (delegate != null)
      delegate.writeRecord(type, timestamp, version, data);
  }

  @Override
  public void setOptions(String cookieName, String value, String expires, String domainName, 
    String path, boolean secure)
  {
    if (delegate != null)
      delegate.setOptions(cookieName, value, expires, domainName, path, secure);
    // Builds the stored cookie text from the value and whichever attributes are non-empty, for
    // example "abc; path=/; secure".
    StringBuffer sbCookie = new StringBuffer();
    sbCookie.append(value);
    if (!StringUtil.isNullOrEmpty(expires))
      sbCookie.append("; expires=" + expires);
    if (!StringUtil.isNullOrEmpty(domainName))
      sbCookie.append("; domain=" + domainName);
    if (!StringUtil.isNullOrEmpty(path))
      sbCookie.append("; path=" + path);
    if (secure)
      sbCookie.append("; secure");

    String cookieValue = sbCookie.toString();

    // The first value for a name is stored as a String. A second value turns the entry into a
    // Vector holding both, and later values are appended to that Vector.
    if (cookies.containsKey(cookieName))
    {
      if (cookies.get(cookieName) instanceof Vector)
      {
        ((Vector)cookies.get(cookieName)).add(cookieValue);
      }
      else
      {
        Vector values = new Vector();
        values.add((String)cookies.get(cookieName));
        values.add(cookieValue);

        cookies.remove(cookieName);
        cookies.put(cookieName, values);
      }
    }
    else
      cookies.put(cookieName, cookieValue);
  }

  @Override
  public void setFlags( String sType, boolean[] bFlags)
  {
    // The delegate sees the incoming flags before this method may set bFlags[0] to true and clear
    // the headers and cookies gathered so far.
    if (delegate != null)
      delegate.setFlags(sType, bFlags);
    if (resetCookies)
    {
      bFlags[0] = true;
      responseHeaders.clear();
      cookies.clear();
    }
  }

  @Override
  public void writeHeader(String nl)
  {
    if (delegate != null)
      delegate.writeHeader(nl);
    // Each header line is kept as received, in arrival order, for getRawLines.
    rawLines.add(nl);
  }

  @Override
  public void writeBuffer(byte[] data, String fileName, String contentType, String charset, boolean[] shouldWriteToStream)
  {
    try {
      // StringUtil decides the acceptance flag before the delegate sees it, and any error from
      // that check leaves the flag false; the delegate may still change it.
      shouldWriteToStream[0] = SslCertValidator.isCertAccepted(settings, data,  shouldWriteToStream[0]);
    } catch (Throwable ex) {
      shouldWriteToStream[0] = false;
    }

    if (delegate != null)
      delegate.writeBuffer(data, fileName, contentType, charset, shouldWriteToStream);
    // Keeps the delivered body, content type and file name once the delegate has handled the
    // event.
    responseBody = data;
    this.contentType = contentType;
    this.fileName = fileName;
  }

  @Override
  public void setLevel(int level)
  {
    if (delegate != null)
      delegate.setLevel(level);
  }

  @Override
  public void setMode(int mode)
  {
    if (delegate != null)
      delegate.setMode(mode);
  }

  //resize a byte[]
  public byte[] resizeBytes(byte[] bytes, int newSize)
  {
    //create the new array
    byte[] tmp = new byte[newSize];

    //copy the value bytes into the new array
    int lim = (newSize < bytes.length) ? newSize : bytes.length;
    // Copies as many bytes as fit, so shrinking truncates and growing pads with zeros; for
    // example, [1,2,3] resized to 5 becomes [1,2,3,0,0], and resized to 2 becomes [1,2].
    for (int i=0; i<lim; i++)
    {
      tmp[i] = bytes[i];
    }

    //return the new array
    return tmp;
  }

  //copy bytes into a byte[]
  public void copyBytesInto(byte[] copyBytes, byte[] intoBytes, int offset)
  {
    // Copies only as many bytes as fit after offset and drops the rest; for example, copying 5
    // bytes into a 10-byte array at offset 8 copies just 2.
    int lim = intoBytes.length - offset;
    lim = (lim < copyBytes.length) ? lim : copyBytes.length;

    for (int i=0; i<lim; i++) {
      intoBytes[offset + i] = copyBytes[i];
    }

  }

  public String getUserAgent() {
    return this.userAgent;
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  /**
   * Replaces any earlier delegate, and every forwarding callback checks it for null.
   */
  @Override
  public void setDelegate(ColumnMetaDataAccess value) {
    this.delegate = value;
  }

  /**
   * Static, so all instances share one position in the test file's NextData chain; resetSequence
   * moves it back to the first line.
   */
  private static int sequenceCounter = 0;
  public static void resetSequence()
  {
    sequenceCounter = 0;
  }
}
