package GardeZa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Generic S3 client: Buckets and Objects over the REST protocol, with
 * requests signed by AWS Signature Version 4 and sent through HttpConnection.
 */
public class S3ClientBase extends HttpConnection
{
  protected TextBuffer requestHeaders = new TextBuffer ();
  protected int operation;
  protected TextBuffer bucket = new TextBuffer ();
  protected boolean useVirtualHosting;
  protected InputStream sourceStream;
  protected boolean forceDeleteNonEmptyBuckets;
  protected TextBuffer objectData = new TextBuffer ();
  protected boolean useSsl;
  protected boolean includeContentMd5;
  protected int operationTimeout;
  protected int connectTimeout;
  protected int maxRetries;
  protected TextBuffer localFile = new TextBuffer ();
  protected TextBuffer encryptionPassword = new TextBuffer ();
  protected TextBuffer encryptionKey = new TextBuffer ();
  protected TextBuffer encryptionIv = new TextBuffer ();
  protected TextBuffer contentHash = new TextBuffer ();

  private Object owner;
  private TextBuffer accessKey = new TextBuffer ();
  private TextBuffer secretKey = new TextBuffer ();
  private TextBuffer region = new TextBuffer ();
  private TextBuffer baseUrl = new TextBuffer ();
  private TextBuffer httpMethod = new TextBuffer ();
  private TextBuffer prefix = new TextBuffer ();
  private TextBuffer delimiter = new TextBuffer ();
  private TextBuffer nextMarker = new TextBuffer ();
  private TextBuffer fileFilter = new TextBuffer ();
  private TextBuffer amzDate = new TextBuffer ();
  private TextBuffer nameOnlyQueryParams = new TextBuffer ();
  private boolean usePrefix;
  private boolean overwrite;
  private boolean sending;
  private long startByte;
  private int transferMode;
  private byte[] requestData = new byte[0];
  private Vector objects = new Vector ();

  public S3ClientBase (Object p1, Object p2)
    {
    super (p1,p2);
    owner = p1;
    region.set ("us-east-1");
    maxRetries = 3;
    setUrl ("https://s3.amazonaws.com");
    useSsl = true;
    return;
    }

  ///////////////////////////////////////////////////
  // Factories and lists overridden by subclasses...
  ///////////////////////////////////////////////////

  protected Metadata createMetadata ()
    {
    return (new Metadata ());
    }

  protected RemoteEntry createRemoteEntry ()
    {
    return (new RemoteEntry ());
    }

  protected SqlNames createSqlNames ()
    {
    return (new SqlNames ());
    }

  protected Vector getPendingList ()
    {
    return (new Vector ());
    }

  protected Vector getComposeComponents ()
    {
    return (new Vector ());
    }

  protected Vector getExtraList ()
    {
    return (new Vector ());
    }

  ///////////////////////////////////////////////////
  // Properties...
  ///////////////////////////////////////////////////

  public void setAccessKey (String p1) { accessKey.set (p1); }

  public void setSecretKey (String p1) { secretKey.set (p1); }

  public void setBucket (String p1) { bucket.set (p1); }

  public void setPrefix (String p1) { prefix.set (p1); }

  public void setDelimiter (String p1) { delimiter.set (p1); }

  public void setUsePrefix (boolean p1) { usePrefix = p1; }

  public void setStartByte (long p1) { startByte = p1; }

  public void setTransferMode (int p1) { transferMode = p1; }

  public void setOverwrite (boolean p1) { overwrite = p1; }

  public void setFileFilter (String p1) { fileFilter.set (p1); }

  public void setEncryptionPassword (String p1) { encryptionPassword.set (p1); }

  public void setEncryptionIv (String p1) { encryptionIv.set (p1); }

  public void setEncryptionKey (String p1) { encryptionKey.set (p1); }

  public void setLocalFile (TextBuffer2 p1) { localFile.set (p1.getText ()); }

  /** The upload source file set through setLocalFile. */
  public String getLocalFile () { return (localFile.getValue ()); }

  public String getNextMarker () { return (nextMarker.getValue ()); }

  public Vector getObjects () { return (objects); }

  @Override
  public void setUploadStream (InputStream p1) throws ApiException
    {
    sourceStream = p1;
    return;
    }

  public int setSslEnabled (boolean p1) throws ApiException
    {
    useSsl = p1;
    TextBuffer u = new TextBuffer ();
    u.set (p1 ? "https" : "http");
    u.append (baseUrl.substring (baseUrl.indexOf ("://")));
    setUrl (u.getValue ());
    return (0);
    }

  /**
   * Remembers the scheme and host of a URL set outside a request as the
   * base address of the service.
   */
  @Override
  public void setUrl (String p1)
    {
    super.setUrl (p1);
    if (sending == false)
      {
      int i = p1.indexOf ("://");
      int j = (i == -1) ? -1 : p1.indexOf ('/', i + 3);
      baseUrl.set (j == -1 ? p1 : p1.substring (0, j));
      }
    return;
    }

  /** Scheme and host of the service, without a trailing slash. */
  protected String getBaseUrl ()
    {
    return (baseUrl.getValue ());
    }

  /** Address with the Bucket as the first label of the host name. */
  protected void buildVirtualHostUrl (TextBuffer p1)
    {
    int i = baseUrl.indexOf ("://");
    p1.set (baseUrl.getValue ().substring (0, i + 3));
    p1.append (bucket.getValue ());
    p1.appendChar ('.');
    p1.append (baseUrl.substring (i + 3));
    return;
    }

  ///////////////////////////////////////////////////
  // Request plumbing...
  ///////////////////////////////////////////////////

  /** Starts a new request; clears the request body when asked. */
  protected void beginRequest (boolean p1)
    {
    if (p1 == true)
      {
      requestData = new byte[0];
      setPostData (requestData);
      }
    amzDate.clear ();
    contentHash.set ("UNSIGNED-PAYLOAD");
    return;
    }

  protected void setHttpMethod (String p1)
    {
    httpMethod.set (p1);
    return;
    }

  protected void setRequestData (byte[] p1)
    {
    requestData = p1;
    return;
    }

  protected void applyRequestData ()
    {
    setPostData (requestData);
    return;
    }

  protected void setInputFile (String p1)
    {
    setInputPath (p1);
    return;
    }

  protected void setRequestStream (InputStream p1)
    {
    setInputStream (p1);
    return;
    }

  /** Adds one header line to the headers of the current request. */
  protected void addHeader (String p1, String p2)
    {
    requestHeaders.append (p1);
    requestHeaders.append (": ");
    requestHeaders.append (p2);
    requestHeaders.append ("\r\n");
    return;
    }

  /** Headers every request carries besides those built by the operation. */
  protected void beforeTransaction ()
    {
    addHeader ("x-amz-content-sha256", contentHash.getValue ());
    return;
    }

  protected void signRequest (TextBuffer p1, String p2, String p3)
    {
    signRequest (p1, p2, p3, -1L, "", "");
    return;
    }

  /**
   * Signs the request with AWS Signature Version 4 and adds the date and
   * Authorization headers to p1.  p3 is the path with its query; the body
   * is sent unsigned.
   */
  protected void signRequest (TextBuffer p1, String p2, String p3, long p4,
    String p5, String p6)
    {
    SimpleDateFormat f = new SimpleDateFormat ("yyyyMMdd'T'HHmmss'Z'");
    f.setTimeZone (TimeZone.getTimeZone ("UTC"));
    amzDate.set (f.format (new Date ()));
    contentHash.set ("UNSIGNED-PAYLOAD");

    if (accessKey.length () == 0)
      return;

    // 0x0: Split the path and the query...
    String path = p3;
    String query = "";
    int q = p3.indexOf ('?');
    if (q != -1)
      {
      path = p3.substring (0, q);
      query = p3.substring (q + 1);
      }

    // 0x1: Host of the request...
    TextBuffer host = new TextBuffer ();
    if (useVirtualHosting == true)
      {
      buildVirtualHostUrl (host);
      // The bucket is in the host name, so the canonical path drops it.
      String b = "/" + bucket.getValue ();
      if (path.startsWith (b))
        path = path.substring (b.length ());
      if (path.length () == 0)
        path = "/";
      }
    else
      host.set (baseUrl.getValue ());
    String h = host.getValue ();
    h = h.substring (h.indexOf ("://") + 3);

    // 0x2: Canonical query string, names sorted, name-only parameters with empty value...
    TreeMap qs = new TreeMap ();
    if (query.length () > 0)
      {
      String[] pairs = query.split ("&");
      for (int i = 0; i < pairs.length; i++)
        {
        int e = pairs[i].indexOf ('=');
        if (e == -1)
          qs.put (pairs[i], "");
        else
          qs.put (pairs[i].substring (0, e), pairs[i].substring (e + 1));
        }
      }
    StringBuffer cq = new StringBuffer ();
    for (Object k : qs.keySet ())
      {
      if (cq.length () > 0)
        cq.append ('&');
      cq.append (k).append ('=').append (qs.get (k));
      }

    // 0x3: Canonical headers: the host, the amz headers and those in p1...
    TreeMap hs = new TreeMap ();
    hs.put ("host", h);
    hs.put ("x-amz-content-sha256", contentHash.getValue ());
    hs.put ("x-amz-date", amzDate.getValue ());
    if (p5 != null && p5.length () > 0)
      hs.put ("content-md5", p5);
    if (p6 != null && p6.length () > 0)
      hs.put ("content-type", p6);
    String[] lines = p1.getValue ().split ("\r\n");
    for (int i = 0; i < lines.length; i++)
      {
      int c = lines[i].indexOf (':');
      if (c > 0)
        hs.put (lines[i].substring (0, c).trim ().toLowerCase (), lines[i].substring (c + 1).trim ());
      }
    StringBuffer ch = new StringBuffer ();
    StringBuffer sh = new StringBuffer ();
    for (Object k : hs.keySet ())
      {
      ch.append (k).append (':').append (hs.get (k)).append ('\n');
      if (sh.length () > 0)
        sh.append (';');
      sh.append (k);
      }

    // 0x4: Canonical request, string to sign and signature...
    String creq = p2 + "\n" + path + "\n" + cq + "\n" + ch + "\n" + sh + "\n" + contentHash.getValue ();
    String day = amzDate.getValue ().substring (0, 8);
    String scope = day + "/" + region.getValue () + "/s3/aws4_request";
    String sts = "AWS4-HMAC-SHA256\n" + amzDate.getValue () + "\n" + scope + "\n" + hex (sha256 (creq.getBytes ()));
    byte[] k = hmac (("AWS4" + secretKey.getValue ()).getBytes (), day);
    k = hmac (k, region.getValue ());
    k = hmac (k, "s3");
    k = hmac (k, "aws4_request");

    if (p5 != null && p5.length () > 0 && p1.indexOf ("Content-MD5:") == -1)
      addHeader ("Content-MD5", p5);
    addHeader ("x-amz-date", amzDate.getValue ());
    addHeader ("Authorization", "AWS4-HMAC-SHA256 Credential=" + accessKey.getValue () + "/" + scope +
      ",SignedHeaders=" + sh + ",Signature=" + hex (hmac (k, sts)));
    return;
    }

  private static byte[] sha256 (byte[] p1)
    {
    try
      {
      return (MessageDigest.getInstance ("SHA-256").digest (p1));
      }
    catch (Exception e)
      {
      throw new ApiException (700, e.getMessage ());
      }
    }

  private static byte[] hmac (byte[] p1, String p2)
    {
    try
      {
      Mac m = Mac.getInstance ("HmacSHA256");
      m.init (new SecretKeySpec (p1, "HmacSHA256"));
      return (m.doFinal (p2.getBytes ("UTF-8")));
      }
    catch (Exception e)
      {
      throw new ApiException (700, e.getMessage ());
      }
    }

  private static String hex (byte[] p1)
    {
    StringBuffer s = new StringBuffer ();
    for (int i = 0; i < p1.length; i++)
      s.append (String.format ("%02x", p1[i] & 0xff));
    return (s.toString ());
    }

  /**
   * Sends the signed request p2 with the method p1.  Methods other than
   * the five of HttpConnection go out through executeRequest below.
   */
  protected void sendRequest (String p1, String p2) throws ApiException
    {
    beforeTransaction ();
    setOtherHeaders (requestHeaders.getValue ());
    httpMethod.set (p1);
    sending = true;
    try
      {
      if (p1.equals ("GET"))
        getUrl (p2);
      else if (p1.equals ("PUT"))
        putUrl (p2);
      else if (p1.equals ("POST"))
        postUrl (p2);
      else if (p1.equals ("DELETE"))
        deleteUrl (p2);
      else if (p1.equals ("HEAD"))
        headUrl (p2);
      else
        getUrl (p2);
      }
    finally
      {
      sending = false;
      }
    return;
    }

  @Override
  protected void executeRequest (String p1, boolean p2) throws ApiException
    {
    if (sending == true && httpMethod.length () > 0 && !httpMethod.equalsText (p1))
      super.executeRequest (httpMethod.getValue (), false);
    else
      super.executeRequest (p1, p2);
    return;
    }

  /** Sends the current request again to the same address. */
  protected void resendRequest (String p1) throws ApiException
    {
    sendRequest (p1, getFullUrl ());
    return;
    }

  protected void retryRequest (String p1)
    {
    resendRequest (p1);
    return;
    }

  protected String getResponseBody () { return (getResponseText ()); }

  /** Collects the Code and Message of an S3 error response. */
  protected void readErrorText (TextBuffer p1)
    {
    String body = getResponseBody ();
    if (body.indexOf ("<Error>") == -1)
      return;
    XmlDocument2 x = new XmlDocument2 (null, this);
    TextHelper h = new TextHelper ();
    x.setBuildTree (true);
    x.writeInput (body);
    if (x.matchesXPath ("/Error/Code") == true)
      p1.set (h.readValue (x, "/Error/Code"));
    if (x.matchesXPath ("/Error/Message") == true)
      {
      p1.append (": ");
      p1.append (h.readValue (x, "/Error/Message"));
      }
    return;
    }

  ///////////////////////////////////////////////////
  // Source data and temporary files...
  ///////////////////////////////////////////////////

  /** A stream source must be written to a file when its length is needed up front. */
  protected boolean requiresTempFile ()
    {
    return (sourceStream != null && isUseChunked () == false);
    }

  protected String createTempFile ()
    {
    try
      {
      File f = File.createTempFile ("s3", ".tmp");
      return (f.getAbsolutePath ());
      }
    catch (IOException e)
      {
      throw new ApiException (604, e.getMessage ());
      }
    }

  protected void makeTempFileName (TextBuffer p1)
    {
    p1.set (createTempFile ());
    return;
    }

  /** Copies the source stream into the file p1 and sends that file instead. */
  protected void writeTempFile (TextBuffer p1)
    {
    if (sourceStream == null)
      return;
    try
      {
      OutputStream o = new FileOutputStream (p1.getValue ());
      try
        {
        copy (sourceStream, o);
        }
      finally
        {
        o.close ();
        }
      }
    catch (IOException e)
      {
      throw new ApiException (604, e.getMessage ());
      }
    setInputStream ((InputStream) null);
    setInputPath (p1.getValue ());
    return;
    }

  /** Reads the whole source (stream or local file) into p1. */
  protected void readSourceData (TextBuffer p1)
    {
    try
      {
      InputStream i = (sourceStream != null) ? sourceStream : new FileInputStream (getLocalFile ());
      java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream ();
      copy (i, o);
      if (sourceStream == null)
        i.close ();
      p1.setBytes (o.toByteArray ());
      }
    catch (IOException e)
      {
      throw new ApiException (604, e.getMessage ());
      }
    return;
    }

  private static void copy (InputStream p1, OutputStream p2) throws IOException
    {
    byte[] b = new byte[8192];
    int n;
    while ((n = p1.read (b)) > 0)
      p2.write (b, 0, n);
    return;
    }

  /** Base64 of the MD5 of the request body. */
  protected void computeContentMd5 (TextBuffer p1)
    {
    try
      {
      byte[] d = MessageDigest.getInstance ("MD5").digest (requestData);
      p1.set (java.util.Base64.getEncoder ().encodeToString (d));
      }
    catch (Exception e)
      {
      throw new ApiException (700, e.getMessage ());
      }
    return;
    }

  protected void deleteFile (String p1)
    {
    new File (p1).delete ();
    return;
    }

  ///////////////////////////////////////////////////
  // Bucket and Object operations...
  ///////////////////////////////////////////////////

  private String urlFor (String p1, String p2, String p3)
    {
    TextBuffer url = new TextBuffer ();
    if (useVirtualHosting == false)
      {
      url.set (getBaseUrl ());
      url.append (p1);
      }
    else
      {
      buildVirtualHostUrl (url);
      if (p2 != null)
        {
        url.appendChar ('/');
        url.appendEncoded (p2);
        }
      else
        url.appendChar ('/');
      url.append (p3);
      }
    return (url.getValue ());
    }

  private void request (String p1, String p2, String p3, String p4)
    {
    signRequest (requestHeaders, p1, p2);
    try
      {
      sendRequest (p1, urlFor (p2, p3, p4));
      }
    catch (ApiException e1)
      {
      TextBuffer s = new TextBuffer ();
      readErrorText (s);
      if (s.contentEquals ("") == true)
        throw e1;
      throw new ApiException (701, s.getValue ());
      }
    finally
      {
      setHttpMethod ("");
      }
    return;
    }

  private String objectPath (String p1)
    {
    TextBuffer path = new TextBuffer ();
    path.set ("/");
    path.appendEncoded (bucket.getValue ());
    if (p1 != null)
      {
      path.appendChar ('/');
      path.appendEncoded (p1);
      }
    return (path.getValue ());
    }

  private void checkBucket ()
    {
    if (bucket.length () == 0)
      throw new ApiException (603, "You must specify a Bucket before attempting this action.");
    return;
    }

  public void listBuckets () throws ApiException
    {
    requestHeaders.clear ();
    beginRequest (true);
    boolean v = useVirtualHosting;
    useVirtualHosting = false;
    try
      {
      signRequest (requestHeaders, "GET", "/");
      }
    finally
      {
      useVirtualHosting = v;
      }
    sendRequest ("GET", getBaseUrl () + "/");

    XmlDocument2 x = new XmlDocument2 (null, this);
    TextHelper h = new TextHelper ();
    x.setBuildTree (true);
    x.writeInput (getResponseBody ());
    for (int i = 0; x.matchesXPath (TextHelper.formatIndexed ("/ListAllMyBucketsResult/Buckets/Bucket[%d]", new int[] { i + 1 })); i++)
      {
      String name = h.readIndexedValue (x, "/ListAllMyBucketsResult/Buckets/Bucket[%d]/Name", i);
      if (owner instanceof S3Adapter)
        ((S3Adapter) owner).onDirectory (name, name, "",
          h.readIndexedValue (x, "/ListAllMyBucketsResult/Buckets/Bucket[%d]/CreationDate", i), "");
      }
    return;
    }

  /**
   * Lists one page of the Objects of the Bucket; getNextMarker names the
   * next page, or is empty after the last.
   */
  public void listObjects () throws ApiException
    {
    checkBucket ();
    requestHeaders.clear ();
    beginRequest (true);
    objects.clear ();

    TextBuffer query = new TextBuffer ();
    query.set ("?list-type=2");
    if (nextMarker.length () > 0)
      {
      query.append ("&continuation-token=");
      query.appendEncoded (nextMarker.getValue ());
      }
    if (delimiter.length () > 0)
      {
      query.append ("&delimiter=");
      query.appendEncoded (delimiter.getValue ());
      }
    if (usePrefix == true && prefix.length () > 0)
      {
      query.append ("&prefix=");
      query.appendEncoded (prefix.getValue ());
      }
    String path = objectPath (null);
    signRequest (requestHeaders, "GET", path + query.getValue ());
    sendRequest ("GET", urlFor (path, null, "") + query.getValue ());

    XmlDocument2 x = new XmlDocument2 (null, this);
    TextHelper h = new TextHelper ();
    x.setBuildTree (true);
    x.writeInput (getResponseBody ());
    x.assertXPath ("/ListBucketResult");
    int i;
    for (i = 0; x.matchesXPath (TextHelper.formatIndexed ("/ListBucketResult/Contents[%d]", new int[] { i + 1 })); i++)
      {
      String key = h.readIndexedValue (x, "/ListBucketResult/Contents[%d]/Key", i);
      String size = h.readIndexedValue (x, "/ListBucketResult/Contents[%d]/Size", i);
      String modified = h.readIndexedValue (x, "/ListBucketResult/Contents[%d]/LastModified", i);
      if (fileFilter.length () > 0 && matchesFilter (key.substring (key.lastIndexOf ('/') + 1)) == false)
        continue;
      RemoteEntry e = createRemoteEntry ();
      e.setName (key);
      objects.add (e);
      if (owner instanceof S3Adapter)
        ((S3Adapter) owner).onFile (key, key, Long.parseLong (size.length () == 0 ? "0" : size), "", "", modified, "", "");
      }
    for (i = 0; x.matchesXPath (TextHelper.formatIndexed ("/ListBucketResult/CommonPrefixes[%d]", new int[] { i + 1 })); i++)
      {
      String p = h.readIndexedValue (x, "/ListBucketResult/CommonPrefixes[%d]/Prefix", i);
      if (owner instanceof S3Adapter)
        ((S3Adapter) owner).onFile (p, p, 0L, "", "", "", "", "");
      }

    nextMarker.clear ();
    if (x.matchesXPath ("/ListBucketResult/NextContinuationToken") == true)
      nextMarker.set (h.readValue (x, "/ListBucketResult/NextContinuationToken"));
    return;
    }

  /** Matches a name against FileFilter: '*' any run of characters, '?' one character. */
  private boolean matchesFilter (String p1)
    {
    StringBuffer r = new StringBuffer ();
    String f = fileFilter.getValue ();
    for (int i = 0; i < f.length (); i++)
      {
      char c = f.charAt (i);
      if (c == '*')
        r.append (".*");
      else if (c == '?')
        r.append ('.');
      else
        r.append (java.util.regex.Pattern.quote (String.valueOf (c)));
      }
    return (p1.matches (r.toString ()));
    }

  public void createBucket () throws ApiException
    {
    checkBucket ();
    requestHeaders.clear ();
    beginRequest (true);
    request ("PUT", objectPath (null), null, "");
    return;
    }

  public void deleteBucket () throws ApiException
    {
    checkBucket ();
    requestHeaders.clear ();
    beginRequest (true);
    request ("DELETE", objectPath (null), null, "");
    return;
    }

  public void deleteObject (String p1) throws ApiException
    {
    checkBucket ();
    requestHeaders.clear ();
    beginRequest (true);
    request ("DELETE", objectPath (p1), p1, "");
    return;
    }

  /** Downloads an Object into the download stream, or the local file, from StartByte on. */
  public void getObject (String p1) throws ApiException
    {
    checkBucket ();
    requestHeaders.clear ();
    beginRequest (true);
    if (startByte > 0)
      addHeader ("Range", "bytes=" + startByte + "-");
    if (localFile.length () > 0)
      {
      if (overwrite == false && new File (localFile.getValue ()).exists ())
        throw new ApiException (118, "Local file already exists.");
      setOutputPath (localFile.getValue ());
      }
    request ("GET", objectPath (p1), p1, "");
    return;
    }

  /** Reads the headers of an Object (HEAD). */
  public void getObjectInfo (String p1) throws ApiException
    {
    checkBucket ();
    requestHeaders.clear ();
    beginRequest (true);
    request ("HEAD", objectPath (p1), p1, "");
    return;
    }

  /** Uploads the source stream, the local file or ObjectData as an Object. */
  public void putObject (String p1) throws ApiException
    {
    checkBucket ();
    requestHeaders.clear ();
    beginRequest (true);
    if (sourceStream != null)
      setInputStream (sourceStream);
    else if (localFile.length () > 0)
      setInputPath (localFile.getValue ());
    else
      {
      setRequestData (objectData.getBytes ());
      applyRequestData ();
      }
    try
      {
      request ("PUT", objectPath (p1), p1, "");
      }
    finally
      {
      setRequestStream ((InputStream) null);
      }
    return;
    }

  ///////////////////////////////////////////////////
  // Configuration...
  ///////////////////////////////////////////////////

  /** Gets or sets an S3 configuration setting; others go to HttpConnection. */
  protected String handleConfig (ConfigEntry p1) throws ApiException
    {
    String rv = "";
    if (p1.isName ("Region"))
      {
      if (p1.isQuery ())
        rv = region.getValue ();
      else
        region.set (p1.getValue ());
      }
    else if (p1.isName ("UseVirtualHosting"))
      {
      if (p1.isQuery ())
        rv = "" + useVirtualHosting;
      else
        useVirtualHosting = p1.getBoolean ();
      }
    else if (p1.isName ("IncludeContentMD5"))
      {
      if (p1.isQuery ())
        rv = "" + includeContentMd5;
      else
        includeContentMd5 = p1.getBoolean ();
      }
    else if (p1.isName ("MaxRetries"))
      {
      if (p1.isQuery ())
        rv = "" + maxRetries;
      else
        maxRetries = p1.getInt ();
      }
    else if (p1.isName ("NameOnlyQueryParams"))
      {
      if (p1.isQuery ())
        rv = nameOnlyQueryParams.getValue ();
      else
        nameOnlyQueryParams.set (p1.getValue ());
      }
    else if (p1.isName ("URL"))
      {
      if (p1.isQuery ())
        rv = baseUrl.getValue ();
      else
        setUrl (p1.getValue ());
      }
    else
      rv = super.getOrSetProperty (p1);
    return (rv);
    }

  @Override
  protected String getOrSetProperty (ConfigEntry p1) throws ApiException
    {
    return (handleConfig (p1));
    }
  }
