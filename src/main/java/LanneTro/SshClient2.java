/*
 * Wraps a single SshTerminalClient and exposes its connection, firewall, certificate, algorithm
 * and command operations through the SshClientApi methods, most of which delegate straight to that
 * inner client. Methods that change settings or run actions catch SshException and rethrow it as
 * WrappedException, so callers of those methods see no checked exception. Integer codes for
 * firewall type, certificate store type and authentication mode are turned into upper-case names
 * and back by paired switch and if-chains that use one numbering per kind. Event callbacks such as
 * onConnected and onServerAuthentication are passed on to the current SshEventListener when one is
 * set and dropped when it is null.
 */
package LanneTro;

public class SshClient2 implements SshClientApi {
    /**
     * These codes are the same numbers that getAuthModeName and setAuthModeName translate, so
     * AUTH_MODE_PUBLIC_KEY (3) reads back as "PUBLIC_KEY" and the name "public_key" sets 3.
     */
    public static final int AUTH_MODE_NONE = 0;
    public static final int AUTH_MODE_MULTI_FACTOR = 1;
    public static final int AUTH_MODE_PASSWORD = 2;
    public static final int AUTH_MODE_PUBLIC_KEY = 3;
    public static final int AUTH_MODE_KEYBOARD_INTERACTIVE = 4;
    public static final int AUTH_MODE_GSSAPI_WITH_MIC = 5;
    /**
     * Inner client that holds all state this wrapper reports. Only the constructor assigns it, so
     * firewall and certificate objects installed through the setters below stay with this one
     * client for the wrapper's lifetime.
     */
    private SshTerminalClient sshClient = null;
    /**
     * Target for forwarded events. The forwarding methods read this field on each call, so a
     * listener swapped in through setListener takes effect for the next event, and a null value
     * drops events.
     */
    private SshEventListener listener = null;

    public SshClient2() {
        // Delegates with a null listener, so events are discarded until setListener supplies one.
        this(null);
    }

    public SshClient2(SshEventListener sshEventListener) {
        // The listener is stored before the inner client is built, so it is already in place
        // during construction.
        this.listener = sshEventListener;
        try {
            // This wrapper is handed to the inner client in both constructor arguments.
            this.sshClient = new SshTerminalClient(this, this);
            // The flag stays raised while the defaults below are assigned and is lowered after the
            // try block, so it brackets exactly this setup sequence.
            this.sshClient.loadingDefaults = true;
            this.sshClient.setDebugMode(false);
            this.sshClient.setLocalPort(0);
            // Code 2 is AUTH_MODE_PASSWORD, so a new wrapper reports "PASSWORD" from
            // getAuthModeName until the mode is changed.
            this.sshClient.setAuthMode(2);
            // Each algorithm list is a single comma-separated string with no spaces. Here "zlib"
            // is listed ahead of "none".
            this.sshClient.setSshCompressionAlgorithms("zlib,none");
            // The same list can be read back unchanged through getSshEncryptionAlgorithms and
            // replaced as one whole string through setSshEncryptionAlgorithms.
            this.sshClient.setSshEncryptionAlgorithms("aes256-ctr,aes192-ctr,aes128-ctr,aes256-cbc,aes192-cbc,aes128-cbc,3des-ctr,3des-cbc,blowfish-cbc,arcfour256,arcfour128,arcfour,cast128-cbc,aes256-gcm@openssh.com,aes128-gcm@openssh.com");
            // Host, password and user all start as empty strings and are meant to be filled
            // through their setters before connecting.
            this.sshClient.setSshHost("");
            this.sshClient.setSshKeyExchangeAlgorithms("diffie-hellman-group14-sha1,diffie-hellman-group1-sha1,diffie-hellman-group-exchange-sha256,diffie-hellman-group-exchange-sha1");
            this.sshClient.setSshMacAlgorithms("hmac-sha1,hmac-md5,hmac-sha2-256,hmac-sha2-512,hmac-ripemd160,hmac-sha1-96,hmac-md5-96,hmac-sha2-256-96,hmac-sha2-512-96,hmac-ripemd160-96");
            this.sshClient.setSshPassword("");
            // Default remote port 22, set together with a local port of 0 and a timeout of 60,
            // whose unit is defined by the inner client.
            this.sshClient.setSshPort(22);
            this.sshClient.setSshPublicKeyAlgorithms("ssh-rsa,ssh-dss,x509v3-sign-rsa,x509v3-sign-dss,ecdsa-sha2-nistp256,ecdsa-sha2-nistp384,ecdsa-sha2-nistp521");
            this.sshClient.setSshUser("");
            this.sshClient.setTimeout(60);
        } catch (SshException sshException) {
        }
        // Runs whether or not a setup step threw, because the empty catch swallows any
        // SshException. A step that fails skips every default listed after it, since the try block
        // stops at the first exception.
        this.sshClient.loadingDefaults = false;
    }

    @Override // LanneTro.SshClientApi
    public void setListener(SshEventListener sshEventListener) {
        // Replaces the event target at any time, including while connected. Passing null turns all
        // forwarding methods into no-ops.
        this.listener = sshEventListener;
    }

    @Override // LanneTro.SshClientApi
    public boolean isConnected() {
        // Reports the inner client's connection state directly. No exception wrapping is needed
        // because this call is made outside any try block.
        return this.sshClient.isConnected();
    }

    @Override // LanneTro.SshClientApi
    public void setConnected(boolean connected) {
        try {
            // Asks the inner client to switch its connection state to the given flag. A refusal
            // surfaces to the caller as a WrappedException carrying the original SshException.
            this.sshClient.setConnected(connected);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void clearFirewall() {
        try {
            // Passing null removes the firewall settings object altogether, unlike resetFirewall,
            // which installs a freshly built one. The cast gives the null argument the
            // FirewallSettings3 type.
            this.sshClient.setFirewall((FirewallSettings3) null);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void resetFirewall() {
        try {
            // Replaces any current firewall configuration with a newly constructed
            // FirewallSettings3, discarding host, port, user and password set earlier.
            this.sshClient.setFirewall(new FirewallSettings3());
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public boolean isFirewallAutoDetect() {
        // Reads through getFirewall on every call rather than caching the settings object, so
        // after resetFirewall it reflects the new object.
        return this.sshClient.getFirewall().isAutoDetect();
    }

    @Override // LanneTro.SshClientApi
    public void setFirewallAutoDetect(boolean autoDetect) {
        try {
            // Changes the settings object in place instead of replacing it, so other firewall
            // fields set earlier are kept.
            this.sshClient.getFirewall().setAutoDetect(autoDetect);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public int getFirewallType() {
        // Returns the raw code. getFirewallTypeName builds on this value to produce a name.
        return this.sshClient.getFirewall().getType();
    }

    @Override // LanneTro.SshClientApi
    public String getFirewallTypeName() {
        try {
            // Translates the code with a fixed table. For example, 2 returns "SOCKS4" and 3
            // returns "SOCKS5".
            int type = getFirewallType();
            switch (type) {
                case 0:
                    return "NONE";
                case 1:
                    return "TUNNEL";
                case 2:
                    return "SOCKS4";
                case 3:
                    return "SOCKS5";
                default:
                    // Any code outside 0 to 3 raises an SshException here, and the catch in this
                    // same method turns it into a WrappedException. A code of 7 therefore reaches
                    // the caller with the message "The Enum value '7' is invalid."
                    throw new SshException("The Enum value '" + type + "' is invalid.");
            }
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setFirewallType(int type) {
        try {
            // Stores the raw code with no range check in this wrapper. Any check is left to the
            // settings object, whose SshException is wrapped below.
            this.sshClient.getFirewall().setType(type);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setFirewallTypeName(String str) {
        try {
            // Null is tested first so that equalsIgnoreCase is never invoked on a null reference.
            // Null is reported through the same WrappedException path as an unknown name.
            if (str == null) {
                throw new SshException("The Enum string value can't be null.");
            } else if (str.equalsIgnoreCase("NONE")) {
                // Matching ignores case, so "socks5", "Socks5" and "SOCKS5" all reach
                // setFirewallType(3). The numbers used here mirror the table in
                // getFirewallTypeName.
                setFirewallType(0);
            } else if (str.equalsIgnoreCase("TUNNEL")) {
                setFirewallType(1);
            } else if (str.equalsIgnoreCase("SOCKS4")) {
                setFirewallType(2);
            } else if (str.equalsIgnoreCase("SOCKS5")) {
                setFirewallType(3);
            } else {
                // Names outside the four known values, such as "HTTP", end here and are wrapped by
                // the catch below.
                throw new SshException("The Enum string value '" + str + "' is invalid.");
            }
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getFirewallHost() {
        // The host, password, port and user accessors that follow share one shape. Each reads
        // through getFirewall on every call, and each setter modifies the current settings object
        // in place, wrapping any SshException.
        return this.sshClient.getFirewall().getHost();
    }

    @Override // LanneTro.SshClientApi
    public void setFirewallHost(String str) {
        try {
            this.sshClient.getFirewall().setHost(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getFirewallPassword() {
        // Returns the stored firewall password as a plain String.
        return this.sshClient.getFirewall().getPassword();
    }

    @Override // LanneTro.SshClientApi
    public void setFirewallPassword(String str) {
        try {
            this.sshClient.getFirewall().setPassword(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public int getFirewallPort() {
        // The port is kept as an int. This wrapper does no range checking before the value reaches
        // the settings object.
        return this.sshClient.getFirewall().getPort();
    }

    @Override // LanneTro.SshClientApi
    public void setFirewallPort(int i) {
        try {
            this.sshClient.getFirewall().setPort(i);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getFirewallUser() {
        return this.sshClient.getFirewall().getUser();
    }

    @Override // LanneTro.SshClientApi
    public void setFirewallUser(String str) {
        try {
            this.sshClient.getFirewall().setUser(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getLocalHost() {
        // Local host and port are settings on the inner client itself, separate from the firewall
        // object. The constructor initialises the local port to 0.
        return this.sshClient.getLocalHost();
    }

    @Override // LanneTro.SshClientApi
    public void setLocalHost(String str) {
        try {
            this.sshClient.setLocalHost(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public int getLocalPort() {
        return this.sshClient.getLocalPort();
    }

    @Override // LanneTro.SshClientApi
    public void setLocalPort(int i) {
        try {
            // Any value is passed through unchanged. A rejection by the inner client comes back
            // wrapped.
            this.sshClient.setLocalPort(i);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public Object[] getSettingKeys() {
        // Builds an array from the key set of the inner client's settings map at the moment of the
        // call. Keys added later do not appear in an array already returned.
        return this.sshClient.getSettings().keySet().toArray();
    }

    @Override // LanneTro.SshClientApi
    public String getSettingValue(Object key) {
        // Looks the key up in the same settings map and casts the entry to NamedSetting. Keys are
        // expected to come from getSettingKeys, because a key absent from the map makes get return
        // null.
        return ((NamedSetting) this.sshClient.getSettings().get(key)).getValue();
    }

    @Override // LanneTro.SshClientApi
    public boolean isSettingEnabled(Object key) {
        // A setting counts as enabled when its NamedSetting does not report isNull, so this method
        // is the negation of that flag.
        return !((NamedSetting) this.sshClient.getSettings().get(key)).isNull();
    }

    @Override // LanneTro.SshClientApi
    public String getSettingName(Object key) {
        return ((NamedSetting) this.sshClient.getSettings().get(key)).getName();
    }

    @Override // LanneTro.SshClientApi
    public String getSettingDescription(Object key) {
        // Despite its name, this method returns the setting's type string from getType, not a
        // separate description field.
        return ((NamedSetting) this.sshClient.getSettings().get(key)).getType();
    }

    @Override // LanneTro.SshClientApi
    public String getRemoteHost() {
        // Remote host and port can only be read here. This wrapper provides no setters for them,
        // so they reflect whatever the inner client has recorded.
        return this.sshClient.getRemoteHost();
    }

    @Override // LanneTro.SshClientApi
    public int getRemotePort() {
        return this.sshClient.getRemotePort();
    }

    @Override // LanneTro.SshClientApi
    public int getMaxChannels() {
        // The channel limit is read from, and written to, the inner client unchanged.
        return this.sshClient.getMaxChannels();
    }

    @Override // LanneTro.SshClientApi
    public void setMaxChannels(int i) {
        try {
            this.sshClient.setMaxChannels(i);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getServerIdentity() {
        // Read-only value taken from the inner client, with no conversion in this wrapper.
        return this.sshClient.getServerIdentity();
    }

    @Override // LanneTro.SshClientApi
    public void clearServerCert() {
        try {
            // Removes the server certificate object entirely, whereas resetServerCert installs a
            // fresh CertificateInfo. The server certificate getters below read through
            // getServerCert, so they see whichever of these was applied last.
            this.sshClient.setServerCert((CertificateInfo) null);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void resetServerCert() {
        try {
            // Discards all fields of the previous server certificate by replacing it with a
            // default CertificateInfo.
            this.sshClient.setServerCert(new CertificateInfo());
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setServerCert(boolean hasPrivateKey) {
        try {
            // This and the following overloads each build a new CertificateInfo from their
            // arguments and install it as a whole, rather than editing the current certificate.
            this.sshClient.setServerCert(new CertificateInfo(hasPrivateKey));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setServerCert(String encoded) {
        try {
            // Strings are passed as given, since a String cannot be altered after the call.
            // Byte-array overloads, by contrast, clone their input.
            this.sshClient.setServerCert(new CertificateInfo(encoded));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setServerCert(String encoded, boolean hasPrivateKey) {
        try {
            this.sshClient.setServerCert(new CertificateInfo(encoded, hasPrivateKey));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setServerCert(byte[] encoded) {
        try {
            // The array is cloned before use, so later edits to the caller's buffer cannot change
            // the installed certificate. A null array is passed through as null.
            this.sshClient.setServerCert(new CertificateInfo(encoded != null ? encoded.clone() : null));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setServerCert(byte[] encoded, boolean hasPrivateKey) {
        try {
            this.sshClient.setServerCert(new CertificateInfo(encoded != null ? encoded.clone() : null, hasPrivateKey));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setServerCert(int storeType, String store, String storePassword, String subject) {
        try {
            // storeType uses the codes translated by getServerCertStoreTypeName. For example, 2
            // means "PFXFILE" and 4 means "JKSFILE". The store location and subject are given as
            // strings.
            this.sshClient.setServerCert(new CertificateInfo(storeType, store, storePassword, subject));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setServerCert(int storeType, String store, String storePassword, String subject, boolean hasPrivateKey) {
        try {
            this.sshClient.setServerCert(new CertificateInfo(storeType, store, storePassword, subject, hasPrivateKey));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setServerCert(int storeType, String store, String storePassword, byte[] encoded) {
        try {
            // Only the encoded bytes are cloned here, because store, password and subject are
            // immutable strings.
            this.sshClient.setServerCert(new CertificateInfo(storeType, store, storePassword, encoded != null ? encoded.clone() : null));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setServerCert(int storeType, String store, String storePassword, byte[] encoded, boolean hasPrivateKey) {
        try {
            this.sshClient.setServerCert(new CertificateInfo(storeType, store, storePassword, encoded != null ? encoded.clone() : null, hasPrivateKey));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setServerCert(int storeType, byte[] store, String storePassword, String subject) {
        try {
            // Here the store itself is a byte array, so it is cloned with the same null-preserving
            // rule as encoded data.
            this.sshClient.setServerCert(new CertificateInfo(storeType, store != null ? store.clone() : null, storePassword, subject));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setServerCert(int storeType, byte[] store, String storePassword, String subject, boolean hasPrivateKey) {
        try {
            this.sshClient.setServerCert(new CertificateInfo(storeType, store != null ? store.clone() : null, storePassword, subject, hasPrivateKey));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setServerCert(int storeType, byte[] store, String storePassword, byte[] encoded) {
        try {
            // Both arrays are cloned independently. Either one may be null without affecting the
            // other.
            this.sshClient.setServerCert(new CertificateInfo(storeType, store != null ? store.clone() : null, storePassword, encoded != null ? encoded.clone() : null));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setServerCert(int storeType, byte[] store, String storePassword, byte[] encoded, boolean hasPrivateKey) {
        try {
            this.sshClient.setServerCert(new CertificateInfo(storeType, store != null ? store.clone() : null, storePassword, encoded != null ? encoded.clone() : null, hasPrivateKey));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getServerCertEncoded() {
        // Returns the certificate's encoded form as a String. getServerCertEncodedBytes gives the
        // byte form of the same certificate.
        return this.sshClient.getServerCert().getEncoded();
    }

    @Override // LanneTro.SshClientApi
    public byte[] getServerCertEncodedBytes() {
        // This method makes no copy of the returned array, unlike the setters, which clone what
        // they receive.
        return this.sshClient.getServerCert().getEncodedBytes();
    }

    @Override // LanneTro.SshClientApi
    public void setServerCertEncoded(byte[] data) {
        try {
            // Unlike setServerCert, this edits the encoded data of the currently installed
            // certificate object instead of replacing that object.
            this.sshClient.getServerCert().setEncoded(data != null ? data.clone() : null);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setServerCertEncoded(byte[] data, int offset, int length) {
        try {
            // Only a slice is stored. The array, offset and length are handed to
            // ByteUtil.copyRange, and its result becomes the new encoded data.
            this.sshClient.getServerCert().setEncoded(ByteUtil.copyRange(data, offset, length));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setServerCertEncoded(String str) {
        try {
            // getBytes uses the platform default charset. A null string fails inside getBytes
            // before the try can wrap anything, because that failure is not an SshException.
            this.sshClient.getServerCert().setEncoded(str.getBytes());
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getServerCertEffectiveDate() {
        // The date, key-usage and fingerprint values below are read from the installed server
        // certificate as strings. This wrapper adds no parsing.
        return this.sshClient.getServerCert().getEffectiveDate();
    }

    @Override // LanneTro.SshClientApi
    public String getServerCertExtendedKeyUsage() {
        return this.sshClient.getServerCert().getExtendedKeyUsage();
    }

    @Override // LanneTro.SshClientApi
    public void setServerCertExtendedKeyUsage(String str) {
        try {
            // Changes only the extended key usage of the current certificate object. Other fields
            // are kept.
            this.sshClient.getServerCert().setExtendedKeyUsage(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getServerCertFingerprint() {
        return this.sshClient.getServerCert().getFingerprint();
    }

    @Override // LanneTro.SshClientApi
    public String getServerCertFingerprintSha1() {
        // getServerCertFingerprint and getServerCertFingerprintSha1 read two separate values from
        // the same certificate.
        return this.sshClient.getServerCert().getFingerprintSha1();
    }

    @Override // LanneTro.SshClientApi
    public String getServerCertIssuer() {
        return this.sshClient.getServerCert().getIssuer();
    }

    @Override // LanneTro.SshClientApi
    public void setServerCertIssuer(String str) {
        try {
            // Overwrites the issuer on the installed certificate. Failures come back wrapped.
            this.sshClient.getServerCert().setIssuer(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getServerCertPrivateKey() {
        // Returns the private key as a String. isServerCertPrivateKeyAvailable reports whether
        // such a key is present.
        return this.sshClient.getServerCert().getPrivateKey();
    }

    @Override // LanneTro.SshClientApi
    public boolean isServerCertPrivateKeyAvailable() {
        return this.sshClient.getServerCert().isPrivateKeyAvailable();
    }

    @Override // LanneTro.SshClientApi
    public String getServerCertPrivateKeyContainer() {
        return this.sshClient.getServerCert().getPrivateKeyContainer();
    }

    @Override // LanneTro.SshClientApi
    public String getServerCertPublicKey() {
        // The public key, its algorithm and its length are read independently from the same
        // certificate object.
        return this.sshClient.getServerCert().getPublicKey();
    }

    @Override // LanneTro.SshClientApi
    public String getServerCertPublicKeyAlgorithm() {
        return this.sshClient.getServerCert().getPublicKeyAlgorithm();
    }

    @Override // LanneTro.SshClientApi
    public void setServerCertPublicKeyAlgorithm(String str) {
        try {
            // Only the algorithm field of the installed certificate changes.
            this.sshClient.getServerCert().setPublicKeyAlgorithm(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public int getServerCertPublicKeyLength() {
        // Returned as an int, so callers comparing key sizes can do so without parsing a string.
        return this.sshClient.getServerCert().getPublicKeyLength();
    }

    @Override // LanneTro.SshClientApi
    public String getServerCertSerialNumber() {
        return this.sshClient.getServerCert().getSerialNumber();
    }

    @Override // LanneTro.SshClientApi
    public String getServerCertSignatureAlgorithm() {
        return this.sshClient.getServerCert().getSignatureAlgorithm();
    }

    @Override // LanneTro.SshClientApi
    public byte[] getServerCertStore() {
        // Returns the store bytes with no copy made in this method.
        return this.sshClient.getServerCert().getStore();
    }

    @Override // LanneTro.SshClientApi
    public void setServerCertStore(byte[] data) {
        try {
            // The input is cloned before storing, as with the encoded setters, so the caller keeps
            // ownership of its array.
            this.sshClient.getServerCert().setStore(data != null ? data.clone() : null);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setServerCertStore(byte[] data, int offset, int length) {
        try {
            // The stored value is whatever ByteUtil.copyRange returns for the given array, offset
            // and length.
            this.sshClient.getServerCert().setStore(ByteUtil.copyRange(data, offset, length));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setServerCertStore(String str) {
        try {
            // The string is converted with the platform default charset before being stored as
            // bytes.
            this.sshClient.getServerCert().setStore(str.getBytes());
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getServerCertStorePassword() {
        return this.sshClient.getServerCert().getStorePassword();
    }

    @Override // LanneTro.SshClientApi
    public void setServerCertStorePassword(String str) {
        try {
            // Sets the password used to open the store on the current certificate object.
            this.sshClient.getServerCert().setStorePassword(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public int getServerCertStoreType() {
        // Returns the raw store type code. getServerCertStoreTypeName translates it.
        return this.sshClient.getServerCert().getStoreType();
    }

    @Override // LanneTro.SshClientApi
    public String getServerCertStoreTypeName() {
        try {
            // Maps the code through eighteen fixed names numbered 0 to 17. For example, 14 returns
            // "PPKFILE" and 17 returns "XMLBLOB". The order matches setServerCertStoreTypeName, so
            // a name read here can be passed back to that setter.
            int storeType = getServerCertStoreType();
            switch (storeType) {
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
                default:
                    // Codes below 0 or above 17 are reported through a WrappedException whose
                    // message includes the bad number.
                    throw new SshException("The Enum value '" + storeType + "' is invalid.");
            }
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    public void setServerCertStoreType(int i) {
        try {
            // Called by setServerCertStoreTypeName once a name has been matched. It can also be
            // called directly with a raw code, with no range check in this wrapper.
            this.sshClient.getServerCert().setStoreType(i);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setServerCertStoreTypeName(String str) {
        try {
            // Null is rejected before any comparison, keeping equalsIgnoreCase off a null
            // reference.
            if (str == null) {
                throw new SshException("The Enum string value can't be null.");
            } else if (str.equalsIgnoreCase("USER")) {
                // The chain tests names in code order, and the comparison ignores case.
                // "pemkey_blob", for example, reaches setServerCertStoreType(7).
                setServerCertStoreType(0);
            } else if (str.equalsIgnoreCase("MACHINE")) {
                setServerCertStoreType(1);
            } else if (str.equalsIgnoreCase("PFXFILE")) {
                setServerCertStoreType(2);
            } else if (str.equalsIgnoreCase("PFXBLOB")) {
                setServerCertStoreType(3);
            } else if (str.equalsIgnoreCase("JKSFILE")) {
                setServerCertStoreType(4);
            } else if (str.equalsIgnoreCase("JKSBLOB")) {
                setServerCertStoreType(5);
            } else if (str.equalsIgnoreCase("PEMKEY_FILE")) {
                setServerCertStoreType(6);
            } else if (str.equalsIgnoreCase("PEMKEY_BLOB")) {
                setServerCertStoreType(7);
            } else if (str.equalsIgnoreCase("PUBLIC_KEY_FILE")) {
                setServerCertStoreType(8);
            } else if (str.equalsIgnoreCase("PUBLIC_KEY_BLOB")) {
                setServerCertStoreType(9);
            } else if (str.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB")) {
                setServerCertStoreType(10);
            } else if (str.equalsIgnoreCase("P7BFILE")) {
                setServerCertStoreType(11);
            } else if (str.equalsIgnoreCase("P7BBLOB")) {
                setServerCertStoreType(12);
            } else if (str.equalsIgnoreCase("SSHPUBLIC_KEY_FILE")) {
                setServerCertStoreType(13);
            } else if (str.equalsIgnoreCase("PPKFILE")) {
                setServerCertStoreType(14);
            } else if (str.equalsIgnoreCase("PPKBLOB")) {
                setServerCertStoreType(15);
            } else if (str.equalsIgnoreCase("XMLFILE")) {
                setServerCertStoreType(16);
            } else if (str.equalsIgnoreCase("XMLBLOB")) {
                setServerCertStoreType(17);
            } else {
                // An unmatched name, such as "PEM", lands here and is wrapped by the catch below.
                throw new SshException("The Enum string value '" + str + "' is invalid.");
            }
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getServerCertSubjectAltNames() {
        // Subject alternative names are read and written as a single string on the installed
        // certificate.
        return this.sshClient.getServerCert().getSubjectAltNames();
    }

    @Override // LanneTro.SshClientApi
    public void setServerCertSubjectAltNames(String str) {
        try {
            this.sshClient.getServerCert().setSubjectAltNames(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getServerCertThumbprintMd5() {
        // The three thumbprints below are separate getters on the same certificate and differ only
        // in which value they return.
        return this.sshClient.getServerCert().getThumbprintMd5();
    }

    @Override // LanneTro.SshClientApi
    public String getServerCertThumbprintSha1() {
        return this.sshClient.getServerCert().getThumbprintSha1();
    }

    @Override // LanneTro.SshClientApi
    public String getServerCertThumbprintSha256() {
        return this.sshClient.getServerCert().getThumbprintSha256();
    }

    @Override // LanneTro.SshClientApi
    public String getServerCertUsage() {
        // getServerCertUsage returns a string form, while getServerCertUsageFlags returns the int
        // form.
        return this.sshClient.getServerCert().getUsage();
    }

    @Override // LanneTro.SshClientApi
    public String getServerCertSubject() {
        return this.sshClient.getServerCert().getSubject();
    }

    @Override // LanneTro.SshClientApi
    public void setServerCertSubject(String str) {
        try {
            // Replaces the subject on the current certificate object only.
            this.sshClient.getServerCert().setSubject(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public int getServerCertUsageFlags() {
        return this.sshClient.getServerCert().getUsageFlags();
    }

    @Override // LanneTro.SshClientApi
    public void setServerCertUsageFlags(int i) {
        try {
            // The flags integer is stored unchanged. This wrapper does not validate individual
            // bits.
            this.sshClient.getServerCert().setUsageFlags(i);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getServerCertVersion() {
        // Read-only version string, with no setter in this wrapper.
        return this.sshClient.getServerCert().getVersion();
    }

    @Override // LanneTro.SshClientApi
    public int getAuthMode() {
        // Returns the raw mode code. The constructor sets 2, which is password mode.
        return this.sshClient.getAuthMode();
    }

    @Override // LanneTro.SshClientApi
    public String getAuthModeName() {
        try {
            // Translates with the same numbering as the AUTH_MODE constants. For example, 4
            // returns "KEYBOARD_INTERACTIVE".
            int authMode = getAuthMode();
            switch (authMode) {
                case 0:
                    return "NONE";
                case 1:
                    return "MULTI_FACTOR";
                case 2:
                    return "PASSWORD";
                case 3:
                    return "PUBLIC_KEY";
                case 4:
                    return "KEYBOARD_INTERACTIVE";
                case 5:
                    // The name returned for code 5 is "GSSAPIWITH_MIC", spelled differently from
                    // the constant AUTH_MODE_GSSAPI_WITH_MIC. setAuthModeName accepts only this
                    // returned spelling.
                    return "GSSAPIWITH_MIC";
                default:
                    throw new SshException("The Enum value '" + authMode + "' is invalid.");
            }
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    public void setAuthMode(int i) {
        try {
            // Used by setAuthModeName after a name matches. It also accepts a raw code directly,
            // with no range check in this wrapper.
            this.sshClient.setAuthMode(i);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setAuthModeName(String str) {
        try {
            // Null is rejected before any comparison. Unknown names then fall through to the final
            // else branch.
            if (str == null) {
                throw new SshException("The Enum string value can't be null.");
            } else if (str.equalsIgnoreCase("NONE")) {
                setAuthMode(0);
            } else if (str.equalsIgnoreCase("MULTI_FACTOR")) {
                setAuthMode(1);
            } else if (str.equalsIgnoreCase("PASSWORD")) {
                setAuthMode(2);
            } else if (str.equalsIgnoreCase("PUBLIC_KEY")) {
                setAuthMode(3);
            } else if (str.equalsIgnoreCase("KEYBOARD_INTERACTIVE")) {
                setAuthMode(4);
            } else if (str.equalsIgnoreCase("GSSAPIWITH_MIC")) {
                // Only the exact spelling "GSSAPIWITH_MIC", in any letter case, selects mode 5.
                setAuthMode(5);
            } else {
                throw new SshException("The Enum string value '" + str + "' is invalid.");
            }
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void clearClientCert() {
        try {
            // The client certificate methods mirror the server certificate ones. Clearing installs
            // null, while resetClientCert installs a fresh CertificateInfo.
            this.sshClient.setClientCert((CertificateInfo) null);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void resetClientCert() {
        try {
            this.sshClient.setClientCert(new CertificateInfo());
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setClientCert(boolean hasPrivateKey) {
        try {
            // Every client setClientCert overload builds a whole new CertificateInfo and replaces
            // the current one, just as the server overloads do.
            this.sshClient.setClientCert(new CertificateInfo(hasPrivateKey));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setClientCert(String encoded) {
        try {
            this.sshClient.setClientCert(new CertificateInfo(encoded));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setClientCert(String encoded, boolean hasPrivateKey) {
        try {
            this.sshClient.setClientCert(new CertificateInfo(encoded, hasPrivateKey));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setClientCert(byte[] encoded) {
        try {
            // The encoded bytes are cloned, so the caller may reuse its buffer after this call.
            // Null is passed through unchanged.
            this.sshClient.setClientCert(new CertificateInfo(encoded != null ? encoded.clone() : null));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setClientCert(byte[] encoded, boolean hasPrivateKey) {
        try {
            this.sshClient.setClientCert(new CertificateInfo(encoded != null ? encoded.clone() : null, hasPrivateKey));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setClientCert(int storeType, String store, String storePassword, String subject) {
        try {
            // storeType follows the table in getClientCertStoreTypeName. For example, 3 means
            // "PFXBLOB".
            this.sshClient.setClientCert(new CertificateInfo(storeType, store, storePassword, subject));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setClientCert(int storeType, String store, String storePassword, String subject, boolean hasPrivateKey) {
        try {
            this.sshClient.setClientCert(new CertificateInfo(storeType, store, storePassword, subject, hasPrivateKey));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setClientCert(int storeType, String store, String storePassword, byte[] encoded) {
        try {
            this.sshClient.setClientCert(new CertificateInfo(storeType, store, storePassword, encoded != null ? encoded.clone() : null));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setClientCert(int storeType, String store, String storePassword, byte[] encoded, boolean hasPrivateKey) {
        try {
            this.sshClient.setClientCert(new CertificateInfo(storeType, store, storePassword, encoded != null ? encoded.clone() : null, hasPrivateKey));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setClientCert(int storeType, byte[] store, String storePassword, String subject) {
        try {
            // The store bytes are cloned with the same null-preserving rule used for encoded data.
            this.sshClient.setClientCert(new CertificateInfo(storeType, store != null ? store.clone() : null, storePassword, subject));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setClientCert(int storeType, byte[] store, String storePassword, String subject, boolean hasPrivateKey) {
        try {
            this.sshClient.setClientCert(new CertificateInfo(storeType, store != null ? store.clone() : null, storePassword, subject, hasPrivateKey));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setClientCert(int storeType, byte[] store, String storePassword, byte[] encoded) {
        try {
            // Both byte arrays are copied separately before the certificate is built.
            this.sshClient.setClientCert(new CertificateInfo(storeType, store != null ? store.clone() : null, storePassword, encoded != null ? encoded.clone() : null));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setClientCert(int storeType, byte[] store, String storePassword, byte[] encoded, boolean hasPrivateKey) {
        try {
            this.sshClient.setClientCert(new CertificateInfo(storeType, store != null ? store.clone() : null, storePassword, encoded != null ? encoded.clone() : null, hasPrivateKey));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getClientCertEncoded() {
        return this.sshClient.getClientCert().getEncoded();
    }

    @Override // LanneTro.SshClientApi
    public byte[] getClientCertEncodedBytes() {
        // Returns the bytes without copying them in this method.
        return this.sshClient.getClientCert().getEncodedBytes();
    }

    @Override // LanneTro.SshClientApi
    public void setClientCertEncoded(byte[] data) {
        try {
            // Edits the encoded data of the installed client certificate in place, instead of
            // replacing the object as setClientCert does.
            this.sshClient.getClientCert().setEncoded(data != null ? data.clone() : null);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setClientCertEncoded(byte[] data, int offset, int length) {
        try {
            // Stores whatever ByteUtil.copyRange produces for the given range of the array.
            this.sshClient.getClientCert().setEncoded(ByteUtil.copyRange(data, offset, length));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setClientCertEncoded(String str) {
        try {
            // Converts the string with the platform default charset. A null string fails before
            // any SshException handling applies.
            this.sshClient.getClientCert().setEncoded(str.getBytes());
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getClientCertEffectiveDate() {
        return this.sshClient.getClientCert().getEffectiveDate();
    }

    @Override // LanneTro.SshClientApi
    public String getClientCertExtendedKeyUsage() {
        return this.sshClient.getClientCert().getExtendedKeyUsage();
    }

    @Override // LanneTro.SshClientApi
    public void setClientCertExtendedKeyUsage(String str) {
        try {
            this.sshClient.getClientCert().setExtendedKeyUsage(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getClientCertFingerprint() {
        return this.sshClient.getClientCert().getFingerprint();
    }

    @Override // LanneTro.SshClientApi
    public String getClientCertFingerprintSha1() {
        return this.sshClient.getClientCert().getFingerprintSha1();
    }

    @Override // LanneTro.SshClientApi
    public String getClientCertIssuer() {
        return this.sshClient.getClientCert().getIssuer();
    }

    @Override // LanneTro.SshClientApi
    public void setClientCertIssuer(String str) {
        try {
            this.sshClient.getClientCert().setIssuer(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getClientCertPrivateKey() {
        // Returns the client private key as a String. isClientCertPrivateKeyAvailable reports
        // whether one is present.
        return this.sshClient.getClientCert().getPrivateKey();
    }

    @Override // LanneTro.SshClientApi
    public boolean isClientCertPrivateKeyAvailable() {
        return this.sshClient.getClientCert().isPrivateKeyAvailable();
    }

    @Override // LanneTro.SshClientApi
    public String getClientCertPrivateKeyContainer() {
        return this.sshClient.getClientCert().getPrivateKeyContainer();
    }

    @Override // LanneTro.SshClientApi
    public String getClientCertPublicKey() {
        return this.sshClient.getClientCert().getPublicKey();
    }

    @Override // LanneTro.SshClientApi
    public String getClientCertPublicKeyAlgorithm() {
        return this.sshClient.getClientCert().getPublicKeyAlgorithm();
    }

    @Override // LanneTro.SshClientApi
    public void setClientCertPublicKeyAlgorithm(String str) {
        try {
            this.sshClient.getClientCert().setPublicKeyAlgorithm(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public int getClientCertPublicKeyLength() {
        return this.sshClient.getClientCert().getPublicKeyLength();
    }

    @Override // LanneTro.SshClientApi
    public String getClientCertSerialNumber() {
        return this.sshClient.getClientCert().getSerialNumber();
    }

    @Override // LanneTro.SshClientApi
    public String getClientCertSignatureAlgorithm() {
        return this.sshClient.getClientCert().getSignatureAlgorithm();
    }

    @Override // LanneTro.SshClientApi
    public byte[] getClientCertStore() {
        // Returns the client store bytes with no copy made here.
        return this.sshClient.getClientCert().getStore();
    }

    @Override // LanneTro.SshClientApi
    public void setClientCertStore(byte[] data) {
        try {
            // The input array is cloned before storing.
            this.sshClient.getClientCert().setStore(data != null ? data.clone() : null);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setClientCertStore(byte[] data, int offset, int length) {
        try {
            this.sshClient.getClientCert().setStore(ByteUtil.copyRange(data, offset, length));
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setClientCertStore(String str) {
        try {
            // Stores the default-charset bytes of the string.
            this.sshClient.getClientCert().setStore(str.getBytes());
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getClientCertStorePassword() {
        return this.sshClient.getClientCert().getStorePassword();
    }

    @Override // LanneTro.SshClientApi
    public void setClientCertStorePassword(String str) {
        try {
            this.sshClient.getClientCert().setStorePassword(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public int getClientCertStoreType() {
        return this.sshClient.getClientCert().getStoreType();
    }

    @Override // LanneTro.SshClientApi
    public String getClientCertStoreTypeName() {
        try {
            // Uses the same eighteen-entry table as the server variant. For example, 5 returns
            // "JKSBLOB".
            int storeType = getClientCertStoreType();
            switch (storeType) {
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
                default:
                    // An out-of-range code surfaces as a WrappedException naming the value.
                    throw new SshException("The Enum value '" + storeType + "' is invalid.");
            }
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    public void setClientCertStoreType(int i) {
        try {
            // Called by setClientCertStoreTypeName after a match. A direct call passes any code
            // through unchecked.
            this.sshClient.getClientCert().setStoreType(i);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void setClientCertStoreTypeName(String str) {
        try {
            // Null is rejected before the chain of equalsIgnoreCase tests runs.
            if (str == null) {
                throw new SshException("The Enum string value can't be null.");
            } else if (str.equalsIgnoreCase("USER")) {
                // Names map to codes 0 to 17 in the same order as the getter, so "USER" becomes 0
                // and "XMLBLOB" becomes 17.
                setClientCertStoreType(0);
            } else if (str.equalsIgnoreCase("MACHINE")) {
                setClientCertStoreType(1);
            } else if (str.equalsIgnoreCase("PFXFILE")) {
                setClientCertStoreType(2);
            } else if (str.equalsIgnoreCase("PFXBLOB")) {
                setClientCertStoreType(3);
            } else if (str.equalsIgnoreCase("JKSFILE")) {
                setClientCertStoreType(4);
            } else if (str.equalsIgnoreCase("JKSBLOB")) {
                setClientCertStoreType(5);
            } else if (str.equalsIgnoreCase("PEMKEY_FILE")) {
                setClientCertStoreType(6);
            } else if (str.equalsIgnoreCase("PEMKEY_BLOB")) {
                setClientCertStoreType(7);
            } else if (str.equalsIgnoreCase("PUBLIC_KEY_FILE")) {
                setClientCertStoreType(8);
            } else if (str.equalsIgnoreCase("PUBLIC_KEY_BLOB")) {
                setClientCertStoreType(9);
            } else if (str.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB")) {
                setClientCertStoreType(10);
            } else if (str.equalsIgnoreCase("P7BFILE")) {
                setClientCertStoreType(11);
            } else if (str.equalsIgnoreCase("P7BBLOB")) {
                setClientCertStoreType(12);
            } else if (str.equalsIgnoreCase("SSHPUBLIC_KEY_FILE")) {
                setClientCertStoreType(13);
            } else if (str.equalsIgnoreCase("PPKFILE")) {
                setClientCertStoreType(14);
            } else if (str.equalsIgnoreCase("PPKBLOB")) {
                setClientCertStoreType(15);
            } else if (str.equalsIgnoreCase("XMLFILE")) {
                setClientCertStoreType(16);
            } else if (str.equalsIgnoreCase("XMLBLOB")) {
                setClientCertStoreType(17);
            } else {
                // Any name outside the table is reported here and wrapped below.
                throw new SshException("The Enum string value '" + str + "' is invalid.");
            }
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getClientCertSubjectAltNames() {
        return this.sshClient.getClientCert().getSubjectAltNames();
    }

    @Override // LanneTro.SshClientApi
    public void setClientCertSubjectAltNames(String str) {
        try {
            this.sshClient.getClientCert().setSubjectAltNames(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getClientCertThumbprintMd5() {
        return this.sshClient.getClientCert().getThumbprintMd5();
    }

    @Override // LanneTro.SshClientApi
    public String getClientCertThumbprintSha1() {
        return this.sshClient.getClientCert().getThumbprintSha1();
    }

    @Override // LanneTro.SshClientApi
    public String getClientCertThumbprintSha256() {
        return this.sshClient.getClientCert().getThumbprintSha256();
    }

    @Override // LanneTro.SshClientApi
    public String getClientCertUsage() {
        return this.sshClient.getClientCert().getUsage();
    }

    @Override // LanneTro.SshClientApi
    public String getClientCertSubject() {
        return this.sshClient.getClientCert().getSubject();
    }

    @Override // LanneTro.SshClientApi
    public void setClientCertSubject(String str) {
        try {
            this.sshClient.getClientCert().setSubject(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public int getClientCertUsageFlags() {
        return this.sshClient.getClientCert().getUsageFlags();
    }

    @Override // LanneTro.SshClientApi
    public void setClientCertUsageFlags(int i) {
        try {
            // The flags are passed through as an int, with no bit checks in this wrapper.
            this.sshClient.getClientCert().setUsageFlags(i);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getClientCertVersion() {
        return this.sshClient.getClientCert().getVersion();
    }

    @Override // LanneTro.SshClientApi
    public String getSshCompressionAlgorithms() {
        // The algorithm getters return the whole comma-separated list as one string, and the
        // setters replace it whole. The constructor seeds each list.
        return this.sshClient.getSshCompressionAlgorithms();
    }

    @Override // LanneTro.SshClientApi
    public void setSshCompressionAlgorithms(String str) {
        try {
            this.sshClient.setSshCompressionAlgorithms(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getSshEncryptionAlgorithms() {
        return this.sshClient.getSshEncryptionAlgorithms();
    }

    @Override // LanneTro.SshClientApi
    public void setSshEncryptionAlgorithms(String str) {
        try {
            this.sshClient.setSshEncryptionAlgorithms(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getSshHost() {
        return this.sshClient.getSshHost();
    }

    @Override // LanneTro.SshClientApi
    public void setSshHost(String str) {
        try {
            // Sets the target host that the inner client connects to. It starts empty after
            // construction.
            this.sshClient.setSshHost(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getSshKeyExchangeAlgorithms() {
        return this.sshClient.getSshKeyExchangeAlgorithms();
    }

    @Override // LanneTro.SshClientApi
    public void setSshKeyExchangeAlgorithms(String str) {
        try {
            this.sshClient.setSshKeyExchangeAlgorithms(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getSshMacAlgorithms() {
        return this.sshClient.getSshMacAlgorithms();
    }

    @Override // LanneTro.SshClientApi
    public void setSshMacAlgorithms(String str) {
        try {
            this.sshClient.setSshMacAlgorithms(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getSshPassword() {
        // Returns the stored password string as held by the inner client.
        return this.sshClient.getSshPassword();
    }

    @Override // LanneTro.SshClientApi
    public void setSshPassword(String str) {
        try {
            this.sshClient.setSshPassword(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public int getSshPort() {
        // The port defaults to 22 after construction.
        return this.sshClient.getSshPort();
    }

    @Override // LanneTro.SshClientApi
    public void setSshPort(int i) {
        try {
            this.sshClient.setSshPort(i);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getSshPublicKeyAlgorithms() {
        return this.sshClient.getSshPublicKeyAlgorithms();
    }

    @Override // LanneTro.SshClientApi
    public void setSshPublicKeyAlgorithms(String str) {
        try {
            this.sshClient.setSshPublicKeyAlgorithms(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String getSshUser() {
        return this.sshClient.getSshUser();
    }

    @Override // LanneTro.SshClientApi
    public void setSshUser(String str) {
        try {
            this.sshClient.setSshUser(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public int getTimeout() {
        // The timeout defaults to 60. Its unit is defined by the inner client.
        return this.sshClient.getTimeout();
    }

    @Override // LanneTro.SshClientApi
    public void setTimeout(int i) {
        try {
            this.sshClient.setTimeout(i);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void initialize() {
        try {
            // Delegates initialisation to the inner client, with failures wrapped.
            this.sshClient.initialize();
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String config(String str) {
        try {
            // Passes a configuration string to the inner client and returns its reply. Failures
            // come back as WrappedException.
            return this.sshClient.config(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void connect() {
        try {
            // Opens the connection using the host, port, credentials and algorithm lists already
            // stored on the inner client.
            this.sshClient.connect();
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void sendCommand(String str) {
        try {
            // Sends the command without returning output. executeCommand below returns the inner
            // client's String result instead.
            this.sshClient.sendCommand(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public String executeCommand(String str) {
        try {
            // Returns whatever string the inner client produces for the command.
            return this.sshClient.executeCommand(str);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void disconnect() {
        try {
            // Closes the connection through the inner client. Failures are wrapped like other
            // actions.
            this.sshClient.disconnect();
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void processEvents() {
        try {
            // Lets the inner client handle pending events. Any callbacks it raises reach the
            // forwarding methods below.
            this.sshClient.processEvents();
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void interrupt() {
        try {
            // Delegates interruption of the current operation to the inner client.
            this.sshClient.interrupt();
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void logon(String host, int port) {
        try {
            // Host and port are given as arguments here rather than read from the sshHost and
            // sshPort settings in this wrapper.
            this.sshClient.logon(host, port);
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    @Override // LanneTro.SshClientApi
    public void shutdown() {
        try {
            // The null guard skips the call when no inner client exists, so shutdown does nothing
            // in that case instead of failing.
            if (this.sshClient != null) {
                this.sshClient.shutdown();
            }
        } catch (SshException e) {
            throw new WrappedException(e);
        }
    }

    public void onConnected(int code, String description) {
        // Each forwarding method checks the listener on every call, so events arriving while it is
        // null are silently dropped.
        if (this.listener != null) {
            this.listener.onConnected(code, description);
        }
    }

    public void onConnectionStatus(String event, int code, String description) {
        // Forwards the event name, code and description unchanged.
        if (this.listener != null) {
            this.listener.onConnectionStatus(event, code, description);
        }
    }

    public void onDisconnected(int code, String description) {
        // Forwards disconnection details with the same null-listener rule.
        if (this.listener != null) {
            this.listener.onDisconnected(code, description);
        }
    }

    public void onError(int code, String description) {
        // Errors are forwarded without being thrown, so reporting an error here does not interrupt
        // the caller.
        if (this.listener != null) {
            this.listener.onError(code, description);
        }
    }

    public void onLog(String logType, String message) {
        // Log entries go to the listener with their type and message unchanged.
        if (this.listener != null) {
            this.listener.onLog(logType, message);
        }
    }

    public void onKeyboardInteractive(String name, String instructions, String prompt, String[] responses, boolean echo) {
        if (this.listener != null) {
            // The responses array is passed by reference, so entries the listener writes into it
            // are visible to whoever called this method.
            this.listener.onKeyboardInteractive(name, instructions, prompt, responses, echo);
        }
    }

    public void onServerAuthentication(byte[] hostKey, String fingerprint, String keyAlgorithm, String certSubject, String certIssuer, String status, boolean[] accept) {
        if (this.listener != null) {
            // The accept array is shared with the caller by reference, so a listener that sets
            // accept[0] changes the value the caller reads afterwards. With no listener, the array
            // is left as the caller supplied it.
            this.listener.onServerAuthentication(hostKey, fingerprint, keyAlgorithm, certSubject, certIssuer, status, accept);
        }
    }

    public void onMessage(String text) {
        // Forwards free-text messages unchanged, or drops them when no listener is set.
        if (this.listener != null) {
            this.listener.onMessage(text);
        }
    }
}
