package GardeZa;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Settings and session facade over the underlying session object.<br />
 * <br />
 * Events raised by the session are forwarded to the assigned
 * {@link ServerMessageHandler}, if any.
 */
public class ConnectionSettings6 implements VerboseResultListener
{
  // Constants -------------------------------------------------------------------

  /** {@link #getEncryptionAlgorithmValue getEncryptionAlgorithmValue()} and related method values */
  public static final int ALG_AES = 0;
  /** {@link #getEncryptionAlgorithmValue getEncryptionAlgorithmValue()} and related method values */
  public static final int ALG_BLOWFISH = 1;
  /** {@link #getEncryptionAlgorithmValue getEncryptionAlgorithmValue()} and related method values */
  public static final int ALG_CAST = 2;
  /** {@link #getEncryptionAlgorithmValue getEncryptionAlgorithmValue()} and related method values */
  public static final int ALG_DES = 3;
  /** {@link #getEncryptionAlgorithmValue getEncryptionAlgorithmValue()} and related method values */
  public static final int ALG_IDEA = 4;
  /** {@link #getEncryptionAlgorithmValue getEncryptionAlgorithmValue()} and related method values */
  public static final int ALG_RC2 = 5;
  /** {@link #getEncryptionAlgorithmValue getEncryptionAlgorithmValue()} and related method values */
  public static final int ALG_RC4 = 6;
  /** {@link #getEncryptionAlgorithmValue getEncryptionAlgorithmValue()} and related method values */
  public static final int ALG_TEA = 7;
  /** {@link #getEncryptionAlgorithmValue getEncryptionAlgorithmValue()} and related method values */
  public static final int ALG_TRIPLE_DES = 8;
  /** {@link #getEncryptionAlgorithmValue getEncryptionAlgorithmValue()} and related method values */
  public static final int ALG_TWOFISH = 9;

  // Member variables ------------------------------------------------------------

  private SessionCore session = null;
  private ServerMessageHandler listener = null;

  // Constructors ----------------------------------------------------------------

  /**
   * Creates a new session object.
   */
  public ConnectionSettings6()
  {
    this(null);
  }

  /**
   * Creates a new session object for the specified handler.
   *
   * @param listener The {@link ServerMessageHandler} instance.
   */
  public ConnectionSettings6(ServerMessageHandler listener)
  {
    this.listener = listener;
    try
    {
      // The session is created with this object in both roles, so every event it raises arrives at
      // the interface methods at the end of this class and is forwarded from there.
      session = new SessionCore(this, this);
      // The defaults below are assigned while initializing is true and the flag is cleared at the
      // end of the constructor, so the session can tell these startup assignments apart from later
      // calls made by users of this class.
      session.initializing = true;
      session.setStartupFlag(false);
      session.setName("");
      // Zero is ALG_AES, which is why getEncryptionAlgorithm() returns "AES" on a new object.
      session.setEncryptionAlgorithm(0);
      session.setAuthenticationEnabled(false);
      session.setAuthPath("");
      // getSessionFlags() returns this 60 until setSessionFlags() replaces it.
      session.setSessionFlags(60);
    }
    catch(BerException ex)
    {
    }
    // This runs after the catch block, so the initializing flag is cleared whether or not the
    // defaults were all assigned.
    session.initializing = false;
  }

  // Public methods --------------------------------------------------------------

  /**
   * Sets the instance that the session object should route incoming server
   * messages to.
   *
   * @param listener The {@link ServerMessageHandler} instance.
   */
  public void setListener(ServerMessageHandler listener)
  {
    // The listener can be replaced or set to null at any time. Events raised after this call go to
    // the new listener. Passing null makes the forwarding methods drop events silently.
    this.listener = listener;
  }

  /**
   * Returns the client private key name.
   * <br /><br />
   * The default value is "".<br />
   * <br /><br />
   *
   * @return The client private key name.
   */
  public String getName()
  {
    return session.getName();
  }

  /**
   * Assigns the client private key name.
   * <br /><br />
   * The default value is "".<br />
   * <br /><br />
   *
   * @param value The client private key name.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setName(String value)
  {
    try
    {
      session.setName(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the client private key.
   *
   * @return The client private key.
   */
  public byte[] getKeyBytes()
  {
    return session.getKeyBytes();
  }

  /**
   * Assigns a copy of the client private key.
   *
   * @param value The client private key.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setKeyBytes(byte[] value)
  {
    try
    {
      // The array is cloned before it is stored, so later changes the caller makes to its own
      // array do not reach the stored key. A null argument is passed on as null rather than
      // cloned.
      session.setKeyBytes(value != null ? (byte[])value.clone() : null);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a portion of the client private key.
   *
   * @param value The array holding the client private key.
   * @param index A zero-based index value.
   * @param length The length of the portion.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setKeyBytesRange(byte[] value, int index, int length)
  {
    try
    {
      // The third argument is a length, not an end index. For example, index 4 and length 16 take
      // bytes 4 through 19 of value.
      session.setKeyBytes(ByteUtil.copyOfRange(value, index, length));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the client private key from text, converted with the session encoding.
   *
   * @param value The client private key.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setKeyBytesFromText(String value)
  {
    try
    {
      // The text is turned into bytes with the session's own encoding. The setCertBytes(String)
      // family uses the platform charset instead, so the same text can give different bytes in the
      // two places.
      session.setKeyBytes(ByteUtil.toBytes(value, session.getEncoding()));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the encryption algorithm value for the session.
   * <br /><br />
   * The default value is ALG_AES.<br />
   * <br /><br />
   *
   * @return The encryption algorithm value for the session.
   */
  public int getEncryptionAlgorithmValue()
  {
    // This returns the raw number with no range check. Only getEncryptionAlgorithm() rejects
    // values outside ALG_AES..ALG_TWOFISH.
    return session.getEncryptionAlgorithm();
  }

  /**
   * Returns the encryption algorithm name for the session.
   * <br /><br />
   * The default value is "AES".<br />
   * <br /><br />
   *
   * @return The encryption algorithm name for the session.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public String getEncryptionAlgorithm()
  {
    try
    {
      // The number is read through the public getter, so a subclass that overrides
      // getEncryptionAlgorithmValue() also changes the name returned here.
      int wValue = getEncryptionAlgorithmValue();
      switch(wValue)
      {
        case ALG_AES:
        {
          return "AES";
        }
        case ALG_BLOWFISH:
        {
          return "BLOWFISH";
        }
        case ALG_CAST:
        {
          return "CAST";
        }
        case ALG_DES:
        {
          return "DES";
        }
        case ALG_IDEA:
        {
          return "IDEA";
        }
        case ALG_RC2:
        {
          return "RC2";
        }
        case ALG_RC4:
        {
          return "RC4";
        }
        case ALG_TEA:
        {
          return "TEA";
        }
        case ALG_TRIPLE_DES:
        {
          return "TRIPLE_DES";
        }
        case ALG_TWOFISH:
        {
          return "TWOFISH";
        }
        // An out-of-range number becomes a BerException here. The catch below turns it into a
        // ApiRuntimeException, so callers only ever see ApiRuntimeException.
        default:
        {
          throw new BerException("The Enum value \'" + wValue + "' is invalid.");
        }
      }
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the encryption algorithm value for the session.
   * <br /><br />
   * The default value is ALG_AES.<br />
   * <br /><br />
   *
   * @param value The encryption algorithm value for the session.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setEncryptionAlgorithmValue(int value)
  {
    try
    {
      // The value is passed on unchecked. Any range check is left to the session, and a
      // BerException it throws is wrapped as ApiRuntimeException.
      session.setEncryptionAlgorithm(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the encryption algorithm name for the session.
   * <br /><br />
   * The default value is "AES".<br />
   * <br /><br />
   *
   * @param value The encryption algorithm name for the session.
   *
   * @throws ApiRuntimeException If the property value is null or illegal.
   */
  public void setEncryptionAlgorithm(String value)
  {
    try
    {
      // A null name is rejected before any comparison is made. Without this check,
      // equalsIgnoreCase would be called on null and throw a NullPointerException instead of the
      // ApiRuntimeException the callers expect.
      if(value == null)
      {
        throw new BerException("The Enum string value can\'t be null.");
      }
      // Names match regardless of case, so "aes" and "AES" both select ALG_AES. The names must
      // stay identical to the strings returned by getEncryptionAlgorithm() so that a name read
      // back can be assigned again.
      if(value.equalsIgnoreCase("AES"))
      {
        setEncryptionAlgorithmValue(ALG_AES);
      }
      else
      if(value.equalsIgnoreCase("BLOWFISH"))
      {
        setEncryptionAlgorithmValue(ALG_BLOWFISH);
      }
      else
      if(value.equalsIgnoreCase("CAST"))
      {
        setEncryptionAlgorithmValue(ALG_CAST);
      }
      else
      if(value.equalsIgnoreCase("DES"))
      {
        setEncryptionAlgorithmValue(ALG_DES);
      }
      else
      if(value.equalsIgnoreCase("IDEA"))
      {
        setEncryptionAlgorithmValue(ALG_IDEA);
      }
      else
      if(value.equalsIgnoreCase("RC2"))
      {
        setEncryptionAlgorithmValue(ALG_RC2);
      }
      else
      if(value.equalsIgnoreCase("RC4"))
      {
        setEncryptionAlgorithmValue(ALG_RC4);
      }
      else
      if(value.equalsIgnoreCase("TEA"))
      {
        setEncryptionAlgorithmValue(ALG_TEA);
      }
      else
      if(value.equalsIgnoreCase("TRIPLE_DES"))
      {
        setEncryptionAlgorithmValue(ALG_TRIPLE_DES);
      }
      else
      if(value.equalsIgnoreCase("TWOFISH"))
      {
        setEncryptionAlgorithmValue(ALG_TWOFISH);
      }
      else
      {
        throw new BerException("The Enum string value \'" + value + "' is invalid.");
      }
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the password for the client private key to be loaded.
   *
   * @return The password for the client private key to be loaded.
   */
  public String getPassword()
  {
    return session.getPassword();
  }

  /**
   * Assigns the password for the client private key to be loaded.
   *
   * @param value The password for the client private key to be loaded.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setPassword(String value)
  {
    try
    {
      session.setPassword(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Removes firewall settings.
   */
  public void clearFirewall()
  {
    try
    {
      // The cast picks the FirewallSettings overload of setFirewall, since a bare null would not
      // say which overload is meant.
      session.setFirewall((FirewallSettings)null);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Resets firewall settings to a new default settings object.
   */
  public void resetFirewall()
  {
    try
    {
      // This replaces the firewall object with a fresh default one rather than resetting its
      // fields in place.
      session.setFirewall(new FirewallSettings());
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Determines whether the firewall is accessed via proxy server.
   *
   * @return true if the firewall is accessed via proxy server, false otherwise.
   */
  public boolean isProxyEnabled()
  {
    // Every proxy accessor calls straight into the result of getFirewall(). Whether that works
    // after clearFirewall() depends on what the session returns once null has been assigned.
    return session.getFirewall().isProxyEnabled();
  }

  /**
   * Assigns whether the firewall is accessed via proxy server.
   *
   * @param value Pass as true if the firewall is accessed via proxy server, pass as false otherwise.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setProxyEnabled(boolean value)
  {
    try
    {
      session.getFirewall().setProxyEnabled(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the type of firewall configured.
   *
   * @return The type of firewall configured.
   */
  public int getProxyTypeValue()
  {
    return session.getFirewall().getProxyType();
  }

  /**
   * Returns the name of the type of firewall configured.
   *
   * @return The name of the type of firewall configured.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public String getProxyType()
  {
    try
    {
      int wValue = getProxyTypeValue();
      // The numbers 0 to 3 must match the ones assigned in setProxyType(String). Changing one side
      // without the other breaks the round trip from name to number and back.
      switch((wValue))
      {
        case 0:  return "NONE";
        case 1:  return "TUNNEL";
        case 2:  return "SOCKS4";
        case 3:  return "SOCKS5";
        default:
          throw new BerException("The Enum value \'" + wValue + "' is invalid.");
      }
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the type of firewall configured.
   *
   * @param value The type of firewall configured.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setProxyTypeValue(int value)
  {
    try
    {
      session.getFirewall().setProxyType(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the type of firewall configured by name.
   *
   * @param value The name of the type of firewall configured.
   *
   * @throws ApiRuntimeException If the property value is null or illegal.
   */
  public void setProxyType(String value)
  {
    try
    {
      if(value == null)
      {
        throw new BerException("The Enum string value can\'t be null.");
      }
      // This is the same case-insensitive, null-rejecting mapping as the encryption names. Note
      // that "TUNNEL" is also a name in the auth level list, where it stands for 3.
      if(value.equalsIgnoreCase("NONE"))
      {
        setProxyTypeValue(0);
      }
      else
      if(value.equalsIgnoreCase("TUNNEL"))
      {
        setProxyTypeValue(1);
      }
      else
      if(value.equalsIgnoreCase("SOCKS4"))
      {
        setProxyTypeValue(2);
      }
      else
      if(value.equalsIgnoreCase("SOCKS5"))
      {
        setProxyTypeValue(3);
      }
      else
      {
        throw new BerException("The Enum string value \'" + value + "' is invalid.");
      }
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the server used to route connection when using proxy firewall.
   *
   * @return The server used to route connection when using proxy firewall.
   */
  public String getProxyServer()
  {
    return session.getFirewall().getProxyServer();
  }

  /**
   * Assigns the server used to route connection when using proxy firewall.
   *
   * @param value The server used to route connection when using proxy firewall.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setProxyServer(String value)
  {
    try
    {
      session.getFirewall().setProxyServer(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the username to authenticate with proxy firewall if required.
   *
   * @return The username to authenticate with proxy firewall if required.
   */
  public String getProxyUser()
  {
    return session.getFirewall().getProxyUser();
  }

  /**
   * Assigns the username to authenticate with proxy firewall if required.
   *
   * @param value The username to authenticate with proxy firewall if required.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setProxyUser(String value)
  {
    try
    {
      session.getFirewall().setProxyUser(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the port used to route connection when using proxy firewall.
   *
   * @return The port used to route connection when using proxy firewall.
   */
  public int getProxyPort()
  {
    return session.getFirewall().getProxyPort();
  }

  /**
   * Assigns the port used to route connection when using proxy firewall.
   *
   * @param value The port used to route connection when using proxy firewall.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setProxyPort(int value)
  {
    try
    {
      session.getFirewall().setProxyPort(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the password to authenticate with proxy firewall if required.
   *
   * @return The password to authenticate with proxy firewall if required.
   */
  public String getProxyPassword()
  {
    return session.getFirewall().getProxyPassword();
  }

  /**
   * Assigns the password to authenticate with proxy firewall if required.
   *
   * @param value The password to authenticate with proxy firewall if required.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setProxyPassword(String value)
  {
    try
    {
      session.getFirewall().setProxyPassword(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Determines if the connection should be compressed if possible.
   *
   * @return true if the connection should be compressed if possible, false otherwise.
   */
  public boolean isCompressionEnabled()
  {
    return session.isCompressionEnabled();
  }

  /**
   * Returns the client public key.
   *
   * @return The client public key.
   */
  public byte[] getPublicKeyBytes()
  {
    return session.getPublicKeyBytes();
  }

  /**
   * Returns the site domain name or server address.
   *
   * @return The site domain name or server address.
   */
  public String getHost()
  {
    return session.getHost();
  }

  /**
   * Assigns the site domain name or server address.
   *
   * @param value The site domain name or server address.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setHost(String value)
  {
    try
    {
      session.setHost(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the number of items in the {@link #getSubsystemName(int)} array.
   *
   * @return The number of items in the {@link #getSubsystemName(int)} array.
   */
  public int getSubsystemCount()
  {
    // This count bounds the index accepted by every getSubsystem* method below. It is read fresh
    // on each call, so it can change between two calls if the session alters its list in the
    // meantime.
    return session.getSubsystems().size();
  }

  /**
   * Returns the name of the subsystem.
   *
   * @param index The zero-based array index value.
   *
   * @return The name of the subsystem.
   */
  public String getSubsystemName(int index)
  {
    // The index is not checked here. An index outside 0..getSubsystemCount()-1 makes elementAt
    // throw ArrayIndexOutOfBoundsException, and that exception is not wrapped as ApiRuntimeException. The
    // cast assumes that every element of the list is a SubsystemInfo.
    return ((SubsystemInfo)session.getSubsystems().elementAt(index)).getName();
  }

  /**
   * Returns the description of the subsystem.
   *
   * @param index The zero-based array index value.
   *
   * @return The description of the subsystem.
   */
  public String getSubsystemDescription(int index)
  {
    return ((SubsystemInfo)session.getSubsystems().elementAt(index)).getDescription();
  }

  /**
   * Returns the size of the subsystem.
   *
   * @param index The zero-based array index value.
   *
   * @return The size of the subsystem.
   */
  public long getSubsystemSize(int index)
  {
    return ((SubsystemInfo)session.getSubsystems().elementAt(index)).getSize();
  }

  /**
   * Returns true if the subsystem is flagged, false otherwise.
   *
   * @param index The zero-based array index value.
   *
   * @return true if the subsystem is flagged, false otherwise.
   */
  public boolean isSubsystemFlagged(int index)
  {
    return ((SubsystemInfo)session.getSubsystems().elementAt(index)).isFlagged();
  }

  /**
   * Returns the type of subsystem.
   *
   * @param index The zero-based array index value.
   *
   * @return The type of subsystem.
   */
  public String getSubsystemType(int index)
  {
    return ((SubsystemInfo)session.getSubsystems().elementAt(index)).getType();
  }

  /**
   * Returns the owner of the subsystem.
   *
   * @param index The zero-based array index value.
   *
   * @return The owner of the subsystem.
   */
  public String getSubsystemOwner(int index)
  {
    return ((SubsystemInfo)session.getSubsystems().elementAt(index)).getOwner();
  }

  /**
   * Returns the path of the subsystem.
   *
   * @param index The zero-based array index value.
   *
   * @return The path of the subsystem.
   */
  public String getSubsystemPath(int index)
  {
    return ((SubsystemInfo)session.getSubsystems().elementAt(index)).getPath();
  }

  /**
   * Returns the time of the subsystem.
   *
   * @param index The zero-based array index value.
   *
   * @return The time of the subsystem.
   */
  public long getSubsystemTime(int index)
  {
    return ((SubsystemInfo)session.getSubsystems().elementAt(index)).getTime();
  }

  /**
   * Returns the label associated with the subsystem.
   *
   * @param index The zero-based array index value.
   *
   * @return The label associated with the subsystem.
   */
  public String getSubsystemLabel(int index)
  {
    return ((SubsystemInfo)session.getSubsystems().elementAt(index)).getLabel();
  }

  /**
   * Returns the kind of the subsystem.
   *
   * @param index The zero-based array index value.
   *
   * @return The kind of the subsystem.
   */
  public String getSubsystemKind(int index)
  {
    return ((SubsystemInfo)session.getSubsystems().elementAt(index)).getKind();
  }

  /**
   * Returns the format of the subsystem.
   *
   * @param index The zero-based array index value.
   *
   * @return The format of the subsystem.
   */
  public String getSubsystemFormat(int index)
  {
    return ((SubsystemInfo)session.getSubsystems().elementAt(index)).getFormat();
  }

  /**
   * Returns the flags of the subsystem.
   *
   * @param index The zero-based array index value.
   *
   * @return The flags of the subsystem.
   */
  public int getSubsystemFlags(int index)
  {
    return ((SubsystemInfo)session.getSubsystems().elementAt(index)).getFlags();
  }

  /**
   * Returns the state of the subsystem.
   *
   * @param index The zero-based array index value.
   *
   * @return The state of the subsystem.
   */
  public String getSubsystemState(int index)
  {
    return ((SubsystemInfo)session.getSubsystems().elementAt(index)).getState();
  }

  /**
   * Returns the level of the subsystem.
   *
   * @param index The zero-based array index value.
   *
   * @return The level of the subsystem.
   */
  public int getSubsystemLevel(int index)
  {
    return ((SubsystemInfo)session.getSubsystems().elementAt(index)).getLevel();
  }

  /**
   * Returns the identifier of the subsystem.
   *
   * @param index The zero-based array index value.
   *
   * @return The identifier of the subsystem.
   */
  public String getSubsystemId(int index)
  {
    return ((SubsystemInfo)session.getSubsystems().elementAt(index)).getId();
  }

  /**
   * Returns the source name.
   *
   * @return The source name.
   */
  public String getSourceName()
  {
    return session.getSourceName();
  }

  /**
   * Assigns the source name.
   *
   * @param value The source name.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setSourceName(String value)
  {
    try
    {
      session.setSourceName(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the destination.
   *
   * @return The destination.
   */
  public String getDestination()
  {
    return session.getDestination();
  }

  /**
   * Assigns the destination.
   *
   * @param value The destination.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setDestination(String value)
  {
    try
    {
      session.setDestination(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the log path.
   *
   * @return The log path.
   */
  public String getLogPath()
  {
    return session.getLogPath();
  }

  /**
   * Assigns the log path.
   *
   * @param value The log path.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setLogPath(String value)
  {
    try
    {
      session.setLogPath(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the number of items in the {@link #getTagName(int)} array.
   *
   * @return The number of items in the {@link #getTagName(int)} array.
   */
  public int getTagCount()
  {
    // This count bounds the index accepted by the getTag* methods.
    return session.getTags().size();
  }

  /**
   * Returns the name of the tag.
   *
   * @param index The zero-based array index value.
   *
   * @return The name of the tag.
   */
  public String getTagName(int index)
  {
    // The index is not checked here. An index outside the range makes elementAt throw
    // ArrayIndexOutOfBoundsException, which is not wrapped. The cast assumes every element is a
    // TagInfo.
    return ((TagInfo)session.getTags().elementAt(index)).getName();
  }

  /**
   * Returns the alias of the tag.
   *
   * @param index The zero-based array index value.
   *
   * @return The alias of the tag.
   */
  public String getTagAlias(int index)
  {
    return ((TagInfo)session.getTags().elementAt(index)).getAlias();
  }

  /**
   * Returns the level of the tag.
   *
   * @param index The zero-based array index value.
   *
   * @return The level of the tag.
   */
  public int getTagLevel(int index)
  {
    return ((TagInfo)session.getTags().elementAt(index)).getLevel();
  }

  /**
   * Returns the group of the tag.
   *
   * @param index The zero-based array index value.
   *
   * @return The group of the tag.
   */
  public String getTagGroup(int index)
  {
    return ((TagInfo)session.getTags().elementAt(index)).getGroup();
  }

  /**
   * Returns the tag value.
   *
   * @param index The zero-based array index value.
   *
   * @return The tag value.
   */
  public String getTag(int index)
  {
    return ((TagInfo)session.getTags().elementAt(index)).getTag();
  }

  /**
   * Removes operator information.
   */
  public void clearOperator()
  {
    try
    {
      // The cast selects the BaseOperator overload of setOperator for the null argument.
      session.setOperator((BaseOperator)null);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns new default operator information.
   */
  public void addOperator()
  {
    try
    {
      // This replaces any existing operator with a new default one. Despite the name, it does not
      // append to a list.
      session.setOperator(new BaseOperator());
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns operator information built from the given values.
   *
   * @param value
   * @param value2
   */
  public void addOperator(int value, String value2)
  {
    try
    {
      // Builds a BaseOperator from the two
      // values and replaces the session's operator with it.
      session.setOperator(new BaseOperator(value, value2));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the retrieval mode.
   *
   * @return The retrieval mode.
   */
  public int getRetrievalMode()
  {
    return session.getRetrievalSettings().getMode();
  }

  /**
   * Returns the name of the retrieval mode.
   *
   * @return The name of the retrieval mode.
   */
  public String getRetrievalModeName()
  {
    try
    {
      int wValue = getRetrievalMode();
      // The numbers 0 to 2 must stay in step with the ones in setRetrievalModeName(String).
      switch(wValue)
      {
        case 0:
        {
          return "BOTH";
        }
        case 1:
        {
          return "ARCHIVE_RETRIEVAL_COMPLETED";
        }
        case 2:
        {
          return "INVENTORY_RETRIEVAL_COMPLETED";
        }
        default:
        {
          throw new BerException("The Enum value \'" + wValue + "' is invalid.");
        }
      }
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the retrieval mode.
   *
   * @param value The retrieval mode.
   */
  public void setRetrievalMode(int value)
  {
    try
    {
      session.getRetrievalSettings().setMode(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the retrieval mode by name.
   *
   * @param value The name of the retrieval mode.
   */
  public void setRetrievalModeName(String value)
  {
    try
    {
      // Null is rejected and matching ignores case, as in the other name setters.
      if(value == null)
      {
        throw new BerException("The Enum string value can\'t be null.");
      }
      if(value.equalsIgnoreCase("BOTH"))
      {
        setRetrievalMode(0);
      }
      else
      if(value.equalsIgnoreCase("ARCHIVE_RETRIEVAL_COMPLETED"))
      {
        setRetrievalMode(1);
      }
      else
      if(value.equalsIgnoreCase("INVENTORY_RETRIEVAL_COMPLETED"))
      {
        setRetrievalMode(2);
      }
      else
      {
        throw new BerException("The Enum string value \'" + value + "' is invalid.");
      }
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the retrieval filter.
   *
   * @return The retrieval filter.
   */
  public String getRetrievalFilter()
  {
    return session.getRetrievalSettings().getFilter();
  }

  /**
   * Assigns the retrieval filter.
   *
   * @param value The retrieval filter.
   */
  public void setRetrievalFilter(String value)
  {
    try
    {
      session.getRetrievalSettings().setFilter(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Determines if the session should attempt user authentication.
   * <br /><br />
   * The default value is false.<br />
   * <br /><br />
   *
   * @return true if the session should attempt user authentication, false otherwise.
   */
  public boolean isAuthenticationEnabled()
  {
    return session.isAuthenticationEnabled();
  }

  /**
   * Assigns whether the session should attempt user authentication.
   * <br /><br />
   * The default value is false.<br />
   * <br /><br />
   *
   * @param value Pass as true if the session should attempt user authentication, pass as false otherwise.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setAuthenticationEnabled(boolean value)
  {
    try
    {
      session.setAuthenticationEnabled(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the server address.
   *
   * @return The server address.
   */
  public String getServerAddress()
  {
    return session.getServerAddress();
  }

  /**
   * Assigns the server address.
   *
   * @param value The server address.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setServerAddress(String value)
  {
    try
    {
      session.setServerAddress(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the number of items in the {@link #getKeyName(int)} array.
   *
   * @return The number of items in the {@link #getKeyName(int)} array.
   */
  public int getCertificateCount()
  {
    // This returns the size of the session's keys list, the same list that getKeyName(int) and the
    // other key getters index.
    return session.getKeys().size();
  }

  /**
   * Returns the name of the key item.
   *
   * @param index The zero-based array index value.
   *
   * @return The name of the key item.
   */
  public String getKeyName(int index)
  {
    // The index is not checked here. An out-of-range index throws ArrayIndexOutOfBoundsException,
    // which is not wrapped. The cast assumes every element is a KeyInfo.
    return ((KeyInfo)session.getKeys().elementAt(index)).getName();
  }

  /**
   * Returns the type of the key item.
   *
   * @param index The zero-based array index value.
   *
   * @return The type of the key item.
   */
  public String getKeyType(int index)
  {
    return ((KeyInfo)session.getKeys().elementAt(index)).getType();
  }

  /**
   * Returns the provider of the key item.
   *
   * @param index The zero-based array index value.
   *
   * @return The provider of the key item.
   */
  public String getKeyProvider(int index)
  {
    return ((KeyInfo)session.getKeys().elementAt(index)).getProvider();
  }

  /**
   * Returns the ending offset of the key item.
   *
   * @param index The zero-based array index value.
   *
   * @return The ending offset of the key item.
   */
  public long getEndOffset(int index)
  {
    return ((KeyInfo)session.getKeys().elementAt(index)).getEndOffset();
  }

  /**
   * Returns the starting offset of the key item.
   *
   * @param index The zero-based array index value.
   *
   * @return The starting offset of the key item.
   */
  public long getStartOffset(int index)
  {
    return ((KeyInfo)session.getKeys().elementAt(index)).getStartOffset();
  }

  /**
   * Returns the algorithm of the key item.
   *
   * @param index The zero-based array index value.
   *
   * @return The algorithm of the key item.
   */
  public String getKeyAlgorithm(int index)
  {
    return ((KeyInfo)session.getKeys().elementAt(index)).getAlgorithm();
  }

  /**
   * Returns the label of the key item.
   *
   * @param index The zero-based array index value.
   *
   * @return The label of the key item.
   */
  public String getKeyLabel(int index)
  {
    return ((KeyInfo)session.getKeys().elementAt(index)).getLabel();
  }

  /**
   * Removes element information.
   */
  public void clearElement()
  {
    try
    {
      // The cast selects the Element2 overload of setElement for the null argument.
      session.setElement((Element2)null);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns new default element information.
   */
  public void addElement()
  {
    try
    {
      // Each addElement overload replaces the session's single element. None of them appends.
      session.setElement(new Element2());
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns element information built from the given values.
   *
   * @param value
   * @param index
   */
  public void addElement(String value, int index)
  {
    try
    {
      session.setElement(new Element2(value, index));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns element information built from the given values.
   *
   * @param value
   * @param index
   * @param value2
   * @param value3
   */
  public void addElement(String value, int index, String value2, String value3)
  {
    try
    {
      session.setElement(new Element2(value, index, value2, value3));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the authentication method to use.
   *
   * @return The authentication method to use.
   */
  public int getAuthMethodValue()
  {
    return session.getAuthSettings().getMethod();
  }

  /**
   * Returns the name of the authentication method to use.
   *
   * @return The name of the authentication method to use.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public String getAuthMethod()
  {
    try
    {
      int wValue = getAuthMethodValue();
      // The numbers 0 to 5 must match those in setAuthMethod(String). The order is not
      // alphabetical; NONE is 3, for example, so a renumbering has to update both methods
      // together.
      switch((wValue))
      {
        case 0:  return "BASIC";
        case 1:  return "DIGEST";
        case 2:  return "PROPRIETARY";
        case 3:  return "NONE";
        case 4:  return "NTLM";
        case 5:  return "NEGOTIATE";
        default:
          throw new BerException("The Enum value \'" + wValue + "' is invalid.");
      }
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the authentication method to use.
   *
   * @param value The authentication method to use.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setAuthMethodValue(int value)
  {
    try
    {
      session.getAuthSettings().setMethod(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the authentication method to use by name.
   *
   * @param value The name of the authentication method to use.
   *
   * @throws ApiRuntimeException If the property value is null or illegal.
   */
  public void setAuthMethod(String value)
  {
    try
    {
      if(value == null)
      {
        throw new BerException("The Enum string value can\'t be null.");
      }
      if(value.equalsIgnoreCase("BASIC"))
      {
        setAuthMethodValue(0);
      }
      else
      if(value.equalsIgnoreCase("DIGEST"))
      {
        setAuthMethodValue(1);
      }
      else
      if(value.equalsIgnoreCase("PROPRIETARY"))
      {
        setAuthMethodValue(2);
      }
      else
      if(value.equalsIgnoreCase("NONE"))
      {
        setAuthMethodValue(3);
      }
      else
      if(value.equalsIgnoreCase("NTLM"))
      {
        setAuthMethodValue(4);
      }
      else
      if(value.equalsIgnoreCase("NEGOTIATE"))
      {
        setAuthMethodValue(5);
      }
      else
      {
        throw new BerException("The Enum string value \'" + value + "' is invalid.");
      }
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Determines whether NTLM is supported.
   *
   * @return true if NTLM is supported, false otherwise.
   */
  public boolean isNtlmSupported()
  {
    return session.getAuthSettings().isNtlmSupported();
  }

  /**
   * Assigns whether NTLM is supported.
   *
   * @param value Pass as true if NTLM is supported, pass as false otherwise.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setNtlmSupported(boolean value)
  {
    try
    {
      session.getAuthSettings().setNtlmSupported(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the authentication realm.
   *
   * @return The authentication realm.
   */
  public String getAuthRealm()
  {
    return session.getAuthSettings().getRealm();
  }

  /**
   * Assigns the authentication realm.
   *
   * @param value The authentication realm.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setAuthRealm(String value)
  {
    try
    {
      session.getAuthSettings().setRealm(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the authentication server port.
   *
   * @return The authentication server port.
   */
  public int getAuthPort()
  {
    return session.getAuthSettings().getPort();
  }

  /**
   * Assigns the authentication server port.
   *
   * @param value The authentication server port.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setAuthPort(int value)
  {
    try
    {
      session.getAuthSettings().setPort(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the authentication domain.
   *
   * @return The authentication domain.
   */
  public String getAuthDomain()
  {
    return session.getAuthSettings().getDomain();
  }

  /**
   * Assigns the authentication domain.
   *
   * @param value The authentication domain.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setAuthDomain(String value)
  {
    try
    {
      session.getAuthSettings().setDomain(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the level of authentication for the connection.
   *
   * @return The level of authentication for the connection.
   */
  public int getAuthLevelValue()
  {
    return session.getAuthSettings().getLevel();
  }

  /**
   * Returns the name of the level of authentication for the connection.
   *
   * @return The name of the level of authentication for the connection.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public String getAuthLevel()
  {
    try
    {
      int wValue = getAuthLevelValue();
      // The numbers 0 to 3 must match those in setAuthLevel(String).
      switch((wValue))
      {
        case 0:  return "AUTOMATIC";
        case 1:  return "ALWAYS";
        case 2:  return "NEVER";
        case 3:  return "TUNNEL";
        default:
          throw new BerException("The Enum value \'" + wValue + "' is invalid.");
      }
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the level of authentication for the connection.
   *
   * @param value The level of authentication for the connection.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setAuthLevelValue(int value)
  {
    try
    {
      session.getAuthSettings().setLevel(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the level of authentication for the connection by name.
   *
   * @param value The name of the level of authentication for the connection.
   *
   * @throws ApiRuntimeException If the property value is null or illegal.
   */
  public void setAuthLevel(String value)
  {
    try
    {
      if(value == null)
      {
        throw new BerException("The Enum string value can\'t be null.");
      }
      if(value.equalsIgnoreCase("AUTOMATIC"))
      {
        setAuthLevelValue(0);
      }
      else
      if(value.equalsIgnoreCase("ALWAYS"))
      {
        setAuthLevelValue(1);
      }
      else
      if(value.equalsIgnoreCase("NEVER"))
      {
        setAuthLevelValue(2);
      }
      else
      if(value.equalsIgnoreCase("TUNNEL"))
      {
        setAuthLevelValue(3);
      }
      else
      {
        throw new BerException("The Enum string value \'" + value + "' is invalid.");
      }
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the authentication host.
   *
   * @return The authentication host.
   */
  public String getAuthHost()
  {
    return session.getAuthSettings().getHost();
  }

  /**
   * Assigns the authentication host.
   *
   * @param value The authentication host.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setAuthHost(String value)
  {
    try
    {
      session.getAuthSettings().setHost(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the authentication path.
   * <br /><br />
   * The default value is "".<br />
   * <br /><br />
   *
   * @return The authentication path.
   */
  public String getAuthPath()
  {
    return session.getAuthPath();
  }

  /**
   * Assigns the authentication path.
   * <br /><br />
   * The default value is "".<br />
   * <br /><br />
   *
   * @param value The authentication path.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setAuthPath(String value)
  {
    try
    {
      session.setAuthPath(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Removes the certificate.
   */
  public void clearCertificate()
  {
    try
    {
      // The cast selects the KeyContainer overload of setCertificate for the null argument.
      session.setCertificate((KeyContainer)null);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a new default certificate.
   */
  public void addCertificate()
  {
    try
    {
      // Every addCertificate overload replaces the session's certificate with a new KeyContainer.
      // Any values set earlier through the setCert* methods are lost.
      session.setCertificate(new KeyContainer());
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a certificate built from the given values.
   *
   * @param value
   */
  public void addCertificate(boolean value)
  {
    try
    {
      session.setCertificate(new KeyContainer(value));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a certificate built from the given values.
   *
   * @param value
   */
  public void addCertificate(String value)
  {
    try
    {
      session.setCertificate(new KeyContainer(value));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a certificate built from the given values.
   *
   * @param value
   * @param value2
   */
  public void addCertificate(String value, boolean value2)
  {
    try
    {
      session.setCertificate(new KeyContainer(value, value2));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a certificate built from the given values.
   *
   * @param value
   */
  public void addCertificate(byte[] value)
  {
    try
    {
      // The byte array is cloned before being handed to the KeyContainer, so the caller's array
      // and the stored one do not share contents. Null is passed on as null.
      session.setCertificate(new KeyContainer(value != null ? (byte[])value.clone() : null));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a certificate built from the given values.
   *
   * @param value
   * @param value2
   */
  public void addCertificate(byte[] value, boolean value2)
  {
    try
    {
      session.setCertificate(new KeyContainer(value != null ? (byte[])value.clone() : null, value2));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a certificate built from the given values.
   *
   * @param value
   * @param value2
   * @param value3
   * @param value4
   */
  public void addCertificate(int value, String value2, String value3, String value4)
  {
    try
    {
      session.setCertificate(new KeyContainer(value, value2, value3, value4));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a certificate built from the given values.
   *
   * @param value
   * @param value2
   * @param value3
   * @param value4
   * @param value5
   */
  public void addCertificate(int value, String value2, String value3, String value4, boolean value5)
  {
    try
    {
      session.setCertificate(new KeyContainer(value, value2, value3, value4, value5));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a certificate built from the given values.
   *
   * @param value
   * @param value2
   * @param value3
   * @param value4
   */
  public void addCertificate(int value, String value2, String value3, byte[] value4)
  {
    try
    {
      // Only the byte[] argument is cloned. The String and primitive arguments are immutable, so
      // they need no copy.
      session.setCertificate(new KeyContainer(value, value2, value3, value4 != null ? (byte[])value4.clone() : null));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a certificate built from the given values.
   *
   * @param value
   * @param value2
   * @param value3
   * @param value4
   * @param value5
   */
  public void addCertificate(int value, String value2, String value3, byte[] value4, boolean value5)
  {
    try
    {
      session.setCertificate(new KeyContainer(value, value2, value3, value4 != null ? (byte[])value4.clone() : null, value5));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a certificate built from the given values.
   *
   * @param value
   * @param value2
   * @param value3
   * @param value4
   */
  public void addCertificate(int value, byte[] value2, String value3, String value4)
  {
    try
    {
      session.setCertificate(new KeyContainer(value, value2 != null ? (byte[])value2.clone() : null, value3, value4));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a certificate built from the given values.
   *
   * @param value
   * @param value2
   * @param value3
   * @param value4
   * @param value5
   */
  public void addCertificate(int value, byte[] value2, String value3, String value4, boolean value5)
  {
    try
    {
      session.setCertificate(new KeyContainer(value, value2 != null ? (byte[])value2.clone() : null, value3, value4, value5));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a certificate built from the given values.
   *
   * @param value
   * @param value2
   * @param value3
   * @param value4
   */
  public void addCertificate(int value, byte[] value2, String value3, byte[] value4)
  {
    try
    {
      // Both byte arrays are cloned independently, and either one may be null.
      session.setCertificate(new KeyContainer(value, value2 != null ? (byte[])value2.clone() : null, value3, value4 != null ? (byte[])value4.clone() : null));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a certificate built from the given values.
   *
   * @param value
   * @param value2
   * @param value3
   * @param value4
   * @param value5
   */
  public void addCertificate(int value, byte[] value2, String value3, byte[] value4, boolean value5)
  {
    try
    {
      session.setCertificate(new KeyContainer(value, value2 != null ? (byte[])value2.clone() : null, value3, value4 != null ? (byte[])value4.clone() : null, value5));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the earliest date that the certificate is valid.
   *
   * @return The earliest date that the certificate is valid.
   */
  public String getCertNotBefore()
  {
    return session.getCertificate().getNotBefore();
  }

  /**
   * Returns the encoded certificate.
   *
   * @return The encoded certificate.
   */
  public byte[] getCertEncoded()
  {
    // The array is returned as the certificate object gives it, with no copy made here. Compare
    // setCertBytes(byte[]), which does clone its input.
    return session.getCertificate().getEncoded();
  }

  /**
   * Assigns a copy of the encoded certificate.
   *
   * @param value The encoded certificate.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setCertBytes(byte[] value)
  {
    try
    {
      session.getCertificate().setCertBytes(value != null ? (byte[])value.clone() : null);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a portion of the encoded certificate.
   *
   * @param value The array holding the encoded certificate.
   * @param index zero-based index value.
   * @param length The length of the portion.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setCertBytes(byte[] value, int index, int length)
  {
    try
    {
      // The third argument is a length. For example, index 0 and length value.length take the
      // whole array.
      session.getCertificate().setCertBytes(ByteUtil.copyOfRange(value, index, length));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the encoded certificate from text, using the platform charset.
   *
   * @param value The encoded certificate.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   * @throws NullPointerException If the property value is null.
   */
  public void setCertBytes(String value)
  {
    try
    {
      // String.getBytes() uses the platform default charset, so the stored bytes can differ
      // between machines for non-ASCII text. A null value throws NullPointerException before the
      // try block can wrap anything, so callers get that exception, not ApiRuntimeException.
      session.getCertificate().setCertBytes(value.getBytes());
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the date when the certificate is no longer valid.
   *
   * @return The date when the certificate is no longer valid.
   */
  public String getCertNotAfter()
  {
    return session.getCertificate().getNotAfter();
  }

  /**
   * Returns the extended key usage.
   *
   * @return The extended key usage.
   */
  public String getCertExtendedKeyUsage()
  {
    return session.getCertificate().getExtendedKeyUsage();
  }

  /**
   * Assigns the extended key usage.
   *
   * @param value The extended key usage.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setCertExtendedKeyUsage(String value)
  {
    try
    {
      session.getCertificate().setExtendedKeyUsage(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the MD5 fingerprint of the certificate.
   *
   * @return The MD5 fingerprint of the certificate.
   */
  public String getCertMd5Fingerprint()
  {
    return session.getCertificate().getMd5Fingerprint();
  }

  /**
   * Returns the certificate issuer's name.
   *
   * @return The certificate issuer's name.
   */
  public String getCertIssuerName()
  {
    return session.getCertificate().getIssuerName();
  }

  /**
   * Returns the display name of the certificate.
   *
   * @return The display name of the certificate.
   */
  public String getCertDisplayName()
  {
    return session.getCertificate().getDisplayName();
  }

  /**
   * Assigns the display name of the certificate.
   *
   * @param value The display name of the certificate.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setCertDisplayName(String value)
  {
    try
    {
      session.getCertificate().setDisplayName(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the private key text.
   *
   * @return The private key text.
   */
  public String getCertPrivateKeyText()
  {
    return session.getCertificate().getPrivateKeyText();
  }

  /**
   * Returns true if the certificate contains a private key, false otherwise.
   *
   * @return true if the certificate contains a private key, false otherwise.
   */
  public boolean hasCertPrivateKey()
  {
    return session.getCertificate().hasPrivateKey();
  }

  /**
   * Returns information about the public key.
   *
   * @return Information about the public key.
   */
  public String getCertPublicKeyInfo()
  {
    return session.getCertificate().getPublicKeyInfo();
  }

  /**
   * Returns the public key text.
   *
   * @return The public key text.
   */
  public String getCertPublicKeyText()
  {
    return session.getCertificate().getPublicKeyText();
  }

  /**
   * Returns the key algorithm.
   *
   * @return The key algorithm.
   */
  public String getCertKeyAlgorithm()
  {
    return session.getCertificate().getKeyAlgorithm();
  }

  /**
   * Assigns the certificate name.
   *
   * @param value The certificate name.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setCertificateName(String value)
  {
    try
    {
      session.getCertificate().setCertificateName(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the certificate version.
   *
   * @return The certificate version.
   */
  public int getCertVersion()
  {
    return session.getCertificate().getVersion();
  }

  /**
   * Returns the serial number of the certificate.
   *
   * @return The serial number of the certificate.
   */
  public String getCertSerialNumber()
  {
    return session.getCertificate().getSerialNumber();
  }

  /**
   * Returns the signature algorithm.
   *
   * @return The signature algorithm.
   */
  public String getCertSignatureAlgorithm()
  {
    return session.getCertificate().getSignatureAlgorithm();
  }

  /**
   * Returns the certificate store bytes.
   *
   * @return The certificate store bytes.
   */
  public byte[] getCertStoreBytes()
  {
    return session.getCertificate().getStoreBytes();
  }

  /**
   * Assigns a copy of the certificate store bytes.
   *
   * @param value The certificate store bytes.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setCertStoreBytes(byte[] value)
  {
    try
    {
      session.getCertificate().setStoreBytes(value != null ? (byte[])value.clone() : null);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a portion of the certificate store bytes.
   *
   * @param value The array holding the certificate store bytes.
   * @param index zero-based index value.
   * @param length The length of the portion.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setCertStoreBytes(byte[] value, int index, int length)
  {
    try
    {
      session.getCertificate().setStoreBytes(ByteUtil.copyOfRange(value, index, length));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the certificate store bytes from text, using the platform charset.
   *
   * @param value The certificate store bytes.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   * @throws NullPointerException If the property value is null.
   */
  public void setCertStoreBytes(String value)
  {
    try
    {
      session.getCertificate().setStoreBytes(value.getBytes());
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the certificate alias.
   *
   * @return The certificate alias.
   */
  public String getCertAlias()
  {
    return session.getCertificate().getAlias();
  }

  /**
   * Assigns the certificate alias.
   *
   * @param value The certificate alias.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setCertAlias(String value)
  {
    try
    {
      session.getCertificate().setAlias(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the type of certificate.
   *
   * @return The type of certificate.
   */
  public int getCertCertType()
  {
    return session.getCertificate().getCertType();
  }

  /**
   * Returns the name of the type of certificate.
   *
   * @return The name of the type of certificate.
   */
  public String getCertCertTypeName()
  {
    try
    {
      int wValue = getCertCertType();
      // The numbers 0 to 17 must match setCertCertTypeName(String). The same table is repeated for
      // the CA and root certificates below, so a change to it has to be made in all six places.
      switch(wValue)
      {
        case 0:
        {
          return "USER";
        }
        case 1:
        {
          return "MACHINE";
        }
        case 2:
        {
          return "PFXFILE";
        }
        case 3:
        {
          return "PFXBLOB";
        }
        case 4:
        {
          return "JKSFILE";
        }
        case 5:
        {
          return "JKSBLOB";
        }
        case 6:
        {
          return "PEMKEY_FILE";
        }
        case 7:
        {
          return "PEMKEY_BLOB";
        }
        case 8:
        {
          return "PUBLIC_KEY_FILE";
        }
        case 9:
        {
          return "PUBLIC_KEY_BLOB";
        }
        case 10:
        {
          return "SSHPUBLIC_KEY_BLOB";
        }
        case 11:
        {
          return "P7BFILE";
        }
        case 12:
        {
          return "P7BBLOB";
        }
        case 13:
        {
          return "SSHPUBLIC_KEY_FILE";
        }
        case 14:
        {
          return "PPKFILE";
        }
        case 15:
        {
          return "PPKBLOB";
        }
        case 16:
        {
          return "XMLFILE";
        }
        case 17:
        {
          return "XMLBLOB";
        }
        default:
        {
          throw new BerException("The Enum value \'" + wValue + "' is invalid.");
        }
      }
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the type of certificate.
   *
   * @param value The type of certificate.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setCertCertType(int value)
  {
    try
    {
      session.getCertificate().setCertType(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the type of certificate by name.
   *
   * @param value The name of the type of certificate.
   *
   * @throws ApiRuntimeException If the property value is null or illegal.
   */
  public void setCertCertTypeName(String value)
  {
    try
    {
      if(value == null)
      {
        throw new BerException("The Enum string value can\'t be null.");
      }
      // Matching ignores case, and the names must be exactly the strings returned by
      // getCertCertTypeName() so that a name read back can be assigned again.
      if(value.equalsIgnoreCase("USER"))
      {
        setCertCertType(0);
      }
      else
      if(value.equalsIgnoreCase("MACHINE"))
      {
        setCertCertType(1);
      }
      else
      if(value.equalsIgnoreCase("PFXFILE"))
      {
        setCertCertType(2);
      }
      else
      if(value.equalsIgnoreCase("PFXBLOB"))
      {
        setCertCertType(3);
      }
      else
      if(value.equalsIgnoreCase("JKSFILE"))
      {
        setCertCertType(4);
      }
      else
      if(value.equalsIgnoreCase("JKSBLOB"))
      {
        setCertCertType(5);
      }
      else
      if(value.equalsIgnoreCase("PEMKEY_FILE"))
      {
        setCertCertType(6);
      }
      else
      if(value.equalsIgnoreCase("PEMKEY_BLOB"))
      {
        setCertCertType(7);
      }
      else
      if(value.equalsIgnoreCase("PUBLIC_KEY_FILE"))
      {
        setCertCertType(8);
      }
      else
      if(value.equalsIgnoreCase("PUBLIC_KEY_BLOB"))
      {
        setCertCertType(9);
      }
      else
      if(value.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB"))
      {
        setCertCertType(10);
      }
      else
      if(value.equalsIgnoreCase("P7BFILE"))
      {
        setCertCertType(11);
      }
      else
      if(value.equalsIgnoreCase("P7BBLOB"))
      {
        setCertCertType(12);
      }
      else
      if(value.equalsIgnoreCase("SSHPUBLIC_KEY_FILE"))
      {
        setCertCertType(13);
      }
      else
      if(value.equalsIgnoreCase("PPKFILE"))
      {
        setCertCertType(14);
      }
      else
      if(value.equalsIgnoreCase("PPKBLOB"))
      {
        setCertCertType(15);
      }
      else
      if(value.equalsIgnoreCase("XMLFILE"))
      {
        setCertCertType(16);
      }
      else
      if(value.equalsIgnoreCase("XMLBLOB"))
      {
        setCertCertType(17);
      }
      else
      {
        throw new BerException("The Enum string value \'" + value + "' is invalid.");
      }
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the certificate password.
   *
   * @return The certificate password.
   */
  public String getCertPassword()
  {
    return session.getCertificate().getPassword();
  }

  /**
   * Assigns the certificate password.
   *
   * @param value The certificate password.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setCertPassword(String value)
  {
    try
    {
      session.getCertificate().setPassword(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the subject alternative names.
   *
   * @return The subject alternative names.
   */
  public String getCertSubjectAltNames()
  {
    return session.getCertificate().getSubjectAltNames();
  }

  /**
   * Returns the subject key identifier.
   *
   * @return The subject key identifier.
   */
  public String getCertSubjectKeyId()
  {
    return session.getCertificate().getSubjectKeyId();
  }

  /**
   * Returns the authority key identifier.
   *
   * @return The authority key identifier.
   */
  public String getCertAuthorityKeyId()
  {
    return session.getCertificate().getAuthorityKeyId();
  }

  /**
   * Returns the certificate thumbprint.
   *
   * @return The certificate thumbprint.
   */
  public String getCertThumbprint()
  {
    return session.getCertificate().getThumbprint();
  }

  /**
   * Returns the key usage names.
   *
   * @return The key usage names.
   */
  public String getCertKeyUsageNames()
  {
    return session.getCertificate().getKeyUsageNames();
  }

  /**
   * Assigns the key usage names.
   *
   * @param value The key usage names.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setCertKeyUsageNames(String value)
  {
    try
    {
      session.getCertificate().setKeyUsageNames(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the key usage bits.
   *
   * @return The key usage bits.
   */
  public int getCertKeyUsageBits()
  {
    return session.getCertificate().getKeyUsageBits();
  }

  /**
   * Assigns the key usage bits.
   *
   * @param value The key usage bits.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setCertKeyUsageBits(int value)
  {
    try
    {
      session.getCertificate().setKeyUsageBits(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the signature.
   *
   * @return The signature.
   */
  public String getCertSignature()
  {
    return session.getCertificate().getSignature();
  }

  /**
   * Removes the second certificate.
   */
  public void clearSecondCertificate()
  {
    try
    {
      // This clears only the second certificate. The first certificate, getCaCertificate() and
      // getRootCertificate() are separate objects and are left untouched.
      session.setSecondCertificate((KeyContainer)null);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a new default second certificate.
   */
  public void addSecondCertificate()
  {
    try
    {
      // This replaces the second certificate. There are no accessors in this class that read it
      // back.
      session.setSecondCertificate(new KeyContainer());
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a second certificate built from the given values.
   *
   * @param value
   */
  public void addSecondCertificate(boolean value)
  {
    try
    {
      session.setSecondCertificate(new KeyContainer(value));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a second certificate built from the given values.
   *
   * @param value
   */
  public void addSecondCertificate(String value)
  {
    try
    {
      session.setSecondCertificate(new KeyContainer(value));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a second certificate built from the given values.
   *
   * @param value
   * @param value2
   */
  public void addSecondCertificate(String value, boolean value2)
  {
    try
    {
      session.setSecondCertificate(new KeyContainer(value, value2));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a second certificate built from the given values.
   *
   * @param value
   */
  public void addSecondCertificate(byte[] value)
  {
    try
    {
      session.setSecondCertificate(new KeyContainer(value != null ? (byte[])value.clone() : null));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a second certificate built from the given values.
   *
   * @param value
   * @param value2
   */
  public void addSecondCertificate(byte[] value, boolean value2)
  {
    try
    {
      session.setSecondCertificate(new KeyContainer(value != null ? (byte[])value.clone() : null, value2));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a second certificate built from the given values.
   *
   * @param value
   * @param value2
   * @param value3
   * @param value4
   */
  public void addSecondCertificate(int value, String value2, String value3, String value4)
  {
    try
    {
      session.setSecondCertificate(new KeyContainer(value, value2, value3, value4));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a second certificate built from the given values.
   *
   * @param value
   * @param value2
   * @param value3
   * @param value4
   * @param value5
   */
  public void addSecondCertificate(int value, String value2, String value3, String value4, boolean value5)
  {
    try
    {
      session.setSecondCertificate(new KeyContainer(value, value2, value3, value4, value5));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a second certificate built from the given values.
   *
   * @param value
   * @param value2
   * @param value3
   * @param value4
   */
  public void addSecondCertificate(int value, String value2, String value3, byte[] value4)
  {
    try
    {
      session.setSecondCertificate(new KeyContainer(value, value2, value3, value4 != null ? (byte[])value4.clone() : null));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a second certificate built from the given values.
   *
   * @param value
   * @param value2
   * @param value3
   * @param value4
   * @param value5
   */
  public void addSecondCertificate(int value, String value2, String value3, byte[] value4, boolean value5)
  {
    try
    {
      session.setSecondCertificate(new KeyContainer(value, value2, value3, value4 != null ? (byte[])value4.clone() : null, value5));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a second certificate built from the given values.
   *
   * @param value
   * @param value2
   * @param value3
   * @param value4
   */
  public void addSecondCertificate(int value, byte[] value2, String value3, String value4)
  {
    try
    {
      session.setSecondCertificate(new KeyContainer(value, value2 != null ? (byte[])value2.clone() : null, value3, value4));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a second certificate built from the given values.
   *
   * @param value
   * @param value2
   * @param value3
   * @param value4
   * @param value5
   */
  public void addSecondCertificate(int value, byte[] value2, String value3, String value4, boolean value5)
  {
    try
    {
      session.setSecondCertificate(new KeyContainer(value, value2 != null ? (byte[])value2.clone() : null, value3, value4, value5));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a second certificate built from the given values.
   *
   * @param value
   * @param value2
   * @param value3
   * @param value4
   */
  public void addSecondCertificate(int value, byte[] value2, String value3, byte[] value4)
  {
    try
    {
      session.setSecondCertificate(new KeyContainer(value, value2 != null ? (byte[])value2.clone() : null, value3, value4 != null ? (byte[])value4.clone() : null));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a second certificate built from the given values.
   *
   * @param value
   * @param value2
   * @param value3
   * @param value4
   * @param value5
   */
  public void addSecondCertificate(int value, byte[] value2, String value3, byte[] value4, boolean value5)
  {
    try
    {
      session.setSecondCertificate(new KeyContainer(value, value2 != null ? (byte[])value2.clone() : null, value3, value4 != null ? (byte[])value4.clone() : null, value5));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the earliest date that the certificate is valid.
   *
   * @return The earliest date that the certificate is valid.
   */
  public String getCaCertNotBefore()
  {
    // The CaCert methods work on getCaCertificate(), not on the certificate set through
    // addCertificate or addSecondCertificate. This class has no method that assigns that object;
    // it only changes its fields.
    return session.getCaCertificate().getNotBefore();
  }

  /**
   * Returns the encoded certificate.
   *
   * @return The encoded certificate.
   */
  public byte[] getCaCertEncoded()
  {
    return session.getCaCertificate().getEncoded();
  }

  /**
   * Assigns a copy of the encoded certificate.
   *
   * @param value The encoded certificate.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setCaCertBytes(byte[] value)
  {
    try
    {
      session.getCaCertificate().setCertBytes(value != null ? (byte[])value.clone() : null);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a portion of the encoded certificate.
   *
   * @param value The array holding the encoded certificate.
   * @param index zero-based index value.
   * @param length The length of the portion.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setCaCertBytes(byte[] value, int index, int length)
  {
    try
    {
      session.getCaCertificate().setCertBytes(ByteUtil.copyOfRange(value, index, length));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the encoded certificate from text, using the platform charset.
   *
   * @param value The encoded certificate.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   * @throws NullPointerException If the property value is null.
   */
  public void setCaCertBytes(String value)
  {
    try
    {
      // This behaves like setCertBytes(String): it uses the platform charset, and a null value
      // throws NullPointerException without being wrapped.
      session.getCaCertificate().setCertBytes(value.getBytes());
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the date when the certificate is no longer valid.
   *
   * @return The date when the certificate is no longer valid.
   */
  public String getCaCertNotAfter()
  {
    return session.getCaCertificate().getNotAfter();
  }

  /**
   * Returns the extended key usage.
   *
   * @return The extended key usage.
   */
  public String getCaCertExtendedKeyUsage()
  {
    return session.getCaCertificate().getExtendedKeyUsage();
  }

  /**
   * Assigns the extended key usage.
   *
   * @param value The extended key usage.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setCaCertExtendedKeyUsage(String value)
  {
    try
    {
      session.getCaCertificate().setExtendedKeyUsage(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the MD5 fingerprint of the certificate.
   *
   * @return The MD5 fingerprint of the certificate.
   */
  public String getCaCertMd5Fingerprint()
  {
    return session.getCaCertificate().getMd5Fingerprint();
  }

  /**
   * Returns the certificate issuer's name.
   *
   * @return The certificate issuer's name.
   */
  public String getCaCertIssuerName()
  {
    return session.getCaCertificate().getIssuerName();
  }

  /**
   * Returns the display name of the certificate.
   *
   * @return The display name of the certificate.
   */
  public String getCaCertDisplayName()
  {
    return session.getCaCertificate().getDisplayName();
  }

  /**
   * Assigns the display name of the certificate.
   *
   * @param value The display name of the certificate.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setCaCertDisplayName(String value)
  {
    try
    {
      session.getCaCertificate().setDisplayName(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the private key text.
   *
   * @return The private key text.
   */
  public String getCaCertPrivateKeyText()
  {
    return session.getCaCertificate().getPrivateKeyText();
  }

  /**
   * Returns true if the certificate contains a private key, false otherwise.
   *
   * @return true if the certificate contains a private key, false otherwise.
   */
  public boolean hasCaCertPrivateKey()
  {
    return session.getCaCertificate().hasPrivateKey();
  }

  /**
   * Returns information about the public key.
   *
   * @return Information about the public key.
   */
  public String getCaCertPublicKeyInfo()
  {
    return session.getCaCertificate().getPublicKeyInfo();
  }

  /**
   * Returns the public key text.
   *
   * @return The public key text.
   */
  public String getCaCertPublicKeyText()
  {
    return session.getCaCertificate().getPublicKeyText();
  }

  /**
   * Returns the key algorithm.
   *
   * @return The key algorithm.
   */
  public String getCaCertKeyAlgorithm()
  {
    return session.getCaCertificate().getKeyAlgorithm();
  }

  /**
   * Assigns the certificate name.
   *
   * @param value The certificate name.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setCaCertificateName(String value)
  {
    try
    {
      session.getCaCertificate().setCertificateName(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the certificate version.
   *
   * @return The certificate version.
   */
  public int getCaCertVersion()
  {
    return session.getCaCertificate().getVersion();
  }

  /**
   * Returns the serial number of the certificate.
   *
   * @return The serial number of the certificate.
   */
  public String getCaCertSerialNumber()
  {
    return session.getCaCertificate().getSerialNumber();
  }

  /**
   * Returns the signature algorithm.
   *
   * @return The signature algorithm.
   */
  public String getCaCertSignatureAlgorithm()
  {
    return session.getCaCertificate().getSignatureAlgorithm();
  }

  /**
   * Returns the certificate store bytes.
   *
   * @return The certificate store bytes.
   */
  public byte[] getCaCertStoreBytes()
  {
    return session.getCaCertificate().getStoreBytes();
  }

  /**
   * Assigns a copy of the certificate store bytes.
   *
   * @param value The certificate store bytes.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setCaCertStoreBytes(byte[] value)
  {
    try
    {
      session.getCaCertificate().setStoreBytes(value != null ? (byte[])value.clone() : null);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a portion of the certificate store bytes.
   *
   * @param value The array holding the certificate store bytes.
   * @param index zero-based index value.
   * @param length The length of the portion.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setCaCertStoreBytes(byte[] value, int index, int length)
  {
    try
    {
      session.getCaCertificate().setStoreBytes(ByteUtil.copyOfRange(value, index, length));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the certificate store bytes from text, using the platform charset.
   *
   * @param value The certificate store bytes.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   * @throws NullPointerException If the property value is null.
   */
  public void setCaCertStoreBytes(String value)
  {
    try
    {
      session.getCaCertificate().setStoreBytes(value.getBytes());
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the certificate alias.
   *
   * @return The certificate alias.
   */
  public String getCaCertAlias()
  {
    return session.getCaCertificate().getAlias();
  }

  /**
   * Assigns the certificate alias.
   *
   * @param value The certificate alias.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setCaCertAlias(String value)
  {
    try
    {
      session.getCaCertificate().setAlias(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the type of certificate.
   *
   * @return The type of certificate.
   */
  public int getCaCertCertType()
  {
    return session.getCaCertificate().getCertType();
  }

  /**
   * Returns the name of the type of certificate.
   *
   * @return The name of the type of certificate.
   */
  public String getCaCertCertTypeName()
  {
    try
    {
      int wValue = getCaCertCertType();
      // This is the same 0 to 17 table as getCertCertTypeName(), and it has to be kept in step
      // with it.
      switch(wValue)
      {
        case 0:
        {
          return "USER";
        }
        case 1:
        {
          return "MACHINE";
        }
        case 2:
        {
          return "PFXFILE";
        }
        case 3:
        {
          return "PFXBLOB";
        }
        case 4:
        {
          return "JKSFILE";
        }
        case 5:
        {
          return "JKSBLOB";
        }
        case 6:
        {
          return "PEMKEY_FILE";
        }
        case 7:
        {
          return "PEMKEY_BLOB";
        }
        case 8:
        {
          return "PUBLIC_KEY_FILE";
        }
        case 9:
        {
          return "PUBLIC_KEY_BLOB";
        }
        case 10:
        {
          return "SSHPUBLIC_KEY_BLOB";
        }
        case 11:
        {
          return "P7BFILE";
        }
        case 12:
        {
          return "P7BBLOB";
        }
        case 13:
        {
          return "SSHPUBLIC_KEY_FILE";
        }
        case 14:
        {
          return "PPKFILE";
        }
        case 15:
        {
          return "PPKBLOB";
        }
        case 16:
        {
          return "XMLFILE";
        }
        case 17:
        {
          return "XMLBLOB";
        }
        default:
        {
          throw new BerException("The Enum value \'" + wValue + "' is invalid.");
        }
      }
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the type of certificate.
   *
   * @param value The type of certificate.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setCaCertCertType(int value)
  {
    try
    {
      session.getCaCertificate().setCertType(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the type of certificate by name.
   *
   * @param value The name of the type of certificate.
   *
   * @throws ApiRuntimeException If the property value is null or illegal.
   */
  public void setCaCertCertTypeName(String value)
  {
    try
    {
      if(value == null)
      {
        throw new BerException("The Enum string value can\'t be null.");
      }
      if(value.equalsIgnoreCase("USER"))
      {
        setCaCertCertType(0);
      }
      else
      if(value.equalsIgnoreCase("MACHINE"))
      {
        setCaCertCertType(1);
      }
      else
      if(value.equalsIgnoreCase("PFXFILE"))
      {
        setCaCertCertType(2);
      }
      else
      if(value.equalsIgnoreCase("PFXBLOB"))
      {
        setCaCertCertType(3);
      }
      else
      if(value.equalsIgnoreCase("JKSFILE"))
      {
        setCaCertCertType(4);
      }
      else
      if(value.equalsIgnoreCase("JKSBLOB"))
      {
        setCaCertCertType(5);
      }
      else
      if(value.equalsIgnoreCase("PEMKEY_FILE"))
      {
        setCaCertCertType(6);
      }
      else
      if(value.equalsIgnoreCase("PEMKEY_BLOB"))
      {
        setCaCertCertType(7);
      }
      else
      if(value.equalsIgnoreCase("PUBLIC_KEY_FILE"))
      {
        setCaCertCertType(8);
      }
      else
      if(value.equalsIgnoreCase("PUBLIC_KEY_BLOB"))
      {
        setCaCertCertType(9);
      }
      else
      if(value.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB"))
      {
        setCaCertCertType(10);
      }
      else
      if(value.equalsIgnoreCase("P7BFILE"))
      {
        setCaCertCertType(11);
      }
      else
      if(value.equalsIgnoreCase("P7BBLOB"))
      {
        setCaCertCertType(12);
      }
      else
      if(value.equalsIgnoreCase("SSHPUBLIC_KEY_FILE"))
      {
        setCaCertCertType(13);
      }
      else
      if(value.equalsIgnoreCase("PPKFILE"))
      {
        setCaCertCertType(14);
      }
      else
      if(value.equalsIgnoreCase("PPKBLOB"))
      {
        setCaCertCertType(15);
      }
      else
      if(value.equalsIgnoreCase("XMLFILE"))
      {
        setCaCertCertType(16);
      }
      else
      if(value.equalsIgnoreCase("XMLBLOB"))
      {
        setCaCertCertType(17);
      }
      else
      {
        throw new BerException("The Enum string value \'" + value + "' is invalid.");
      }
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the certificate password.
   *
   * @return The certificate password.
   */
  public String getCaCertPassword()
  {
    return session.getCaCertificate().getPassword();
  }

  /**
   * Assigns the certificate password.
   *
   * @param value The certificate password.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setCaCertPassword(String value)
  {
    try
    {
      session.getCaCertificate().setPassword(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the subject alternative names.
   *
   * @return The subject alternative names.
   */
  public String getCaCertSubjectAltNames()
  {
    return session.getCaCertificate().getSubjectAltNames();
  }

  /**
   * Returns the subject key identifier.
   *
   * @return The subject key identifier.
   */
  public String getCaCertSubjectKeyId()
  {
    return session.getCaCertificate().getSubjectKeyId();
  }

  /**
   * Returns the authority key identifier.
   *
   * @return The authority key identifier.
   */
  public String getCaCertAuthorityKeyId()
  {
    return session.getCaCertificate().getAuthorityKeyId();
  }

  /**
   * Returns the certificate thumbprint.
   *
   * @return The certificate thumbprint.
   */
  public String getCaCertThumbprint()
  {
    return session.getCaCertificate().getThumbprint();
  }

  /**
   * Returns the key usage names.
   *
   * @return The key usage names.
   */
  public String getCaCertKeyUsageNames()
  {
    return session.getCaCertificate().getKeyUsageNames();
  }

  /**
   * Assigns the key usage names.
   *
   * @param value The key usage names.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setCaCertKeyUsageNames(String value)
  {
    try
    {
      session.getCaCertificate().setKeyUsageNames(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the key usage bits.
   *
   * @return The key usage bits.
   */
  public int getCaCertKeyUsageBits()
  {
    return session.getCaCertificate().getKeyUsageBits();
  }

  /**
   * Assigns the key usage bits.
   *
   * @param value The key usage bits.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setCaCertKeyUsageBits(int value)
  {
    try
    {
      session.getCaCertificate().setKeyUsageBits(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the signature.
   *
   * @return The signature.
   */
  public String getCaCertSignature()
  {
    return session.getCaCertificate().getSignature();
  }

  /**
   * Returns the earliest date that the certificate is valid.
   *
   * @return The earliest date that the certificate is valid.
   */
  public String getRootCertNotBefore()
  {
    // The RootCert methods work on getRootCertificate(). Like the CA certificate, that object is
    // only modified here, never replaced.
    return session.getRootCertificate().getNotBefore();
  }

  /**
   * Returns the encoded certificate.
   *
   * @return The encoded certificate.
   */
  public byte[] getRootCertEncoded()
  {
    return session.getRootCertificate().getEncoded();
  }

  /**
   * Assigns a copy of the encoded certificate.
   *
   * @param value The encoded certificate.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setRootCertBytes(byte[] value)
  {
    try
    {
      session.getRootCertificate().setCertBytes(value != null ? (byte[])value.clone() : null);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a portion of the encoded certificate.
   *
   * @param value The array holding the encoded certificate.
   * @param index zero-based index value.
   * @param length The length of the portion.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setRootCertBytes(byte[] value, int index, int length)
  {
    try
    {
      session.getRootCertificate().setCertBytes(ByteUtil.copyOfRange(value, index, length));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the encoded certificate from text, using the platform charset.
   *
   * @param value The encoded certificate.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   * @throws NullPointerException If the property value is null.
   */
  public void setRootCertBytes(String value)
  {
    try
    {
      // This uses the platform charset, and a null value throws NullPointerException without being
      // wrapped.
      session.getRootCertificate().setCertBytes(value.getBytes());
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the date when the certificate is no longer valid.
   *
   * @return The date when the certificate is no longer valid.
   */
  public String getRootCertNotAfter()
  {
    return session.getRootCertificate().getNotAfter();
  }

  /**
   * Returns the extended key usage.
   *
   * @return The extended key usage.
   */
  public String getRootCertExtendedKeyUsage()
  {
    return session.getRootCertificate().getExtendedKeyUsage();
  }

  /**
   * Assigns the extended key usage.
   *
   * @param value The extended key usage.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setRootCertExtendedKeyUsage(String value)
  {
    try
    {
      session.getRootCertificate().setExtendedKeyUsage(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the MD5 fingerprint of the certificate.
   *
   * @return The MD5 fingerprint of the certificate.
   */
  public String getRootCertMd5Fingerprint()
  {
    return session.getRootCertificate().getMd5Fingerprint();
  }

  /**
   * Returns the certificate issuer's name.
   *
   * @return The certificate issuer's name.
   */
  public String getRootCertIssuerName()
  {
    return session.getRootCertificate().getIssuerName();
  }

  /**
   * Returns the display name of the certificate.
   *
   * @return The display name of the certificate.
   */
  public String getRootCertDisplayName()
  {
    return session.getRootCertificate().getDisplayName();
  }

  /**
   * Assigns the display name of the certificate.
   *
   * @param value The display name of the certificate.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setRootCertDisplayName(String value)
  {
    try
    {
      session.getRootCertificate().setDisplayName(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the private key text.
   *
   * @return The private key text.
   */
  public String getRootCertPrivateKeyText()
  {
    return session.getRootCertificate().getPrivateKeyText();
  }

  /**
   * Returns true if the certificate contains a private key, false otherwise.
   *
   * @return true if the certificate contains a private key, false otherwise.
   */
  public boolean hasRootCertPrivateKey()
  {
    return session.getRootCertificate().hasPrivateKey();
  }

  /**
   * Returns information about the public key.
   *
   * @return Information about the public key.
   */
  public String getRootCertPublicKeyInfo()
  {
    return session.getRootCertificate().getPublicKeyInfo();
  }

  /**
   * Returns the public key text.
   *
   * @return The public key text.
   */
  public String getRootCertPublicKeyText()
  {
    return session.getRootCertificate().getPublicKeyText();
  }

  /**
   * Returns the key algorithm.
   *
   * @return The key algorithm.
   */
  public String getRootCertKeyAlgorithm()
  {
    return session.getRootCertificate().getKeyAlgorithm();
  }

  /**
   * Assigns the certificate name.
   *
   * @param value The certificate name.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setRootCertificateName(String value)
  {
    try
    {
      session.getRootCertificate().setCertificateName(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the certificate version.
   *
   * @return The certificate version.
   */
  public int getRootCertVersion()
  {
    return session.getRootCertificate().getVersion();
  }

  /**
   * Returns the serial number of the certificate.
   *
   * @return The serial number of the certificate.
   */
  public String getRootCertSerialNumber()
  {
    return session.getRootCertificate().getSerialNumber();
  }

  /**
   * Returns the signature algorithm.
   *
   * @return The signature algorithm.
   */
  public String getRootCertSignatureAlgorithm()
  {
    return session.getRootCertificate().getSignatureAlgorithm();
  }

  /**
   * Returns the certificate store bytes.
   *
   * @return The certificate store bytes.
   */
  public byte[] getRootCertStoreBytes()
  {
    return session.getRootCertificate().getStoreBytes();
  }

  /**
   * Assigns a copy of the certificate store bytes.
   *
   * @param value The certificate store bytes.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setRootCertStoreBytes(byte[] value)
  {
    try
    {
      session.getRootCertificate().setStoreBytes(value != null ? (byte[])value.clone() : null);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns a portion of the certificate store bytes.
   *
   * @param value The array holding the certificate store bytes.
   * @param index zero-based index value.
   * @param length The length of the portion.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setRootCertStoreBytes(byte[] value, int index, int length)
  {
    try
    {
      session.getRootCertificate().setStoreBytes(ByteUtil.copyOfRange(value, index, length));
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the certificate store bytes from text, using the platform charset.
   *
   * @param value The certificate store bytes.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   * @throws NullPointerException If the property value is null.
   */
  public void setRootCertStoreBytes(String value)
  {
    try
    {
      session.getRootCertificate().setStoreBytes(value.getBytes());
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the certificate alias.
   *
   * @return The certificate alias.
   */
  public String getRootCertAlias()
  {
    return session.getRootCertificate().getAlias();
  }

  /**
   * Assigns the certificate alias.
   *
   * @param value The certificate alias.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setRootCertAlias(String value)
  {
    try
    {
      session.getRootCertificate().setAlias(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the type of certificate.
   *
   * @return The type of certificate.
   */
  public int getRootCertCertType()
  {
    return session.getRootCertificate().getCertType();
  }

  /**
   * Returns the name of the type of certificate.
   *
   * @return The name of the type of certificate.
   */
  public String getRootCertCertTypeName()
  {
    try
    {
      int wValue = getRootCertCertType();
      // This is the same 0 to 17 table as the other two certificate type getters.
      switch(wValue)
      {
        case 0:
        {
          return "USER";
        }
        case 1:
        {
          return "MACHINE";
        }
        case 2:
        {
          return "PFXFILE";
        }
        case 3:
        {
          return "PFXBLOB";
        }
        case 4:
        {
          return "JKSFILE";
        }
        case 5:
        {
          return "JKSBLOB";
        }
        case 6:
        {
          return "PEMKEY_FILE";
        }
        case 7:
        {
          return "PEMKEY_BLOB";
        }
        case 8:
        {
          return "PUBLIC_KEY_FILE";
        }
        case 9:
        {
          return "PUBLIC_KEY_BLOB";
        }
        case 10:
        {
          return "SSHPUBLIC_KEY_BLOB";
        }
        case 11:
        {
          return "P7BFILE";
        }
        case 12:
        {
          return "P7BBLOB";
        }
        case 13:
        {
          return "SSHPUBLIC_KEY_FILE";
        }
        case 14:
        {
          return "PPKFILE";
        }
        case 15:
        {
          return "PPKBLOB";
        }
        case 16:
        {
          return "XMLFILE";
        }
        case 17:
        {
          return "XMLBLOB";
        }
        default:
        {
          throw new BerException("The Enum value \'" + wValue + "' is invalid.");
        }
      }
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the type of certificate.
   *
   * @param value The type of certificate.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setRootCertCertType(int value)
  {
    try
    {
      session.getRootCertificate().setCertType(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the type of certificate by name.
   *
   * @param value The name of the type of certificate.
   *
   * @throws ApiRuntimeException If the property value is null or illegal.
   */
  public void setRootCertCertTypeName(String value)
  {
    try
    {
      if(value == null)
      {
        throw new BerException("The Enum string value can\'t be null.");
      }
      if(value.equalsIgnoreCase("USER"))
      {
        setRootCertCertType(0);
      }
      else
      if(value.equalsIgnoreCase("MACHINE"))
      {
        setRootCertCertType(1);
      }
      else
      if(value.equalsIgnoreCase("PFXFILE"))
      {
        setRootCertCertType(2);
      }
      else
      if(value.equalsIgnoreCase("PFXBLOB"))
      {
        setRootCertCertType(3);
      }
      else
      if(value.equalsIgnoreCase("JKSFILE"))
      {
        setRootCertCertType(4);
      }
      else
      if(value.equalsIgnoreCase("JKSBLOB"))
      {
        setRootCertCertType(5);
      }
      else
      if(value.equalsIgnoreCase("PEMKEY_FILE"))
      {
        setRootCertCertType(6);
      }
      else
      if(value.equalsIgnoreCase("PEMKEY_BLOB"))
      {
        setRootCertCertType(7);
      }
      else
      if(value.equalsIgnoreCase("PUBLIC_KEY_FILE"))
      {
        setRootCertCertType(8);
      }
      else
      if(value.equalsIgnoreCase("PUBLIC_KEY_BLOB"))
      {
        setRootCertCertType(9);
      }
      else
      if(value.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB"))
      {
        setRootCertCertType(10);
      }
      else
      if(value.equalsIgnoreCase("P7BFILE"))
      {
        setRootCertCertType(11);
      }
      else
      if(value.equalsIgnoreCase("P7BBLOB"))
      {
        setRootCertCertType(12);
      }
      else
      if(value.equalsIgnoreCase("SSHPUBLIC_KEY_FILE"))
      {
        setRootCertCertType(13);
      }
      else
      if(value.equalsIgnoreCase("PPKFILE"))
      {
        setRootCertCertType(14);
      }
      else
      if(value.equalsIgnoreCase("PPKBLOB"))
      {
        setRootCertCertType(15);
      }
      else
      if(value.equalsIgnoreCase("XMLFILE"))
      {
        setRootCertCertType(16);
      }
      else
      if(value.equalsIgnoreCase("XMLBLOB"))
      {
        setRootCertCertType(17);
      }
      else
      {
        throw new BerException("The Enum string value \'" + value + "' is invalid.");
      }
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the certificate password.
   *
   * @return The certificate password.
   */
  public String getRootCertPassword()
  {
    return session.getRootCertificate().getPassword();
  }

  /**
   * Assigns the certificate password.
   *
   * @param value The certificate password.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setRootCertPassword(String value)
  {
    try
    {
      session.getRootCertificate().setPassword(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the subject alternative names.
   *
   * @return The subject alternative names.
   */
  public String getRootCertSubjectAltNames()
  {
    return session.getRootCertificate().getSubjectAltNames();
  }

  /**
   * Returns the subject key identifier.
   *
   * @return The subject key identifier.
   */
  public String getRootCertSubjectKeyId()
  {
    return session.getRootCertificate().getSubjectKeyId();
  }

  /**
   * Returns the authority key identifier.
   *
   * @return The authority key identifier.
   */
  public String getRootCertAuthorityKeyId()
  {
    return session.getRootCertificate().getAuthorityKeyId();
  }

  /**
   * Returns the certificate thumbprint.
   *
   * @return The certificate thumbprint.
   */
  public String getRootCertThumbprint()
  {
    return session.getRootCertificate().getThumbprint();
  }

  /**
   * Returns the key usage names.
   *
   * @return The key usage names.
   */
  public String getRootCertKeyUsageNames()
  {
    return session.getRootCertificate().getKeyUsageNames();
  }

  /**
   * Assigns the key usage names.
   *
   * @param value The key usage names.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setRootCertKeyUsageNames(String value)
  {
    try
    {
      session.getRootCertificate().setKeyUsageNames(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the key usage bits.
   *
   * @return The key usage bits.
   */
  public int getRootCertKeyUsageBits()
  {
    return session.getRootCertificate().getKeyUsageBits();
  }

  /**
   * Assigns the key usage bits.
   *
   * @param value The key usage bits.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setRootCertKeyUsageBits(int value)
  {
    try
    {
      session.getRootCertificate().setKeyUsageBits(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the signature.
   *
   * @return The signature.
   */
  public String getRootCertSignature()
  {
    return session.getRootCertificate().getSignature();
  }

  /**
   * Returns the session flags; the constructor sets them to 60.
   *
   * @return The session flags.
   */
  public int getSessionFlags()
  {
    return session.getSessionFlags();
  }

  /**
   * Assigns the session flags.
   *
   * @param value The session flags.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setSessionFlags(int value)
  {
    try
    {
      // The value is passed on as a whole. The meaning of the individual bits is decided by the
      // session.
      session.setSessionFlags(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Determines whether the session is enabled.
   *
   * @return true if the session is enabled, false otherwise.
   */
  public boolean isSessionEnabled()
  {
    return session.isSessionEnabled();
  }

  /**
   * Assigns whether the session is enabled.
   *
   * @param value Pass as true if the session is enabled, pass as false otherwise.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setSessionEnabled(boolean value)
  {
    try
    {
      session.setSessionEnabled(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the session name.
   *
   * @return The session name.
   */
  public String getSessionName()
  {
    return session.getSessionName();
  }

  /**
   * Assigns the session name.
   *
   * @param value The session name.
   *
   * @throws ApiRuntimeException If the property value is illegal.
   */
  public void setSessionName(String value)
  {
    try
    {
      session.setSessionName(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the number of items in the {@link #getEntryName(int)} array.
   *
   * @return The number of items in the {@link #getEntryName(int)} array.
   */
  public int getSessionEntryCount()
  {
    // This count bounds the index accepted by the getEntry* methods below.
    return session.getEntries().size();
  }

  /**
   * Returns the entry count.
   *
   * @param index The zero-based array index value.
   *
   * @return The entry count.
   */
  public int getEntryCount(int index)
  {
    // The index is not checked here. An out-of-range index throws ArrayIndexOutOfBoundsException,
    // which is not wrapped. The cast assumes every element is an EntryInfo.
    return ((EntryInfo)session.getEntries().elementAt(index)).getCount();
  }

  /**
   * Returns the entry name.
   *
   * @param index The zero-based array index value.
   *
   * @return The entry name.
   */
  public String getEntryName(int index)
  {
    return ((EntryInfo)session.getEntries().elementAt(index)).getName();
  }

  /**
   * Returns the entry type.
   *
   * @param index The zero-based array index value.
   *
   * @return The entry type.
   */
  public String getEntryType(int index)
  {
    return ((EntryInfo)session.getEntries().elementAt(index)).getType();
  }

  /**
   * Returns the entry description.
   *
   * @param index The zero-based array index value.
   *
   * @return The entry description.
   */
  public String getEntryDescription(int index)
  {
    return ((EntryInfo)session.getEntries().elementAt(index)).getDescription();
  }

  /**
   * Returns the entry value.
   *
   * @param index The zero-based array index value.
   *
   * @return The entry value.
   */
  public String getEntryValue(int index)
  {
    return ((EntryInfo)session.getEntries().elementAt(index)).getValue();
  }

  /**
   * Returns the entry timestamp.
   *
   * @param index The zero-based array index value.
   *
   * @return The entry timestamp.
   */
  public long getEntryTimestamp(int index)
  {
    return ((EntryInfo)session.getEntries().elementAt(index)).getTimestamp();
  }

  /**
   * Assigns the entry.
   *
   * @param value
   * @param value2
   */
  public void setEntry(String value, String value2)
  {
    try
    {
      session.setEntry(value, value2);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the entry.
   *
   * @param value
   * @param value2
   *
   * @return The entry.
   */
  public String lookupEntry(String value, String value2)
  {
    try
    {
      // The value comes straight from the session. A BerException it throws reaches the caller as
      // ApiRuntimeException.
      return session.lookupEntry(value, value2);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Returns the entry's value.
   *
   * @param value
   *
   * @return The entry's value.
   */
  public String lookupValue(String value)
  {
    try
    {
      return session.lookupValue(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Builds an entry.
   *
   * @param value
   * @param value2
   * @param value3
   * @param value4
   *
   * @return An entry.
   */
  public String buildEntry(String value, int value2, String value3, String value4)
  {
    try
    {
      return session.buildEntry(value, value2, value3, value4);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Removes an entry by name.
   *
   * @param value The value data.
   */
  public void removeEntry(String value)
  {
    try
    {
      session.removeEntry(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the option.
   *
   * @param value
   * @param value2
   */
  public void setOption(String value, String value2)
  {
    try
    {
      session.setOption(value, value2);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Resets the option.
   *
   * @param value
   */
  public void resetOption(String value)
  {
    try
    {
      session.resetOption(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Deletes the option.
   *
   * @param value
   */
  public void deleteOption(String value)
  {
    try
    {
      session.deleteOption(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Clears all the entries and options.
   */
  public void clearAll()
  {
    try
    {
      session.clearAll();
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Adds an entry by name.
   *
   * @param value The value data.
   * @param value2
   */
  public void addEntry(String value, String value2)
  {
    try
    {
      session.addEntry(value, value2);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Merges an entry by name.
   *
   * @param value The value data.
   * @param value2
   */
  public void mergeEntry(String value, String value2)
  {
    try
    {
      session.mergeEntry(value, value2);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Applies an entry.
   *
   * @param value
   */
  public void applyEntry(String value)
  {
    try
    {
      session.applyEntry(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Selects an entry.
   *
   * @param value
   */
  public void selectEntry(String value)
  {
    try
    {
      session.selectEntry(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Refreshes the entries.
   */
  public void refreshEntries()
  {
    try
    {
      session.refreshEntries();
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Verifies an entry.
   *
   * @param value
   */
  public void validateEntry(String value)
  {
    try
    {
      session.validateEntry(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Drops an entry.
   *
   * @param value The value target.
   */
  public void dropEntry(String value)
  {
    try
    {
      session.dropEntry(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Updates an entry.
   *
   * @param value
   * @param value2
   */
  public void updateEntry(String value, String value2)
  {
    try
    {
      session.updateEntry(value, value2);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Finishes the current set of entries.
   */
  public void finishEntries()
  {
    try
    {
      session.finishEntries();
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Closes the current session.
   */
  public void closeSession()
  {
    try
    {
      session.closeSession();
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Builds an entry key.
   *
   * @param value
   * @param value2
   * @param value3
   *
   * @return An entry key.
   */
  public String buildEntryKey(String value, String value2, String value3)
  {
    try
    {
      return session.buildEntryKey(value, value2, value3);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Writes to the output stream.
   *
   * @param value
   */
  public void writeTo(OutputStream value)
  {
    try
    {
      // The stream is neither opened nor closed here. Its lifetime stays with the caller.
      session.writeTo(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Loads an entry.
   *
   * @param value
   */
  public void loadEntry(String value)
  {
    try
    {
      session.loadEntry(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Reads the input from a stream.
   *
   * @param value
   */
  public void readFrom(InputStream value)
  {
    try
    {
      // The stream is not closed here either. The caller still owns it.
      session.readFrom(value);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Formats an entry.
   *
   * @param value
   * @param value2
   *
   * @return An entry.
   */
  public String formatEntry(String value, String value2)
  {
    try
    {
      return session.formatEntry(value, value2);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Encodes an entry.
   *
   * @param value
   * @param value2
   *
   * @return An entry.
   */
  public String encodeEntry(String value, String value2)
  {
    try
    {
      return session.encodeEntry(value, value2);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Assigns the entry.
   *
   * @param value
   * @param value2
   * @param value3
   */
  public void setEntry(String value, String value2, int value3)
  {
    try
    {
      // This three-argument overload goes to a separate session method, not to the two-argument
      // setEntry.
      session.setEntry(value, value2, value3);
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  /**
   * Closes the underlying session object.
   */
  public void close()
  {
    try
    {
      // The null check lets close() be called even when session was never assigned.
      if(session != null)
      {
        session.close();
      }
    }
    catch(BerException ex)
    {
      throw new ApiRuntimeException(ex);
    }
  }

  // Implement interfaces --------------------------------------------------------

  public void reportEvent(int statusCode, String description)
  {
    // Events are forwarded only while a listener is set; with no listener they are dropped. The
    // listener field is read separately on every call, so a setListener() that runs while events
    // are arriving takes effect from the next event.
    if(listener != null)
    {
      listener.onEvent(statusCode, description);
    }
  }

  /**
   * A warning is forwarded unchanged, or dropped when no listener is set.
   */
  public void reportWarning(int statusCode, String description)
  {
    if(listener != null)
    {
      listener.onWarning(statusCode, description);
    }
  }

  /**
   * The status code is forwarded unchanged, or dropped when no listener is set.
   */
  public void onEnd(int statusCode)
  {
    if(listener != null)
    {
      listener.onStatus(statusCode);
    }
  }

  /**
   * Errors are not turned into exceptions here. They only reach the listener, so with no listener
   * they are lost.
   */
  public void reportError(int statusCode, String description)
  {
    if(listener != null)
    {
      listener.onError(statusCode, description);
    }
  }

  /**
   * The name and value are forwarded unchanged, or dropped when no listener is set.
   */
  public void reportInfo(String name, String value)
  {
    if(listener != null)
    {
      listener.onProperty(name, value);
    }
  }

  /**
   * All fifteen arguments are passed through in the same order. The parameter lists of the two
   * interfaces must keep matching position by position.
   */
  public void onRecord(int state, String value, long offset, String name, boolean force, String key, String value2, String schedule, String input, String options, String zone, int pending, String option, String prefix, long length)
  {
    if(listener != null)
    {
      listener.onConnect(state, value, offset, name, force, key, value2, schedule, input, options, zone, pending, option, prefix, length);
    }
  }

  /**
   * The arguments are forwarded in the same order, or dropped when no listener is set.
   */
  public void onEntry(String system, String permissions, String option, String filter, int flags)
  {
    if(listener != null)
    {
      listener.onBegin(system, permissions, option, filter, flags);
    }
  }

  /**
   * The arguments are forwarded in the same order, or dropped when no listener is set.
   */
  public void onRange(String system, String option, String filesystem, long length, long generation, String meta, String expiry)
  {
    if(listener != null)
    {
      listener.onRecord(system, option, filesystem, length, generation, meta, expiry);
    }
  }

  /**
   * The same array objects are handed to the listener, not copies. Anything the listener writes
   * into progress or stream can be seen by the session that raised the event.
   */
  public void onCredentials(byte[] stream, String mimeType, String filename, String meta, boolean[] progress)
  {
    if(listener != null)
    {
      listener.onData(stream, mimeType, filename, meta, progress);
    }
  }

  /**
   * The name is forwarded unchanged, or dropped when no listener is set.
   */
  public void onMessage(String name)
  {
    if(listener != null)
    {
      listener.onName(name);
    }
  }

  /**
   * The count is forwarded unchanged, or dropped when no listener is set.
   */
  public void onBegin(int count)
  {
    if(listener != null)
    {
      listener.onCount(count);
    }
  }

  /**
   * The arguments are forwarded in the same order, or dropped when no listener is set.
   */
  public void onNamedValue(String state, int offset, String length)
  {
    if(listener != null)
    {
      listener.onIndex(state, offset, length);
    }
  }

  /**
   * The minimum array is passed on as the same object, so changes the listener makes to it can be
   * seen by the caller.
   */
  public void onBlock(int offset, long length, int maximum, byte[] minimum)
  {
    if(listener != null)
    {
      listener.onBlock(offset, length, maximum, minimum);
    }
  }

  /**
   * The arguments are forwarded in the same order, or dropped when no listener is set.
   */
  public void onSegment(String author, String comment, String content, String select, int queuePosition, long offset)
  {
    if(listener != null)
    {
      listener.onRow(author, comment, content, select, queuePosition, offset);
    }
  }
}
