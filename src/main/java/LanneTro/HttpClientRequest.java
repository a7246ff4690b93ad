package LanneTro;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Wraps an HTTP client for the request settings held by the base class, or replays a canned
 * exchange from a test file. It also relays every client event to an optional listener.
 */
public class HttpClientRequest extends AbstractHttpRequest implements EncodingMarker {
   public static final int TYPE_BASIC = 0;
   public static final int TYPE_DIGEST = 1;
   public static final int TYPE_PROPRIETARY = 2;
   public static final int TYPE_NONE = 3;
   public static final int TYPE_NTLM = 4;
   public static final int TYPE_NEGOTIATE = 5;
   
   public static final int PROXY_AUTO = 1;
   public static final int PROXY_ALWAYS = 0;
   public static final int PROXY_NEVER = 2;
   protected String userAgent = "Acme Data Provider Engine - www.acme.example - Accepts: gzip";
   private byte[] responseBody2 = null;
   private Vector collectedItems = new Vector();
   private String statusText = "";
   private int statusCode = 0;
   private String httpVersion2 = "1.1";
   private EncodingMarker listener = null;
   private static int testCounter = 0;

   public HttpClientRequest() {
   }

   public HttpClientRequest(TokenStore settings) throws FunctionException {
      super(settings);
   }

   public HttpClientRequest(String fileName, TokenStore settings) throws FunctionException {
      super(fileName, settings);
   }

   private void generateBoundary() throws WrappedException2 {
      // The boundary embeds the current time in milliseconds, so boundaries made at different
      // moments differ. It is created once and then reused for every part of the same request.
      this.tempFile = "####RSSBus.IHttpService." + new Date().getTime() + ".RSSBus.IHttpService####";
      // payloadBytes holds the delimiter line, "--" plus the boundary, in the request charset. The
      // multipart builders copy it between parts.
      this.payloadBytes = StringUtil.toBytes("--" + this.tempFile, this.charset);
   }

   /**
    * testCounter is static, so every instance shares the position in a chained test file.
    * Resetting it makes the next replay start again at the first block of the chain.
    */
   public static void resetTestCounter() {
      testCounter = 0;
   }

   // Serves a canned HTTP exchange described by the test file instead of sending a real request.
   public void replayTestFile() throws FunctionException {
      // The file text is split into lines. Every line number used by the directives below is
      // 1-based and counts from the top of the whole file.
      String line = StringUtil.readText(this.settings.getStringValue("__httptestfile"));
      String separator = "\r\n";
      // CRLF is preferred and bare LF is the fallback. With neither, the separator is empty and
      // the directive scan is skipped, so no request, header or response ranges are set.
      if (line.indexOf("\r\n") <= -1) {
         if (line.indexOf("\n") > -1) {
            separator = "\n";
         } else {
            separator = "";
         }
      }

      String validateType = "xml";
      int headerStart = -1;
      int headerEnd = -1;
      int requestStart = -1;
      int requestEnd = -1;
      int responseStart = -1;
      int responseEnd = -1;
      boolean caseSensitive = true;
      // fields holds the file lines. The directive line is fields[k], a list of '|'-separated
      // directives.
      String[] fields = StringUtil.split(line, separator);
      if (separator.length() > 0) {
         int k = 0;
         int pass = 0;

         while(true) {
            if (k >= fields.length) {
               throw new WrappedException2("The working line: " + k + " is greater than file lines.");
            }

            int next = -1;
            String[] parts = StringUtil.splitOnChar(fields[k], '|');

            int l;
            for(l = 0; l < parts.length; ++l) {
               parts[l] = parts[l].trim();
               // Directive names are matched case-insensitively. Each range directive takes
               // "start,end" inclusive line numbers, and a range with no start before its comma is
               // ignored.
               if (parts[l].toLowerCase().startsWith("requestlines=")) {
                  parts[l] = parts[l].substring(13);
                  // indexOf > 0 requires at least one character before the comma. For example,
                  // "RequestLines=3,5" gives requestStart 3 and requestEnd 5.
                  if (parts[l].indexOf(",") > 0 && parts[l].indexOf(",") < parts[l].length()) {
                     requestStart = StringUtil.parseInt(parts[l].substring(0, parts[l].indexOf(",")));
                     requestEnd = StringUtil.parseInt(parts[l].substring(parts[l].indexOf(",") + 1));
                  }
               } else if (parts[l].toLowerCase().startsWith("responselines=")) {
                  parts[l] = parts[l].substring(14);
                  if (parts[l].indexOf(",") > 0 && parts[l].indexOf(",") < parts[l].length()) {
                     responseStart = StringUtil.parseInt(parts[l].substring(0, parts[l].indexOf(",")));
                     responseEnd = StringUtil.parseInt(parts[l].substring(parts[l].indexOf(",") + 1));
                  }
               } else if (parts[l].toLowerCase().startsWith("responseheaders=")) {
                  parts[l] = parts[l].substring(16);
                  if (parts[l].indexOf(",") > 0 && parts[l].indexOf(",") < parts[l].length()) {
                     headerStart = StringUtil.parseInt(parts[l].substring(0, parts[l].indexOf(",")));
                     headerEnd = StringUtil.parseInt(parts[l].substring(parts[l].indexOf(",") + 1));
                  }
               } else if (parts[l].toLowerCase().startsWith("validaterequest=")) {
                  validateType = parts[l].substring(16);
               } else if (parts[l].toLowerCase().equals("caseinsensitive")) {
                  caseSensitive = false;
               } else if (parts[l].toLowerCase().startsWith("nextdata=")) {
                  next = StringUtil.parseInt(parts[l].substring(9));
               } else if (parts[l].toLowerCase().startsWith("validateurl=")) {
                  // The URL must match exactly, including case. The HTTP method below is compared
                  // ignoring case.
                  String s = parts[l].substring(12);
                  if (!s.equals(this.url)) {
                     throw new WrappedException2("The submitted url does not match the expected url.\r\nSubmitted " + this.url + ".\r\nExpected " + s);
                  }
               } else if (parts[l].toLowerCase().startsWith("validatehttpmethod=")) {
                  String s = parts[l].substring(19);
                  if (!s.equalsIgnoreCase(this.method)) {
                     throw new WrappedException2("The submitted method does not match the expected method. Submitted " + this.method + ". Expected " + s + ".");
                  }
               }
            }

            // Blocks are visited along the NextData chain. The block whose position equals
            // testCounter is used, and testCounter then advances. The n-th replay since the last
            // reset therefore gets the n-th block.
            if (next != -1) {
               if (pass == testCounter) {
                  ++testCounter;
                  break;
               }

               ++pass;
               // The line number is 1-based while the array index is 0-based, hence the minus one.
               // Failure to reach the wanted block before running past the end raises the error at
               // the top of the loop.
               k = next - 1;
               continue;
            }

            // A block without NextData ends the scan whatever testCounter holds. A single-block
            // file therefore serves every call.
            break;
         }
      }

      String sentRequest = "";
      String expectedResponse = "";
      boolean hasRequest = false;
      int index;
      if (requestEnd > -1 || requestStart > -1) {
         hasRequest = true;
         // The range must satisfy 1 <= start <= end <= line count. With "3,5", lines 3 to 5
         // (fields[2] to fields[4]) are joined, each followed by CRLF.
         if (requestEnd <= requestStart - 1 || requestStart - 1 <= -1 || requestEnd > fields.length) {
            throw new WrappedException2("There is a problem with the test. Please make sure the RequestLines are set properly.");
         }

         for(index = requestStart - 1; index < requestEnd; ++index) {
            sentRequest = sentRequest + fields[index] + "\r\n";
         }
      }

      // Header lines must be "Name: value". Names are lower-cased and stored in responseCookies,
      // which is also where getResponseMessage looks up content-type.
      if (headerEnd > -1 || headerStart > -1) {
         if (headerEnd <= headerStart - 1 || headerStart - 1 <= -1 || headerEnd > fields.length) {
            throw new WrappedException2("There is a problem with the test. Please make sure the ResponseHeaders are set properly.");
         }

         for(index = headerStart - 1; index < headerEnd; ++index) {
            String header = fields[index];

            try {
               // indexOf returns -1 when ": " is missing, and substring then throws. The catch
               // turns that into the test-format error.
               String key = header.substring(0, header.indexOf(": "));
               String value = header.substring(header.indexOf(": ") + 2);
               this.responseCookies.put(key.toLowerCase(), value);
            } catch (Exception e) {
               throw new WrappedException2("There is a problem with the test. Please make sure the ResponseHeaders are specified properly.");
            }
         }
      }

      if (responseEnd > -1 || responseStart > -1) {
         if (responseEnd <= responseStart - 1 || responseStart - 1 <= -1 || responseEnd > fields.length) {
            throw new WrappedException2("There is a problem with the test. Please make sure the ResponseLines are set properly.");
         }

         for(index = responseStart - 1; index < responseEnd; ++index) {
            expectedResponse = expectedResponse + fields[index] + "\r\n";
         }
      }

      // An expected request requires the component to have sent a non-empty body. It is then
      // compared using the ValidateRequest type, which defaults to xml.
      if (hasRequest) {
         if (StringUtil.isEmpty(this.requestBody)) {
            throw new WrappedException2("Component failed to submit postdata when postdata was expected.");
         }

         if (validateType.toLowerCase().equals("xml")) {
            SettingsWrapper xmlRequest = new SettingsWrapper();
            SettingsWrapper xmlExpected = new SettingsWrapper();
            // Both sides are parsed the same way and start at the root element ("/[1]"), so the
            // recursive comparison walks them in step.
            xmlRequest.decodeValue("ResolveXPathOnSet=false");
            xmlExpected.decodeValue("ResolveXPathOnSet=false");
            xmlRequest.setDatabase(this.requestBody);
            xmlExpected.setDatabase(sentRequest);
            xmlRequest.setSchema("/[1]");
            xmlExpected.setSchema("/[1]");
            this.validateXml(xmlRequest, xmlExpected, caseSensitive);
         } else if (validateType.toLowerCase().equals("json")) {
            MessageWriter jsonRequest = new MessageWriter();
            MessageWriter jsonExpected = new MessageWriter();
            jsonRequest.appendMessage(this.requestBody);
            jsonExpected.appendMessage(sentRequest);
            jsonRequest.setPath("/");
            jsonExpected.setPath("/");
            this.validateJson(jsonRequest, jsonExpected, caseSensitive);
         } else {
            if (!validateType.toLowerCase().equals("text")) {
               throw new WrappedException2("Unable to validate a request of type " + validateType + ". Only XML, JSON, and TEXT are currently supported.");
            }

            // Text comparison ignores only leading and trailing whitespace. It is always
            // case-sensitive, whatever CaseInsensitive says.
            if (!sentRequest.trim().equals(this.requestBody.trim())) {
               throw new WrappedException2("The submitted request text does not match the expected request text.");
            }
         }
      }

      // The replayed response becomes both the text and the bytes. A response with no
      // ResponseLines is the empty string.
      this.extraData = expectedResponse;
      this.bodyBytes = StringUtil.toBytesDefault(expectedResponse);
      if (this.listener != null) {
         int blockCount = 0;
         int position = 0;

         // hand the canned response to the listener in blocks of up to 1024 bytes
         while(position < this.bodyBytes.length) {
            int start = position;
            // Each step adds min(1024, remaining). A 2500-byte body gives blocks of 1024, 1024 and
            // 452.
            position += position + 1024 < this.bodyBytes.length ? 1024 : this.bodyBytes.length - position;
            byte[] newbuff = new byte[position - start];

            for(int b = 0; b < newbuff.length; ++b) {
               newbuff[b] = this.bodyBytes[start + b];
            }

            this.listener.onBlock(1, (long)(position - start), 10, newbuff);
         }
      }

   }

   /**
    * This recursively compares the element at the current schema path on both sides. It checks
    * names, prefixes, counts, attributes by position and the element value, then each child in
    * order. The first difference throws.
    */
   private void validateXml(SettingsWrapper req, SettingsWrapper exp, boolean caseSensitive) throws FunctionException {
      if (!caseSensitive && !exp.getDatabase().toLowerCase().equals(req.getDatabase().toLowerCase()) || caseSensitive && !exp.getDatabase().equals(req.getDatabase())) {
         throw new WrappedException2("Element names do not match. Expected " + exp.getDatabase() + " but found " + req.getDatabase());
      } else if (!caseSensitive && !exp.getProxy().toLowerCase().equals(req.getProxy().toLowerCase()) || caseSensitive && !exp.getProxy().equals(req.getProxy())) {
         throw new WrappedException2("Prefixes do not match. For element " + exp.getDatabase() + " expected prefix " + exp.getProxy() + " but found " + req.getProxy());
      } else if (exp.getAttributeCount() != req.getAttributeCount()) {
         throw new WrappedException2("Children count does not match for element " + exp.getDatabase() + ".");
      } else if (exp.getFieldCount() != req.getFieldCount()) {
         throw new WrappedException2("Attribute count does not match for element " + exp.getDatabase() + ".");
      } else {
         int i;
         for(i = 0; i < exp.getFieldCount(); ++i) {
            if (caseSensitive && !exp.getFieldName(i).equals(req.getFieldName(i)) || !caseSensitive && !exp.getFieldName(i).toLowerCase().equals(req.getFieldName(i).toLowerCase())) {
               throw new WrappedException2("Attributes do not match for element " + exp.getDatabase() + ". Expected attribute named " + exp.getFieldName(i) + " but instead found " + req.getFieldName(i) + ".");
            }

            if (caseSensitive && !exp.getFieldSize(i).equals(req.getFieldSize(i)) || !caseSensitive && !exp.getFieldSize(i).toLowerCase().equals(req.getFieldSize(i).toLowerCase())) {
               throw new WrappedException2("Attribute prefixes do not match for element " + exp.getDatabase() + " attribute " + exp.getFieldName(i) + ". Expected prefix " + exp.getFieldSize(i) + " but instead found " + req.getFieldSize(i) + ".");
            }

            // Attribute values are always compared case-sensitively. The case flag only affects
            // names and prefixes.
            if (!exp.getFieldScale(i).equals(req.getFieldScale(i))) {
               throw new WrappedException2("Attribute values do not match for element " + exp.getDatabase() + " attribute " + exp.getFieldName(i) + ". Expected value " + exp.getFieldScale(i) + " but instead found " + req.getFieldScale(i) + ".");
            }
         }

         // an expected value of "*" matches any value
         if (!"*".equals(exp.getLocation()) && !exp.getLocation().equals(req.getLocation())) {
            throw new WrappedException2("Element values do not match. Expected element " + exp.getDatabase() + " to have value " + exp.getLocation() + ", but instead found " + req.getLocation() + ".");
         } else {
            for(i = 0; i < exp.getAttributeCount(); ++i) {
               String s = exp.getSourceName();
               // Child paths are 1-based, "/[1]" for the first child. Both sides are restored to
               // the parent path afterwards so the next sibling resolves from the same parent.
               exp.setSchema(s + "/[" + (i + 1) + "]");
               req.setSchema(s + "/[" + (i + 1) + "]");
               this.validateXml(req, exp, caseSensitive);
               exp.setSchema(s);
               req.setSchema(s);
            }

         }
      }
   }

   /**
    * This is the JSON counterpart of validateXml. Names honour the case flag, child counts must be
    * equal, values are compared exactly, and children are walked by 1-based path.
    */
   private void validateJson(MessageWriter req, MessageWriter exp, boolean caseSensitive) throws FunctionException {
      if (!caseSensitive && !exp.getName().toLowerCase().equals(req.getName().toLowerCase()) || caseSensitive && !exp.getName().equals(req.getName())) {
         throw new WrappedException2("Element names do not match. Expected " + exp.getName() + " but found " + req.getName());
      } else if (exp.getChildCount() != req.getChildCount()) {
         throw new WrappedException2("Children count does not match for element " + exp.getName() + ".");
      } else if (!exp.getValue().equals(req.getValue())) {
         throw new WrappedException2("Element values do not match. Expected element " + exp.getName() + " to have value " + exp.getValue() + ", but instead found " + req.getValue() + ".");
      } else {
         for(int i = 0; i < exp.getChildCount(); ++i) {
            String s = exp.getPath();
            exp.setPath(s + "/[" + (i + 1) + "]");
            req.setPath(s + "/[" + (i + 1) + "]");
            this.validateJson(req, exp, caseSensitive);
            exp.setPath(s);
            req.setPath(s);
         }

      }
   }

   @Override
   protected void sendRequest() throws FunctionException {
      // A non-empty __httptestfile setting replaces the whole network exchange with the replay.
      if (!StringUtil.isEmpty(this.settings.getStringValue("__httptestfile"))) {
         this.replayTestFile();
      } else {
         RowValues client = new RowValues(this);
         client.option("OutBufferSize=0x10100");
         client.option("InBufferSize=0x10100");
         client.option("SynchronizeEvents=false");
         client.option("SSLIncludeCertChain=True");
         if (StringUtil.parseBoolean(this.settings.getStringValue("UsePlatformHTTP"), false)) {
            client.option("UsePlatformHTTPClient=true");
         }

         if (this.useManagedSecurityApi) {
            client.option("UseManagedSecurityAPI=true");
         }

         client.setCaching(true);
         client.option("UserAgent=" + this.getUserAgent());
         if (!StringUtil.isEmpty(this.recordToFile)) {
            client.option("RecordToFile=\"" + this.recordToFile + "\"");
         }

         if (!StringUtil.isEmpty(this.clientCertAlias)) {
            client.option("Authorization=\"" + this.clientCertAlias + "\"");
         }

         if (this.internalConfigs != null && this.internalConfigs.length > 0) {
            for(int i = 0; i < this.internalConfigs.length; ++i) {
               client.option(this.internalConfigs[i]);
            }
         }

         // Results from any earlier request are discarded before this one starts.
         this.extraData = null;
         this.responseHeaders = new Hashtable();
         this.responseCookies = new Hashtable();
         client.setUrl(this.url);
         if (!StringUtil.isEmpty(this.authScheme)) {
            if (this.authScheme.equalsIgnoreCase("basic")) {
               client.setAuthScheme(0);
            } else if (this.authScheme.equalsIgnoreCase("digest")) {
               client.setAuthScheme(1);
            } else if (this.authScheme.equalsIgnoreCase("none")) {
               client.setAuthScheme(3);
            } else if (this.authScheme.equalsIgnoreCase("ntlm")) {
               client.setAuthScheme(4);
            } else if (this.authScheme.equalsIgnoreCase("negotiate")) {
               client.setAuthScheme(5);
               if (!StringUtil.isEmpty(this.kerberosKdc)) {
                  client.option("KerberosKDC=" + this.kerberosKdc);
               }

               if (!StringUtil.isEmpty(this.kerberosRealm)) {
                  client.option("KerberosRealm=" + this.kerberosRealm);
               }
            }
         }

         if (!StringUtil.isEmpty(this.kerberosSpn)) {
            client.option("KerberosSPN=\"" + this.kerberosSpn + "\"");
         }

         // A POST with the querystring encoding is sent as a GET with the form fields appended to
         // the URL. The method is rewritten here, so the post branch further down does not run for
         // it.
         if (this.method.equalsIgnoreCase("post") && !StringUtil.isEmpty(this.encType) && this.encType.equalsIgnoreCase("querystring")) {
            this.method = "get";
            client.setUrl(this.url + "?" + this.toQueryString(this.formParams));
         }

         client.option("HTTPVersion=" + this.httpVersion);
         if (this.soapAction != null) {
            Object input = null;

            InputStream stream;
            try {
               stream = StringUtil.openStream(this.settings, this.soapAction);
            } catch (Exception e) {
               throw new WrappedException2(e.getMessage());
            }

            client.setInputStream(stream);
         }

         if (this.followRedirects) {
            client.setFollowRedirects(1);
         } else {
            client.setFollowRedirects(0);
         }

         Enumeration data;
         String key;
         if (this.headers != null && this.headers.size() > 0) {
            data = this.headers.keys();

            while(data.hasMoreElements()) {
               key = (String)data.nextElement();
               client.setHeader(key, (String)this.headers.get(key));
            }
         }

         // Cookies are sent as one header block of "name: value" lines. An empty value is sent as
         // "" so the line stays well-formed.
         if (this.cookies != null && this.cookies.size() > 0) {
            StringBuffer headerTxt = new StringBuffer();
            data = this.cookies.keys();

            while(data.hasMoreElements()) {
               key = (String)data.nextElement();
               String value = (String)this.cookies.get(key);
               headerTxt.append(key);
               headerTxt.append(": ");
               if (StringUtil.isEmpty(value)) {
                  headerTxt.append("\"\"");
               } else {
                  headerTxt.append(value);
               }

               headerTxt.append("\r\n");
            }

            // This drops the trailing CRLF added after the last cookie line. The block is
            // non-empty here, so the length is at least 2.
            client.setHeaders(headerTxt.toString().substring(0, headerTxt.length() - 2));
         }

         if (!StringUtil.isEmpty(this.ifModifiedSince)) {
            client.setIfModifiedSince(this.ifModifiedSince);
         }

         client.setTimeout(this.timeout);
         if (!StringUtil.isEmpty(this.referer)) {
            client.setReferer(this.referer);
         }

         if (!StringUtil.isEmpty(this.user)) {
            client.setUser(this.user);
         }

         if (!StringUtil.isEmpty(this.password)) {
            client.setPassword(this.password);
         }

         // Proxy settings are applied only when a proxy server is given and automatic proxy
         // detection is off.
         if (!StringUtil.isEmpty(this.proxyServer) && !this.proxyAuto.equals("true")) {
            client.setProxyServer(this.proxyServer, this.proxyPort);
            key = this.getProxyAuthScheme();
            if (!StringUtil.isEmpty(key)) {
               if (key.equalsIgnoreCase("basic")) {
                  client.setProxyAuthScheme(0);
               } else if (key.equalsIgnoreCase("digest")) {
                  client.setProxyAuthScheme(1);
               } else if (key.equalsIgnoreCase("proprietary")) {
                  client.setProxyAuthScheme(2);
               } else if (key.equalsIgnoreCase("none")) {
                  client.setProxyAuthScheme(3);
               } else if (key.equalsIgnoreCase("ntlm")) {
                  client.setProxyAuthScheme(4);
               } else if (key.equalsIgnoreCase("negotiate")) {
                  client.setProxyAuthScheme(5);
               }
            }

            if (!StringUtil.isEmpty(this.proxyUser)) {
               client.setProxyUser(this.proxyUser);
            }

            if (!StringUtil.isEmpty(this.proxyPassword)) {
               client.setProxyPassword(this.proxyPassword);
            }

            key = this.getProxyAuthToken();
            if (!StringUtil.isEmpty(key)) {
               client.option("ProxyAuthorization=" + key);
            }

            // Proxy SSL types map to client codes: auto 0, always 1, never 2, tunnel 3. Any other
            // value leaves the client default.
            key = this.getProxySslType();
            if (key.equalsIgnoreCase("auto")) {
               client.setProxyAuto(0);
            } else if (key.equalsIgnoreCase("always")) {
               client.setProxyAuto(1);
            } else if (key.equalsIgnoreCase("never")) {
               client.setProxyAuto(2);
            } else if (key.equalsIgnoreCase("tunnel")) {
               client.setProxyAuto(3);
            }
         }

         // Firewall types map to codes: none 0, tunnel 1, socks4 2, socks5 3. The password is only
         // set together with a user.
         if (!StringUtil.isEmpty(this.getFirewallServer())) {
            client.enableFirewall();
            client.setFirewallServer(this.getFirewallServer());
            client.setFirewallPort(this.getFirewallPort());
            key = this.getFirewallUser();
            if (!StringUtil.isEmpty(key)) {
               client.setFirewallUser(key);
               client.setFirewallPassword(this.getFirewallPassword());
            }

            key = this.getFirewallType();
            if (key.equalsIgnoreCase("none")) {
               client.setFirewallType(0);
            } else if (key.equalsIgnoreCase("tunnel")) {
               client.setFirewallType(1);
            } else if (key.equalsIgnoreCase("socks4")) {
               client.setFirewallType(2);
            } else if (key.equalsIgnoreCase("socks5")) {
               client.setFirewallType(3);
            }
         }

         byte[] newReqData = StringUtil.toBytes(this.requestBody, this.charset);
         if (this.method.equalsIgnoreCase("patch")) {
            client.setMethod("PATCH");
            client.setContentType(this.contentType);
            client.setBody(newReqData);
         } else if (this.method.equalsIgnoreCase("put")) {
            client.setMethod("PUT");
            client.setContentType(this.contentType);
            client.setBody(newReqData);
         } else if (this.method.equalsIgnoreCase("post")) {
            client.setContentType(this.contentType);
            // By this point a querystring POST has already become a GET, so this branch is reached
            // only if the method rewrite above did not apply.
            if (this.encType.equalsIgnoreCase("querystring")) {
               client.setUrl(this.url + "?" + this.toQueryString(this.formParams));
               client.setMethod("GET");
            } else if (this.encType.equalsIgnoreCase("multipartformdata")) {
               if (StringUtil.isEmpty(this.tempFile)) {
                  this.generateBoundary();
               }

               client.setMethod("POST");
               String tempData = this.tempFile;
               // The multipart body is LF, the delimiter line and LF, followed by the form parts.
               // Each part ends with LF, the delimiter line and LF.
               client.setContentType("multipart/form-data; boundary=\"" + tempData + "\"");
               byte[] tempBin1 = new byte[1];
               tempBin1[0] = 10;
               int i = tempBin1.length;
               byte[] tempBinFull = this.resizeBytes(tempBin1, tempBin1.length + this.payloadBytes.length + 1);
               this.copyInto(this.payloadBytes, tempBinFull, i);
               tempBinFull[tempBinFull.length - 1] = 10;
               byte[] tempBinForm = StringUtil.toBytes(this.buildMultipartBody(this.formParams), this.charset);
               i = tempBinFull.length;
               byte[] newBinFull = this.resizeBytes(tempBinFull, tempBinFull.length + tempBinForm.length);
               this.copyInto(tempBinForm, newBinFull, i);
               client.setBody(newBinFull);
            } else {
               client.setMethod("POST");
               // A POST with no explicit body sends the form fields URL-encoded. The form content
               // type is added only when none was set.
               if (newReqData == null || newReqData.length == 0) {
                  newReqData = StringUtil.toBytes(this.toQueryString(this.formParams), this.charset);
               }

               if (StringUtil.isEmpty(client.getContentType())) {
                  client.setContentType("application/x-www-form-urlencoded");
               }

               client.setBody(newReqData);
            }
         } else if (this.method.equalsIgnoreCase("get")) {
            client.setMethod("GET");
         } else if (this.method.equalsIgnoreCase("delete")) {
            client.setMethod("DELETE");
         } else if (this.method.equalsIgnoreCase("upload")) {
            // The upload body is the delimiter line and LF, then the form fields when recordBytes
            // is non-empty, then the file parts that setParameter accumulated in responseBody.
            if (StringUtil.isEmpty(this.tempFile)) {
               this.generateBoundary();
            }

            client.setMethod("POST");
            key = this.tempFile;
            client.setContentType("multipart/form-data; boundary=\"" + key + "\"");
            byte[] tempBin = this.resizeBytes(new byte[0], this.payloadBytes.length + 1);
            this.copyInto(this.payloadBytes, tempBin, 0);
            tempBin[this.payloadBytes.length] = 10;
            byte[] tempBin2;
            if (this.recordBytes != null && this.recordBytes.length > 0) {
               int i = tempBin.length;
               tempBin2 = StringUtil.toBytes(this.buildMultipartBody(this.formParams), this.charset);
               tempBin = this.resizeBytes(tempBin, tempBin.length + tempBin2.length);
               this.copyInto(tempBin2, tempBin, i);
            }

            if (this.responseBody != null && this.responseBody.length > 0) {
               int i = tempBin.length;
               tempBin = this.resizeBytes(tempBin, tempBin.length + this.responseBody.length);
               this.copyInto(this.responseBody, tempBin, i);
            }

            client.setBody(tempBin);
         }

         try {
            client.setTimeoutMillis(0L);
            if (!StringUtil.isEmpty(this.logFile)) {
               LoggerRegistry.getLogger(this.logFile).logFormat(2, "[Request] {0} {1}", new String[]{this.method.toUpperCase(), client.getRequestUrl()});
            }

            if (this.method.equalsIgnoreCase("get")) {
               client.doGet(client.getRequestUrl());
            } else if (this.method.equalsIgnoreCase("head")) {
               client.doHead(client.getRequestUrl());
            } else if (this.method.equalsIgnoreCase("put")) {
               client.doPut(client.getRequestUrl());
            } else {
               client.doRequest(client.getRequestUrl());
            }

            this.bodyBytes = client.getResponseBytes();
            // Response headers are stored lower-cased in responseCookies. Set-Cookie lines are
            // skipped here because cookies arrive through onHandshake into responseHeaders.
            String[] lines = StringUtil.split(client.getResponseHeaders(), "\r\n");

            String value;
            for(int k = 0; k < lines.length; ++k) {
               String headerLine = lines[k];
               if (headerLine.indexOf(": ") > -1) {
                  value = headerLine.substring(headerLine.indexOf(": ") + 2);
                  key = headerLine.substring(0, headerLine.indexOf(": "));
                  if (!key.equalsIgnoreCase("Set-Cookie")) {
                     this.responseCookies.put(key.toLowerCase(), value);
                  }
               }
            }

            // The charset from the response content type is tried first. If it is absent or
            // decoding with it fails, the request charset is used.
            String responseCharset = this.extractCharset(this.getResponseMessage());
            if (!StringUtil.isEmpty(responseCharset)) {
               try {
                  this.extraData = StringUtil.decode(this.bodyBytes, responseCharset);
               } catch (Exception e) {
                  this.extraData = StringUtil.decode(this.bodyBytes, this.charset);
               }
            } else {
               this.extraData = StringUtil.decode(this.bodyBytes, this.charset);
            }
         } catch (Exception e) {
            // On failure the partial response body is still decoded, so callers can inspect it,
            // and the error is rethrown wrapped.
            this.extraData = StringUtil.decode(client.getResponseBytes(), this.charset);
            throw new WrappedException2(e);
         } finally {
            // Logging runs in finally, so failed requests are logged as well. The password is
            // masked. Hex dumps of raw bytes are added only with the case flag set or verbosity 4
            // and above.
            if (!StringUtil.isEmpty(this.logFile)) {
               LoggerRegistry.getLogger(this.logFile).logFormat(2, "[Response] {0}", new String[]{client.getStatusLine()});
               StringBuilder logBuffer = new StringBuilder();
               if (!StringUtil.isEmpty(this.connectionId)) {
                  logBuffer.append("\t[Connection: ").append(this.connectionId).append("]\t");
               }

               logBuffer.append("[Request]\r\n[HTTP Headers]\r\n");
               logBuffer.append("HTTP Auth Scheme: ").append(client.getAuthScheme());
               logBuffer.append("\r\nUser: ").append(client.getUser());
               logBuffer.append("\r\nPassword: ").append(StringUtil.mask(client.getPassword(), ".", "*")).append("\r\n");
               if (client.getAuthScheme() == 4 && StringUtil.isEmpty(client.getUser()) && StringUtil.isEmpty(client.getPassword())) {
                  logBuffer.append("NTLM: User and password were not specified, using credentials from the credential cache.\r\n");
                  if (this.statusCode == 401) {
                     logBuffer.append("NTLM: The server requested authentication but credentials were not specified and none were found in credential cache.\r\n");
                  }
               }

               if (client.getAuthScheme() == 5) {
                  logBuffer.append(client.option("KerberosLog"));
               }

               logBuffer.append(client.option("SentHeaders"));
               if (this.caseSensitive || this.verbosity >= 4) {
                  byte[] logData = client.getRequestBytes();
                  if (logData != null) {
                     logBuffer.append(StringUtil.toHexDump(logData));
                  }
               }

               logBuffer.append("\r\n");
               LoggerRegistry.getLogger(this.logFile).log(3, logBuffer.toString());
               logBuffer.setLength(0);
               if (!StringUtil.isEmpty(this.connectionId)) {
                  logBuffer.append("\t[Connection: " + this.connectionId + "]\t");
               }

               logBuffer.append("[Response]\r\n[HTTP Headers]\r\n").append(client.getStatusLine()).append("\r\n").append(client.getResponseHeaders());
               if (this.caseSensitive || this.verbosity >= 4) {
                  byte[] logData = client.getResponseBytes();
                  if (logData != null) {
                     logBuffer.append(StringUtil.toHexDump(logData));
                  }
               }

               LoggerRegistry.getLogger(this.logFile).log(3, logBuffer.toString());
            }

            // The client is always released, whether the request succeeded or failed.
            client.release();
         }

      }
   }

   /**
    * This returns the value of the charset parameter: "text/html; charset=utf-8" gives "utf-8".
    * The result is "" when the parameter is absent or not of the form name=value.
    */
   public String extractCharset(String contentType) {
      String charset = "";
      if (contentType != null && contentType != "") {
         String[] sections = contentType.split(";");

         for(int i = 0; i < sections.length; ++i) {
            String section = sections[i].trim();
            if (section.toLowerCase().startsWith("charset")) {
               String[] charSplit = section.split("=");
               if (charSplit.length == 2) {
                  charset = charSplit[1].trim();
                  break;
               }
            }
         }
      }

      return charset;
   }

   @Override
   public String getStatusLine() {
      int limit = 999;
      StringBuffer out = new StringBuffer();
      out.append("HTTP/");
      out.append(this.httpVersion2);
      out.append(" ");
      out.append(this.statusCode);
      out.append(" ");
      out.append(this.statusText);
      return out.toString();
   }

   @Override
   public String getReasonPhrase() {
      int limit = 999;
      StringBuffer out = new StringBuffer();
      out.append("HTTP/");
      out.append(this.httpVersion2);
      out.append(" ");
      out.append(this.statusCode);
      out.append(" ");
      out.append(this.statusText);
      return out.toString();
   }

   @Override
   public int getStatusCode() {
      return this.statusCode;
   }

   @Override
   public String getResponseMessage() {
      // The lower-cased content-type header value, or null when none was received.
      Object obj = this.responseCookies.get("content-type");
      return obj instanceof String ? (String)obj : null;
   }

   @Override
   public String getResponseText() {
      return this.extraData;
   }

   @Override
   public byte[] getResponseBytes() {
      return this.bodyBytes;
   }

   @Override
   public ByteArrayInputStream getResponseStream() throws FunctionException {
      return this.extraData != null ? new ByteArrayInputStream(StringUtil.toBytes(this.extraData, this.charset)) : null;
   }

   public Vector getCollectedItems() {
      return this.collectedItems;
   }

   public byte[] getRawBody() {
      return this.responseBody2;
   }

   /**
    * Each form field becomes a part: a Content-Disposition line, a blank line, the escaped value,
    * LF, the delimiter line and LF. The boundary is made on first use.
    */
   private String buildMultipartBody(Hashtable parameters) throws FunctionException {
      StringBuffer buf = new StringBuffer();
      Enumeration keys = parameters.keys();

      while(keys.hasMoreElements()) {
         String name = (String)keys.nextElement();
         String value = (String)parameters.get(name);
         String section = "Content-Disposition: form-data; name=\"" + name + "\"\n\n";
         if (StringUtil.isEmpty(this.tempFile)) {
            this.generateBoundary();
         }

         buf.append(section);
         buf.append(StringUtil.escape(value));
         buf.append('\n');
         buf.append(StringUtil.decode(this.payloadBytes, this.charset));
         buf.append('\n');
      }

      return buf.toString();
   }

   @Override
   public void setParameter(String name, String location) throws FunctionException {
      String s = location;
      String sh = "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + s + "\"\n" + "Content-Type: application/octet-stream\n\n";
      int nLen = this.responseBody.length;
      if (StringUtil.isEmpty(this.tempFile)) {
         this.generateBoundary();
      }

      byte[] tBin = StringUtil.toBytes(sh, this.charset);
      this.responseBody = this.resizeBytes(this.responseBody, this.responseBody.length + tBin.length);
      this.copyInto(tBin, this.responseBody, nLen);
      tBin = new byte[0];

      try {
         tBin = StringUtil.readBytes(this.settings, s);
      } catch (Throwable e) {
         this.responseBody = this.resizeBytes(this.responseBody, nLen);
         throw new WrappedException2(e.getMessage());
      }

      nLen = this.responseBody.length;
      this.responseBody = this.resizeBytes(this.responseBody, this.responseBody.length + tBin.length);
      this.copyInto(tBin, this.responseBody, nLen);
      nLen = this.responseBody.length;
      this.responseBody = this.resizeBytes(this.responseBody, this.responseBody.length + this.payloadBytes.length + 2);
      this.responseBody[nLen] = 10;
      this.copyInto(this.payloadBytes, this.responseBody, nLen + 1);
      this.responseBody[this.payloadBytes.length + nLen + 1] = 10;
   }

   @Override
   public void onLog(int severity, String message) {
      if (this.listener != null) {
         this.listener.onLog(severity, message);
      }

      // Log events overwrite the stored status code and text with the severity and message.
      this.statusCode = severity;
      this.statusText = message;
   }

   @Override
   public void onConnect(String ip, int port, String isSSL) {
      if (this.listener != null) {
         this.listener.onConnect(ip, port, isSSL);
      }

   }

   @Override
   public void onNotice(int id, String notice) {
      if (this.listener != null) {
         this.listener.onNotice(id, notice);
      }

   }

   @Override
   public void onCode(int code) {
      if (this.listener != null) {
         this.listener.onCode(code);
      }

   }

   @Override
   public void onPrompt(int promptId, String question) {
      if (this.listener != null) {
         this.listener.onPrompt(promptId, question);
      }

      // Prompt events update the stored status unless status updates are suppressed globally.
      if (!StringUtil.isStatusUpdateSuppressed()) {
         this.statusCode = promptId;
         this.statusText = question;
      }

   }

   @Override
   public void onRequest(String name, String host) {
      if (this.listener != null) {
         this.listener.onRequest(name, host);
      }

   }

   @Override
   public void onFlags(String type, boolean[] cancel) {
      if (this.listener != null) {
         this.listener.onFlags(type, cancel);
      }

      // With redirects enabled, the flag is set in cancel[0] and headers and cookies are cleared,
      // so only those of the final response remain.
      if (this.followRedirects) {
         cancel[0] = true;
         this.responseCookies.clear();
         this.responseHeaders.clear();
      }

   }

   @Override
   public void onHandshake(String cookie, String value, String expires, String domain, String path, boolean secure) {
      if (this.listener != null) {
         this.listener.onHandshake(cookie, value, expires, domain, path, secure);
      }

      // The cookie is stored as its value followed by any expires, domain, path and secure
      // attributes in "; " form.
      String cv = value;
      if (!StringUtil.isEmpty(expires)) {
         cv = cv + "; expires=" + expires;
      }

      if (!StringUtil.isEmpty(domain)) {
         cv = cv + "; domain=" + domain;
      }

      if (!StringUtil.isEmpty(path)) {
         cv = cv + "; path=" + path;
      }

      if (secure) {
         cv = cv + "; secure";
      }

      // A repeated cookie name turns the single stored string into a Vector holding every value in
      // arrival order.
      if (this.responseHeaders.containsKey(cookie)) {
         if (this.responseHeaders.get(cookie) instanceof Vector) {
            ((Vector)this.responseHeaders.get(cookie)).add(cv);
         } else {
            Vector cookieVector = new Vector();
            cookieVector.add((String)this.responseHeaders.get(cookie));
            cookieVector.add(cv);
            this.responseHeaders.remove(cookie);
            this.responseHeaders.put(cookie, cookieVector);
         }
      } else {
         this.responseHeaders.put(cookie, cv);
      }

   }

   /**
    * The status line reported by getStatusLine comes from these values.
    */
   @Override
   public void onTransfer(String httpVersion, int statusCode, String statusText) {
      if (this.listener != null) {
         this.listener.onTransfer(httpVersion, statusCode, statusText);
      }

      this.httpVersion2 = httpVersion;
      this.statusCode = statusCode;
      this.statusText = statusText;
   }

   @Override
   public void onReply(int count, String command, String message) {
   }

   @Override
   public void onProgress(int percent) {
      if (this.listener != null) {
         this.listener.onProgress(percent);
      }

   }

   @Override
   public void onBlock(int bytesReceived, long blockSize, int bytesRead, byte[] data) {
      if (this.listener != null) {
         this.listener.onBlock(bytesReceived, blockSize, bytesRead, data);
      }

   }

   @Override
   public void onClose(String reason) {
      if (this.listener != null) {
         this.listener.onClose(reason);
      }

      // Every close reason is kept, in order, in collectedItems.
      this.collectedItems.add(reason);
   }

   @Override
   public void onCredentials(byte[] certBlob, String hostName, String credType, String certFormat, boolean[] trusted) {
      try {
         // Any exception from the certificate check leaves trusted[0] as it was. The listener is
         // called afterwards and sees, and may change, the decision.
         trusted[0] = SslAwareOperation.acceptCert(this.settings, certBlob, trusted[0]);
      } catch (Throwable e) {
      }

      if (this.listener != null) {
         this.listener.onCredentials(certBlob, hostName, credType, certFormat, trusted);
      }

      this.responseBody2 = certBlob;
      this.sessionId = credType;
      this.sessionToken = hostName;
   }

   /**
    * Returns a new array of the given length. The old contents are truncated if it is shorter, or
    * zero-padded if it is longer.
    */
   public byte[] resizeBytes(byte[] b, int addBytes) {
      byte[] newB = new byte[addBytes];
      int bound = addBytes < b.length ? addBytes : b.length;

      for(int ubound = 0; ubound < bound; ++ubound) {
         newB[ubound] = b[ubound];
      }

      return newB;
   }

   /**
    * Copies source into dest starting at offset nLen, clipped to the room left in dest. Excess
    * source bytes are dropped.
    */
   public void copyInto(byte[] source, byte[] dest, int nLen) {
      int M = dest.length - nLen;
      int N = M < source.length ? M : source.length;

      for(int Y = 0; Y < N; ++Y) {
         dest[nLen + Y] = source[Y];
      }

   }

   public String getUserAgent() {
      return this.userAgent;
   }

   public void setUserAgent(String userAgent) {
      this.userAgent = userAgent;
   }

   @Override
   public void setListener(EncodingMarker listener) {
      this.listener = listener;
   }
}
