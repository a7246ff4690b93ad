package GardeZa;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Public facade over a DriveClient. Every setter and action catches the checked ApiException from
 * the core and rethrows it wrapped in the unchecked ApiRuntimeException, so callers never declare
 * or catch the checked type. This object is also handed to the core as the event sink, and its
 * fire methods forward each event to the assigned listener.
 */
public class FileTransferFacade implements TlsEventListener
{

  // Cipher algorithm constants
  public static final int CIPHER_AES = 0;
  public static final int CIPHER_BLOWFISH = 1;
  public static final int CIPHER_CAST = 2;
  public static final int CIPHER_DES = 3;
  public static final int CIPHER_IDEA = 4;
  public static final int CIPHER_RC2 = 5;
  public static final int CIPHER_RC4 = 6;
  public static final int CIPHER_TEA = 7;
  public static final int CIPHER_TRIPLE_DES = 8;
  public static final int CIPHER_TWOFISH = 9;

  // Account scope constants
  public static final int SCOPE_USER = 0;
  public static final int SCOPE_DOMAIN = 1;
  public static final int SCOPE_TEAM_DRIVE = 2;
  public static final int SCOPE_USER_AND_TEAM_DRIVES = 3;

  private DriveClient core = null;
  private ChannelListener listener = null;



  /**
   * Create a new instance of the class.
   */
  public FileTransferFacade()
  {
    // Delegates with no listener, so every fire method is a no-op until setListener assigns one.
    this(null);
  }

  /**
   * Create a new instance of the class with the provided listener to receive events.
   */
  public FileTransferFacade(ChannelListener value)
  {
        // The listener is stored before the core is built, so events the core raises while its
        // defaults are applied can already reach it.
        listener = value;
    try
    {
      // This facade is passed in both constructor slots, so it serves as both collaborators the
      // core expects.
      core = new DriveClient(this, this);
      // Defaults are applied while the core is flagged as initializing
      core.initializing = true;
      core.setStartupFlag(false);
      core.setHost("");
      // Mode 0 selects the default cipher, matching CIPHER_AES.
      core.checkJdk(0);
      core.setLogFile("");
      core.setOverwrite(false);
      // The default connection limit is 60. setMaxConnections changes it later.
      core.setMaxConnections(60);
    }
    catch (ApiException e) {}
    // The flag is cleared after the try block, so it is lowered whether or not the defaults
    // succeeded.
    core.initializing = false;
  }



  /**
   * Assigns the listener that receives events.
   */
  public void setListener(ChannelListener value)
  {
    this.listener = value;
  }

  public String getHost()
  {
    return core.getHost();
  }

  public void setHost(String value)
  {
    try
    {
      core.setHost(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getUser()
  {
    return core.sendConnectRequest();
  }

  public void setUser(String value)
  {
    try
    {
      core.configureProxy(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  /**
   * Retrieves the number of file entries.
   */
  public int getFileItemCount()
  {
    return core.sendNtlmConnect().size();
  }

  public boolean isFileItemEnabled(int fileIndex)
  {
    // Indexed accessors fetch the list again on each call. An index outside 0 to size-1 makes
    // elementAt throw ArrayIndexOutOfBoundsException, which is not wrapped.
    return ((FileEntry)core.sendNtlmConnect().elementAt(fileIndex)).isEnabled();
  }

  public String getFileItemName(int fileIndex)
  {
    return ((FileEntry)core.sendNtlmConnect().elementAt(fileIndex)).getName();
  }

  public String getFileItemPath(int fileIndex)
  {
    return ((FileEntry)core.sendNtlmConnect().elementAt(fileIndex)).getPath();
  }

  public String getFileItemValue(int fileIndex)
  {
    return ((FileEntry)core.sendNtlmConnect().elementAt(fileIndex)).getValue();
  }

  public int getFileItemKind(int fileIndex)
  {
    return ((FileEntry)core.sendNtlmConnect().elementAt(fileIndex)).getKind();
  }

  public String getPassphrase()
  {
    return core.getPassphrase();
  }

  public void setPassphrase(String value)
  {
    try
    {
      core.findProxyServer(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  /**
   * Retrieves the number of rules.
   */
  public int getRuleCount()
  {
    return core.sendHttpConnect().size();
  }

  public boolean isRuleEnabled(int ruleIndex)
  {
    return ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).getEnabled();
  }

  public void setRuleEnabled(int ruleIndex, boolean enabled)
  {
    // Only the ApiException from the entry's setter is wrapped. An index error from elementAt
    // propagates unchanged.
    try
    {
      ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).setEnabled(enabled);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getRuleName(int ruleIndex)
  {
    return ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).getSchemaName();
  }

  public void setRuleName(int ruleIndex, String schemaName)
  {
    try
    {
      ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).setSchemaName(schemaName);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getRuleTarget(int ruleIndex)
  {
    return ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).getTableName();
  }

  public void setRuleTarget(int ruleIndex, String tableName)
  {
    try
    {
      ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).setTableName(tableName);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getRuleSource(int ruleIndex)
  {
    return ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).getColumnName();
  }

  public String getRuleDestination(int ruleIndex)
  {
    return ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).getTargetName();
  }

  public void setRuleDestination(int ruleIndex, String targetName)
  {
    try
    {
      ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).setTargetName(targetName);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getRuleMask(int ruleIndex)
  {
    return ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).getKeyName();
  }

  public String getRuleFilter(int ruleIndex)
  {
    return ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).getIndexName();
  }

  public void setRuleFilter(int ruleIndex, String indexName)
  {
    try
    {
      ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).setIndexName(indexName);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getRuleComment(int ruleIndex)
  {
    return ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).getPathName();
  }

  public void setRuleComment(int ruleIndex, String pathName)
  {
    try
    {
      ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).setPathName(pathName);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getRuleOwner(int ruleIndex)
  {
    return ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).getUrlName();
  }

  public void setRuleOwner(int ruleIndex, String value)
  {
    try
    {
      ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).setUrlName(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getRuleGroup(int ruleIndex)
  {
    return ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).getCommentText();
  }

  public String getRuleMode(int ruleIndex)
  {
    return ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).getFilterText();
  }

  public String getRuleTag(int ruleIndex)
  {
    return ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).getPrefixText();
  }

  public String getRuleLabel(int ruleIndex)
  {
    return ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).getSuffixText();
  }

  public void setRuleLabel(int ruleIndex, String value)
  {
    try
    {
      ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).setFilterText(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public long getRuleSize(int ruleIndex)
  {
    return ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).getTimestamp();
  }

  public boolean isRuleHidden(int ruleIndex)
  {
    return ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).isClosed();
  }

  public void setRuleHidden(int ruleIndex, boolean value)
  {
    try
    {
      ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).setClosed(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getRuleDate(int ruleIndex)
  {
    return ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).getCharsetText();
  }

  public boolean isRuleLocked(int ruleIndex)
  {
    return ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).isDirty();
  }

  public void setRuleLocked(int ruleIndex, boolean dirty)
  {
    try
    {
      ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).setDirty(dirty);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public int getRulePriority(int ruleIndex)
  {
    return ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).getCount();
  }

  public boolean isRuleActive(int ruleIndex)
  {
    return ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).isLocked();
  }

  public String getRuleNote(int ruleIndex)
  {
    return ((CacheState)core.sendHttpConnect().elementAt(ruleIndex)).getLabelText();
  }

  /**
   * Removes the selected header entry from the list.
   */
  public void removeHeaderAt(int headerIndex)
  {
    core.getCookies().removeElementAt(headerIndex);
  }

  /**
   * Clear the header entries from the current list.
   */
  public void clearHeaders()
  {
    // Empties the list in place. Later counts return 0.
    core.getCookies().clear();
  }

  /**
   * Adds a new empty header entry to the list.
   */
  public void addHeader()
  {
    // Appends at the end, so the new entry's index equals the count before the call.
    core.getCookies().add(new HttpCookie());
  }

  /**
   * Adds a new header entry to the current list.
   */
  public void addHeader(String name, String value)
  {
    core.getCookies().add(new HttpCookie(name, value));
  }

  /**
   * Retrieves the number of header entries in the current list.
   */
  public int getHeaderCount()
  {
    return core.getCookies().size();
  }

  public String getHeaderName(int index)
  {
    return ((HttpCookie)core.getCookies().elementAt(index)).getName();
  }

  public String getHeaderValue(int index)
  {
    return ((HttpCookie)core.getCookies().elementAt(index)).getValue();
  }

  public String getHeaderKey(int index)
  {
    return ((HttpCookie)core.getCookies().elementAt(index)).getKey();
  }

  public void setHeaderValue(int index, String optionValue)
  {
    try
    {
      ((HttpCookie)core.getCookies().elementAt(index)).setValue(optionValue);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getHeaderSource(int index)
  {
    return ((HttpCookie)core.getCookies().elementAt(index)).getSource();
  }

  public boolean isHeaderFlag(int index)
  {
    return ((HttpCookie)core.getCookies().elementAt(index)).isFlag();
  }

  public String getHeaderType(int index)
  {
    return ((HttpCookie)core.getCookies().elementAt(index)).getType();
  }

  public void setHeaderType(int index, String value)
  {
    try
    {
      ((HttpCookie)core.getCookies().elementAt(index)).setType(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public int getCipherMode()
  {
    return core.getCipherMode();
  }

  public String getCipherName()
  {
    // Maps the stored numeric mode to its name. A value outside 0 to 9 raises an ApiException,
    // which is rethrown wrapped.
    try
    {
      int mode = getCipherMode();
      switch (mode)
      {
        case  0 : return "AES";
        case  1 : return "BLOWFISH";
        case  2 : return "CAST";
        case  3 : return "DES";
        case  4 : return "IDEA";
        case  5 : return "RC2";
        case  6 : return "RC4";
        case  7 : return "TEA";
        case  8 : return "TRIPLE_DES";
        case  9 : return "TWOFISH";
      }
      
      // Throw an error when the enum value is invalid
      throw new ApiException("The Enum value '" + mode + "' is invalid.");
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setCipherMode(int optionCipherKeysize)
  {
    // The number is passed to the core unchanged. No range check is made here, so only
    // setCipherName restricts input to 0 to 9.
    try
    {
      core.checkJdk(optionCipherKeysize);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setCipherName(String name)
  {
    // The comparison ignores case, so "aes" and "AES" both select mode 0. Null and unknown names
    // are rejected with a wrapped ApiException.
    try
    {
      // Check for missing value
      if (name == null)
        throw new ApiException("The Enum string value can't be null.");
      
      // Compare to all valid values
      if (name.equalsIgnoreCase("AES"))
        setCipherMode(0);
      else if (name.equalsIgnoreCase("BLOWFISH"))
        setCipherMode(1);
      else if (name.equalsIgnoreCase("CAST"))
        setCipherMode(2);
      else if (name.equalsIgnoreCase("DES"))
        setCipherMode(3);
      else if (name.equalsIgnoreCase("IDEA"))
        setCipherMode(4);
      else if (name.equalsIgnoreCase("RC2"))
        setCipherMode(5);
      else if (name.equalsIgnoreCase("RC4"))
        setCipherMode(6);
      else if (name.equalsIgnoreCase("TEA"))
        setCipherMode(7);
      else if (name.equalsIgnoreCase("TRIPLE_DES"))
        setCipherMode(8);
      else if (name.equalsIgnoreCase("TWOFISH"))
        setCipherMode(9);
      else
        throw new ApiException("The Enum string value '" + name + "' is invalid.");
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getKeyPath()
  {
    return core.getKeyPath();
  }

  public void setKeyPath(String value)
  {
    try
    {
      core.setKeyPath(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  /**
   * Removes the proxy server settings.
   */
  public void clearProxy()
  {
    try
    {
      // Clears the core's proxy settings by setting them to null. resetProxy installs a fresh
      // default FirewallSettings instead.
      core.setFirewall((FirewallSettings)null);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  /**
   * Replaces the proxy server settings with new default ones.
   */
  public void resetProxy()
  {
    try
    {
      core.setFirewall(new FirewallSettings());
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public boolean isProxyEnabled()
  {
    return core.getFirewall().isEnabled();
  }

  public void setProxyEnabled(boolean enabled)
  {
    try
    {
      core.getFirewall().setEnabled(enabled);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public int getProxyType()
  {
    return core.getFirewall().getType();
  }

  public String getProxyTypeName()
  {
    try
    {
      // Names cover only 0 to 3. Any other stored type raises a wrapped exception.
      int type = getProxyType();
      switch (type)
      {
        case  0 : return "NONE";
        case  1 : return "TUNNEL";
        case  2 : return "SOCKS4";
        case  3 : return "SOCKS5";
      }
      
      // Throw an error when the enum value is invalid
      throw new ApiException("The Enum value '" + type + "' is invalid.");
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setProxyType(int optionServerType)
  {
    try
    {
      // The type is not range-checked here, unlike in setProxyTypeName.
      core.getFirewall().setType(optionServerType);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setProxyTypeName(String name)
  {
    // Names are matched without regard to case. The accepted names are NONE, TUNNEL, SOCKS4 and
    // SOCKS5.
    try
    {
      // Check for missing value
      if (name == null)
        throw new ApiException("The Enum string value can't be null.");
      
      // Compare to all valid values
      if (name.equalsIgnoreCase("NONE"))
        setProxyType(0);
      else if (name.equalsIgnoreCase("TUNNEL"))
        setProxyType(1);
      else if (name.equalsIgnoreCase("SOCKS4"))
        setProxyType(2);
      else if (name.equalsIgnoreCase("SOCKS5"))
        setProxyType(3);
      else
        throw new ApiException("The Enum string value '" + name + "' is invalid.");
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getProxyHost()
  {
    return core.getFirewall().getHost();
  }

  public void setProxyHost(String value)
  {
    try
    {
      core.getFirewall().setHost(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getProxyUser()
  {
    return core.getFirewall().getUser();
  }

  public void setProxyUser(String value)
  {
    try
    {
      core.getFirewall().setUser(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public int getProxyPort()
  {
    return core.getFirewall().getPort();
  }

  public void setProxyPort(int value)
  {
    try
    {
      core.getFirewall().setPort(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getProxyPassword()
  {
    return core.getFirewall().getPassword();
  }

  public void setProxyPassword(String value)
  {
    try
    {
      core.getFirewall().setPassword(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public boolean isSecure()
  {
    return core.isSecure();
  }

  public boolean isVerbose()
  {
    return core.isVerbose();
  }

  public void setVerbose(boolean value)
  {
    try
    {
      core.setVerbose(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public int getAccountScope()
  {
    return core.getAccountScope();
  }

  public String getAccountScopeName()
  {
    try
    {
      // Only 0 to 3 have names, matching the SCOPE_ constants.
      int scope = getAccountScope();
      switch (scope)
      {
        case  0 : return "USER";
        case  1 : return "DOMAIN";
        case  2 : return "TEAM_DRIVE";
        case  3 : return "USER_AND_TEAM_DRIVES";
      }
      
      // Throw an error when the enum value is invalid
      throw new ApiException("The Enum value '" + scope + "' is invalid.");
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setAccountScope(int optionSearchScope)
  {
    try
    {
      core.setAccountScope(optionSearchScope);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setAccountScopeName(String name)
  {
    try
    {
      // Check for missing value
      if (name == null)
        throw new ApiException("The Enum string value can't be null.");
      
      // Compare to all valid values
      if (name.equalsIgnoreCase("USER"))
        setAccountScope(0);
      else if (name.equalsIgnoreCase("DOMAIN"))
        setAccountScope(1);
      else if (name.equalsIgnoreCase("TEAM_DRIVE"))
        setAccountScope(2);
      else if (name.equalsIgnoreCase("USER_AND_TEAM_DRIVES"))
        setAccountScope(3);
      else
        throw new ApiException("The Enum string value '" + name + "' is invalid.");
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getLogFile()
  {
    return core.getLogFile();
  }

  public void setLogFile(String value)
  {
    try
    {
      core.setLogFile(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getTempDir()
  {
    return core.getTempDir();
  }

  public void setTempDir(String value)
  {
    try
    {
      core.setTempDir(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getWorkDir()
  {
    return core.getWorkDir();
  }

  public void setWorkDir(String value)
  {
    try
    {
      core.setWorkDir(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getCharset()
  {
    return core.getCharset();
  }

  public void setCharset(String value)
  {
    try
    {
      core.setCharset(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  /**
   * This reports the core's overwrite flag. The constructor sets it to false.
   */
  public boolean isRecursive()
  {
    return core.isOverwrite();
  }

  public void setRecursive(boolean recursive)
  {
    try
    {
      core.setOverwrite(recursive);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  /**
   * Retrieves the number of field pairs.
   */
  public int getFieldCount()
  {
    return core.getFieldPairs().size();
  }

  public String getFieldPairName(int fieldIndex)
  {
    return ((FieldPair)core.getFieldPairs().elementAt(fieldIndex)).getName();
  }

  public void setFieldPairName(int fieldIndex, String name)
  {
    try
    {
      ((FieldPair)core.getFieldPairs().elementAt(fieldIndex)).setName(name);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getFieldPairValue(int fieldIndex)
  {
    return ((FieldPair)core.getFieldPairs().elementAt(fieldIndex)).getValue();
  }

  public void setFieldPairValue(int fieldIndex, String optionValue)
  {
    try
    {
      ((FieldPair)core.getFieldPairs().elementAt(fieldIndex)).setValue(optionValue);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getStatusText()
  {
    return core.getStatusText();
  }

  public void setStatusText(String value)
  {
    try
    {
      core.setStatusText(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  /**
   * Removes the selected field entry from the list.
   */
  public void removeFieldEntryAt(int entryIndex)
  {
    core.getFieldEntries().removeElementAt(entryIndex);
  }

  /**
   * Clear the field entries from the current list.
   */
  public void clearFieldEntries()
  {
    core.getFieldEntries().clear();
  }

  /**
   * Adds a new empty field entry to the list.
   */
  public void addFieldEntry()
  {
    core.getFieldEntries().add(new DrivePermission());
  }

  /**
   * Retrieves the number of field entries in the current list.
   */
  public int getFieldEntryCount()
  {
    return core.getFieldEntries().size();
  }

  public boolean isFieldEntryEnabled(int entryIndex)
  {
    return ((DrivePermission)core.getFieldEntries().elementAt(entryIndex)).isEnabled();
  }

  public void setFieldEntryEnabled(int entryIndex, boolean value)
  {
    try
    {
      ((DrivePermission)core.getFieldEntries().elementAt(entryIndex)).setEnabled(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getFieldEntryName(int entryIndex)
  {
    return ((DrivePermission)core.getFieldEntries().elementAt(entryIndex)).getName();
  }

  public void setFieldEntryName(int entryIndex, String name)
  {
    try
    {
      ((DrivePermission)core.getFieldEntries().elementAt(entryIndex)).setName(name);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getFieldEntryValue(int entryIndex)
  {
    return ((DrivePermission)core.getFieldEntries().elementAt(entryIndex)).getValue();
  }

  public void setFieldEntryValue(int entryIndex, String optionValue)
  {
    try
    {
      ((DrivePermission)core.getFieldEntries().elementAt(entryIndex)).setValue(optionValue);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getFieldEntryComment(int entryIndex)
  {
    return ((DrivePermission)core.getFieldEntries().elementAt(entryIndex)).getComment();
  }

  public int getFieldEntryLevel(int fieldIndex)
  {
    return ((DrivePermission)core.getFieldEntries().elementAt(fieldIndex)).getLevel();
  }

  public void setFieldEntryLevel(int fieldIndex, int fieldValue)
  {
    try
    {
      ((DrivePermission)core.getFieldEntries().elementAt(fieldIndex)).setLevel(fieldValue);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public int getFieldEntryWeight(int fieldIndex)
  {
    return ((DrivePermission)core.getFieldEntries().elementAt(fieldIndex)).getWeight();
  }

  public void setFieldEntryWeight(int fieldIndex, int fieldValue)
  {
    try
    {
      ((DrivePermission)core.getFieldEntries().elementAt(fieldIndex)).setWeight(fieldValue);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public int getFieldEntryOrder(int fieldIndex)
  {
    return ((DrivePermission)core.getFieldEntries().elementAt(fieldIndex)).getOrder();
  }

  public void setFieldEntryOrder(int fieldIndex, int fieldValue)
  {
    try
    {
      ((DrivePermission)core.getFieldEntries().elementAt(fieldIndex)).setOrder(fieldValue);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  /**
   * Removes the authentication settings.
   */
  public void clearAuth()
  {
    try
    {
      // Sets the authentication settings to null. The addAuth overloads install new settings
      // instead.
      core.setAuthSettings((AuthSettings)null);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  /**
   * Assigns new default authentication settings.
   */
  public void addAuth()
  {
    try
    {
      core.setAuthSettings(new AuthSettings());
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addAuth(String path, int type)
  {
    try
    {
      core.setAuthSettings(new AuthSettings(path, type));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addAuth(String path, int type, String realm, String user)
  {
    try
    {
      core.setAuthSettings(new AuthSettings(path, type, realm, user));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public int getAuthType()
  {
    return core.getAuthentication().getType();
  }

  public String getAuthTypeName()
  {
    try
    {
      // Names cover 0 to 5. Note that 3 is NONE, not 0.
      int type = getAuthType();
      switch (type)
      {
        case  0 : return "BASIC";
        case  1 : return "DIGEST";
        case  2 : return "PROPRIETARY";
        case  3 : return "NONE";
        case  4 : return "NTLM";
        case  5 : return "NEGOTIATE";
      }
      
      // Throw an error when the enum value is invalid
      throw new ApiException("The Enum value '" + type + "' is invalid.");
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setAuthType(int optionProtocolType)
  {
    try
    {
      core.getAuthentication().setType(optionProtocolType);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  /**
   * Case-insensitive match. For example, "ntlm" selects 4.
   */
  public void setAuthTypeName(String name)
  {
    try
    {
      // Check for missing value
      if (name == null)
        throw new ApiException("The Enum string value can't be null.");
      
      // Compare to all valid values
      if (name.equalsIgnoreCase("BASIC"))
        setAuthType(0);
      else if (name.equalsIgnoreCase("DIGEST"))
        setAuthType(1);
      else if (name.equalsIgnoreCase("PROPRIETARY"))
        setAuthType(2);
      else if (name.equalsIgnoreCase("NONE"))
        setAuthType(3);
      else if (name.equalsIgnoreCase("NTLM"))
        setAuthType(4);
      else if (name.equalsIgnoreCase("NEGOTIATE"))
        setAuthType(5);
      else
        throw new ApiException("The Enum string value '" + name + "' is invalid.");
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public boolean isAuthEnabled()
  {
    return core.getAuthentication().isEnabled();
  }

  public void setAuthEnabled(boolean value)
  {
    try
    {
      core.getAuthentication().setEnabled(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getAuthRealm()
  {
    return core.getAuthentication().getRealm();
  }

  public void setAuthRealm(String value)
  {
    try
    {
      core.getAuthentication().setRealm(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public int getAuthRetries()
  {
    return core.getAuthentication().getRetries();
  }

  public void setAuthRetries(int optionCallInterval)
  {
    try
    {
      core.getAuthentication().setRetries(optionCallInterval);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getAuthUser()
  {
    return core.getAuthentication().getUser();
  }

  public void setAuthUser(String value)
  {
    try
    {
      core.getAuthentication().setUser(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public int getAuthMode()
  {
    return core.getAuthentication().getMode();
  }

  public String getAuthModeName()
  {
    try
    {
      // Only 0 to 3 have names. Anything else raises a wrapped exception.
      int mode = getAuthMode();
      switch (mode)
      {
        case  0 : return "AUTOMATIC";
        case  1 : return "ALWAYS";
        case  2 : return "NEVER";
        case  3 : return "TUNNEL";
      }
      
      // Throw an error when the enum value is invalid
      throw new ApiException("The Enum value '" + mode + "' is invalid.");
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setAuthMode(int optionProxyAuthentication)
  {
    try
    {
      core.getAuthentication().setMode(optionProxyAuthentication);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setAuthModeName(String name)
  {
    try
    {
      // Check for missing value
      if (name == null)
        throw new ApiException("The Enum string value can't be null.");
      
      // Compare to all valid values
      if (name.equalsIgnoreCase("AUTOMATIC"))
        setAuthMode(0);
      else if (name.equalsIgnoreCase("ALWAYS"))
        setAuthMode(1);
      else if (name.equalsIgnoreCase("NEVER"))
        setAuthMode(2);
      else if (name.equalsIgnoreCase("TUNNEL"))
        setAuthMode(3);
      else
        throw new ApiException("The Enum string value '" + name + "' is invalid.");
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getAuthPassword()
  {
    return core.getAuthentication().getPassword();
  }

  public void setAuthPassword(String value)
  {
    try
    {
      core.getAuthentication().setPassword(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  /**
   * Removes the selected proxy entry from the list.
   */
  public void removeProxyEntryAt(int entryIndex)
  {
    core.getProxyEntries().removeElementAt(entryIndex);
  }

  /**
   * Clear the proxy entries from the current list.
   */
  public void clearProxyEntries()
  {
    core.getProxyEntries().clear();
  }

  /**
   * Adds a new empty proxy entry to the list.
   */
  public void addProxyEntry()
  {
    core.getProxyEntries().add(new DualValue());
  }

  /**
   * Adds a new proxy entry to the current list.
   */
  public void addProxyEntry(String host, String port)
  {
    core.getProxyEntries().add(new DualValue(host, port));
  }

  /**
   * Retrieves the number of proxy entries in the current list.
   */
  public int getProxyEntryCount()
  {
    return core.getProxyEntries().size();
  }

  public String getProxyEntryHost(int index)
  {
    return ((DualValue)core.getProxyEntries().elementAt(index)).getHost();
  }

  public void setProxyEntryHost(int index, String host)
  {
    try
    {
      ((DualValue)core.getProxyEntries().elementAt(index)).setHost(host);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getProxyEntryPort(int index)
  {
    return ((DualValue)core.getProxyEntries().elementAt(index)).getPort();
  }

  public void setProxyEntryPort(int index, String port)
  {
    try
    {
      ((DualValue)core.getProxyEntries().elementAt(index)).setPort(port);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public byte[] getCertBytes()
  {
    return core.getCertBytes();
  }

  public void setCertBytes(byte[] certificate)
  {
    try
    {
      // The array is cloned, so later changes to the caller's array do not affect the stored
      // certificate. Null is passed through as null.
      core.setCertBytes(certificate != null ? (byte[])certificate.clone() : null);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setCertBytesRange(byte[] certificate, int startIndex, int length)
  {
    try
    {
      // ByteUtils.copyRange supplies the copy of the given slice, so the caller's buffer is not
      // kept.
      core.setCertBytes(ByteUtils.copyRange(certificate, startIndex, length));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setCertString(String value)
  {
    try
    {
      // The string is converted with the core's own string encoding.
      core.setCertBytes(ByteUtils.toBytes(value, core.getStringEncoding()));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getCertPath()
  {
    return core.getCertPath();
  }

  public void setCertPath(String value)
  {
    try
    {
      core.setCertPath(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  /**
   * Removes the selected key entry from the list.
   */
  public void removeKeyEntryAt(int index)
  {
    core.getKeyEntries().removeElementAt(index);
  }

  /**
   * Clear the key entries from the current list.
   */
  public void clearKeyEntries()
  {
    core.getKeyEntries().clear();
  }

  /**
   * Adds a new empty key entry to the list.
   */
  public void addKeyEntry()
  {
    core.getKeyEntries().add(new CacheState());
  }

  /**
   * Retrieves the number of key entries in the current list.
   */
  public int getKeyEntryCount()
  {
    return core.getKeyEntries().size();
  }

  public boolean isKeyEntryEnabled(int index)
  {
    return ((CacheState)core.getKeyEntries().elementAt(index)).getEnabled();
  }

  public void setKeyEntryEnabled(int index, boolean value)
  {
    try
    {
      ((CacheState)core.getKeyEntries().elementAt(index)).setEnabled(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getKeyEntryName(int index)
  {
    return ((CacheState)core.getKeyEntries().elementAt(index)).getSchemaName();
  }

  public void setKeyEntryName(int index, String keyName)
  {
    try
    {
      ((CacheState)core.getKeyEntries().elementAt(index)).setSchemaName(keyName);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getKeyEntryValue(int index)
  {
    return ((CacheState)core.getKeyEntries().elementAt(index)).getTableName();
  }

  public void setKeyEntryValue(int index, String keyValue)
  {
    try
    {
      ((CacheState)core.getKeyEntries().elementAt(index)).setTableName(keyValue);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getKeyEntryAlias(int keyIndex)
  {
    return ((CacheState)core.getKeyEntries().elementAt(keyIndex)).getColumnName();
  }

  public String getKeyEntryPassword(int keyIndex)
  {
    return ((CacheState)core.getKeyEntries().elementAt(keyIndex)).getTargetName();
  }

  public void setKeyEntryPassword(int keyIndex, String password)
  {
    try
    {
      ((CacheState)core.getKeyEntries().elementAt(keyIndex)).setTargetName(password);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getKeyEntryData(int keyIndex)
  {
    return ((CacheState)core.getKeyEntries().elementAt(keyIndex)).getKeyName();
  }

  public String getKeyEntryType(int keyIndex)
  {
    return ((CacheState)core.getKeyEntries().elementAt(keyIndex)).getIndexName();
  }

  public void setKeyEntryType(int keyIndex, String containerType)
  {
    try
    {
      ((CacheState)core.getKeyEntries().elementAt(keyIndex)).setIndexName(containerType);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getKeyEntryHash(int keyIndex)
  {
    return ((CacheState)core.getKeyEntries().elementAt(keyIndex)).getPathName();
  }

  public String getKeyEntryUser(int keyIndex)
  {
    return ((CacheState)core.getKeyEntries().elementAt(keyIndex)).getUrlName();
  }

  public void setKeyEntryUser(int keyIndex, String containerName)
  {
    try
    {
      ((CacheState)core.getKeyEntries().elementAt(keyIndex)).setUrlName(containerName);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getKeyEntryDate(int keyIndex)
  {
    return ((CacheState)core.getKeyEntries().elementAt(keyIndex)).getCommentText();
  }

  public String getKeyEntryExpiry(int keyIndex)
  {
    return ((CacheState)core.getKeyEntries().elementAt(keyIndex)).getFilterText();
  }

  public String getKeyEntryIssuer(int keyIndex)
  {
    return ((CacheState)core.getKeyEntries().elementAt(keyIndex)).getPrefixText();
  }

  public String getKeyEntrySubject(int keyIndex)
  {
    return ((CacheState)core.getKeyEntries().elementAt(keyIndex)).getSuffixText();
  }

  public void setKeyEntrySubject(int keyIndex, String containerValue)
  {
    try
    {
      ((CacheState)core.getKeyEntries().elementAt(keyIndex)).setFilterText(containerValue);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public long getKeyEntrySize(int keyIndex)
  {
    return ((CacheState)core.getKeyEntries().elementAt(keyIndex)).getTimestamp();
  }

  public boolean isKeyEntryRevoked(int keyIndex)
  {
    return ((CacheState)core.getKeyEntries().elementAt(keyIndex)).isClosed();
  }

  public void setKeyEntryRevoked(int keyIndex, boolean value)
  {
    try
    {
      ((CacheState)core.getKeyEntries().elementAt(keyIndex)).setClosed(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getKeyEntryUsage(int keyIndex)
  {
    return ((CacheState)core.getKeyEntries().elementAt(keyIndex)).getCharsetText();
  }

  public boolean isKeyEntryArchived(int keyIndex)
  {
    return ((CacheState)core.getKeyEntries().elementAt(keyIndex)).isDirty();
  }

  public void setKeyEntryArchived(int keyIndex, boolean value)
  {
    try
    {
      ((CacheState)core.getKeyEntries().elementAt(keyIndex)).setDirty(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public int getKeyEntryVersion(int keyIndex)
  {
    return ((CacheState)core.getKeyEntries().elementAt(keyIndex)).getCount();
  }

  public boolean isKeyEntryTrusted(int keyIndex)
  {
    return ((CacheState)core.getKeyEntries().elementAt(keyIndex)).isLocked();
  }

  public String getKeyEntryNote(int keyIndex)
  {
    return ((CacheState)core.getKeyEntries().elementAt(keyIndex)).getLabelText();
  }

  public String getCertSubject()
  {
    return core.getCertificate().getSubject();
  }

  public byte[] getCertData()
  {
    return core.getCertificate().getEncoded();
  }

  public void setCertData(byte[] bytesValue)
  {
    try
    {
      core.getCertificate().setEncoded(bytesValue != null ? (byte[])bytesValue.clone() : null);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setCertDataRange(byte[] buffer, int startIndex, int length)
  {
    try
    {
      core.getCertificate().setEncoded(ByteUtils.copyRange(buffer, startIndex, length));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setCertDataString(String value)
  {
    try
    {
      // String.getBytes() uses the platform default charset, unlike setCertString, which uses the
      // core's encoding. Bytes for non-ASCII text may therefore differ between the two.
      core.getCertificate().setEncoded(value.getBytes());
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getCertThumbprint()
  {
    return core.getCertificate().getThumbprint();
  }

  public String getCertSerial()
  {
    return core.getCertificate().getSerial();
  }

  public void setCertSerial(String value)
  {
    try
    {
      core.getCertificate().setSerial(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getCertIssuer()
  {
    return core.getCertificate().getIssuer();
  }

  public String getCertAlgorithm()
  {
    return core.getCertificate().getAlgorithm();
  }

  public String getCertSigner()
  {
    return core.getCertificate().getSigner();
  }

  public void setCertSigner(String value)
  {
    try
    {
      core.getCertificate().setSigner(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getCertValidFrom()
  {
    return core.getCertificate().getValidFrom();
  }

  public boolean isCertValid()
  {
    return core.getCertificate().isValid();
  }

  public String getCertPolicy()
  {
    return core.getCertificate().getPolicy();
  }

  public String getCertUsage()
  {
    return core.getCertificate().getUsage();
  }

  public String getCertPublicKey()
  {
    return core.getCertificate().getPublicKey();
  }

  public void setCertPublicKey(String publicKey)
  {
    try
    {
      core.getCertificate().setPublicKey(publicKey);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public int getCertVersion()
  {
    return core.getCertificate().getVersion();
  }

  public String getCertExtension()
  {
    return core.getCertificate().getExtension();
  }

  public String getCertExtra()
  {
    return core.getCertificate().getExtra();
  }

  public byte[] getCertRaw()
  {
    return core.getCertificate().getRawData();
  }

  public void setCertRaw(byte[] bytesValue)
  {
    try
    {
      core.getCertificate().setRawData(bytesValue != null ? (byte[])bytesValue.clone() : null);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setCertRawRange(byte[] buffer, int startIndex, int length)
  {
    try
    {
      core.getCertificate().setRawData(ByteUtils.copyRange(buffer, startIndex, length));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setCertRawString(String value)
  {
    try
    {
      core.getCertificate().setRawData(value.getBytes());
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getCertFingerprint()
  {
    return core.getCertificate().getFingerprint();
  }

  public void setCertFingerprint(String value)
  {
    try
    {
      core.getCertificate().setFingerprint(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public int getCertFormat()
  {
    return core.getCertificate().getStoreType();
  }

  public String getCertFormatName()
  {
    try
    {
      // The format names cover 0 to 17. The same table appears in the signing and private key
      // sections and must stay in step with them.
      int format = getCertFormat();
      switch (format)
      {
        case  0 : return "USER";
        case  1 : return "MACHINE";
        case  2 : return "PFXFILE";
        case  3 : return "PFXBLOB";
        case  4 : return "JKSFILE";
        case  5 : return "JKSBLOB";
        case  6 : return "PEMKEY_FILE";
        case  7 : return "PEMKEY_BLOB";
        case  8 : return "PUBLIC_KEY_FILE";
        case  9 : return "PUBLIC_KEY_BLOB";
        case  10 : return "SSHPUBLIC_KEY_BLOB";
        case  11 : return "P7BFILE";
        case  12 : return "P7BBLOB";
        case  13 : return "SSHPUBLIC_KEY_FILE";
        case  14 : return "PPKFILE";
        case  15 : return "PPKBLOB";
        case  16 : return "XMLFILE";
        case  17 : return "XMLBLOB";
      }
      
      // Throw an error when the enum value is invalid
      throw new ApiException("The Enum value '" + format + "' is invalid.");
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setCertFormat(int format)
  {
    try
    {
      core.getCertificate().setStoreType(format);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setCertFormatName(String name)
  {
    // Case-insensitive lookup of the 18 format names. Null and unknown names raise a wrapped
    // exception.
    try
    {
      // Check for missing value
      if (name == null)
        throw new ApiException("The Enum string value can't be null.");
      
      // Compare to all valid values
      if (name.equalsIgnoreCase("USER"))
        setCertFormat(0);
      else if (name.equalsIgnoreCase("MACHINE"))
        setCertFormat(1);
      else if (name.equalsIgnoreCase("PFXFILE"))
        setCertFormat(2);
      else if (name.equalsIgnoreCase("PFXBLOB"))
        setCertFormat(3);
      else if (name.equalsIgnoreCase("JKSFILE"))
        setCertFormat(4);
      else if (name.equalsIgnoreCase("JKSBLOB"))
        setCertFormat(5);
      else if (name.equalsIgnoreCase("PEMKEY_FILE"))
        setCertFormat(6);
      else if (name.equalsIgnoreCase("PEMKEY_BLOB"))
        setCertFormat(7);
      else if (name.equalsIgnoreCase("PUBLIC_KEY_FILE"))
        setCertFormat(8);
      else if (name.equalsIgnoreCase("PUBLIC_KEY_BLOB"))
        setCertFormat(9);
      else if (name.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB"))
        setCertFormat(10);
      else if (name.equalsIgnoreCase("P7BFILE"))
        setCertFormat(11);
      else if (name.equalsIgnoreCase("P7BBLOB"))
        setCertFormat(12);
      else if (name.equalsIgnoreCase("SSHPUBLIC_KEY_FILE"))
        setCertFormat(13);
      else if (name.equalsIgnoreCase("PPKFILE"))
        setCertFormat(14);
      else if (name.equalsIgnoreCase("PPKBLOB"))
        setCertFormat(15);
      else if (name.equalsIgnoreCase("XMLFILE"))
        setCertFormat(16);
      else if (name.equalsIgnoreCase("XMLBLOB"))
        setCertFormat(17);
      else
        throw new ApiException("The Enum string value '" + name + "' is invalid.");
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getCertStore()
  {
    return core.getCertificate().getStore();
  }

  public void setCertStore(String value)
  {
    try
    {
      core.getCertificate().setStore(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getCertAlias()
  {
    return core.getCertificate().getAlias();
  }

  public String getCertPin()
  {
    return core.getCertificate().getPin();
  }

  public String getCertPinHash()
  {
    return core.getCertificate().getPinHash();
  }

  public String getCertCommonName()
  {
    return core.getCertificate().getCommonName();
  }

  public String getCertOrgUnit()
  {
    return core.getCertificate().getOrgUnit();
  }

  public void setCertOrgUnit(String value)
  {
    try
    {
      core.getCertificate().setOrgUnit(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public int getCertFlags()
  {
    return core.getCertificate().getFlags();
  }

  public void setCertFlags(int flags)
  {
    try
    {
      core.getCertificate().setFlags(flags);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getCertComment()
  {
    return core.getCertificate().getComment();
  }

  public String getSigningSubject()
  {
    return core.getSigningCertificate().getSubject();
  }

  public byte[] getSigningData()
  {
    return core.getSigningCertificate().getEncoded();
  }

  public void setSigningData(byte[] bytesValue)
  {
    try
    {
      core.getSigningCertificate().setEncoded(bytesValue != null ? (byte[])bytesValue.clone() : null);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setSigningDataRange(byte[] buffer, int startIndex, int length)
  {
    try
    {
      core.getSigningCertificate().setEncoded(ByteUtils.copyRange(buffer, startIndex, length));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setSigningDataString(String value)
  {
    try
    {
      core.getSigningCertificate().setEncoded(value.getBytes());
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getSigningThumbprint()
  {
    return core.getSigningCertificate().getThumbprint();
  }

  public String getSigningSerial()
  {
    return core.getSigningCertificate().getSerial();
  }

  public void setSigningSerial(String value)
  {
    try
    {
      core.getSigningCertificate().setSerial(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getSigningIssuer()
  {
    return core.getSigningCertificate().getIssuer();
  }

  public String getSigningAlgorithm()
  {
    return core.getSigningCertificate().getAlgorithm();
  }

  public String getSigningSigner()
  {
    return core.getSigningCertificate().getSigner();
  }

  public void setSigningSigner(String value)
  {
    try
    {
      core.getSigningCertificate().setSigner(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getSigningValidFrom()
  {
    return core.getSigningCertificate().getValidFrom();
  }

  public boolean isSigningValid()
  {
    return core.getSigningCertificate().isValid();
  }

  public String getSigningPolicy()
  {
    return core.getSigningCertificate().getPolicy();
  }

  public String getSigningUsage()
  {
    return core.getSigningCertificate().getUsage();
  }

  public String getSigningPublicKey()
  {
    return core.getSigningCertificate().getPublicKey();
  }

  public void setSigningPublicKey(String publicKey)
  {
    try
    {
      core.getSigningCertificate().setPublicKey(publicKey);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public int getSigningVersion()
  {
    return core.getSigningCertificate().getVersion();
  }

  public String getSigningExtension()
  {
    return core.getSigningCertificate().getExtension();
  }

  public String getSigningExtra()
  {
    return core.getSigningCertificate().getExtra();
  }

  public byte[] getSigningRaw()
  {
    return core.getSigningCertificate().getRawData();
  }

  public void setSigningRaw(byte[] bytesValue)
  {
    try
    {
      core.getSigningCertificate().setRawData(bytesValue != null ? (byte[])bytesValue.clone() : null);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setSigningRawRange(byte[] buffer, int startIndex, int length)
  {
    try
    {
      core.getSigningCertificate().setRawData(ByteUtils.copyRange(buffer, startIndex, length));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setSigningRawString(String value)
  {
    try
    {
      core.getSigningCertificate().setRawData(value.getBytes());
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getSigningFingerprint()
  {
    return core.getSigningCertificate().getFingerprint();
  }

  public void setSigningFingerprint(String value)
  {
    try
    {
      core.getSigningCertificate().setFingerprint(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public int getSigningFormat()
  {
    return core.getSigningCertificate().getStoreType();
  }

  public String getSigningFormatName()
  {
    try
    {
      int format = getSigningFormat();
      switch (format)
      {
        case  0 : return "USER";
        case  1 : return "MACHINE";
        case  2 : return "PFXFILE";
        case  3 : return "PFXBLOB";
        case  4 : return "JKSFILE";
        case  5 : return "JKSBLOB";
        case  6 : return "PEMKEY_FILE";
        case  7 : return "PEMKEY_BLOB";
        case  8 : return "PUBLIC_KEY_FILE";
        case  9 : return "PUBLIC_KEY_BLOB";
        case  10 : return "SSHPUBLIC_KEY_BLOB";
        case  11 : return "P7BFILE";
        case  12 : return "P7BBLOB";
        case  13 : return "SSHPUBLIC_KEY_FILE";
        case  14 : return "PPKFILE";
        case  15 : return "PPKBLOB";
        case  16 : return "XMLFILE";
        case  17 : return "XMLBLOB";
      }
      
      // Throw an error when the enum value is invalid
      throw new ApiException("The Enum value '" + format + "' is invalid.");
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setSigningFormat(int optionKeysFormat)
  {
    try
    {
      core.getSigningCertificate().setStoreType(optionKeysFormat);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setSigningFormatName(String name)
  {
    try
    {
      // Check for missing value
      if (name == null)
        throw new ApiException("The Enum string value can't be null.");
      
      // Compare to all valid values
      if (name.equalsIgnoreCase("USER"))
        setSigningFormat(0);
      else if (name.equalsIgnoreCase("MACHINE"))
        setSigningFormat(1);
      else if (name.equalsIgnoreCase("PFXFILE"))
        setSigningFormat(2);
      else if (name.equalsIgnoreCase("PFXBLOB"))
        setSigningFormat(3);
      else if (name.equalsIgnoreCase("JKSFILE"))
        setSigningFormat(4);
      else if (name.equalsIgnoreCase("JKSBLOB"))
        setSigningFormat(5);
      else if (name.equalsIgnoreCase("PEMKEY_FILE"))
        setSigningFormat(6);
      else if (name.equalsIgnoreCase("PEMKEY_BLOB"))
        setSigningFormat(7);
      else if (name.equalsIgnoreCase("PUBLIC_KEY_FILE"))
        setSigningFormat(8);
      else if (name.equalsIgnoreCase("PUBLIC_KEY_BLOB"))
        setSigningFormat(9);
      else if (name.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB"))
        setSigningFormat(10);
      else if (name.equalsIgnoreCase("P7BFILE"))
        setSigningFormat(11);
      else if (name.equalsIgnoreCase("P7BBLOB"))
        setSigningFormat(12);
      else if (name.equalsIgnoreCase("SSHPUBLIC_KEY_FILE"))
        setSigningFormat(13);
      else if (name.equalsIgnoreCase("PPKFILE"))
        setSigningFormat(14);
      else if (name.equalsIgnoreCase("PPKBLOB"))
        setSigningFormat(15);
      else if (name.equalsIgnoreCase("XMLFILE"))
        setSigningFormat(16);
      else if (name.equalsIgnoreCase("XMLBLOB"))
        setSigningFormat(17);
      else
        throw new ApiException("The Enum string value '" + name + "' is invalid.");
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getSigningStore()
  {
    return core.getSigningCertificate().getStore();
  }

  public void setSigningStore(String value)
  {
    try
    {
      core.getSigningCertificate().setStore(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getSigningAlias()
  {
    return core.getSigningCertificate().getAlias();
  }

  public String getSigningPin()
  {
    return core.getSigningCertificate().getPin();
  }

  public String getSigningPinHash()
  {
    return core.getSigningCertificate().getPinHash();
  }

  public String getSigningCommonName()
  {
    return core.getSigningCertificate().getCommonName();
  }

  public String getSigningOrgUnit()
  {
    return core.getSigningCertificate().getOrgUnit();
  }

  public void setSigningOrgUnit(String value)
  {
    try
    {
      core.getSigningCertificate().setOrgUnit(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public int getSigningFlags()
  {
    return core.getSigningCertificate().getFlags();
  }

  public void setSigningFlags(int value)
  {
    try
    {
      core.getSigningCertificate().setFlags(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getSigningComment()
  {
    return core.getSigningCertificate().getComment();
  }

  /**
   * Removes the signing certificate.
   */
  public void clearSigning()
  {
    try
    {
      // Sets the signing certificate to null. The addSigning overloads replace it with a new
      // record.
      core.setSigningCertificate((CertificateWrapper)null);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addSigning()
  {
    try
    {
      core.setSigningCertificate(new CertificateWrapper());
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addSigning(boolean isPrivate)
  {
    try
    {
      core.setSigningCertificate(new CertificateWrapper(isPrivate));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addSigning(String certificateEncodedData)
  {
    try
    {
      core.setSigningCertificate(new CertificateWrapper(certificateEncodedData));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addSigning(String certificateEncodedData, boolean isPrivate)
  {
    try
    {
      core.setSigningCertificate(new CertificateWrapper(certificateEncodedData, isPrivate));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addSigning(byte[] certificateEncodedData)
  {
    try
    {
      // Byte-array arguments are cloned before the record is built, so the caller may reuse its
      // array afterward.
      core.setSigningCertificate(new CertificateWrapper(certificateEncodedData != null ? (byte[])certificateEncodedData.clone() : null));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addSigning(byte[] certificateEncodedData, boolean isPrivate)
  {
    try
    {
      core.setSigningCertificate(new CertificateWrapper(certificateEncodedData != null ? (byte[])certificateEncodedData.clone() : null, isPrivate));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addSigning(int certificateCommonName, String certificatePassword, String certificateEncodedData, String certificateLabel)
  {
    try
    {
      core.setSigningCertificate(new CertificateWrapper(certificateCommonName, certificatePassword, certificateEncodedData, certificateLabel));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addSigning(int certificateCommonName, String certificatePassword, String certificateEncodedData, String certificateLabel, boolean isPrivate)
  {
    try
    {
      core.setSigningCertificate(new CertificateWrapper(certificateCommonName, certificatePassword, certificateEncodedData, certificateLabel, isPrivate));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addSigning(int certificateCommonName, String certificatePassword, String certificateEncodedData, byte[] certificateLabel)
  {
    try
    {
      core.setSigningCertificate(new CertificateWrapper(certificateCommonName, certificatePassword, certificateEncodedData, certificateLabel != null ? (byte[])certificateLabel.clone() : null));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addSigning(int certificateCommonName, String certificatePassword, String certificateEncodedData, byte[] certificateLabel, boolean isPrivate)
  {
    try
    {
      core.setSigningCertificate(new CertificateWrapper(certificateCommonName, certificatePassword, certificateEncodedData, certificateLabel != null ? (byte[])certificateLabel.clone() : null, isPrivate));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addSigning(int certificateCommonName, byte[] certificatePassword, String certificateEncodedData, String certificateLabel)
  {
    try
    {
      core.setSigningCertificate(new CertificateWrapper(certificateCommonName, certificatePassword != null ? (byte[])certificatePassword.clone() : null, certificateEncodedData, certificateLabel));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addSigning(int certificateCommonName, byte[] certificatePassword, String certificateEncodedData, String certificateLabel, boolean isPrivate)
  {
    try
    {
      core.setSigningCertificate(new CertificateWrapper(certificateCommonName, certificatePassword != null ? (byte[])certificatePassword.clone() : null, certificateEncodedData, certificateLabel, isPrivate));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addSigning(int certificateCommonName, byte[] certificatePassword, String certificateEncodedData, byte[] certificateLabel)
  {
    try
    {
      // Both byte arrays are cloned independently. Either may be null.
      core.setSigningCertificate(new CertificateWrapper(certificateCommonName, certificatePassword != null ? (byte[])certificatePassword.clone() : null, certificateEncodedData, certificateLabel != null ? (byte[])certificateLabel.clone() : null));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addSigning(int certificateCommonName, byte[] certificatePassword, String certificateEncodedData, byte[] certificateLabel, boolean isPrivate)
  {
    try
    {
      core.setSigningCertificate(new CertificateWrapper(certificateCommonName, certificatePassword != null ? (byte[])certificatePassword.clone() : null, certificateEncodedData, certificateLabel != null ? (byte[])certificateLabel.clone() : null, isPrivate));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getPrivateKeySubject()
  {
    return core.getPrivateKeyCertificate().getSubject();
  }

  public byte[] getPrivateKeyData()
  {
    return core.getPrivateKeyCertificate().getEncoded();
  }

  public void setPrivateKeyData(byte[] bytesValue)
  {
    try
    {
      core.getPrivateKeyCertificate().setEncoded(bytesValue != null ? (byte[])bytesValue.clone() : null);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setPrivateKeyDataRange(byte[] buffer, int startIndex, int length)
  {
    try
    {
      core.getPrivateKeyCertificate().setEncoded(ByteUtils.copyRange(buffer, startIndex, length));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setPrivateKeyRawString(String value)
  {
    try
    {
      core.getPrivateKeyCertificate().setEncoded(value.getBytes());
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getPrivateKeyThumbprint()
  {
    return core.getPrivateKeyCertificate().getThumbprint();
  }

  public String getPrivateKeySerial()
  {
    return core.getPrivateKeyCertificate().getSerial();
  }

  public void setPrivateKeySerial(String value)
  {
    try
    {
      core.getPrivateKeyCertificate().setSerial(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getPrivateKeyIssuer()
  {
    return core.getPrivateKeyCertificate().getIssuer();
  }

  public String getPrivateKeyAlgorithm()
  {
    return core.getPrivateKeyCertificate().getAlgorithm();
  }

  public String getPrivateKeySigner()
  {
    return core.getPrivateKeyCertificate().getSigner();
  }

  public void setPrivateKeySigner(String value)
  {
    try
    {
      core.getPrivateKeyCertificate().setSigner(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getPrivateKeyValidFrom()
  {
    return core.getPrivateKeyCertificate().getValidFrom();
  }

  public boolean isPrivateKeyValid()
  {
    return core.getPrivateKeyCertificate().isValid();
  }

  public String getPrivateKeyPolicy()
  {
    return core.getPrivateKeyCertificate().getPolicy();
  }

  public String getPrivateKeyUsage()
  {
    return core.getPrivateKeyCertificate().getUsage();
  }

  public String getPrivateKeyPublicKey()
  {
    return core.getPrivateKeyCertificate().getPublicKey();
  }

  public void setPrivateKeyPublicKey(String publicKey)
  {
    try
    {
      core.getPrivateKeyCertificate().setPublicKey(publicKey);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public int getPrivateKeyVersion()
  {
    return core.getPrivateKeyCertificate().getVersion();
  }

  public String getPrivateKeyExtension()
  {
    return core.getPrivateKeyCertificate().getExtension();
  }

  public String getPrivateKeyExtra()
  {
    return core.getPrivateKeyCertificate().getExtra();
  }

  public byte[] getPrivateKeyRaw()
  {
    return core.getPrivateKeyCertificate().getRawData();
  }

  public void setPrivateKeyRaw(byte[] bytesValue)
  {
    try
    {
      core.getPrivateKeyCertificate().setRawData(bytesValue != null ? (byte[])bytesValue.clone() : null);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setPrivateKeyRawRange(byte[] buffer, int startIndex, int length)
  {
    try
    {
      core.getPrivateKeyCertificate().setRawData(ByteUtils.copyRange(buffer, startIndex, length));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setPrivateKeyRawStringValue(String value)
  {
    try
    {
      core.getPrivateKeyCertificate().setRawData(value.getBytes());
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getPrivateKeyFingerprint()
  {
    return core.getPrivateKeyCertificate().getFingerprint();
  }

  public void setPrivateKeyFingerprint(String value)
  {
    try
    {
      core.getPrivateKeyCertificate().setFingerprint(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public int getPrivateKeyFormat()
  {
    return core.getPrivateKeyCertificate().getStoreType();
  }

  public String getPrivateKeyFormatName()
  {
    try
    {
      int format = getPrivateKeyFormat();
      switch (format)
      {
        case  0 : return "USER";
        case  1 : return "MACHINE";
        case  2 : return "PFXFILE";
        case  3 : return "PFXBLOB";
        case  4 : return "JKSFILE";
        case  5 : return "JKSBLOB";
        case  6 : return "PEMKEY_FILE";
        case  7 : return "PEMKEY_BLOB";
        case  8 : return "PUBLIC_KEY_FILE";
        case  9 : return "PUBLIC_KEY_BLOB";
        case  10 : return "SSHPUBLIC_KEY_BLOB";
        case  11 : return "P7BFILE";
        case  12 : return "P7BBLOB";
        case  13 : return "SSHPUBLIC_KEY_FILE";
        case  14 : return "PPKFILE";
        case  15 : return "PPKBLOB";
        case  16 : return "XMLFILE";
        case  17 : return "XMLBLOB";
      }
      
      // Throw an error when the enum value is invalid
      throw new ApiException("The Enum value '" + format + "' is invalid.");
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setPrivateKeyFormat(int optionKeysFormat)
  {
    try
    {
      core.getPrivateKeyCertificate().setStoreType(optionKeysFormat);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setPrivateKeyFormatName(String name)
  {
    try
    {
      // Check for missing value
      if (name == null)
        throw new ApiException("The Enum string value can't be null.");
      
      // Compare to all valid values
      if (name.equalsIgnoreCase("USER"))
        setPrivateKeyFormat(0);
      else if (name.equalsIgnoreCase("MACHINE"))
        setPrivateKeyFormat(1);
      else if (name.equalsIgnoreCase("PFXFILE"))
        setPrivateKeyFormat(2);
      else if (name.equalsIgnoreCase("PFXBLOB"))
        setPrivateKeyFormat(3);
      else if (name.equalsIgnoreCase("JKSFILE"))
        setPrivateKeyFormat(4);
      else if (name.equalsIgnoreCase("JKSBLOB"))
        setPrivateKeyFormat(5);
      else if (name.equalsIgnoreCase("PEMKEY_FILE"))
        setPrivateKeyFormat(6);
      else if (name.equalsIgnoreCase("PEMKEY_BLOB"))
        setPrivateKeyFormat(7);
      else if (name.equalsIgnoreCase("PUBLIC_KEY_FILE"))
        setPrivateKeyFormat(8);
      else if (name.equalsIgnoreCase("PUBLIC_KEY_BLOB"))
        setPrivateKeyFormat(9);
      else if (name.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB"))
        setPrivateKeyFormat(10);
      else if (name.equalsIgnoreCase("P7BFILE"))
        setPrivateKeyFormat(11);
      else if (name.equalsIgnoreCase("P7BBLOB"))
        setPrivateKeyFormat(12);
      else if (name.equalsIgnoreCase("SSHPUBLIC_KEY_FILE"))
        setPrivateKeyFormat(13);
      else if (name.equalsIgnoreCase("PPKFILE"))
        setPrivateKeyFormat(14);
      else if (name.equalsIgnoreCase("PPKBLOB"))
        setPrivateKeyFormat(15);
      else if (name.equalsIgnoreCase("XMLFILE"))
        setPrivateKeyFormat(16);
      else if (name.equalsIgnoreCase("XMLBLOB"))
        setPrivateKeyFormat(17);
      else
        throw new ApiException("The Enum string value '" + name + "' is invalid.");
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getPrivateKeyStore()
  {
    return core.getPrivateKeyCertificate().getStore();
  }

  public void setPrivateKeyStore(String value)
  {
    try
    {
      core.getPrivateKeyCertificate().setStore(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getPrivateKeyAlias()
  {
    return core.getPrivateKeyCertificate().getAlias();
  }

  public String getPrivateKeyPin()
  {
    return core.getPrivateKeyCertificate().getPin();
  }

  public String getPrivateKeyPinHash()
  {
    return core.getPrivateKeyCertificate().getPinHash();
  }

  public String getPrivateKeyCommonName()
  {
    return core.getPrivateKeyCertificate().getCommonName();
  }

  public String getPrivateKeyOrgUnit()
  {
    return core.getPrivateKeyCertificate().getOrgUnit();
  }

  public void setPrivateKeyOrgUnit(String value)
  {
    try
    {
      core.getPrivateKeyCertificate().setOrgUnit(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public int getPrivateKeyFlags()
  {
    return core.getPrivateKeyCertificate().getFlags();
  }

  public void setPrivateKeyFlags(int value)
  {
    try
    {
      core.getPrivateKeyCertificate().setFlags(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getPrivateKeyComment()
  {
    return core.getPrivateKeyCertificate().getComment();
  }

  public long getTimeout()
  {
    return core.getTimeout();
  }

  public void setTimeout(long value)
  {
    try
    {
      core.setTimeout(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getBindAddress()
  {
    return core.getBindAddress();
  }

  public void setBindAddress(String value)
  {
    try
    {
      core.setBindAddress(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getServerName()
  {
    return core.getServerName();
  }

  public void setServerName(String value)
  {
    try
    {
      core.setServerName(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  /**
   * Retrieves the number of service bindings.
   */
  public int getServiceCount()
  {
    return core.getServiceBindings().size();
  }

  public int getServiceType(int index)
  {
    return ((ServiceBinding)core.getServiceBindings().elementAt(index)).getType();
  }

  public String getServiceHost(int index)
  {
    return ((ServiceBinding)core.getServiceBindings().elementAt(index)).getHost();
  }

  public String getServiceTarget(int index)
  {
    return ((ServiceBinding)core.getServiceBindings().elementAt(index)).getTarget();
  }

  public String getServiceUrl(int index)
  {
    return ((ServiceBinding)core.getServiceBindings().elementAt(index)).getUrl();
  }

  public void setServiceUrl(int index, String pkceCodeVerifier)
  {
    try
    {
      ((ServiceBinding)core.getServiceBindings().elementAt(index)).setUrl(pkceCodeVerifier);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public int getMaxConnections()
  {
    return core.getMaxConnections();
  }

  public void setMaxConnections(int maxConnections)
  {
    try
    {
      core.setMaxConnections(maxConnections);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public boolean isStrictMode()
  {
    return core.isSendUploadLength();
  }

  public void setStrictMode(boolean value)
  {
    try
    {
      core.setSendUploadLength(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void reset()
  {
    try
    {
      core.reset();
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void close()
  {
    try
    {
      core.close();
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void connect()
  {
    try
    {
      core.connect();
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void disconnect()
  {
    try
    {
      core.disconnect();
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void flush()
  {
    try
    {
      core.flush();
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void pause()
  {
    try
    {
      core.pause();
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void resume()
  {
    try
    {
      core.resume();
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  /**
   * Releases the core, if one was created.
   */
  public void release()
  {
    try
    {
        // Skips the core when it is null, so calling release then does nothing.
        if (core != null)
            core.release();
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void putValue(String table, String code)
  {
    try
    {
      core.putValue(table, code);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void removeValue(String table, String code)
  {
    try
    {
      core.removeValue(table, code);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void replaceValue(String table, String code)
  {
    try
    {
      core.replaceValue(table, code);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setFirewallServerValue(String authorizationHeader)
  {
    try
    {
      core.setFirewallServerValue(authorizationHeader);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  /**
   * Reads data from the provided stream.
   */
  public void readFrom(InputStream stream)
  {
    try
    {
      core.readFrom(stream);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  /**
   * Writes data to the provided output stream.
   */
  public void writeTo(OutputStream stream)
  {
    try
    {
      core.writeTo(stream);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addPair(String charsetHint, String targetPath)
  {
    try
    {
      core.addPair(charsetHint, targetPath);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void removePair(String restrictions, String resultCode)
  {
    try
    {
      core.removePair(restrictions, resultCode);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String formatValue(String attributeName, int index, int index2, String comment)
  {
    try
    {
      return core.formatValue(attributeName, index, index2, comment);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String lookupValue(String jsonQuery)
  {
    try
    {
      return core.lookupValue(jsonQuery);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String joinValues(String delimiter, String prefix, String suffix)
  {
    try
    {
      return core.joinValues(delimiter, prefix, suffix);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String computeHash(String key, String scope)
  {
    try
    {
      return core.computeHash(key, scope);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String computeSignature(String vendorFolder, String fileProps)
  {
    try
    {
      return core.computeSignature(vendorFolder, fileProps);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setUserAgent(String value)
  {
    try
    {
      core.setUserAgent(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setReferer(String value)
  {
    try
    {
      core.setReferer(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setPair(String option, String primaryValue)
  {
    try
    {
      core.setPair(option, primaryValue);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addRecord(String queryURL, String schemaText, int authenticationMode)
  {
    try
    {
      core.addRecord(queryURL, schemaText, authenticationMode);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String lookupRecord(String queryURL, String schemaText)
  {
    try
    {
      return core.lookupRecord(queryURL, schemaText);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setTarget(String value)
  {
    try
    {
      core.setTarget(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setSource(String filePath)
  {
    try
    {
      core.setSource(filePath);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setDestination(String filePath)
  {
    try
    {
      core.setDestination(filePath);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setFilter(String keys)
  {
    try
    {
      core.setFilter(keys);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setSuffix(String value)
  {
    try
    {
      core.setSuffix(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setHeaderLine(String value)
  {
    try
    {
      core.setHeaderLine(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void setFooter(String value)
  {
    try
    {
      core.setFooter(value);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  /**
   * Removes the certificate.
   */
  public void clearCertificate()
  {
    try
    {
      // Sets the certificate to null. The addCertificate overloads replace it with a new record.
      core.setCertificate((CertificateWrapper)null);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addCertificate()
  {
    try
    {
      core.setCertificate(new CertificateWrapper());
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addCertificate(boolean isPrivate)
  {
    try
    {
      core.setCertificate(new CertificateWrapper(isPrivate));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addCertificate(String certificateEncodedData)
  {
    try
    {
      core.setCertificate(new CertificateWrapper(certificateEncodedData));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addCertificate(String certificateEncodedData, boolean isPrivate)
  {
    try
    {
      core.setCertificate(new CertificateWrapper(certificateEncodedData, isPrivate));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addCertificate(byte[] certificateEncodedData)
  {
    try
    {
      core.setCertificate(new CertificateWrapper(certificateEncodedData != null ? (byte[])certificateEncodedData.clone() : null));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addCertificate(byte[] certificateEncodedData, boolean isPrivate)
  {
    try
    {
      core.setCertificate(new CertificateWrapper(certificateEncodedData != null ? (byte[])certificateEncodedData.clone() : null, isPrivate));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addCertificate(int certificateCommonName, String certificatePassword, String certificateEncodedData, String certificateLabel)
  {
    try
    {
      core.setCertificate(new CertificateWrapper(certificateCommonName, certificatePassword, certificateEncodedData, certificateLabel));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addCertificate(int certificateCommonName, String certificatePassword, String certificateEncodedData, String certificateLabel, boolean isPrivate)
  {
    try
    {
      core.setCertificate(new CertificateWrapper(certificateCommonName, certificatePassword, certificateEncodedData, certificateLabel, isPrivate));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addCertificate(int certificateCommonName, String certificatePassword, String certificateEncodedData, byte[] certificateLabel)
  {
    try
    {
      core.setCertificate(new CertificateWrapper(certificateCommonName, certificatePassword, certificateEncodedData, certificateLabel != null ? (byte[])certificateLabel.clone() : null));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addCertificate(int certificateCommonName, String certificatePassword, String certificateEncodedData, byte[] certificateLabel, boolean isPrivate)
  {
    try
    {
      core.setCertificate(new CertificateWrapper(certificateCommonName, certificatePassword, certificateEncodedData, certificateLabel != null ? (byte[])certificateLabel.clone() : null, isPrivate));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addCertificate(int certificateCommonName, byte[] certificatePassword, String certificateEncodedData, String certificateLabel)
  {
    try
    {
      core.setCertificate(new CertificateWrapper(certificateCommonName, certificatePassword != null ? (byte[])certificatePassword.clone() : null, certificateEncodedData, certificateLabel));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addCertificate(int certificateCommonName, byte[] certificatePassword, String certificateEncodedData, String certificateLabel, boolean isPrivate)
  {
    try
    {
      core.setCertificate(new CertificateWrapper(certificateCommonName, certificatePassword != null ? (byte[])certificatePassword.clone() : null, certificateEncodedData, certificateLabel, isPrivate));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addCertificate(int certificateCommonName, byte[] certificatePassword, String certificateEncodedData, byte[] certificateLabel)
  {
    try
    {
      core.setCertificate(new CertificateWrapper(certificateCommonName, certificatePassword != null ? (byte[])certificatePassword.clone() : null, certificateEncodedData, certificateLabel != null ? (byte[])certificateLabel.clone() : null));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public void addCertificate(int certificateCommonName, byte[] certificatePassword, String certificateEncodedData, byte[] certificateLabel, boolean isPrivate)
  {
    try
    {
      core.setCertificate(new CertificateWrapper(certificateCommonName, certificatePassword != null ? (byte[])certificatePassword.clone() : null, certificateEncodedData, certificateLabel != null ? (byte[])certificateLabel.clone() : null, isPrivate));
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  public String getStatusTextValue()
  {
    return core.getEndpointUrl();
  }

  public void setStatusTextValue(String optionEndpointUrl)
  {
    try
    {
      core.setEndpointUrl(optionEndpointUrl);
    }
    catch (ApiException e)
    {
      throw new ApiRuntimeException(e);
    }
  }

  // Event callbacks, forwarded to the listener when one is assigned

  public void fireProgress(String from, String to, boolean direction, String startTime, int objects)
  {
    // Every fire method drops the event silently when no listener is assigned. Exceptions thrown
    // by the listener are not caught here.
    if (listener != null)
      listener.onProgress(from, to, direction, startTime, objects);
  }

  public void fireMessage(int severity, String errorText)
  {
    if (listener != null)
      listener.onMessage(severity, errorText);
  }

  public void fireStatus(int errorCode, String errorText)
  {
    if (listener != null)
      listener.onStatus(errorCode, errorText);
  }

  public void fireCode(int code)
  {
    if (listener != null)
      listener.onCode(code);
  }

  public void fireError(int errorCode, String errorText)
  {
    if (listener != null)
      listener.onError(errorCode, errorText);
  }

  /**
   * The array is passed by reference, so a listener may write into it for the core to read back.
   */
  public void fireFlags(int direction, int errorCode, boolean[] message)
  {
    if (listener != null)
      listener.onFlags(direction, errorCode, message);
  }

  public void fireEvent(String alias, String changeType)
  {
    if (listener != null)
      listener.onEvent(alias, changeType);
  }

  public void fireTransfer(String target, int entries, int page, String entryDescription, String csvData, boolean hasMore)
  {
    if (listener != null)
      listener.onTransfer(target, entries, page, entryDescription, csvData, hasMore);
  }

  public void fireComplete(String jsonData, String name, String id, String authorName, int archiveEvent, String statusText, String description, String createdAt, long data, boolean processed)
  {
    if (listener != null)
      listener.onComplete(jsonData, name, id, authorName, archiveEvent, statusText, description, createdAt, data, processed);
  }

  public void fireSecurity(String encoding, String value, String data, String jobIdentity, String dimensionName, boolean clearLabel)
  {
    if (listener != null)
      listener.onSecurity(encoding, value, data, jobIdentity, dimensionName, clearLabel);
  }

  /**
   * The block and flag arrays are handed to the listener uncopied.
   */
  public void readBlock(byte[] block, String boundary, String field, String contentType, boolean[] flags)
  {
    if (listener != null)
      listener.onBlockRead(block, boundary, field, contentType, flags);
  }

  public void setAlias(String value)
  {
    if (listener != null)
      listener.onAlias(value);
  }

  public void fireIndex(int statusCode)
  {
    if (listener != null)
      listener.onIndex(statusCode);
  }

  public void fireRecord(String id, int index, String size)
  {
    if (listener != null)
      listener.onRecord(id, index, size);
  }

  public void fireBlock(String computerName, String clickValue, String iconPath, int message)
  {
    if (listener != null)
      listener.onBlock(computerName, clickValue, iconPath, message);
  }

  public void fireChunk(int optionParamValue, long size, int chunkIndex, byte[] chunk)
  {
    // The chunk array is forwarded uncopied, so the listener sees the core's buffer directly.
    if (listener != null)
      listener.onChunk(optionParamValue, size, chunkIndex, chunk);
  }

}
