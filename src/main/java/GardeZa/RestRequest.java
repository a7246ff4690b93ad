package GardeZa;

import java.util.Vector;

/**
 * JSON-over-HTTP request that parses responses with a JsonReader, exposes the parsed content
 * through X* properties, and derives decryption keys for the configured encryption type.
 */
public class RestRequest extends HttpConnection
{
    /// <value>Limits the number of results.</value>
    private int maxResults;
    
    
    /// <value>The current entry being processed.</value>
    private int entryIndex;
   
   
    /// <value>The number of entries to process.</value>
    private int entryCount;
   
   
    private JsonReader jsonParser = new JsonReader(null,this);
   
   
    /// <value>Holds message body.</value>
    protected DynamicByteBuffer body = new DynamicByteBuffer();
    
    
    /// <value>Holds the error message path.</value>
    private TextBuffer errorPath = new TextBuffer();
    
    
    private TextBuffer temp = new TextBuffer();
    
    
    /// <value>Determines if the response is parsed into entries.</value>
    protected boolean resumable;
    
    
    /// <value>Determines the timeout.</value>
    protected long timeout;
    
    
    /// <value>Holds custom headers.</value>
    protected Vector headers = new Vector();
    
    
    /// <value>Determines the max size to transfer over the connection.</value>
    private long transferLimit;
    
    
    protected int encryptionType;
    
    
    protected TextBuffer key = new TextBuffer();
    
    
    protected TextBuffer iv = new TextBuffer();
    
    
    protected TextBuffer xPathValue = new TextBuffer();

    
    protected TextBuffer lastValue = new TextBuffer();
    
    
    protected TextBuffer scratch2 = new TextBuffer();
    
    
    public RestRequest(Object vpManager, Object parentLogContext)
    {
        super(vpManager, parentLogContext);
        
        // Reset the request state.
        this.sendConnectRequest();
       
        this.transferLimit = 0;
    }
    
    
    /**
     * Returns every per-request field to its default and clears the parser, headers and body. The
     * parser is left strict and the error path is set back to /json/error/message.
     */
    private void sendConnectRequest()
    {
        this.timeout = 0;
        this.maxResults = -1;
        this.encryptionType = 0;
        this.entryIndex = -1;
        this.entryCount = 0;
        this.resumable = true;
        
        this.jsonParser.reset();
        this.jsonParser.setStrict(true);
        this.errorPath.set("/json/error/message");
        this.key.clear();
        this.iv.clear();
        this.xPathValue.clear();
        this.lastValue.clear();
        this.scratch2.clear();
        this.body.clear();
        this.headers.setSize(0);
        super.setTransferredDataLimit(0);
        super.resetConnection();
        super.resetTransferredData();
        super.settings.setOutputCharset("utf-8");
        super.settings.setInputCharset("utf-8");
        super.setFollowRedirects(1);
        super.setSslReserved(Integer.MIN_VALUE);
    }


   public int getMaxResults()
   {
       return this.maxResults;
   }
   
   
   public void setMaxResults(int count)
   {
       this.maxResults = count;
   }

   
   public int getEntryIndex()
   {
       return this.entryIndex;
   }
   
   
   public void setEntryIndex(int index)
   {
       // Make sure the index is within range.
       if (index >= this.entryCount)
           throw new ApiException(629, "Invalid entry index.");
       
       this.entryIndex = index;
   }

   
   public int getEntryCount()
   {
       return this.entryCount;
   }
   
   
   public void setErrorPath(String xPath)
   {
       this.errorPath.set(xPath);
   }

   public String getLastValue()
   {
       return this.lastValue.getText();
   }
   
   
   public void setLastValue(String lastValue)
   {
       this.lastValue.set(lastValue);
   }
   
   
   public void setEntryCount(int count)
   {
       this.entryCount = count;
   }


   public void onEntry(int entryIndex)
   {
      
   }
   
   
   protected void onRecord(TextBuffer record)
   {
       
   }

   
   /**
    * The flag set here decides whether configureProxy parses the response at all.
    */
   public void prepareAuth(boolean compressionEnabled)
   {
       this.resumable = compressionEnabled;
   }
   
   
   public long getTimeout()
   {
       return this.timeout;
   }
   
   
   public void setTimeout(long value)
   {
       this.timeout = value;
   }

   
   /**
    * Gets the number of entries found by count.
    * @param xPath The path to the value to count.
    * @return The number of entries found.
    */
   public int readCount(String xPath)
   {
       int count = 0;

       if (this.jsonParser.hasPath(xPath))
       {
           // Read count from XPath value.
           this.jsonParser.setXPath(xPath);
           count = this.jsonParser.getCount();
       }

       return count;
   }
   
   
   /// <summary>
   /// Sets the transferred data limit to zero.
   /// </summary>
   public void resetLimit()
   {
       super.setTransferredDataLimit(0);
   }
   
   
   /// <summary>
   /// Sets the transferred data limit to the configured limit.
   /// </summary>
   public void applyLimit()
   {
       super.setTransferredDataLimit(this.transferLimit);
   }

   
   /**
    * A header name that matches an existing one under compareText replaces its value instead of
    * adding a duplicate. A null name is stored as "".
    */
   public void addHeader(String name, String value)
   {
       DualValue keyValue;
       
       if (name == null) name = "";
       
       for( int i=0; i < this.headers.size(); i++)
       {
           keyValue = (DualValue)this.headers.get(i);
           
           if (compareText(name, keyValue.getKey()) == 0)
           {
               keyValue.setValue(value);
               return;
           }
       }

       keyValue = new DualValue();
       keyValue.setKey(name);
       keyValue.setValue(value);
       
       this.headers.add(keyValue);
   }
   
   
   /// <summary>
   /// Gets the custom headers of the request.
   /// </summary>
   
   public Vector getHeaders()
   {    
       return this.headers;
   }

   
   /**
    * Resets the request state first, then cancels any transfer in progress.
    */
   @Override
   public void reset()
   {
       this.sendConnectRequest();
       this.cancel();
   }

   
   /**
    * Most X* keys are read-only; assigning one of them falls through to the superclass. The same
    * happens for any unmatched key.
    */
   @Override
   protected String getOrSetProperty(ConfigEntry configValue)
       throws ApiException
   {
       if (configValue.matchesKey("XPath"))
       {
           if (configValue.isBare())
           {
               return this.getXPath();
           }
           else
           {
               this.setXPath(configValue.getValue());
               return "";
           }
       }
       else if (configValue.matchesKey("XElement"))
       {
           if (configValue.isBare())
           {
               return this.getXElement();
           }
       }
       else if (configValue.matchesKey("XParent"))
       {
           if (configValue.isBare())
           {
               return this.getXParent();
           }
       }
       else if (configValue.matchesKey("XSubTree"))
       {
           if (configValue.isBare())
           {
               return this.getXSubTree();
           }
       }
       else if (configValue.matchesKey("XText"))
       {
           if (configValue.isBare())
           {
               return this.getXText();
           }
       }
       else if (configValue.matchesKey("XChildCount"))
       {
           if (configValue.isBare())
           {
               return this.getChildren().size() + "";
           }
       }
       else if (configValue.matchesKey("XChildName"))
       {
           if (configValue.isBare())
           {
               // Get the index of the child
               int index = configValue.getIndex();
               
               // Validate the index of the child.
               if (index >= 0 && index < this.getChildren().size())
               {
                   // Return the name of the specified child.
                   JsonPathNode child = (JsonPathNode) this.getChildren().get(index);
                   return child.getName();
               }
               else
               {
                   // If index is out of range, return empty string.
                   return "";
               }
           }
       }
       else if (configValue.matchesKey("XChildXText"))
       {
           if (configValue.isBare())
           {
               // Get the index of the child
               int index = configValue.getIndex();
               
               // Validate the index of the child.
               if (index >= 0 && index < this.getChildren().size())
               {
                   // Return the XText of the specified child.
                   JsonPathNode child = (JsonPathNode) this.getChildren().get(index);
                   return child.getXText();
               }
               else
               {
                   // If index is out of range, return empty string.
                   return "";
               }
           }
       }
       else if (configValue.matchesKey("MaxResults"))
       {
           if (configValue.isBare())
           {
               return this.getMaxResults() + "";
           }
           else
           {
               this.setMaxResults(configValue.getInt() );
               return "";
           }
       }
       else if (configValue.matchesKey("TransferredDataLimit"))
       {
           if (configValue.isBare())
           {
               return this.transferLimit + "";
           }
           else
           {
               // After storing the limit, control falls through to the superclass call, which also
               // sees the assignment. The limit takes effect only once applyLimit is called.
               this.transferLimit =  configValue.getLong();
           }
       }
       
       // If none of the above names are matched
       // return the value from the super class implementation.
       return super.getOrSetProperty(configValue);
   }
    
   /// <summary>
   /// Called after the request has ended. Handles the error or the response data.
   /// </summary>
   /// <param name="ex">The error of the request, or null.</param>
   protected void finish(ApiException ex)
   {
   
       // The transferred data is read before any error is handled, so an error response body can
       // still be reported.
       TextBuffer res = new TextBuffer();
       res.set(ByteUtil.toText(
       super.getTransferredData()));
   
       if (ex != null)
       {
           // If the response had data, report the error it holds.
           // Otherwise rethrow the error.
           if (res.length() > 0 && !(
           ex.getCode() == 301))
           {
               handleFailure(res);
           }
           else
           {
               throw ex;
           }
       }
       else
       {
           this.configureProxy( res.getText() );
       }
   }

   
   /**
    * Always throws: 605 if the body is not JSON, 602 for credential messages, and 605 otherwise.
    */
   private void handleFailure(TextBuffer text)
   {
       TextBuffer errBuf = new TextBuffer();
       
       // Parse out the error message.
       this.jsonParser.reset();
       
       try
       {
           this.jsonParser.parse(text.getText());
       }
       catch (Exception _ex)
       {
           // Error if there is no valid JSON response detected.
           throw new ApiException(605,
                                       text.getText());
       }
       
       // Gets the XPath value of the error message for message detail.
       if (this.hasXPath(this.errorPath.getText()))
       {
           // Get the error message from the XPath.
           errBuf.set(this.getPlainValue(this.errorPath.getText()));
       }
       else
       {
           // No error message path, use the whole response.
           errBuf.set(text.getBytes());
           
           this.onRecord(errBuf);
       }
       
       // Error if detail message matches...
       if (errBuf.contains("Invalid Credentials") || errBuf.contains(
       "Login Required"))
       {
           throw new ApiException(602, errBuf.getText());
       }
       else
       {
           throw new ApiException(605, errBuf.getText());
       }
   }

   
   private void configureProxy(String data)
   {
       // See if we want to read the response or not.
       if (!this.resumable)
       {
           // Flag is set to ignore response.
           return;
       }
       
       if (data != null &&
           lengthOf(data) > 0)
       {
           // Parse the response.
           this.jsonParser.reset();
   
           this.jsonParser.parse(data);
           
           // Set that we have one entry to process.
           this.setEntryCount(1);

           for (int i=0; i < this.getEntryCount();
               i++)
           {
               this.onEntry(i);
           }
       }
   }

   
   /// <summary>
   /// Gets the text at the given path. "null" becomes empty; surrounding quotes are removed
   /// and "\/" is replaced with "/".
   /// </summary>
   /// <param name="path">The JSON path to the value.</param>
   /// <param name="decodeVerbatim">If true, the parser moves up to the parent afterwards.</param>
   /// <returns>The value at the given path, or empty.</returns>
   protected String validateTlsSupportedGroups(String path, boolean decodeVerbatim)
   {
       // The shared temp buffer is reused, so the returned string must be taken before the next
       // call. A missing path returns "".
       this.temp.clear();

       if (this.jsonParser.hasPath(path))
       {
           this.jsonParser.setXPath(path);
           this.temp.set(this.jsonParser.getXText());

           // A JSON null is reported as "", the same as a missing value.
           if (this.temp.equalsIgnoreCase("null"))
           {
               this.temp.clear();
           }

           if (this.temp.startsWith("\"") && this.temp.endsWith("\""))
           {
               // Remove the surrounding quotes.
               this.temp.keepRange(1, this.temp.length() - 1);
               this.temp.replace("\\/", "/");
           }

           if (decodeVerbatim)
           {
               this.jsonParser.setXPath("..");
           }
       }
       return this.temp.getText();
   }

   
   /// <summary>
   /// Gets the value at a path relative to a base path, then moves the parser back to the base path.
   /// </summary>
   /// <param name="basePath">The base JSON path.</param>
   /// <param name="path">The path to the desired data.</param>
   /// <returns>The value at a specific path.</returns>
   protected String getPathValue(String basePath, String path)
   {
       TextBuffer buffer = new TextBuffer();
       
       buffer.set(basePath);
       buffer.append("/");
       buffer.append(path);
       
       String value = this.getPlainValue(buffer.getText());
       
       // Moves the parser back to the base path after reading a value below it, so calls that
       // follow can use relative paths.
       if (this.jsonParser.hasPath(basePath))
       {
           this.jsonParser.setXPath(basePath);
       }

       return value;
   }

   
   /// <summary>
   /// Gets the value at the given path.
   /// </summary>
   /// <param name="xPath">The JSON path to the desired data.</param>
   /// <returns>The data at the given path.</returns>
   protected String getPlainValue(String xPath)
   {
       return this.validateTlsSupportedGroups(xPath, false);
   }

   
   /// <summary>
   /// Gets a Boolean value at a path relative to a base path. Anything other than true gives false.
   /// </summary>
   /// <param name="basePath">The base path.</param>
   /// <param name="path">The path that points to the Boolean value.</param>
   /// <returns>The Boolean value of the item at the given path.</returns>
   protected boolean getBooleanAt(String basePath, String path)
   {
       TextBuffer buffer = new TextBuffer();
       
       buffer.set(this.getPathValue(basePath, path));
       buffer.trim();
       return buffer.equalsIgnoreCase("true");
   }

   
   /// <summary>
   /// Gets a Boolean value at the given path. Anything other than true gives false.
   /// </summary>
   /// <param name="xPath">The path to the Boolean data value.</param>
   /// <returns>True if the value is true, else false.</returns>
   
   protected boolean getBooleanValue(String xPath)
   {
       TextBuffer t = new TextBuffer();

       t.set(this.getPlainValue(xPath));
       t.trim();
       return t.equalsIgnoreCase("true");
   }

   
   /// <summary>
   /// Gets long value.
   /// </summary>
   /// <param name="locationPath">Location path.</param>
   /// <returns>Long value.</returns>
   
   protected long getLongValue(String locationPath)
   {
       TextBuffer dim = new TextBuffer();
       dim.set(this.getPlainValue(locationPath));
       return dim.toLong();
   }

   
   /// <summary>
   /// Gets int value.
   /// </summary>
   /// <param name="locationPath">Location path.</param>
   /// <returns>Int value.</returns>
   
   protected int getIntValue(String locationPath)
   {
       TextBuffer dim = new TextBuffer();
       dim.set(this.getPlainValue(locationPath));
       return dim.toInt();
   }

   
   /// <summary>
   /// Gets the value at the path, then moves the parser to the parent.
   /// </summary>
   /// <param name="xPath">The JSON path to the desired data.</param>
   /// <returns>The data at the given path.</returns>
   protected String getRawValue(String xPath)
   {
       return this.validateTlsSupportedGroups(xPath, true);
   }

   
   /// <summary>
   /// Gets the value at the path as a Boolean. Anything other than true gives false.
   /// <param name="xPath">The full JSON path to the desired data.</param>
   /// </summary>
   /// <returns>True if the value was true, else false.</returns>
   protected boolean getRawBoolean(String xPath)
   {
       TextBuffer t = new TextBuffer();

       t.set(this.getRawValue(xPath));
       t.trim();
       
       if (t.equalsIgnoreCase("true"))
       {
           return true;
       }
       return false;
   }

   
   /// <summary>
   /// Gets the value at the path as a long integer.
   /// </summary>
   /// <param name="xPath">The JSON path to the desired data.</param>
   /// <returns>The long value of the data.</returns>
   protected long getRawLong(String xPath)
   {
       // Get decoded value.
       TextBuffer temp = new TextBuffer();
       temp.set(this.getRawValue(xPath));
    
       // Return long value.
       return temp.toLong();
   }
   
   
   /// <summary>
   /// Parses the given JSON content.
   /// </summary>
   /// <param name="content">The JSON string to parse.</param>
   
   protected void loadJson(String content)
   {
       this.jsonParser.reset();
       this.jsonParser.parse(content);
   }
   
   
   /**
    * Adds each parameter whose key= text is not already in the URL, then sends the request.
    */
   protected void buildQuery(TextBuffer builder, String result, Vector parms)
   {
       DualValue nvp;
       
       Vector nvps = new  Vector();

       for(int i=0; i< parms.size() ;i++ )
       {   
           nvp = (DualValue) parms.get(i);
           nvps.add(nvp);
       }
       
       // A key is skipped if its "key=" text appears anywhere in the URL, including inside another
       // value.
       builder.normalize();
       
       TextBuffer p = new TextBuffer();
       
       for (int i = 0; i < parms.size(); i++)
       {
          nvp = (DualValue) parms.get(i);

           String key = nvp.getKey();
           String val = nvp.getValue();

           // Look for key in string.
           TextBuffer sem = new TextBuffer();
           sem.append(key);
           sem.append("=");

           if (builder.indexOf(sem.getText()) == -1)
           {
               p.clear();
               if (p.length() > 0)
               {
                   p.append("&");
               }
   
               p.appendUrlEncoded(key);
               p.append("=");
               p.appendUrlEncoded(val);
   
               if (p.length() > 0)
               {
                   if (builder.indexOf("?") == -1)
                   {
                       builder.append("?");
                   }
                   else
                   {
                       builder.append("&");
                   }
   
                   builder.append(p.getText());  
               }
           }
       }
       
       // Send the request to the query URL.
       this.sendText(builder.getText(), result, "");
   }

   
   /**
    * Runs the HTTP method named by command, ignoring case. An unknown method sends nothing, but
    * finish still runs on whatever data has been transferred.
    */
   private void maskHeaders(String result, String command)
   {
       ApiException ex = null;
       
       // Set up temporary buffer.
       TextBuffer cmp = new TextBuffer();
       cmp.set(command);
   
       try
       {
           // Go...
           if (cmp.equalsIgnoreCase("GET"))
           {
               this.getUrl(result);
           }
           else if (cmp.equalsIgnoreCase("POST"))
           {
               this.postUrl(result);
           }
           else if (cmp.equalsIgnoreCase("PUT"))
           {
               this.putUrl(result);
           }
           else if (cmp.equalsIgnoreCase("DELETE"))
           {
               this.deleteUrl(result);
           }
           else if (cmp.equalsIgnoreCase("HEAD"))
           {
               this.headUrl(result);
           }
       }
       catch (ApiException _ex)
       {
           ex = _ex;
       }
   
       // Finish the request.
       this.finish(ex);
   }

   protected void sendText(String uri, String command, String data)
   {
       // Set the content data.
       this.setEncodedBody(data);
   
       // Do the work.
       this.maskHeaders(uri,command);
   }

   protected void sendBytesWithLength(String uri, String command, byte[] sendData, int size)
   {
       this.setPostDataRange(sendData, 0, size);
   
       this.maskHeaders(uri,command);
   }

   protected void sendBytes(String uri, String command, byte[] data)
   {
       this.setPostData(data);
   
       this.maskHeaders(uri, command);
   }
   
   /**
    * A configured key and IV are used only when both are set. Otherwise both are derived from the
    * XPath value with key and IV sizes that depend on the encryption type.
    */
   protected void initKeyAndIv(TextBuffer key, TextBuffer iv)
   {
       EvpKeyDerivation keyDeriverManager = new EvpKeyDerivation();
   
       byte keyBytes[] = null;
       byte ivBytes[] = null;
       
       // Check to see if the key and the IV were both set.
       if (this.key.length() > 0 && this.iv.length() > 0)
       {
           // Decode the configured key and IV.
           this.decodeBytes(this.key.getBytes(), key);
           this.decodeBytes(this.iv.getBytes(), iv);
       }
       else
       {
           // No key and iv were given, derive them from the XPath value.
           keyDeriverManager.setPassphrase(this.xPathValue.getText());
           
           // Key and IV lengths depend on the encryption type.
           if (this.encryptionType == 0)
           {
               keyBytes = new byte[32];
               ivBytes = new byte[16];
           }
           else if (this.encryptionType == 1)
           {
               keyBytes = new byte[56];
               ivBytes = new byte[8];
           }
           else if (this.encryptionType == 2)
           {
               keyBytes = new byte[16];
               ivBytes = new byte[8];
           }
           else if (this.encryptionType == 3)
           {
               keyBytes = new byte[8];
               ivBytes = new byte[8];
           }
           else if (this.encryptionType == 4)
           {
               keyBytes = new byte[16];
               ivBytes = new byte[8];
           }
           else if (this.encryptionType == 5)
           {
               keyBytes = new byte[16];
               ivBytes = new byte[8];
           }
           else if (this.encryptionType == 6)
           {
               keyBytes = new byte[128];
               // This type has no IV: the derived IV is zero length.
               ivBytes = new byte[0];
           }
           else if (this.encryptionType == 7)
           {
               keyBytes = new byte[16];
               ivBytes = new byte[8];
           }
           else if (this.encryptionType == 8)
           {
               keyBytes = new byte[24];
               ivBytes = new byte[8];
           }
           else if (this.encryptionType == 9)
           {
               keyBytes = new byte[32];
               ivBytes = new byte[16];
           }
           
           // If the encryption type matches none of the cases, keyBytes stays null and derivation
           // fails with error 2801.
           try
           {
               keyDeriverManager.deriveKey(10, keyBytes, ivBytes, false);
               
               key.set(keyBytes);
               iv.set(ivBytes);
           }
           catch(Exception ex)
           {
               throw new ApiException(2801, "Error setting Key and IV.");
           }
       }
   }

   /**
    * Builds the decryption engine for encryptionType 0 to 9; any other value raises error 2801.
    */
   protected ModeEngine createDecryptionEngine()
   {
       TextBuffer key = new TextBuffer();
       TextBuffer iv = new TextBuffer();
       
       // Determine key and iv for decryption.
       this.initKeyAndIv(key, iv);
   
       ModeEngine cipher = null;
       
       if (this.encryptionType == 0)
       {
           cipher = new AesCipherCore(key.getBytes(), iv.getBytes(), 1, 2);
       }
       else if (this.encryptionType == 1)
       {
           cipher =  new TableCipherStream(key.getBytes(), iv.getBytes(), 1, 2);
       }
       else if (this.encryptionType == 2)
       {
           cipher = new CipherBlockStream2(key.getBytes(), iv.getBytes(), 1, 2);
       }
       else if (this.encryptionType == 3)
       {
           cipher = new IntKeyBlockStream(key.getBytes(), iv.getBytes(), 1, 2);
       }
       else if (this.encryptionType == 4)
       {
           cipher = new Rc2Stream(key.getBytes(), iv.getBytes(), 1, 2);
       }
       else if (this.encryptionType == 5)
       {
           cipher = new IntKeyBlockCipher(key.getBytes(), iv.getBytes(), 1, 2);
       }
       else if (this.encryptionType == 6)
       {   
           cipher = new CipherBlockEngine(key.getBytes(), iv.getBytes(), 1, 2);
       }
       else if (this.encryptionType == 7)
       {   
           cipher = new KeyedCipherStream4(key.getBytes(), iv.getBytes(), 1,2, 64);
       }
       else if (this.encryptionType == 8)
       { 
           cipher = new BlockModeCipherC(key.getBytes(), iv.getBytes(), 1,2);
       }
       else if (this.encryptionType == 9)
       {   
           cipher = new BlockCipherCore(key.getBytes(), iv.getBytes(), 1,2);
       }
       else
       {
           throw new ApiException(2801, "Error creating decryption engine.");
       }
       
       return cipher;
   }
   
   /// <summary>
   /// Gets the body bytes.
   /// </summary>
   /// <returns>The body as a byte array.</returns>
    
   public byte[] getBodyBytes()
   {
       return this.body.getBytes();
   }

   
   public void handleSocks5Bound(byte[] response)
   {
       this.body.setBytes(response);
   }

                                 
   /// <summary>
   /// Gets the encryption type.
   /// </summary>
  public int getEncryptionType()
  {
      return this.encryptionType;
  }
  
   /// <summary>
   /// Sets the encryption type.
   /// </summary>
   
  public void setEncryptionType(int type)
  {
      this.encryptionType = type;
  }

   
   /// <summary>
   /// Gets the Key. 
   /// </summary>
   
   public String getKey()
   {
       return this.key.getText();
   }
   
   
   /// <summary>
   /// Sets the Key.
   /// </summary>
   
   public void setKey(String key)
   {
       this.key.set(key);
   }

   
   /// <summary>
   /// Gets the IV. 
   /// </summary>
   
   
   public String getIv()
   {
       return this.iv.getText();
   }
   
   // Sets the IV.
   public void setIv(String iv)
   {
       this.iv.set(iv);
   }

   
   /// <summary>
   /// Gets the XPath value.
   /// </summary>
   
    public String getXPathValue()
    {
        return this.xPathValue.getText();
    }
    
    // Sets the XPath value. Used if Key and IV are not both set.
    
    public void setXPathValue(String xPathValue)
    {
        this.xPathValue.set(xPathValue);
    }

    public void setEncryptionPassword(String value) { setXPathValue(value); }

    public void setEncryptionIv(String value) { setIv(value); }

    public void setEncryptionKey(String value) { setKey(value); }
   
    /**
     * Separators are added only when the buffer already holds more than one character, so a buffer
     * that holds just "{" gets no leading comma. Values are appended without escaping.
     */
    public void appendJsonField( TextBuffer temp, String key,  String value, boolean quote)
    {
        if (temp.length() > 1)
        {
            temp.append(", ");
        }
    
        temp.append("\"");
        temp.append(key);
        temp.append("\": ");
    
        if (quote)
            temp.append("\"");
     
        temp.append(value);
    
        if (quote)
            temp.append("\"");
    }

    
    public void appendJsonInt(TextBuffer temp, String key,  int value)
    {
        TextBuffer num = new TextBuffer();
        num.append(value);
        this.appendJsonField(temp, key, num.getText(), false);
    }

    
    /// <summary>
    /// Gets the current XPath.
    /// </summary>
    /// <returns>The current XPath.</returns>
    
    public String getXPath()
    {
        return this.jsonParser.getCurrentXPath();
    }

    
    /// <summary>
    /// Sets the current XPath to the given value.
    /// </summary>
    /// <param name="xPath">XPath to set location to.</param>
    
    public void setXPath(String xPath)
    {
        this.jsonParser.setXPath(xPath);
    }

    
    /// <summary>
    /// Gets the text at the current XPath.
    /// </summary>
    /// <returns>The text at the current XPath.</returns>
    
    public String getXText()
    {
        return this.jsonParser.getXText();
    }

    
    /// <summary>
    /// Gets sub tree of content at the current XPath.
    /// </summary>
    /// <returns>The sub tree of content at the current XPath.</returns>
    
    public String getXSubTree()
    {
        return this.jsonParser.getNodeBuffer();
    }

    
    /// <summary>
    /// Gets the element at the current XPath.
    /// </summary>
    /// <returns>The element at the current XPath.</returns>
    
    public String getXElement()
    {
        return this.jsonParser.getName();
    }

    
    /// <summary>
    /// Gets the parent of the current location.
    /// </summary>
    /// <returns>The parent of the current location.</returns>
    
    public String getXParent()
    {
        return this.jsonParser.getParentName();
    }

    
    /// <summary>
    /// Determines if the given path exists in the parsed content.
    /// </summary>
    /// <param name="xPath">The path in XPath format to check.</param>
    /// <returns>Value indicating if the given path exists.</returns>
    
    public boolean hasXPath(String xPath)
    {
        return this.jsonParser.hasPath(xPath);
    }

    
    /// <summary>
    /// Gets the child XPath objects of the current XPath.
    /// </summary>
    /// <returns>The child XPath objects of the current XPath.</returns>
    
    public Vector getChildren()
    {
        return this.jsonParser.getChildren();
    }

    
    public void setEncodedBody(String data)
    {
        this.setPostData(settings.encode(data));
    }
    
    
    /**
     * Decodes using format 8 in lenient mode and always returns 0.
     */
    public int decodeBytes(byte[] bytes, TextBuffer output)
    {
        int decoded = 0;
        
        CipherDecoder decoder = new  CipherDecoder(null, new Object());
        
       decoder.setEncodeMode(false);

       decoder.setInput(bytes);

       decoder.setFormat(8);
       
       try
       {
           decoder.decode();
       }
       catch(ApiException ex)
       {
           output.set(emptyBytes);
       }

       output.set(decoder.getOutput());

       return decoded;
    }
    

    public String getMobValue(TextBuffer2 mob)
    {
        return mob.getText();
    }
}
