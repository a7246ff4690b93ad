/*
 * A client facade that forwards every property and operation to one CloudTransferSession, which
 * the constructor creates and fills with defaults. Settings live either on the session itself or
 * on replaceable sub-objects held by it: the options, transfer settings and connection info, plus
 * the three CertificateWrapper slots reached through getEventHandler, getProgressHandler and
 * getCurrentHandle. The clear/reset/set-whole methods install null, a fresh object or a newly
 * built object into a slot, and each per-field accessor works on whatever object that slot holds
 * at the moment of the call. Every session call that can raise the checked ApiException is wrapped
 * so it leaves as CodedException3, which these methods throw without declaring it, so it is
 * unchecked. The notify* methods relay events to an optional TransferListener and do nothing while
 * none is set.
 */
package GardeZa;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements ClientApi and also hands itself to the session as that interface. The session
 * therefore holds a reference back to this object, which is how it can reach the notify* methods
 * below.
 */
public class SecureTransferClient2 implements ClientApi {
  /**
   * Assigned once in the constructor and never reassigned by any method here. Every accessor
   * dereferences it directly; only release checks it for null first.
   */
  private CloudTransferSession session = null;

  /**
   * Optional; null means every notify* call is silently dropped. It can be replaced at any time
   * through setListener, and the next notification uses the new value.
   */
  private TransferListener listener = null;

  /**
   * Codes 0 to 9 match the cases in getCipherName and setCipherName one for one. A stored code
   * outside this range still reads back through getCipher, but getCipherName then fails with "The
   * Enum value 'N' is invalid."
   */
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

  /**
   * Codes 0 to 7 match getProviderName and setProviderName. For example,
   * setProviderName("dropbox") stores 2, which equals PROVIDER_DROPBOX, and getProviderName then
   * returns "DROPBOX".
   */
  public static final int PROVIDER_AMAZON_S3 = 0;

  public static final int PROVIDER_BOX = 1;

  public static final int PROVIDER_DROPBOX = 2;

  public static final int PROVIDER_GOOGLE_DRIVE = 3;

  public static final int PROVIDER_ONE_DRIVE = 4;

  public static final int PROVIDER_SHARE_POINT = 5;

  public static final int PROVIDER_AZURE_BLOB = 6;

  public static final int PROVIDER_WASABI = 7;

  /**
   * Delegates to the listener constructor with null. Events the session reports through notify*
   * are discarded until setListener installs a listener.
   */
  public SecureTransferClient2() {
    this((TransferListener)null);
  }

  /**
   * The listener is stored before the session is created, so it is already in place if the session
   * reports anything while being constructed or while defaults are applied.
   */
  public SecureTransferClient2(TransferListener transferListener) {
    this.listener = transferListener;
    try {
      // The session receives this object twice: once as its owner and once cast to ClientApi. The
      // catch below wraps this construction as well as the default setters.
      this.session = new CloudTransferSession(this, (ClientApi)this);
      // defaults are applied while the session is flagged as initializing
      this.session.initializing = true;
      // Defaults: inactive, empty names and paths, transfer mode 0, no overwrite, and a timeout of
      // 60, which getConnectionTimeout reports.
      this.session.enabled = false;
      // Defaults are applied one after another inside a single try. If one setter throws
      // ApiException, the catch swallows it and every later default in the sequence is skipped,
      // with no error reported to the caller.
      this.session.setRemoteFileName("");
      // Transfer mode 0 is the same code that getCipher/getCipherName report as "AES", because
      // setCipher writes the transfer mode.
      this.session.setTransferMode(0);
      this.session.setLocalPath("");
      this.session.setOverwrite(false);
      this.session.setRemotePath("");
      this.session.setCurrentDir("");
      this.session.setRetryCount(60);
    } catch (ApiException apiException) {}
    // This line sits outside the try, so the initializing flag is cleared even when a default
    // setter failed partway through.
    this.session.initializing = false;
  }

  /**
   * The listener is not passed on to the session; the notify* methods read this field on every
   * call instead.
   */
  public void setListener(TransferListener transferListener) {
    this.listener = transferListener;
  }

  /**
   * Installs null options. Afterwards every host, username, password, key-file, fingerprint and
   * subsystem accessor dereferences whatever getOptions returns in that state.
   */
  public void clearServerSettings() {
    try {
      this.session.setOptions(null);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    }
  }

  /**
   * Replaces the options with a new TextFields built with no arguments. Values set earlier on the
   * previous options object are not copied over by this method.
   */
  public void resetServerSettings() {
    try {
      this.session.setOptions(new TextFields());
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    }
  }

  /**
   * Each option property here is backed by one letter-named field of the options object: host A,
   * username B, password C, passphrase D, private key file E, certificate file F, public key file
   * G, host key fingerprint H, subsystem name I. The getter and the setter of a property always
   * use the same letter.
   */
  public String getHost() {
    return this.session.getOptions().getFieldA();
  }

  /**
   * Setters follow one pattern throughout this class. A checked ApiException from the session is
   * rethrown as CodedException3, so callers never declare it; the return inside the try is simply
   * the normal exit.
   */
  public void setHost(String value) {
    try {
      this.session.getOptions().setFieldA(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    }
  }

  public String getUsername() {
    return this.session.getOptions().getFieldB();
  }

  public void setUsername(String value) {
    try {
      this.session.getOptions().setFieldB(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    }
  }

  public String getPassword() {
    return this.session.getOptions().getFieldC();
  }

  public void setPassword(String value) {
    try {
      this.session.getOptions().setFieldC(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    }
  }

  public String getPrivateKeyFile() {
    return this.session.getOptions().getFieldE();
  }

  public void setPrivateKeyFile(String value) {
    try {
      this.session.getOptions().setFieldE(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    }
  }

  public String getPassphrase() {
    return this.session.getOptions().getFieldD();
  }

  public void setPassphrase(String value) {
    try {
      this.session.getOptions().setFieldD(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    }
  }

  public String getCertificateFile() {
    return this.session.getOptions().getFieldF();
  }

  public void setCertificateFile(String value) {
    try {
      this.session.getOptions().setFieldF(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    }
  }

  public String getPublicKeyFile() {
    return this.session.getOptions().getFieldG();
  }

  public void setPublicKeyFile(String value) {
    try {
      this.session.getOptions().setFieldG(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    }
  }

  public String getHostKeyFingerprint() {
    return this.session.getOptions().getFieldH();
  }

  public void setHostKeyFingerprint(String value) {
    try {
      this.session.getOptions().setFieldH(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    }
  }

  public String getSubsystemName() {
    return this.session.getOptions().getFieldI();
  }

  public void setSubsystemName(String value) {
    try {
      this.session.getOptions().setFieldI(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    }
  }

  /**
   * The label is the session's remote file name, which the constructor initialized to the empty
   * string.
   */
  public String getLabel() {
    return this.session.getRemoteFileName();
  }

  public void setLabel(String value) {
    try {
      this.session.setRemoteFileName(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    }
  }

  /**
   * Entries are the elements of the session's transfer-events collection. Valid indexes for the
   * entry getters below run from 0 to this count minus 1.
   */
  public int getEntryCount() {
    return this.session.getTransferEvents().size();
  }

  public String getEntryName(int index) {
    // The index goes straight to elementAt with no range check in this class. Each element is cast
    // to RemoteFileEntry, so an element of any other type fails here with ClassCastException.
    // Name, size, path and directory flag are read from the same element at the same index.
    return ((RemoteFileEntry)this.session.getTransferEvents().elementAt(index)).getName();
  }

  public long getEntrySize(int index) {
    return ((RemoteFileEntry)this.session.getTransferEvents().elementAt(index)).getSize();
  }

  public String getEntryPath(int index) {
    return ((RemoteFileEntry)this.session.getTransferEvents().elementAt(index)).getPath();
  }

  public boolean isEntryDirectory(int index) {
    return ((RemoteFileEntry)this.session.getTransferEvents().elementAt(index)).isDirectory();
  }

  /**
   * Reads the session's transfer mode, which setCipher writes.
   */
  public int getCipher() {
    return this.session.getTransferMode();
  }

  /**
   * Translates the stored code through a fixed table; for example, after setCipher(8) this returns
   * "TRIPLE_DES". An unmatched code falls out of the switch into the throw, and the ApiException
   * thrown there is converted to CodedException3 by the catch.
   */
  public String getCipherName() {
    try {
      int i = getCipher();
      switch (i) {
        case 0:
          return "AES";
        case 1:
          return "BLOWFISH";
        case 2:
          return "CAST";
        case 3:
          return "DES";
        case 4:
          return "IDEA";
        case 5:
          return "RC2";
        case 6:
          return "RC4";
        case 7:
          return "TEA";
        case 8:
          return "TRIPLE_DES";
        case 9:
          return "TWOFISH";
      } 
      throw new ApiException("The Enum value '" + i + "' is invalid.");
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * No range check here; the session stores any code.
   */
  public void setCipher(int value) {
    try {
      this.session.setTransferMode(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * The name is matched case-insensitively and mapped to a code; for example, "twofish" calls
   * setCipher(9). Null is rejected first, because calling equalsIgnoreCase on a null name would
   * throw NullPointerException before any match. A CodedException3 thrown by setCipher passes
   * through the catch unchanged, since the catch only takes ApiException.
   */
  public void setCipherName(String name) {
    try {
      if (name == null)
        throw new ApiException("The Enum string value can't be null."); 
      if (name.equalsIgnoreCase("AES")) {
        setCipher(0);
      } else if (name.equalsIgnoreCase("BLOWFISH")) {
        setCipher(1);
      } else if (name.equalsIgnoreCase("CAST")) {
        setCipher(2);
      } else if (name.equalsIgnoreCase("DES")) {
        setCipher(3);
      } else if (name.equalsIgnoreCase("IDEA")) {
        setCipher(4);
      } else if (name.equalsIgnoreCase("RC2")) {
        setCipher(5);
      } else if (name.equalsIgnoreCase("RC4")) {
        setCipher(6);
      } else if (name.equalsIgnoreCase("TEA")) {
        setCipher(7);
      } else if (name.equalsIgnoreCase("TRIPLE_DES")) {
        setCipher(8);
      } else if (name.equalsIgnoreCase("TWOFISH")) {
        setCipher(9);
      } else {
        // Any unmatched name, including the empty string, ends here. Nothing has been stored, so
        // the previous cipher code stays in place.
        throw new ApiException("The Enum string value '" + name + "' is invalid.");
      } 
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * The initial directory is stored as the session's account name; getter and setter share that
   * single property.
   */
  public String getInitialDirectory() {
    return this.session.getAccountName();
  }

  public void setInitialDirectory(String value) {
    try {
      this.session.setAccountName(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * Installs null transfer settings. All proxy enabled, type, host, username, port and password
   * accessors go through getTransferSettings, so they then operate on whatever the session returns
   * in that state.
   */
  public void clearAuthenticationSettings() {
    try {
      this.session.setTransferSettings(null);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * Replaces the transfer settings with a new FirewallSettings built with no arguments. Proxy
   * host, port and credentials set on the previous object are not carried over by this method.
   */
  public void resetAuthenticationSettings() {
    try {
      this.session.setTransferSettings(new FirewallSettings());
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public boolean isProxyEnabled() {
    return this.session.getTransferSettings().isEnabled();
  }

  public void setProxyEnabled(boolean value) {
    try {
      this.session.getTransferSettings().setEnabled(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public int getProxyType() {
    return this.session.getTransferSettings().getType();
  }

  /**
   * Proxy type codes are 0 NONE, 1 TUNNEL, 2 SOCKS4 and 3 SOCKS5. For example, a stored 2 returns
   * "SOCKS4", and any other code becomes CodedException3.
   */
  public String getProxyTypeName() {
    try {
      int i = getProxyType();
      switch (i) {
        case 0:
          return "NONE";
        case 1:
          return "TUNNEL";
        case 2:
          return "SOCKS4";
        case 3:
          return "SOCKS5";
      } 
      throw new ApiException("The Enum value '" + i + "' is invalid.");
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setProxyType(int value) {
    try {
      this.session.getTransferSettings().setType(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * Uses the same case-insensitive matching as the other name setters. For example, "Socks5"
   * stores 3 through setProxyType. Null or an unknown name raises ApiException, which leaves as
   * CodedException3.
   */
  public void setProxyTypeName(String name) {
    try {
      if (name == null)
        throw new ApiException("The Enum string value can't be null."); 
      if (name.equalsIgnoreCase("NONE")) {
        setProxyType(0);
      } else if (name.equalsIgnoreCase("TUNNEL")) {
        setProxyType(1);
      } else if (name.equalsIgnoreCase("SOCKS4")) {
        setProxyType(2);
      } else if (name.equalsIgnoreCase("SOCKS5")) {
        setProxyType(3);
      } else {
        throw new ApiException("The Enum string value '" + name + "' is invalid.");
      } 
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public String getProxyHost() {
    return this.session.getTransferSettings().getHost();
  }

  public void setProxyHost(String value) {
    try {
      this.session.getTransferSettings().setHost(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public String getProxyUsername() {
    return this.session.getTransferSettings().getUser();
  }

  public void setProxyUsername(String value) {
    try {
      this.session.getTransferSettings().setUser(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public int getProxyPort() {
    return this.session.getTransferSettings().getPort();
  }

  /**
   * The port goes to the transfer settings unchecked. Any range rule is left to that object's
   * setPort.
   */
  public void setProxyPort(int value) {
    try {
      this.session.getTransferSettings().setPort(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public String getProxyPassword() {
    return this.session.getTransferSettings().getPassword();
  }

  public void setProxyPassword(String value) {
    try {
      this.session.getTransferSettings().setPassword(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public boolean isConnected() {
    return this.session.isIdle();
  }

  /**
   * The current directory is the session's local path, which the constructor set to the empty
   * string.
   */
  public String getCurrentDirectory() {
    return this.session.getLocalPath();
  }

  public void setCurrentDirectory(String value) {
    try {
      this.session.setLocalPath(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public String getLastMessage() {
    return this.session.getFileFilter();
  }

  /**
   * The text is stored in the session's file filter property, which getLastMessage reads back.
   */
  public void setLastMessage(String value) {
    try {
      this.session.setFileFilter(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * Stored in the session's overwrite flag. The constructor's setOverwrite(false)
   * therefore starts it off.
   */
  public boolean isOverwrite() {
    return this.session.isOverwrite();
  }

  public void setOverwrite(boolean value) {
    try {
      this.session.setOverwrite(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * The proxy configuration is the session's connection info. Auth method, tunnel mode and the
   * auth user, password and host accessors below all dereference it.
   */
  public void clearProxyConfig() {
    try {
      this.session.setConnectionInfo(null);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * Replaces the connection info with a default ProxySettings2. Auth method, tunnel mode and
   * credentials set on the previous object are not copied by this method.
   */
  public void resetProxyConfig() {
    try {
      this.session.setConnectionInfo(new ProxySettings2());
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * Builds a new ProxySettings2 from host and port and installs it. Like the reset, this replaces
   * the whole object rather than editing the current one, so fields set earlier through the
   * per-field auth setters are not kept by this code.
   */
  public void setProxy(String host, int port) {
    try {
      this.session.setConnectionInfo(new ProxySettings2(host, port));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * The four-argument variant also carries the username and password into the new ProxySettings2.
   * It replaces the whole object in the same way as setProxy.
   */
  public void setProxyWithAuth(String host, int port, String username, String password) {
    try {
      this.session.setConnectionInfo(new ProxySettings2(host, port, username, password));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * The auth method code is held in the connection info's proxy type property. setAuthMethod
   * writes that same property.
   */
  public int getAuthMethod() {
    return this.session.getConnectionInfo().getProxyType();
  }

  /**
   * Codes map as 0 BASIC, 1 DIGEST, 2 PROPRIETARY, 3 NONE, 4 NTLM and 5 NEGOTIATE. For example, a
   * stored 4 returns "NTLM"; 6 or -1 becomes CodedException3.
   */
  public String getAuthMethodName() {
    try {
      int i = getAuthMethod();
      switch (i) {
        case 0:
          return "BASIC";
        case 1:
          return "DIGEST";
        case 2:
          return "PROPRIETARY";
        case 3:
          return "NONE";
        case 4:
          return "NTLM";
        case 5:
          return "NEGOTIATE";
      } 
      throw new ApiException("The Enum value '" + i + "' is invalid.");
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setAuthMethod(int value) {
    try {
      this.session.getConnectionInfo().setProxyType(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * Matching is case-insensitive; for example, "negotiate" stores 5. Note that NONE is code 3
   * here, not 0 as in the proxy type table, so the two tables must not be merged.
   */
  public void setAuthMethodName(String name) {
    try {
      if (name == null)
        throw new ApiException("The Enum string value can't be null."); 
      if (name.equalsIgnoreCase("BASIC")) {
        setAuthMethod(0);
      } else if (name.equalsIgnoreCase("DIGEST")) {
        setAuthMethod(1);
      } else if (name.equalsIgnoreCase("PROPRIETARY")) {
        setAuthMethod(2);
      } else if (name.equalsIgnoreCase("NONE")) {
        setAuthMethod(3);
      } else if (name.equalsIgnoreCase("NTLM")) {
        setAuthMethod(4);
      } else if (name.equalsIgnoreCase("NEGOTIATE")) {
        setAuthMethod(5);
      } else {
        throw new ApiException("The Enum string value '" + name + "' is invalid.");
      } 
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public boolean isAuthEnabled() {
    return this.session.getConnectionInfo().isAutoDetect();
  }

  public void setAuthEnabled(boolean value) {
    try {
      this.session.getConnectionInfo().setEnabled(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * getAuthUser and getAuthPrompt both read the connection info's username, and setAuthUser writes
   * it.
   */
  public String getAuthUser() {
    return this.session.getConnectionInfo().getUsername();
  }

  public void setAuthPassword(String value) {
    try {
      this.session.getConnectionInfo().setPassword(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * The maximum-attempts value is held in the connection info's port property. setAuthMaxAttempts
   * writes the same property.
   */
  public int getAuthMaxAttempts() {
    return this.session.getConnectionInfo().getPort();
  }

  public void setAuthMaxAttempts(int value) {
    try {
      this.session.getConnectionInfo().setPort(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * The auth username is held in the connection info's host property. getAuthUsername and
   * setAuthUsername form the pair for it.
   */
  public String getAuthUsername() {
    return this.session.getConnectionInfo().getHost();
  }

  public void setAuthUsername(String value) {
    try {
      this.session.getConnectionInfo().setHost(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * The tunnel mode is held in the connection info's auth type property. The codes run 0
   * AUTOMATIC, 1 ALWAYS, 2 NEVER and 3 TUNNEL.
   */
  public int getTunnelMode() {
    return this.session.getConnectionInfo().getAuthType();
  }

  public String getTunnelModeName() {
    try {
      int i = getTunnelMode();
      switch (i) {
        case 0:
          return "AUTOMATIC";
        case 1:
          return "ALWAYS";
        case 2:
          return "NEVER";
        case 3:
          return "TUNNEL";
      } 
      throw new ApiException("The Enum value '" + i + "' is invalid.");
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setTunnelMode(int value) {
    try {
      this.session.getConnectionInfo().setAuthType(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * Matching is case-insensitive; for example, "never" stores 2 through setTunnelMode. Null and
   * unknown names are rejected before anything is stored.
   */
  public void setTunnelModeName(String name) {
    try {
      if (name == null)
        throw new ApiException("The Enum string value can't be null."); 
      if (name.equalsIgnoreCase("AUTOMATIC")) {
        setTunnelMode(0);
      } else if (name.equalsIgnoreCase("ALWAYS")) {
        setTunnelMode(1);
      } else if (name.equalsIgnoreCase("NEVER")) {
        setTunnelMode(2);
      } else if (name.equalsIgnoreCase("TUNNEL")) {
        setTunnelMode(3);
      } else {
        throw new ApiException("The Enum string value '" + name + "' is invalid.");
      } 
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public String getAuthPrompt() {
    return this.session.getConnectionInfo().getUsername();
  }

  public void setAuthUser(String value) {
    try {
      this.session.getConnectionInfo().setUsername(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * The working directory is the session's remote path, and the home directory below is its
   * current dir. The constructor set both to the empty string.
   */
  public String getWorkingDirectory() {
    return this.session.getRemotePath();
  }

  public void setWorkingDirectory(String value) {
    try {
      this.session.setRemotePath(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public String getHomeDirectory() {
    return this.session.getCurrentDir();
  }

  public void setHomeDirectory(String value) {
    try {
      this.session.setCurrentDir(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public int getProvider() {
    return this.session.getProvider();
  }

  /**
   * For example, after setProvider(6) this returns "AZURE_BLOB". Because setProvider passes any
   * int to the session, a code the session accepted outside 0 to 7 fails here.
   */
  public String getProviderName() {
    try {
      int i = getProvider();
      switch (i) {
        case 0:
          return "AMAZON_S3";
        case 1:
          return "BOX";
        case 2:
          return "DROPBOX";
        case 3:
          return "GOOGLE_DRIVE";
        case 4:
          return "ONE_DRIVE";
        case 5:
          return "SHARE_POINT";
        case 6:
          return "AZURE_BLOB";
        case 7:
          return "WASABI";
      } 
      throw new ApiException("The Enum value '" + i + "' is invalid.");
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * The provider is written through the session's setProvider; an ApiException it raises surfaces
   * here as CodedException3.
   */
  public void setProvider(int value) {
    try {
      this.session.setProvider(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * Matching is case-insensitive; for example, "google_drive" calls setProvider(3). The
   * underscores in the names are required, since only exact matches ignoring case are accepted.
   */
  public void setProviderName(String name) {
    try {
      if (name == null)
        throw new ApiException("The Enum string value can't be null."); 
      if (name.equalsIgnoreCase("AMAZON_S3")) {
        setProvider(0);
      } else if (name.equalsIgnoreCase("BOX")) {
        setProvider(1);
      } else if (name.equalsIgnoreCase("DROPBOX")) {
        setProvider(2);
      } else if (name.equalsIgnoreCase("GOOGLE_DRIVE")) {
        setProvider(3);
      } else if (name.equalsIgnoreCase("ONE_DRIVE")) {
        setProvider(4);
      } else if (name.equalsIgnoreCase("SHARE_POINT")) {
        setProvider(5);
      } else if (name.equalsIgnoreCase("AZURE_BLOB")) {
        setProvider(6);
      } else if (name.equalsIgnoreCase("WASABI")) {
        setProvider(7);
      } else {
        throw new ApiException("The Enum string value '" + name + "' is invalid.");
      } 
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * The private key slot is the session's event handler. Installing null here leaves every
   * getPrivateKey* and setPrivateKey* field accessor dereferencing whatever getEventHandler
   * returns in that state.
   */
  public void clearPrivateKey() {
    try {
      this.session.setEventHandler(null);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * Every setPrivateKey* overload below builds a whole new CertificateWrapper. Fields set earlier
   * through the per-field setters are lost.
   */
  public void resetPrivateKey() {
    try {
      this.session.setEventHandler(new CertificateWrapper());
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * The overloads differ only in which CertificateWrapper constructor they call. Each byte array
   * argument is cloned first, so later changes to the caller's array do not reach the stored key,
   * and a null array is passed on as null rather than cloned.
   */
  public void setPrivateKeyFlag(boolean permitWeak) {
    try {
      this.session.setEventHandler(new CertificateWrapper(permitWeak));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPrivateKeyText(String certText) {
    try {
      this.session.setEventHandler(new CertificateWrapper(certText));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPrivateKeyTextFlag(String certText, boolean permitWeak) {
    try {
      this.session.setEventHandler(new CertificateWrapper(certText, permitWeak));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPrivateKeyBytes(byte[] certBytes) {
    try {
      this.session.setEventHandler(new CertificateWrapper((certBytes != null) ? certBytes.clone() : null));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPrivateKeyBytesFlag(byte[] certBytes, boolean permitWeak) {
    try {
      this.session.setEventHandler(new CertificateWrapper((certBytes != null) ? certBytes.clone() : null, permitWeak));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * storeType uses the same 0 to 17 codes that getPrivateKeyTypeName translates; for example, 4 is
   * "JKSFILE" and 15 is "PPKBLOB". The value is not checked here.
   */
  public void setPrivateKeyFields(int storeType, String keyStoreText, String password, String keyPassword) {
    try {
      this.session.setEventHandler(new CertificateWrapper(storeType, keyStoreText, password, keyPassword));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPrivateKeyFieldsFlag(int storeType, String keyStoreText, String password, String keyPassword, boolean permitWeak) {
    try {
      this.session.setEventHandler(new CertificateWrapper(storeType, keyStoreText, password, keyPassword, permitWeak));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPrivateKeyFieldsBytes(int storeType, String keyStoreText, String password, byte[] certBytes) {
    try {
      this.session.setEventHandler(new CertificateWrapper(storeType, keyStoreText, password, (certBytes != null) ? certBytes.clone() : null));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPrivateKeyFieldsBytesFlag(int storeType, String keyStoreText, String password, byte[] certBytes, boolean permitWeak) {
    try {
      this.session.setEventHandler(new CertificateWrapper(storeType, keyStoreText, password, (certBytes != null) ? certBytes.clone() : null, permitWeak));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPrivateKeyBytesFields(int storeType, byte[] keyStoreBytes, String password, String keyPassword) {
    try {
      this.session.setEventHandler(new CertificateWrapper(storeType, (keyStoreBytes != null) ? keyStoreBytes.clone() : null, password, keyPassword));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPrivateKeyBytesFieldsFlag(int storeType, byte[] keyStoreBytes, String password, String keyPassword, boolean permitWeak) {
    try {
      this.session.setEventHandler(new CertificateWrapper(storeType, (keyStoreBytes != null) ? keyStoreBytes.clone() : null, password, keyPassword, permitWeak));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * Both byte arrays are cloned independently. Either one may be null without affecting the other.
   */
  public void setPrivateKeyBytesPair(int storeType, byte[] keyStoreBytes, String password, byte[] certBytes) {
    try {
      this.session.setEventHandler(new CertificateWrapper(storeType, (keyStoreBytes != null) ? keyStoreBytes.clone() : null, password, (certBytes != null) ? certBytes.clone() : null));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPrivateKeyBytesPairFlag(int storeType, byte[] keyStoreBytes, String password, byte[] certBytes, boolean permitWeak) {
    try {
      this.session.setEventHandler(new CertificateWrapper(storeType, (keyStoreBytes != null) ? keyStoreBytes.clone() : null, password, (certBytes != null) ? certBytes.clone() : null, permitWeak));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public String getPrivateKeyPath() {
    return this.session.getEventHandler().getNotBefore();
  }

  /**
   * The array from getEncoded is returned without a clone in this method, in contrast with the
   * setters, which clone what they receive.
   */
  public byte[] getPrivateKeyData() {
    return this.session.getEventHandler().getEncoded();
  }

  /**
   * Changes the wrapper already in the slot instead of replacing it, so its alias, password and
   * other fields stay as they were. The input is cloned before it is stored.
   */
  public void setPrivateKeyData(byte[] value) {
    try {
      this.session.getEventHandler().setCertBytes((value != null) ? value.clone() : null);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * The slice is taken by ByteUtils.copyOfRange with offset and length passed as given. Any bounds
   * checking on them happens inside that helper.
   */
  public void setPrivateKeyDataRange(byte[] data, int offset, int length) {
    try {
      this.session.getEventHandler().setCertBytes(ByteUtils.copyOfRange(data, offset, length));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * String.getBytes() encodes with the platform default charset, so non-ASCII text can yield
   * different bytes on different systems. A null value throws NullPointerException, which is not
   * caught here because the catch only takes ApiException.
   */
  public void setPrivateKeyDataText(String value) {
    try {
      this.session.getEventHandler().setCertBytes(value.getBytes());
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * getPrivateKeyPassword and getPrivateKeyBlobName both read the wrapper's password.
   * setPrivateKeyPassword and setPrivateKeyBlobName both write it, so the last of the two setters
   * called wins.
   */
  public String getPrivateKeyPassword() {
    return this.session.getEventHandler().getPassword();
  }

  public String getPrivateKeyAlias() {
    return this.session.getEventHandler().getAlias();
  }

  public void setPrivateKeyPassword(String value) {
    try {
      this.session.getEventHandler().setPassword(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * getPrivateKeyFriendlyName and getPrivateKeyFingerprint both return getFingerprint, so they
   * always agree.
   */
  public String getPrivateKeyFriendlyName() {
    return this.session.getEventHandler().getFingerprint();
  }

  public String getPrivateKeyFingerprint() {
    return this.session.getEventHandler().getFingerprint();
  }

  public String getPrivateKeyIssuer() {
    return this.session.getEventHandler().getIssuer();
  }

  public void setPrivateKeyAlias(String value) {
    try {
      this.session.getEventHandler().setAlias(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * getPrivateKeySerialNumber and getPrivateKeyAlgorithm both read getSerialNumber from the same
   * wrapper.
   */
  public String getPrivateKeySerialNumber() {
    return this.session.getEventHandler().getSerialNumber();
  }

  /**
   * The exportable flag is whatever hasPrivateKey reports for the wrapper currently in the slot.
   */
  public boolean isPrivateKeyExportable() {
    return this.session.getEventHandler().hasPrivateKey();
  }

  public String getPrivateKeyStoreName() {
    return this.session.getEventHandler().getStoreTypeName();
  }

  public String getPrivateKeyName() {
    return this.session.getEventHandler().getName();
  }

  public String getPrivateKeyDescription() {
    return this.session.getEventHandler().getKeyAlgorithm();
  }

  public void setPrivateKeyDescription(String value) {
    try {
      this.session.getEventHandler().setKeyAlgorithm(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * The length is the wrapper's key size, read fresh on each call.
   */
  public int getPrivateKeyLength() {
    return this.session.getEventHandler().getKeySize();
  }

  public String getPrivateKeyAlgorithm() {
    return this.session.getEventHandler().getSerialNumber();
  }

  public String getPrivateKeyUsage() {
    return this.session.getEventHandler().getSignatureAlgorithm();
  }

  public byte[] getPrivateKeyBlob() {
    return this.session.getEventHandler().getKeyStoreBytes();
  }

  /**
   * Sets the wrapper's keystore bytes in place from a clone of the input. A null input is stored
   * as null.
   */
  public void setPrivateKeyBlob(byte[] value) {
    try {
      this.session.getEventHandler().setKeyStoreBytes((value != null) ? value.clone() : null);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPrivateKeyBlobRange(byte[] data, int offset, int length) {
    try {
      this.session.getEventHandler().setKeyStoreBytes(ByteUtils.copyOfRange(data, offset, length));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPrivateKeyBlobText(String value) {
    try {
      this.session.getEventHandler().setKeyStoreBytes(value.getBytes());
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public String getPrivateKeyBlobName() {
    return this.session.getEventHandler().getPassword();
  }

  public void setPrivateKeyBlobName(String value) {
    try {
      this.session.getEventHandler().setPassword(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public int getPrivateKeyType() {
    return this.session.getEventHandler().getStoreType();
  }

  /**
   * This table is shared with the public key and certificate type getters; all three map the same
   * 18 codes, 0 to 17. For example, 7 returns "PEMKEY_BLOB" and 18 raises CodedException3.
   */
  public String getPrivateKeyTypeName() {
    try {
      int i = getPrivateKeyType();
      switch (i) {
        case 0:
          return "USER";
        case 1:
          return "MACHINE";
        case 2:
          return "PFXFILE";
        case 3:
          return "PFXBLOB";
        case 4:
          return "JKSFILE";
        case 5:
          return "JKSBLOB";
        case 6:
          return "PEMKEY_FILE";
        case 7:
          return "PEMKEY_BLOB";
        case 8:
          return "PUBLIC_KEY_FILE";
        case 9:
          return "PUBLIC_KEY_BLOB";
        case 10:
          return "SSHPUBLIC_KEY_BLOB";
        case 11:
          return "P7BFILE";
        case 12:
          return "P7BBLOB";
        case 13:
          return "SSHPUBLIC_KEY_FILE";
        case 14:
          return "PPKFILE";
        case 15:
          return "PPKBLOB";
        case 16:
          return "XMLFILE";
        case 17:
          return "XMLBLOB";
      } 
      throw new ApiException("The Enum value '" + i + "' is invalid.");
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPrivateKeyType(int value) {
    try {
      this.session.getEventHandler().setStoreType(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * Matching is case-insensitive; for example, "ssHPublic_key_file" stores 13. Only the store type
   * changes here; the key bytes already in the wrapper stay as they were.
   */
  public void setPrivateKeyTypeName(String name) {
    try {
      if (name == null)
        throw new ApiException("The Enum string value can't be null."); 
      if (name.equalsIgnoreCase("USER")) {
        setPrivateKeyType(0);
      } else if (name.equalsIgnoreCase("MACHINE")) {
        setPrivateKeyType(1);
      } else if (name.equalsIgnoreCase("PFXFILE")) {
        setPrivateKeyType(2);
      } else if (name.equalsIgnoreCase("PFXBLOB")) {
        setPrivateKeyType(3);
      } else if (name.equalsIgnoreCase("JKSFILE")) {
        setPrivateKeyType(4);
      } else if (name.equalsIgnoreCase("JKSBLOB")) {
        setPrivateKeyType(5);
      } else if (name.equalsIgnoreCase("PEMKEY_FILE")) {
        setPrivateKeyType(6);
      } else if (name.equalsIgnoreCase("PEMKEY_BLOB")) {
        setPrivateKeyType(7);
      } else if (name.equalsIgnoreCase("PUBLIC_KEY_FILE")) {
        setPrivateKeyType(8);
      } else if (name.equalsIgnoreCase("PUBLIC_KEY_BLOB")) {
        setPrivateKeyType(9);
      } else if (name.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB")) {
        setPrivateKeyType(10);
      } else if (name.equalsIgnoreCase("P7BFILE")) {
        setPrivateKeyType(11);
      } else if (name.equalsIgnoreCase("P7BBLOB")) {
        setPrivateKeyType(12);
      } else if (name.equalsIgnoreCase("SSHPUBLIC_KEY_FILE")) {
        setPrivateKeyType(13);
      } else if (name.equalsIgnoreCase("PPKFILE")) {
        setPrivateKeyType(14);
      } else if (name.equalsIgnoreCase("PPKBLOB")) {
        setPrivateKeyType(15);
      } else if (name.equalsIgnoreCase("XMLFILE")) {
        setPrivateKeyType(16);
      } else if (name.equalsIgnoreCase("XMLBLOB")) {
        setPrivateKeyType(17);
      } else {
        throw new ApiException("The Enum string value '" + name + "' is invalid.");
      } 
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public String getPrivateKeyComment() {
    return this.session.getEventHandler().getSubject();
  }

  /**
   * The comment is the wrapper's subject; getPrivateKeyComment reads it back.
   */
  public void setPrivateKeyComment(String value) {
    try {
      this.session.getEventHandler().setSubject(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public String getPrivateKeySubjectName() {
    return this.session.getEventHandler().getSubjectAltNames();
  }

  /**
   * The issuer name reported here is the wrapper's MD5 fingerprint. The next two getters ask
   * computeFingerprint for "SHA1" and "SHA256" digests of the same wrapper.
   */
  public String getPrivateKeyIssuerName() {
    return this.session.getEventHandler().getMd5Fingerprint();
  }

  public String getPrivateKeySerialText() {
    return this.session.getEventHandler().computeFingerprint("SHA1");
  }

  public String getPrivateKeySignature() {
    return this.session.getEventHandler().computeFingerprint("SHA256");
  }

  public String getPrivateKeyThumbprintText() {
    return this.session.getEventHandler().getKeyUsageNames();
  }

  /**
   * The thumbprint text is the wrapper's key-usage names, and the version accessors below use its
   * key-usage bits. The names and the bits are written through separate setters.
   */
  public void setPrivateKeyThumbprintText(String value) {
    try {
      this.session.getEventHandler().setKeyUsageNames(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public int getPrivateKeyVersion() {
    return this.session.getEventHandler().getKeyUsageBits();
  }

  public void setPrivateKeyVersion(int value) {
    try {
      this.session.getEventHandler().setKeyUsageBits(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * Reads the wrapper's version string, which none of the methods in this class set.
   */
  public String getPrivateKeyExtra() {
    return this.session.getEventHandler().getVersion();
  }

  /**
   * The public key slot is the session's progress handler. This group mirrors the private key
   * group method for method, so a change to one group usually needs the same change in the other.
   */
  public void clearPublicKey() {
    try {
      this.session.setProgressHandler(null);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void resetPublicKey() {
    try {
      this.session.setProgressHandler(new CertificateWrapper());
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * This group uses the same CertificateWrapper constructors as the private key overloads, with
   * byte arrays cloned the same way, but it stores the result through setProgressHandler.
   */
  public void setPublicKeyFlag(boolean permitWeak) {
    try {
      this.session.setProgressHandler(new CertificateWrapper(permitWeak));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPublicKeyText(String certText) {
    try {
      this.session.setProgressHandler(new CertificateWrapper(certText));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPublicKeyTextFlag(String certText, boolean permitWeak) {
    try {
      this.session.setProgressHandler(new CertificateWrapper(certText, permitWeak));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * A null array is passed through as null, and a non-null one is cloned so the caller can reuse
   * it safely after this returns.
   */
  public void setPublicKeyBytes(byte[] certBytes) {
    try {
      this.session.setProgressHandler(new CertificateWrapper((certBytes != null) ? certBytes.clone() : null));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPublicKeyBytesFlag(byte[] certBytes, boolean permitWeak) {
    try {
      this.session.setProgressHandler(new CertificateWrapper((certBytes != null) ? certBytes.clone() : null, permitWeak));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPublicKeyFields(int storeType, String keyStoreText, String password, String keyPassword) {
    try {
      this.session.setProgressHandler(new CertificateWrapper(storeType, keyStoreText, password, keyPassword));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPublicKeyFieldsFlag(int storeType, String keyStoreText, String password, String keyPassword, boolean permitWeak) {
    try {
      this.session.setProgressHandler(new CertificateWrapper(storeType, keyStoreText, password, keyPassword, permitWeak));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPublicKeyFieldsBytes(int storeType, String keyStoreText, String password, byte[] certBytes) {
    try {
      this.session.setProgressHandler(new CertificateWrapper(storeType, keyStoreText, password, (certBytes != null) ? certBytes.clone() : null));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPublicKeyFieldsBytesFlag(int storeType, String keyStoreText, String password, byte[] certBytes, boolean permitWeak) {
    try {
      this.session.setProgressHandler(new CertificateWrapper(storeType, keyStoreText, password, (certBytes != null) ? certBytes.clone() : null, permitWeak));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPublicKeyBytesFields(int storeType, byte[] keyStoreBytes, String password, String keyPassword) {
    try {
      this.session.setProgressHandler(new CertificateWrapper(storeType, (keyStoreBytes != null) ? keyStoreBytes.clone() : null, password, keyPassword));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPublicKeyBytesFieldsFlag(int storeType, byte[] keyStoreBytes, String password, String keyPassword, boolean permitWeak) {
    try {
      this.session.setProgressHandler(new CertificateWrapper(storeType, (keyStoreBytes != null) ? keyStoreBytes.clone() : null, password, keyPassword, permitWeak));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPublicKeyBytesPair(int storeType, byte[] keyStoreBytes, String password, byte[] certBytes) {
    try {
      this.session.setProgressHandler(new CertificateWrapper(storeType, (keyStoreBytes != null) ? keyStoreBytes.clone() : null, password, (certBytes != null) ? certBytes.clone() : null));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPublicKeyBytesPairFlag(int storeType, byte[] keyStoreBytes, String password, byte[] certBytes, boolean permitWeak) {
    try {
      this.session.setProgressHandler(new CertificateWrapper(storeType, (keyStoreBytes != null) ? keyStoreBytes.clone() : null, password, (certBytes != null) ? certBytes.clone() : null, permitWeak));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public String getPublicKeyPath() {
    return this.session.getProgressHandler().getNotBefore();
  }

  public byte[] getPublicKeyData() {
    return this.session.getProgressHandler().getEncoded();
  }

  /**
   * Updates the certificate bytes of the wrapper already in the slot. Its other fields stay
   * untouched.
   */
  public void setPublicKeyData(byte[] value) {
    try {
      this.session.getProgressHandler().setCertBytes((value != null) ? value.clone() : null);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * The slice bounds are passed unchanged to ByteUtils.copyOfRange, which decides how offset and
   * length are treated.
   */
  public void setPublicKeyDataRange(byte[] data, int offset, int length) {
    try {
      this.session.getProgressHandler().setCertBytes(ByteUtils.copyOfRange(data, offset, length));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * The bytes come from the platform default charset, and a null value throws NullPointerException
   * outside the ApiException handling.
   */
  public void setPublicKeyDataText(String value) {
    try {
      this.session.getProgressHandler().setCertBytes(value.getBytes());
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * Password and blob name share the wrapper's password, exactly as in the private key group.
   */
  public String getPublicKeyPassword() {
    return this.session.getProgressHandler().getPassword();
  }

  public String getPublicKeyAlias() {
    return this.session.getProgressHandler().getAlias();
  }

  public void setPublicKeyPassword(String value) {
    try {
      this.session.getProgressHandler().setPassword(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public String getPublicKeyFriendlyName() {
    return this.session.getProgressHandler().getFingerprint();
  }

  public String getPublicKeyFingerprint() {
    return this.session.getProgressHandler().getFingerprint();
  }

  public String getPublicKeyIssuer() {
    return this.session.getProgressHandler().getIssuer();
  }

  public void setPublicKeyAlias(String value) {
    try {
      this.session.getProgressHandler().setAlias(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public String getPublicKeySerialNumber() {
    return this.session.getProgressHandler().getSerialNumber();
  }

  public boolean isPublicKeyExportable() {
    return this.session.getProgressHandler().hasPrivateKey();
  }

  public String getPublicKeyStoreName() {
    return this.session.getProgressHandler().getStoreTypeName();
  }

  public String getPublicKeyName() {
    return this.session.getProgressHandler().getName();
  }

  public String getPublicKeyDescription() {
    return this.session.getProgressHandler().getKeyAlgorithm();
  }

  public void setPublicKeyDescription(String value) {
    try {
      this.session.getProgressHandler().setKeyAlgorithm(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public int getPublicKeyLength() {
    return this.session.getProgressHandler().getKeySize();
  }

  public String getPublicKeyAlgorithm() {
    return this.session.getProgressHandler().getSerialNumber();
  }

  public String getPublicKeyUsage() {
    return this.session.getProgressHandler().getSignatureAlgorithm();
  }

  public byte[] getPublicKeyBlob() {
    return this.session.getProgressHandler().getKeyStoreBytes();
  }

  public void setPublicKeyBlob(byte[] value) {
    try {
      this.session.getProgressHandler().setKeyStoreBytes((value != null) ? value.clone() : null);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPublicKeyBlobRange(byte[] data, int offset, int length) {
    try {
      this.session.getProgressHandler().setKeyStoreBytes(ByteUtils.copyOfRange(data, offset, length));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPublicKeyBlobText(String value) {
    try {
      this.session.getProgressHandler().setKeyStoreBytes(value.getBytes());
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public String getPublicKeyBlobName() {
    return this.session.getProgressHandler().getPassword();
  }

  public void setPublicKeyBlobName(String value) {
    try {
      this.session.getProgressHandler().setPassword(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public int getPublicKeyType() {
    return this.session.getProgressHandler().getStoreType();
  }

  /**
   * Uses the same 18-entry table as getPrivateKeyTypeName; for example, 9 returns
   * "PUBLIC_KEY_BLOB".
   */
  public String getPublicKeyTypeName() {
    try {
      int i = getPublicKeyType();
      switch (i) {
        case 0:
          return "USER";
        case 1:
          return "MACHINE";
        case 2:
          return "PFXFILE";
        case 3:
          return "PFXBLOB";
        case 4:
          return "JKSFILE";
        case 5:
          return "JKSBLOB";
        case 6:
          return "PEMKEY_FILE";
        case 7:
          return "PEMKEY_BLOB";
        case 8:
          return "PUBLIC_KEY_FILE";
        case 9:
          return "PUBLIC_KEY_BLOB";
        case 10:
          return "SSHPUBLIC_KEY_BLOB";
        case 11:
          return "P7BFILE";
        case 12:
          return "P7BBLOB";
        case 13:
          return "SSHPUBLIC_KEY_FILE";
        case 14:
          return "PPKFILE";
        case 15:
          return "PPKBLOB";
        case 16:
          return "XMLFILE";
        case 17:
          return "XMLBLOB";
      } 
      throw new ApiException("The Enum value '" + i + "' is invalid.");
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setPublicKeyType(int value) {
    try {
      this.session.getProgressHandler().setStoreType(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * For example, "xmlfile" stores 16 through setPublicKeyType. Null is rejected before matching.
   */
  public void setPublicKeyTypeName(String name) {
    try {
      if (name == null)
        throw new ApiException("The Enum string value can't be null."); 
      if (name.equalsIgnoreCase("USER")) {
        setPublicKeyType(0);
      } else if (name.equalsIgnoreCase("MACHINE")) {
        setPublicKeyType(1);
      } else if (name.equalsIgnoreCase("PFXFILE")) {
        setPublicKeyType(2);
      } else if (name.equalsIgnoreCase("PFXBLOB")) {
        setPublicKeyType(3);
      } else if (name.equalsIgnoreCase("JKSFILE")) {
        setPublicKeyType(4);
      } else if (name.equalsIgnoreCase("JKSBLOB")) {
        setPublicKeyType(5);
      } else if (name.equalsIgnoreCase("PEMKEY_FILE")) {
        setPublicKeyType(6);
      } else if (name.equalsIgnoreCase("PEMKEY_BLOB")) {
        setPublicKeyType(7);
      } else if (name.equalsIgnoreCase("PUBLIC_KEY_FILE")) {
        setPublicKeyType(8);
      } else if (name.equalsIgnoreCase("PUBLIC_KEY_BLOB")) {
        setPublicKeyType(9);
      } else if (name.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB")) {
        setPublicKeyType(10);
      } else if (name.equalsIgnoreCase("P7BFILE")) {
        setPublicKeyType(11);
      } else if (name.equalsIgnoreCase("P7BBLOB")) {
        setPublicKeyType(12);
      } else if (name.equalsIgnoreCase("SSHPUBLIC_KEY_FILE")) {
        setPublicKeyType(13);
      } else if (name.equalsIgnoreCase("PPKFILE")) {
        setPublicKeyType(14);
      } else if (name.equalsIgnoreCase("PPKBLOB")) {
        setPublicKeyType(15);
      } else if (name.equalsIgnoreCase("XMLFILE")) {
        setPublicKeyType(16);
      } else if (name.equalsIgnoreCase("XMLBLOB")) {
        setPublicKeyType(17);
      } else {
        throw new ApiException("The Enum string value '" + name + "' is invalid.");
      } 
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public String getPublicKeyComment() {
    return this.session.getProgressHandler().getSubject();
  }

  public void setPublicKeyComment(String value) {
    try {
      this.session.getProgressHandler().setSubject(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public String getPublicKeySubjectName() {
    return this.session.getProgressHandler().getSubjectAltNames();
  }

  public String getPublicKeyIssuerName() {
    return this.session.getProgressHandler().getMd5Fingerprint();
  }

  /**
   * The SHA1 and SHA256 digests come from computeFingerprint on the progress handler, using the
   * algorithm name strings shown.
   */
  public String getPublicKeySerialText() {
    return this.session.getProgressHandler().computeFingerprint("SHA1");
  }

  public String getPublicKeySignature() {
    return this.session.getProgressHandler().computeFingerprint("SHA256");
  }

  public String getPublicKeyThumbprintText() {
    return this.session.getProgressHandler().getKeyUsageNames();
  }

  public void setPublicKeyThumbprintText(String value) {
    try {
      this.session.getProgressHandler().setKeyUsageNames(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public int getPublicKeyVersion() {
    return this.session.getProgressHandler().getKeyUsageBits();
  }

  public void setPublicKeyVersion(int value) {
    try {
      this.session.getProgressHandler().setKeyUsageBits(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public String getPublicKeyExtra() {
    return this.session.getProgressHandler().getVersion();
  }

  /**
   * Certificate accessors go through the session's current handle. Unlike the key groups, this
   * class has no clear, reset or construct methods for that slot, so they always work on whatever
   * wrapper the session already holds.
   */
  public String getCertificatePath() {
    return this.session.getCurrentHandle().getNotBefore();
  }

  public byte[] getCertificateData() {
    return this.session.getCurrentHandle().getEncoded();
  }

  /**
   * Sets the certificate bytes in place on the current handle from a clone of the input.
   */
  public void setCertificateData(byte[] value) {
    try {
      this.session.getCurrentHandle().setCertBytes((value != null) ? value.clone() : null);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * The range variant copies the slice through ByteUtils before storing it. The offset and length
   * semantics are those of that helper.
   */
  public void setCertificateDataRange(byte[] data, int offset, int length) {
    try {
      this.session.getCurrentHandle().setCertBytes(ByteUtils.copyOfRange(data, offset, length));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * The conversion uses the platform default charset.
   */
  public void setCertificateDataText(String value) {
    try {
      this.session.getCurrentHandle().setCertBytes(value.getBytes());
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public String getCertificatePassword() {
    return this.session.getCurrentHandle().getPassword();
  }

  public String getCertificateAlias() {
    return this.session.getCurrentHandle().getAlias();
  }

  public void setCertificatePassword(String value) {
    try {
      this.session.getCurrentHandle().setPassword(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public String getCertificateFriendlyName() {
    return this.session.getCurrentHandle().getFingerprint();
  }

  public String getCertificateFingerprint() {
    return this.session.getCurrentHandle().getFingerprint();
  }

  public String getCertificateIssuer() {
    return this.session.getCurrentHandle().getIssuer();
  }

  public void setCertificateAlias(String value) {
    try {
      this.session.getCurrentHandle().setAlias(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public String getCertificateSerialNumber() {
    return this.session.getCurrentHandle().getSerialNumber();
  }

  public boolean isCertificateExportable() {
    return this.session.getCurrentHandle().hasPrivateKey();
  }

  public String getCertificateStoreName() {
    return this.session.getCurrentHandle().getStoreTypeName();
  }

  public String getCertificateName() {
    return this.session.getCurrentHandle().getName();
  }

  public String getCertificateDescription() {
    return this.session.getCurrentHandle().getKeyAlgorithm();
  }

  public void setCertificateDescription(String value) {
    try {
      this.session.getCurrentHandle().setKeyAlgorithm(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public int getCertificateLength() {
    return this.session.getCurrentHandle().getKeySize();
  }

  public String getCertificateAlgorithm() {
    return this.session.getCurrentHandle().getSerialNumber();
  }

  public String getCertificateUsage() {
    return this.session.getCurrentHandle().getSignatureAlgorithm();
  }

  public byte[] getCertificateBlob() {
    return this.session.getCurrentHandle().getKeyStoreBytes();
  }

  public void setCertificateBlob(byte[] value) {
    try {
      this.session.getCurrentHandle().setKeyStoreBytes((value != null) ? value.clone() : null);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setCertificateBlobRange(byte[] data, int offset, int length) {
    try {
      this.session.getCurrentHandle().setKeyStoreBytes(ByteUtils.copyOfRange(data, offset, length));
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setCertificateBlobText(String value) {
    try {
      this.session.getCurrentHandle().setKeyStoreBytes(value.getBytes());
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * The blob name and the certificate password share one property on the current handle.
   */
  public String getCertificateBlobName() {
    return this.session.getCurrentHandle().getPassword();
  }

  public void setCertificateBlobName(String value) {
    try {
      this.session.getCurrentHandle().setPassword(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public int getCertificateType() {
    return this.session.getCurrentHandle().getStoreType();
  }

  /**
   * Uses the same store-type table as the two key groups; for example, 11 returns "P7BFILE".
   */
  public String getCertificateTypeName() {
    try {
      int i = getCertificateType();
      switch (i) {
        case 0:
          return "USER";
        case 1:
          return "MACHINE";
        case 2:
          return "PFXFILE";
        case 3:
          return "PFXBLOB";
        case 4:
          return "JKSFILE";
        case 5:
          return "JKSBLOB";
        case 6:
          return "PEMKEY_FILE";
        case 7:
          return "PEMKEY_BLOB";
        case 8:
          return "PUBLIC_KEY_FILE";
        case 9:
          return "PUBLIC_KEY_BLOB";
        case 10:
          return "SSHPUBLIC_KEY_BLOB";
        case 11:
          return "P7BFILE";
        case 12:
          return "P7BBLOB";
        case 13:
          return "SSHPUBLIC_KEY_FILE";
        case 14:
          return "PPKFILE";
        case 15:
          return "PPKBLOB";
        case 16:
          return "XMLFILE";
        case 17:
          return "XMLBLOB";
      } 
      throw new ApiException("The Enum value '" + i + "' is invalid.");
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setCertificateType(int value) {
    try {
      this.session.getCurrentHandle().setStoreType(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * For example, "pfxblob" stores 3 on the current handle. A CodedException3 from
   * setCertificateType passes through the catch unchanged.
   */
  public void setCertificateTypeName(String name) {
    try {
      if (name == null)
        throw new ApiException("The Enum string value can't be null."); 
      if (name.equalsIgnoreCase("USER")) {
        setCertificateType(0);
      } else if (name.equalsIgnoreCase("MACHINE")) {
        setCertificateType(1);
      } else if (name.equalsIgnoreCase("PFXFILE")) {
        setCertificateType(2);
      } else if (name.equalsIgnoreCase("PFXBLOB")) {
        setCertificateType(3);
      } else if (name.equalsIgnoreCase("JKSFILE")) {
        setCertificateType(4);
      } else if (name.equalsIgnoreCase("JKSBLOB")) {
        setCertificateType(5);
      } else if (name.equalsIgnoreCase("PEMKEY_FILE")) {
        setCertificateType(6);
      } else if (name.equalsIgnoreCase("PEMKEY_BLOB")) {
        setCertificateType(7);
      } else if (name.equalsIgnoreCase("PUBLIC_KEY_FILE")) {
        setCertificateType(8);
      } else if (name.equalsIgnoreCase("PUBLIC_KEY_BLOB")) {
        setCertificateType(9);
      } else if (name.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB")) {
        setCertificateType(10);
      } else if (name.equalsIgnoreCase("P7BFILE")) {
        setCertificateType(11);
      } else if (name.equalsIgnoreCase("P7BBLOB")) {
        setCertificateType(12);
      } else if (name.equalsIgnoreCase("SSHPUBLIC_KEY_FILE")) {
        setCertificateType(13);
      } else if (name.equalsIgnoreCase("PPKFILE")) {
        setCertificateType(14);
      } else if (name.equalsIgnoreCase("PPKBLOB")) {
        setCertificateType(15);
      } else if (name.equalsIgnoreCase("XMLFILE")) {
        setCertificateType(16);
      } else if (name.equalsIgnoreCase("XMLBLOB")) {
        setCertificateType(17);
      } else {
        throw new ApiException("The Enum string value '" + name + "' is invalid.");
      } 
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public String getCertificateComment() {
    return this.session.getCurrentHandle().getSubject();
  }

  public void setCertificateComment(String value) {
    try {
      this.session.getCurrentHandle().setSubject(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public String getCertificateSubjectName() {
    return this.session.getCurrentHandle().getSubjectAltNames();
  }

  /**
   * The issuer name is the MD5 fingerprint of the current handle, as in the other two groups.
   */
  public String getCertificateIssuerName() {
    return this.session.getCurrentHandle().getMd5Fingerprint();
  }

  public String getCertificateSerialText() {
    return this.session.getCurrentHandle().computeFingerprint("SHA1");
  }

  public String getCertificateSignature() {
    return this.session.getCurrentHandle().computeFingerprint("SHA256");
  }

  public String getCertificateThumbprintText() {
    return this.session.getCurrentHandle().getKeyUsageNames();
  }

  public void setCertificateThumbprintText(String value) {
    try {
      this.session.getCurrentHandle().setKeyUsageNames(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public int getCertificateVersion() {
    return this.session.getCurrentHandle().getKeyUsageBits();
  }

  public void setCertificateVersion(int value) {
    try {
      this.session.getCurrentHandle().setKeyUsageBits(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public String getCertificateExtra() {
    return this.session.getCurrentHandle().getVersion();
  }

  /**
   * getTotalBytes and setTransferOffset share the session's start byte, so a value set through
   * setTransferOffset is what getTotalBytes returns.
   */
  public long getTotalBytes() {
    return this.session.getStartByte();
  }

  public void setTransferOffset(long value) {
    try {
      this.session.setStartByte(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * Reads the timeout, which defaults to 60 from the constructor.
   */
  public int getConnectionTimeout() {
    return this.session.getRetryCount();
  }

  /**
   * Overwrites the retry count that the constructor initialized to 60. No range is enforced here.
   */
  public void setConnectionTimeout(int value) {
    try {
      this.session.setRetryCount(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * The setting string is handed to the session's config method, and its result is returned
   * unchanged. Failures arrive as CodedException3.
   */
  public String resolveRemotePath(String setting) {
    try {
      return this.session.config(setting);
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * Each operation method makes exactly one session call and wraps its ApiException. removeFile
   * calls queueRemove, makeDirectory calls queueMakeDirectory, removeDirectory calls
   * queueRemoveDirectory, and renameFile calls queueRename.
   */
  public void removeFile(String filePath) {
    try {
      this.session.queueRemove(filePath);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void cancel() {
    try {
      this.session.interrupt();
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * connect calls queueDownload, disconnect calls queueListDirectory, and shutdown calls
   * queueUpload. Any preconditions on connection state are checked inside the session, not here.
   */
  public void connect() {
    try {
      this.session.queueDownload();
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void disconnect() {
    try {
      this.session.queueListDirectory();
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void makeDirectory(String filePath) {
    try {
      this.session.queueMakeDirectory(filePath);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void removeDirectory(String filePath) {
    try {
      this.session.queueRemoveDirectory(filePath);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * Only the new name is passed to the session.
   */
  public void renameFile(String newFileName) {
    try {
      this.session.queueRename(newFileName);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * The output stream becomes the session's download stream, and the input stream below becomes
   * its upload stream. Both are handed over as-is, so the caller and the session share the same
   * stream objects.
   */
  public void setOutputStream(OutputStream value) {
    try {
      this.session.setDownloadStream(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  public void setInputStream(InputStream value) {
    try {
      this.session.setUploadStream(value);
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * setInputQueue and setOutputQueue are pure aliases for the stream setters and take the same
   * wrapping path.
   */
  public void setInputQueue(InputStream value) { setInputStream(value); }

  public void setOutputQueue(OutputStream value) { setOutputStream(value); }

  public void shutdown() {
    try {
      this.session.queueUpload();
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * The null check lets release run even when session is null; otherwise the session's reset is
   * called. The client keeps the same session object afterwards.
   */
  public void release() {
    try {
      if (this.session != null)
        this.session.reset(); 
      return;
    } catch (ApiException apiException) {
      throw new CodedException3(apiException);
    } 
  }

  /**
   * Each notify method forwards its arguments unchanged to one listener method: file events go to
   * onLog, status to onStatus, messages to onError, file data to onAuthPrompt, text to onDebug,
   * progress to onResult and data to onData. No notify method catches exceptions, so anything the
   * listener throws propagates to the caller.
   */
  public void notifyFileEvent(String itemPath, boolean isFolder, long fileSize, String lastModified) {
    if (this.listener != null)
      this.listener.onLog(itemPath, isFolder, fileSize, lastModified);
  }

  /**
   * The listener field is read on every call, so a listener installed or removed through
   * setListener affects the very next notification.
   */
  public void notifyStatus(int statusCode) {
    if (this.listener != null)
      this.listener.onStatus(statusCode);
  }

  public void notifyMessage(int value, String text) {
    if (this.listener != null)
      this.listener.onError(value, text);
  }

  /**
   * The cancel array is passed by reference, so any element the listener writes is visible to the
   * caller after this returns. When no listener is set, the array is left untouched.
   */
  public void notifyFile(byte[] data, String dataFileName, String destinationFolder, String contentType, boolean[] cancel) {
    if (this.listener != null)
      this.listener.onAuthPrompt(data, dataFileName, destinationFolder, contentType, cancel);
  }

  public void notifyText(String text) {
    if (this.listener != null)
      this.listener.onDebug(text);
  }

  public void notifyProgress(int percentDone) {
    if (this.listener != null)
      this.listener.onResult(percentDone);
  }

  /**
   * The buffer reaches the listener without a clone, unlike the key and certificate setters, so
   * the listener sees the caller's own array.
   */
  public void notifyData(int direction, long bytesTransferred, int percentDone, byte[] buffer) {
    if (this.listener != null)
      this.listener.onData(direction, bytesTransferred, percentDone, buffer);
  }
}
