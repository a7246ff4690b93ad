package GardeZa;

import java.io.File;
import java.io.InputStream;
import java.util.Vector;

/**
 * Wasabi S3 client adding append, compose, move/rename and compliance
 * operations to the generic S3 client.
 */
public class S3Client extends S3ClientBase
{

  /**
   * Creates the client and applies the Wasabi defaults.
   */
  public S3Client (Object p1, Object p2)
    {
    // The base constructor runs first, so the defaults below replace whatever it set; reset
    // repeats part of this block only once initialized is true.
    super (p1,p2);

    // 0x0: Configure properties specific to the Wasabi client...
    connectTimeout = 0;
    operationTimeout = 0;
    // Zero timeouts are kept as given here; retries are capped at ten attempts per request.
    maxRetries = 10;
    forceDeleteNonEmptyBuckets = true;
    overwriteOnRename = true;

    // 0x1: Fix up the default addresses...
    setUrl ("http://s3.wasabisys.com");

    // 0x2: Query parameter types...
    config ("NameOnlyQueryParams=append,compliance,compose");

    // 0x3: Complete the initialization...
    initialized = true;

    // Setting initialized last keeps reset from touching the compliance fields while construction
    // is still running.
    return;
    }

  /**
   * Factory method for creating RowDescriptor objects.
   */
  protected RowDescriptor newLockFactory ()
    {
    return (new RowDescriptor());
    }

  /**
   * Factory method for creating TextTableOptions objects.
   */
  protected TextTableOptions newResponseFactory ()
    {
    return (new TextTableOptions());
    }

  /**
   * Factory method for creating S3Metadata objects.
   */
  protected S3Metadata newRequestFactory ()
    {
    return (new S3Metadata());
    }

  /**
   * Returns the pending list, creating it if needed.
   */
  @Override
  protected Vector getPendingList ()
    {
    // 0x0: Get the Vector...
    if (pendingList == null)
      pendingList = new Vector ();

    // 0x1: Return the Vector...
    return (pendingList);
    }

  /**
   * Returns the list of Objects to compose, creating it if needed.
   */
  @Override
  protected Vector getComposeComponents ()
    {
    // 0x0: Get the Vector...
    if (composeComponents == null)
      composeComponents = new Vector ();

    // 0x1: Return the Vector...
    return (composeComponents);
    }

  /**
   * Returns the extra list, creating it if needed.
   */
  @Override
  protected Vector getExtraList ()
    {
    // 0x0: Get the Vector...
    if (extraList == null)
      extraList = new Vector ();

    // 0x1: Return the Vector...
    return (extraList);
    }

  ///////////////////////////////////////////////////
  // Public Methods...
  ///////////////////////////////////////////////////

  /**
   * Resets the client and restores the Wasabi-specific defaults.
   */
  @Override
  public void reset () throws ApiException
    {
    // 0x0: Reset the base client...
    super.reset ();

    // 0x1: Reset the instance...
    if (initialized == true)
      {
      // Only runs after construction, because the base reset may be invoked from the base
      // constructor before the fields below exist.
      bucketCompliance.reset ();
      // Object compliance is emptied in place instead of replaced, so callers holding the old
      // reference see the cleared values.
      objectCompliance.clear ();

      // 0x2: Remaining properties defaults...
      forceDeleteNonEmptyBuckets = true;
      overwriteOnRename = true;

      // 0x3: Fix up the default addresses...
      setUrl ("http://s3.wasabisys.com");
      }

    return;
    }

  /**
   * Retrieves the Bucket Compliance Configuration settings.
   */
  public MultiPartName getBucketCompliance ()
    {
    return (bucketCompliance);
    }

  /**
   * Sets the Bucket Compliance Configuration settings.
   */
  public int setBucketCompliance (MultiPartName p1)
    {
    // The caller's object is stored as is; later changes to it are seen by putCompliance.
    bucketCompliance = p1;
    return (0);
    }

  /**
   * Retrieves the Object Compliance Configuration settings.
   */
  public FourPartRecord getObjectCompliance ()
    {
    return (objectCompliance);
    }

  /**
   * Sets the Object Compliance Configuration settings.
   */
  public int setObjectCompliance (FourPartRecord p1)
    {
    objectCompliance = p1;
    return (0);
    }

  /**
   * Enables or disables SSL/TLS and switches the address to HTTPS or HTTP.
   */
  @Override
  public int setSslEnabled (boolean p1) throws ApiException
    {
    useSsl = p1;
    // Switching SSL always resets the address to the default host, discarding any custom URL set
    // earlier.
    setUrl (useSsl ? "https://s3.wasabisys.com" :
      "http://s3.wasabisys.com");

    return (0);
    }

  ///////////////////////////////////////////////////
  // Private Methods...
  ///////////////////////////////////////////////////

  /**
   * Collects the error details of the server response into the specified
   * buffer.
   */
  private void addErrorDetail (TextBuffer p1)
    {
    readErrorText (p1);
    return;
    }

  /**
   * Internal helper routine for formatting and throwing an exception for the
   * specified error type.
   */
  private void throwError (int p1, String p2) throws ApiException
    {
    // Codes 603, 604, 702, 703 and 704 get a specific message; any other code yields a generic
    // text but keeps its number.
    TextBuffer s = new TextBuffer ();

    // 0x0: Format the exception message...
    switch (p1)
      {
      case 603:
        s.set ("You must specify a Bucket before attempting this action.");
        break;

      case 604:
        s.set ("Cannot open file \"");
        s.append (p2);
        s.append ("\" for reading.");
        break;

      case 702:
        s.set ("You must set the BucketCompliance property before attempting this action.");
        break;

      case 703:
        s.set ("You must set the ObjectCompliance property before attempting this action.");
        break;

      case 704:
        s.set ("You must supply Object names before attempting this action.");
        break;

      default:
        s.set ("Unknown Error.");
        break;
      }

    // 0x1: Throw the exception...
    throw (new ApiException (p1, s.getValue ()));
    }

  ///////////////////////////////////////////////////
  // Wasabi-Specific Public Methods...
  ///////////////////////////////////////////////////

  /**
   * Appends the contents of the input stream, the local file or the data
   * buffer to an existing Object.
   */
  public int appendObject (String p1) throws ApiException
    {
    // 0x0: Declarations and Initializations...
    operation = 103;
    // Only a temporary file made from a caller's stream or from transformed data is deleted
    // afterwards; a caller's own local file is never removed.
    boolean deleteTmp = false;
    TextBuffer tmpfile = new TextBuffer ();

    // 0x1: Validate the Bucket name...
    if (bucket.length () == 0)
      throwError (603, null);

    beginRequest (true);
    setHttpMethod ("PUT");

    // 0x2: Select the source of the data...
    if ((encryptionPassword.length () == 0) &&
        (encryptionKey.length () == 0) &&
        (encryptionIv.length () == 0))
      {
      // Marks the stream and file sources, which share the Content-MD5 and temp file handling
      // below.
      boolean streamed = false;

      // ...Stream Case...
      if (sourceStream != null)
        {
        streamed = true;
        }

      // ...File Case...
      else if (localFile.length () > 0)
        {
        // 0x0: Make sure the source file exists...
        if (new File (getLocalFile ()).exists () == false)
          throwError (604, getLocalFile ());

        streamed = true;
        }

      // ...Buffer Case...
      else
        {
        // With no stream and no local file, the object data buffer is the body, even when it is
        // empty.
        setRequestData (objectData.getBytes ());
        applyRequestData ();
        }

      if (streamed == true)
        {
        // ...Load the data into memory for the Content-MD5 header...
        if (includeContentMd5 == true)
          {
          TextBuffer sa = new TextBuffer ();

          // The MD5 must be computed over the whole body before sending, so the stream or file is
          // read fully into memory in this case.
          readSourceData (sa);
          setRequestData (sa.getBytes ());
          applyRequestData ();
          }

        // ...Send the data from the stream or the file...
        else
          {
          if (sourceStream != null)
            setInputStream (sourceStream);
          else
            setInputFile (getLocalFile ());

          if (requiresTempFile ())
            {
            if (sourceStream != null)
              deleteTmp = true;

            tmpfile.set (createTempFile ());
            writeTempFile (tmpfile);
            }
          }
        }
      }

    // ...Transformed data Case, written to a temporary file...
    else
      {
      // Encrypted data is always written to a temporary file first, so the body length is known
      // before the request is signed.
      deleteTmp = true;
      makeTempFileName (tmpfile);
      writeSourceToFile (tmpfile.getValue (), true,
         objectData.getBytes (),
         objectData.length (), sourceStream);

      setInputStream ((InputStream) null);
      setInputFile (tmpfile.getValue ());
      if (requiresTempFile ())
        writeTempFile (tmpfile);
      }

    // 0x3: Build the request...
    TextBuffer path = new TextBuffer ();
    // Headers are cleared after the source is chosen and before the Content-MD5 line is added, so
    // no header from an earlier request is signed.
    requestHeaders.clear ();
    path.set ("/");
    path.appendEncoded (bucket.getValue ());
    path.appendChar ('/');
    path.appendEncoded (p1);
    // The append query parameter is sent name only, matching the NameOnlyQueryParams setting made
    // in the constructor.
    path.append ("?append");

    TextBuffer md5 = new TextBuffer ();
    if (includeContentMd5 == true)
      {
      computeContentMd5 (md5);
      if (md5.length () > 0)
        {
        requestHeaders.set ("Content-MD5: ");
        requestHeaders.append (md5.getValue ());
        requestHeaders.append ("\r\n");
        }
      }

    // The MD5 value is passed to the signer too, because it is part of the signed header set; -1
    // leaves the length unspecified.
    signRequest (requestHeaders, "PUT", path.getValue (), -1L, md5.getValue (), "");

    // 0x4: Send the request...
    try
      {
      TextBuffer url = new TextBuffer ();
      if (useVirtualHosting == false)
        {
        url.set (getBaseUrl ());
        url.append (path.getValue ());
        }
      else
        {
        // With virtual hosting the bucket is in the host name, so only the key and the query are
        // added to the path.
        buildVirtualHostUrl (url);
        url.appendChar ('/');
        url.appendEncoded (p1);
        url.append ("?append");
        }

      sendRequest ("PUT", url.getValue ());
      }
    catch (ApiException e1)
      {
      TextBuffer s = new TextBuffer ();
      addErrorDetail (s);
      // With no server error text the original exception is rethrown unchanged; otherwise the text
      // is reported under code 701.
      if (s.contentEquals ("") == true)
        throw e1;

      throw new ApiException (701, s.getValue ());
      }
    finally
      {
      // Clean up the source data if needed...
      setRequestStream ((InputStream) null);
      if (deleteTmp == true)
        deleteFile (tmpfile.getValue ());
      }

    return (0);
    }

  /**
   * Concatenates a set of Objects in a Bucket into a new Object.
   */
  public int composeObject (String p1) throws ApiException
    {
    // 0x0: Declarations and Initializations...
    operation = 104;
    int i;

    // 0x1: Validate the Bucket name...
    if (bucket.length () == 0)
      throwError (603, null);

    // 0x2: Validate that the component list is not empty...
    if (composeComponents.size () == 0)
      throwError (704, null);

    // 0x3: Build the request...
    TextBuffer path = new TextBuffer ();
    requestHeaders.clear ();
    beginRequest (true);
    setHttpMethod ("PUT");

    path.set ("/");
    path.appendEncoded (bucket.getValue ());
    path.appendChar ('/');
    path.appendEncoded (p1);
    path.append ("?compose");

    // Compose is signed before its XML body exists; the signature here does not include a body
    // hash.
    signRequest (requestHeaders, "PUT", path.getValue ());

    // 0x4: Build the component list...
    XmlWriter3 wa = new XmlWriter3 ();
    wa.setIndent (false);
    wa.writeOpenTagLine ("ComposeRequest");

    for (i = 0; i < composeComponents.size (); i++)
      {
      TextTableOptions ac;

      // ...Select the next component...
      ac = (TextTableOptions)composeComponents.get (i);

      // ...Write the next set of tags...
      wa.writeOpenTagLine ("Component");
      wa.writeStringElement ("Key", ac.getKey ());
      wa.writeCloseTag ("Component");
      }

    wa.writeCloseTag ("ComposeRequest");
    setRequestData (wa.getBytes ());

    // 0x5: Send the Compose request...
    try
      {
      TextBuffer url = new TextBuffer ();
      if (useVirtualHosting == false)
        {
        url.set (getBaseUrl ());
        url.append (path.getValue ());
        }
      else
        {
        buildVirtualHostUrl (url);
        url.appendChar ('/');
        url.appendEncoded (p1);
        url.append ("?compose");
        }

      sendRequest ("PUT", url.getValue ());
      }
    catch (ApiException e1)
      {
      TextBuffer s = new TextBuffer ();
      addErrorDetail (s);
      if (s.contentEquals ("") == true)
        throw e1;

      throw new ApiException (701, s.getValue ());
      }

    return (0);
    }

  /**
   * Moves a Bucket to the specified destination.
   */
  public int moveObject (String p1, String p2)
    throws ApiException
    {
    // 0x0: Declarations and Initializations...
    operation = 100;

    // 0x1: Build the request...
    TextBuffer path = new TextBuffer ();
    requestHeaders.clear ();
    beginRequest (true);
    setHttpMethod ("MOVE");

    path.set ("/");
    // The first argument is used as the whole first path segment, so no current bucket is needed
    // and none is checked.
    path.appendEncoded (p1);
    path.appendChar ('/');

    requestHeaders.set ("Destination: ");
    // The destination is copied into the header without encoding.
    requestHeaders.append (p2);
    requestHeaders.append ("\r\n");

    // The first argument names the Bucket itself, so the path-style address is signed and used
    // even with virtual hosting.
    boolean v = useVirtualHosting;
    useVirtualHosting = false;
    try
      {
      signRequest (requestHeaders, "MOVE", path.getValue ());
      }
    finally
      {
      useVirtualHosting = v;
      }

    // 0x2: Send the request...
    try
      {
      TextBuffer url = new TextBuffer ();
      if (useVirtualHosting == false)
        {
        url.set (getBaseUrl ());
        url.append (path.getValue ());
        }
      else
        {
        url.set (getBaseUrl ());
        url.append (path.getValue ());
        }

      sendRequest ("MOVE", url.getValue ());
      }
    catch (ApiException e1)
      {
      TextBuffer s = new TextBuffer ();
      addErrorDetail (s);
      if (s.contentEquals ("") == true)
        throw e1;

      throw new ApiException (701, s.getValue ());
      }
    finally
      {
      // Restore the default method...
      setHttpMethod ("");
      }

    return (0);
    }

  /**
   * Renames an Object.
   */
  public int renameObject (String p1, String p2) throws ApiException
    {
    operation = 101;
    return (moveInternal (p1,p2,false) );
    }

  /**
   * Renames a set of Objects with a given prefix.
   */
  public int renameWithPrefix (String p1, String p2)
    throws ApiException
    {
    operation = 102;
    return (moveInternal (p1,p2,true) );
    }

  /**
   * Performs a move inside the current Bucket.
   */
  private int moveInternal (String p1, String p2, boolean pref)
    {
    // 0x0: Validate the Bucket name...
    if (bucket.length () == 0)
      throwError (603, null);

    // 0x1: Build the request...
    TextBuffer path = new TextBuffer ();
    requestHeaders.clear ();
    beginRequest (true);
    setHttpMethod ("MOVE");

    path.set ("/");
    path.appendEncoded (bucket.getValue ());
    path.appendChar ('/');
    path.appendEncoded (p1);

    requestHeaders.set ("Destination: ");
    requestHeaders.append (p2);
    requestHeaders.append ("\r\n");

    // ...Prefix processing (optional)...
    if (pref == true)
      {
      // Asks the server to move every object whose name begins with the first argument instead of
      // one object.
      requestHeaders.append ("X-Wasabi-Prefix: true");
      requestHeaders.append ("\r\n");
      }

    // ...Overwrite on rename (optional)...
    if (overwriteOnRename == true)
      {
      requestHeaders.append ("Overwrite: true");
      requestHeaders.append ("\r\n");
      }

    signRequest (requestHeaders, "MOVE", path.getValue ());

    try
      {
      // 0x2: Initiate the Rename request...
      TextBuffer url = new TextBuffer ();
      if (useVirtualHosting == false)
        {
        url.set (getBaseUrl ());
        url.append (path.getValue ());
        }
      else
        {
        buildVirtualHostUrl (url);
        url.appendChar ('/');
        url.appendEncoded (p1);
        }

      sendRequest ("MOVE", url.getValue ());
      }
    catch (ApiException e1)
      {
      TextBuffer s = new TextBuffer ();
      addErrorDetail (s);
      if (s.contentEquals ("") == true)
        throw e1;

      throw new ApiException (701, s.getValue ());
      }
    finally
      {
      // Restore the default method...
      setHttpMethod ("");
      }

    return (0);
    }

  /**
   * Retrieves Compliance Configuration settings for an Object or
   * Bucket.
   */
  public int getCompliance (String p1)
    {
    // 0x0: Declarations and Initializations...
    XmlDocument2 x;
    TextHelper h;

    // 0x1: Validate the Bucket name...
    if (bucket.length () == 0)
      throwError (603, null);

    TextBuffer objectName = new TextBuffer ();
    objectName.set (p1);

    // 0x2: Determine what type of process this is...
    operation = objectName.length () == 0 ? 105 : 107;

    // 0x3: Build the request...
    TextBuffer path = new TextBuffer ();
    requestHeaders.clear ();
    beginRequest (true);
    setHttpMethod ("GET");

    path.set ("/");
    path.appendEncoded (bucket.getValue ());

    // ...Is this an Object?...
    if (operation == 107)
      {
      path.appendChar ('/');
      path.appendEncoded (objectName.getValue ());
      }

    path.append ("?compliance");
    signRequest (requestHeaders, "GET", path.getValue ());

    // 0x4: Send the Get Compliance request...
    try
      {
      TextBuffer url = new TextBuffer ();
      if (useVirtualHosting == false)
        {
        url.set (getBaseUrl ());
        url.append (path.getValue ());
        }
      else
        {
        buildVirtualHostUrl (url);
        if (operation == 107)
          {
          url.appendChar ('/');
          url.appendEncoded (objectName.getValue ());
          }

        url.append ("?compliance");
        }

      sendRequest ("GET", url.getValue ());
      }
    catch (ApiException e1)
      {
      TextBuffer s = new TextBuffer ();
      addErrorDetail (s);
      if (s.contentEquals ("") == true)
        throw e1;

      throw new ApiException (701, s.getValue ());
      }

    // 0x5: Convert the response to XML and then process...
    x = new XmlDocument2 (null, this);
    h = new TextHelper ();
    x.setBuildTree (true);
    x.writeInput (getResponseBody ());

    // ...Is this Bucket Compliance?...
    if (operation == 105)
      {
      MultiPartName pn;

      // Fails when the response root is not the bucket element, before any field is read.
      x.assertXPath ("/BucketComplianceConfiguration");
      pn = new MultiPartName ();
      pn.setName (h.readValue (x,"/BucketComplianceConfiguration/Status"));
      pn.setSchema (h.readValue (x,"/BucketComplianceConfiguration/LockTime"));
      pn.setAlias (h.readValue (x,"/BucketComplianceConfiguration/IsLocked"));

      // RetentionDays is optional; when absent the parent id keeps the default of a new
      // MultiPartName.
      if (x.matchesXPath ("/BucketComplianceConfiguration/RetentionDays") == true)
        pn.setParentId (h.readInt (x,"/BucketComplianceConfiguration/RetentionDays"));

      pn.setDescription (h.readValue (x,"/BucketComplianceConfiguration/ConditionalHold"));
      pn.setNote (h.readValue (x,"/BucketComplianceConfiguration/DeleteAfterRetention"));

      // The stored settings are replaced only after the whole response parsed.
      bucketCompliance = pn;
      }

    // ...Process Object Compliance...
    else if (operation == 107)
      {
      FourPartRecord obc;

      x.assertXPath ("/ObjectComplianceConfiguration");

      obc = new FourPartRecord ();
      obc.setFirstPart (h.readValue (x,"/ObjectComplianceConfiguration/RetentionTime"));
      obc.setSecondPart (h.readValue (x,"/ObjectComplianceConfiguration/ConditionalHold"));
      obc.setThirdPart (h.readValue (x,"/ObjectComplianceConfiguration/LegalHold"));
      obc.setFourthPart (h.readValue (x,"/ObjectComplianceConfiguration/SHA256"));

      objectCompliance = obc;
      }

    return (0);
    }

  /**
   * Sets Compliance Configuration settings for an Object or
   * Bucket.
   */
  public int putCompliance (String p1)
    {
    // 0x0: Declarations and Initializations...
    XmlWriter3 w;

    // 0x1: Validate the Bucket name...
    if (bucket.length () == 0)
      throwError (603, null);

    TextBuffer objectName = new TextBuffer ();
    objectName.set (p1);

    // 0x2: Determine what type of process this is...
    operation = objectName.length () == 0 ? 106 : 108;

    // 0x3: Build the request...
    TextBuffer path = new TextBuffer ();
    requestHeaders.clear ();
    beginRequest (true);
    setHttpMethod ("PUT");

    path.set ("/");
    path.appendEncoded (bucket.getValue ());

    // ...Is this an Object?...
    if (operation == 108)
      {
      path.appendChar ('/');
      path.appendEncoded (objectName.getValue ());
      }

    path.append ("?compliance");
    signRequest (requestHeaders, "PUT", path.getValue ());

    // 0x4: Build the request body...
    w = new XmlWriter3 ();
    w.setIndent (false);

    // ...Write Bucket Compliance...
    if (operation == 106)
      {
      w.writeOpenTagLine ("BucketComplianceConfiguration");
      w.writeStringElement ("Status", bucketCompliance.getName ());

      // Only the Status element is written when its value contains "disabled"; the other settings
      // are left out.
      if (w.indexOf ("disabled") == -1)
        {
        w.writeStringElement ("LockTime", bucketCompliance.getSchema ());

        // A negative retention period means not set, so the element is omitted.
        if (bucketCompliance.getParentId () > -1)
          w.writeIntElementSimple ("RetentionDays", bucketCompliance.getParentId ());

        w.writeStringElement ("ConditionalHold", bucketCompliance.getDescription ());
        w.writeStringElement ("DeleteAfterRetention", bucketCompliance.getNote ());
        }

      w.writeCloseTag ("BucketComplianceConfiguration");
      }

    // ...Write Object Compliance...
    else if (operation == 108)
      {
      w.writeOpenTagLine ("ObjectComplianceConfiguration");
      // The fourth part, the hash read back by getCompliance, is never sent.
      w.writeStringElement ("RetentionTime", objectCompliance.getFirstPart ());
      w.writeStringElement ("ConditionalHold", objectCompliance.getSecondPart ());
      w.writeStringElement ("LegalHold", objectCompliance.getThirdPart ());
      w.writeCloseTag ("ObjectComplianceConfiguration");
      }

    setRequestData (w.getBytes ());

    // 0x5: Send the Put Compliance request...
    try
      {
      TextBuffer url = new TextBuffer ();
      if (useVirtualHosting == false)
        {
        url.set (getBaseUrl ());
        url.append (path.getValue ());
        }
      else
        {
        buildVirtualHostUrl (url);
        if (operation == 108)
          {
          url.appendChar ('/');
          url.appendEncoded (objectName.getValue ());
          }

        url.append ("?compliance");
        }

      sendRequest ("PUT", url.getValue ());
      }
    catch (ApiException e1)
      {
      TextBuffer s = new TextBuffer ();
      addErrorDetail (s);
      if (s.contentEquals ("") == true)
        throw e1;

      throw new ApiException (701, s.getValue ());
      }

    return (0);
    }

  /**
   * Repeats the current request with the method of the current operation.
   */
  @Override
  protected void retryRequest (String p1)
    {
    // 0x0: What operation is this?...
    switch (operation)
      {
      // Each operation code is resent with the same method that first sent it; unknown codes go to
      // the base client.
      case 100:
      case 101:
      case 102:
        resendRequest ("MOVE");
        break;

      case 103:
      case 104:
      case 106:
      case 108:
        resendRequest ("PUT");
        break;

      case 105:
      case 107:
        resendRequest ("GET");
        break;

      default:
        super.retryRequest (p1);
        break;
      }

    return;
    }

  /**
   * Pre-Transaction Processing.
   */
  @Override
  protected void beforeTransaction ()
    {
    // 0x0: Perform operation-specific processing...
    switch (operation)
      {
      // 0x0: Pre-Append Operation...
      case 103:
        // Append sets only the content hash header here and skips the base pre-transaction
        // processing.
        addHeader ("x-amz-content-sha256", contentHash.getValue ());
        break;

      // 0x1: Other operations...
      default:
        super.beforeTransaction ();
        break;
      }

    return;
    }

  ///////////////////////////////////////////////////
  // Internal Methods...
  ///////////////////////////////////////////////////

  /**
   * Gets or sets a Wasabi-specific configuration setting.  Settings that
   * Wasabi does not support are rejected; all others go to the base client.
   */
  @Override
  protected String handleConfig (ConfigEntry p1) throws ApiException
    {
    // 0x0: Declarations and Initializations...
    String rv = "";

    // 0x1: Validate the property name...
    if (p1.isName ("ForceDeleteNonEmptyBuckets") == true)
      {
      if (p1.isQuery ())
        rv = "" + forceDeleteNonEmptyBuckets;
      else
        forceDeleteNonEmptyBuckets = p1.getBoolean ();
      }
    else if (p1.isName ("OverwriteOnRename") == true)
      {
      if (p1.isQuery ())
        rv = "" + overwriteOnRename;
      else
        overwriteOnRename = p1.getBoolean ();
      }

    // ...Unsupported setting block...
    else if ((p1.isName ("Region")) ||
             (p1.isName ("LocationConstraint")) ||
             (p1.isName ("IfMatch")) ||
             (p1.isName ("EnableTransferAcceleration")) ||
             (p1.isName ("UseTransferAcceleration")) ||
             (p1.isName ("StorageClass")) ||
             (p1.isName ("ProductToken")) ||
             (p1.isName ("UserToken")) ||
             (p1.isName ("UseServerSideEncryption")))
      throw new ApiException (202, "Unknown config property name " +
        '\"' + p1.getName () + '\"' + '.');
    else
      rv = super.handleConfig (p1);

    return (rv);
    }

  /**
   * Returns the Metadata subclass used by this client.
   */
  @Override
  protected Metadata createMetadata ()
    {
    return (newRequestFactory ());
    }

  /**
   * Returns the RemoteEntry subclass used by this client.
   */
  @Override
  protected RemoteEntry createRemoteEntry ()
    {
    return (newResponseFactory ());
    }

  /**
   * Returns the SqlNames subclass used by this client.
   */
  @Override
  protected SqlNames createSqlNames ()
    {
    return (newLockFactory ());
    }

  /**
   * p2 true encrypts into the file p1: the stream when there is one, else the p4 bytes of p3, else
   * LocalFile. p2 false decrypts the file p1 into LocalFile. A password takes precedence; otherwise
   * the IV and key settings are decoded and used directly.
   */
  private void writeSourceToFile (String p1, boolean p2, byte[] p3, int p4, InputStream p5)
    {
    KeySizeSetting cipher = new KeySizeSetting (null, this.lock);
    if (p2 == false)
      {
      cipher.setInputFile (p1);
      cipher.setOverwrite (true);
      cipher.setOutputFile (getLocalFile ());
      }
    else if (p5 != null)
      {
      cipher.setCloseInputAfter (isCloseStreamAfterTransfer ());
      cipher.setInputStream (p5);
      cipher.setOutputFile (p1);
      }
    else if (p4 > 0)
      {
      cipher.setInputData (p3);
      cipher.setOutputFile (p1);
      }
    else
      {
      cipher.setInputFile (getLocalFile ());
      cipher.setOutputFile (p1);
      }
    if (encryptionPassword.length () > 0)
      cipher.setKeyPassword (encryptionPassword.getValue ());
    else
      {
      cipher.setIv (decodeKeyMaterial (encryptionIv.getBytes ()));
      cipher.setKey (decodeKeyMaterial (encryptionKey.getBytes ()));
      }
    if (p2)
      cipher.encrypt ();
    else
      cipher.decrypt ();
    }

  /** The hex form of an IV or key setting as bytes; a value that does not decode gives none. */
  private byte[] decodeKeyMaterial (byte[] p1)
    {
    CipherDecoder decoder = new CipherDecoder (null, new Object ());
    decoder.setEncode (false);
    decoder.setInput (p1);
    decoder.setFormat (8);
    try
      {
      decoder.run ();
      }
    catch (ApiException e)
      {
      return (new byte[0]);
      }
    return (decoder.getOutput ());
    }

  ///////////////////////////////////////////////////
  // Private Data...
  ///////////////////////////////////////////////////
  private Vector pendingList = new Vector ();
  private Vector composeComponents = new Vector ();
  private Vector extraList = new Vector ();
  private MultiPartName bucketCompliance = new MultiPartName ();
  private FourPartRecord objectCompliance = new FourPartRecord ();
  private boolean initialized;
  private boolean overwriteOnRename;
  }
