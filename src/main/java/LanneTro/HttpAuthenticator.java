package LanneTro;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the NTLM messages of an HTTP or proxy NTLM/Negotiate handshake: the negotiate message
 * when there is no challenge yet, and the authenticate message (NTLMv2, or NTLMv1 with or without
 * the LM response) for the server's challenge. Negotiate carries the same NTLM messages.
 */
class HttpAuthenticator {
  private static final byte[] signature = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };
  private static final int negotiateFlags = 0xA0088207;

  private boolean serverMode;
  private boolean useSystemSspi;
  private boolean extendedProtection;
  private boolean useNtlmV2 = false;
  private boolean noLmResponse = true;
  private boolean unicode = true;
  private String domain = "";
  private CertificateInfo3 serverCertificate = null;
  private String kerberosModuleOptions = "";
  private String kerberosRealm = "";
  private String kerberosKdc = "";
  private boolean autoSetKerberosProps = false;
  private StringBuffer log = new StringBuffer();
  private String workstation = "";
  private CertificateInfo3 credentials = new CertificateInfo3();
  private boolean credentialsSet = false;

  // Sign and seal: asked for in Negotiate mode, where the context also protects messages.
  private static final int signSealFlags = 0x30;
  private static final int extendedSessionSecurity = 0x80000;
  private boolean negotiate = false;
  private byte[] exportedSessionKey = null;
  private int negotiatedFlags = 0;

  /**
   * Windows SSPI is not reachable from Java, so the messages are always built here.
   */
  HttpAuthenticator(boolean serverMode, boolean useSystemSspi, boolean extendedProtection) {
    this.serverMode = serverMode;
    this.useSystemSspi = useSystemSspi;
    this.extendedProtection = extendedProtection;
  }

  /**
   * True when the base64 token is a raw NTLM message, as when Negotiate falls back to NTLM.
   */
  static boolean isComplete(String token) {
    return token != null && token.trim().startsWith("TlRMTVNTUA");
  }

  String getLog() {
    return log.toString();
  }

  void setUseNtlmV2(boolean value) { useNtlmV2 = value; }

  void setNoLmResponse(boolean value) { noLmResponse = value; }

  boolean isNoLmResponse() { return noLmResponse; }

  boolean isUnicode() { return unicode; }

  void setUsePlatformApi(boolean value) { useSystemSspi = value; }

  /**
   * The workstation name sent in the authenticate message; empty means this host's name.
   */
  String getWorkstation() { return workstation; }

  void setWorkstation(String value) { workstation = (value == null) ? "" : value; }

  /**
   * Credentials for the platform API; they are kept for it and count only while marked set.
   */
  CertificateInfo3 getCredentials() { return credentials; }

  void setCredentials(CertificateInfo3 value) { credentials = value; }

  void setCredentialsSet(boolean value) { credentialsSet = value; }

  void setNegotiate(boolean value) { negotiate = value; }

  /**
   * The domain used when createToken is given none and the user name carries none.
   */
  void setDomain(String value) { domain = (value == null) ? "" : value; }

  /**
   * Whether the negotiate message offers Unicode strings; the authenticate message follows the
   * server's choice.
   */
  void setUnicode(boolean value) { unicode = value; }

  /**
   * With extended protection the NTLMv2 response is bound to this TLS certificate.
   */
  void setServerCertificate(CertificateInfo3 value) { serverCertificate = value; }

  void setKerberosModuleOptions(String value) { kerberosModuleOptions = value; }

  void setKerberosRealm(String value) { kerberosRealm = value; }

  void setKerberosKdc(String value) { kerberosKdc = value; }

  void setAutoSetKerberosProps(boolean value) { autoSetKerberosProps = value; }

  byte[] createMessage(String scheme, String user, String domain, String password, String host, byte[] challenge, Object context) {
    return createToken(scheme, user, domain, password, host, challenge, context);
  }

  /**
   * A user given as "DOMAIN\\user" supplies the domain when none is given.
   */
  byte[] createToken(String scheme, String user, String domain, String password, String host, byte[] challenge, Object context) {
    if (user == null) user = "";
    if (domain == null) domain = "";
    int slash = user.indexOf('\\');
    if (slash >= 0) {
      if (domain.length() == 0) domain = user.substring(0, slash);
      user = user.substring(slash + 1);
    }
    if (domain.length() == 0) domain = this.domain;
    try {
      if (challenge == null || challenge.length == 0) {
        log.setLength(0);
        log.append(scheme).append(": sending negotiate message.\r\n");
        return negotiateMessage();
      }
      return authenticateMessage(user, domain, password == null ? "" : password, challenge);
    } catch (ComponentException e) {
      throw e;
    } catch (Exception e) {
      throw new ComponentException(0, "Cannot build the " + scheme + " message: " + ServiceException.describe(e));
    }
  }

  private byte[] negotiateMessage() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(signature, 0, 8);
    writeInt(out, 1);
    int flags = requestedFlags();
    writeInt(out, unicode ? flags : (flags & ~1));
    // Empty domain and workstation fields.
    writeField(out, 0, 0);
    writeField(out, 0, 0);
    return out.toByteArray();
  }

  private byte[] authenticateMessage(String user, String domain, String password, byte[] challenge) throws Exception {
    if (challenge.length < 32 || readInt(challenge, 8) != 2) {
      throw new ComponentException(0, "Invalid NTLM challenge message.");
    }
    int flags = readInt(challenge, 20);
    byte[] serverChallenge = Arrays.copyOfRange(challenge, 24, 32);
    byte[] targetInfo = new byte[0];
    if (challenge.length >= 48) {
      int len = readShort(challenge, 40);
      int offset = readInt(challenge, 44);
      if (len > 0 && offset + len <= challenge.length) targetInfo = Arrays.copyOfRange(challenge, offset, offset + len);
    }
    boolean unicode = (flags & 1) != 0;
    int targetLen = readShort(challenge, 12);
    int targetOffset = readInt(challenge, 16);
    if (targetLen > 0 && targetOffset + targetLen <= challenge.length) {
      byte[] target = Arrays.copyOfRange(challenge, targetOffset, targetOffset + targetLen);
      log.append("Target: ").append(new String(target, unicode ? "UTF-16LE" : "US-ASCII")).append("\r\n");
      if (domain.length() == 0) domain = new String(target, unicode ? "UTF-16LE" : "US-ASCII");
    }

    byte[] clientChallenge = new byte[8];
    new java.security.SecureRandom().nextBytes(clientChallenge);
    byte[] ntHash = new Md4Digest().digest(password.getBytes("UTF-16LE"));
    byte[] lmResponse;
    byte[] ntResponse;
    if (useNtlmV2) {
      log.append("Using NTLMv2.\r\n");
      byte[] v2Hash = hmacMd5(ntHash, (user.toUpperCase() + domain).getBytes("UTF-16LE"));
      byte[] blob = blob(clientChallenge, bindTargetInfo(targetInfo));
      byte[] proof = hmacMd5(v2Hash, concat(serverChallenge, blob));
      ntResponse = concat(proof, blob);
      lmResponse = concat(hmacMd5(v2Hash, concat(serverChallenge, clientChallenge)), clientChallenge);
      exportedSessionKey = hmacMd5(v2Hash, proof);
    } else if ((flags & 0x80000) != 0) {
      log.append("Using NTLMv1 with session security.\r\n");
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      byte[] sessionHash = Arrays.copyOfRange(md5.digest(concat(serverChallenge, clientChallenge)), 0, 8);
      ntResponse = desl(ntHash, sessionHash);
      lmResponse = concat(clientChallenge, new byte[16]);
      exportedSessionKey = hmacMd5(new Md4Digest().digest(ntHash), concat(serverChallenge, clientChallenge));
    } else {
      log.append("Using NTLMv1.\r\n");
      ntResponse = desl(ntHash, serverChallenge);
      lmResponse = noLmResponse ? ntResponse : desl(lmHash(password), serverChallenge);
      exportedSessionKey = new Md4Digest().digest(ntHash);
    }

    String charset = unicode ? "UTF-16LE" : "US-ASCII";
    String station = workstation.length() > 0 ? workstation : NetworkUtils.getLocalHostName();
    byte[] domainBytes = domain.toUpperCase().getBytes(charset);
    byte[] userBytes = user.getBytes(charset);
    byte[] stationBytes = station.toUpperCase().getBytes(charset);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(signature, 0, 8);
    writeInt(out, 3);
    int offset = 64;
    writeField(out, lmResponse.length, offset);
    offset += lmResponse.length;
    writeField(out, ntResponse.length, offset);
    offset += ntResponse.length;
    writeField(out, domainBytes.length, offset);
    offset += domainBytes.length;
    writeField(out, userBytes.length, offset);
    offset += userBytes.length;
    writeField(out, stationBytes.length, offset);
    offset += stationBytes.length;
    // No session key is exchanged.
    writeField(out, 0, offset);
    negotiatedFlags = flags & requestedFlags();
    writeInt(out, negotiatedFlags);
    out.write(lmResponse, 0, lmResponse.length);
    out.write(ntResponse, 0, ntResponse.length);
    out.write(domainBytes, 0, domainBytes.length);
    out.write(userBytes, 0, userBytes.length);
    out.write(stationBytes, 0, stationBytes.length);
    return out.toByteArray();
  }

  private int requestedFlags() {
    return negotiate ? (negotiateFlags | signSealFlags) : negotiateFlags;
  }

  /**
   * Unwraps a message the server sealed with this context (as the WS-Trust SPNEGO exchange
   * returns the proof key): a 16-byte signature (version, checksum, sequence number) followed
   * by the sealed data. The data is unsealed with the server-to-client sealing key and its
   * checksum checked against the server-to-client signing key and the sequence number;
   * verified[0] is set to whether the checksum matched, and a mismatch throws.
   */
  byte[] decryptKey(byte[] message, int sequenceNumber, boolean[] verified) {
    if (exportedSessionKey == null) {
      throw new ComponentException(0, "No NTLM session key: the authenticate message was not built.");
    }
    if ((negotiatedFlags & extendedSessionSecurity) == 0) {
      throw new ComponentException(0, "NTLM sealing without extended session security is not supported.");
    }
    if (message == null || message.length < 16) {
      throw new ComponentException(0, "Invalid NTLM sealed message.");
    }
    try {
      byte[] sealKey = MessageDigest.getInstance("MD5").digest(concat(sealingKeyBase(),
          "session key to server-to-client sealing key magic constant\0".getBytes("US-ASCII")));
      byte[] signKey = MessageDigest.getInstance("MD5").digest(concat(exportedSessionKey,
          "session key to server-to-client signing key magic constant\0".getBytes("US-ASCII")));
      Cipher rc4 = Cipher.getInstance("ARCFOUR");
      rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sealKey, "ARCFOUR"));
      byte[] data = rc4.update(Arrays.copyOfRange(message, 16, message.length));
      if (data == null) data = new byte[0];
      byte[] seq = new byte[4];
      seq[0] = (byte) sequenceNumber;
      seq[1] = (byte) (sequenceNumber >>> 8);
      seq[2] = (byte) (sequenceNumber >>> 16);
      seq[3] = (byte) (sequenceNumber >>> 24);
      byte[] checksum = Arrays.copyOfRange(hmacMd5(signKey, concat(seq, data)), 0, 8);
      boolean match = readInt(message, 12) == sequenceNumber
          && Arrays.equals(checksum, Arrays.copyOfRange(message, 4, 12));
      if (verified != null && verified.length > 0) verified[0] = match;
      if (!match) {
        throw new ComponentException(0, "The NTLM signature of the sealed message does not match.");
      }
      return data;
    } catch (ComponentException e) {
      throw e;
    } catch (Exception e) {
      throw new ComponentException(0, "Cannot unseal the NTLM message: " + ServiceException.describe(e));
    }
  }

  /**
   * The key the sealing key is derived from: all 16 bytes with 128-bit keys, else the first 7
   * (56-bit) or 5 bytes.
   */
  private byte[] sealingKeyBase() {
    if ((negotiatedFlags & 0x20000000) != 0) return exportedSessionKey;
    return Arrays.copyOfRange(exportedSessionKey, 0, ((negotiatedFlags & 0x80000000) != 0) ? 7 : 5);
  }

  /**
   * The NTLMv2 blob: version, time in 100 ns since 1601, client challenge and target info.
   */
  private static byte[] blob(byte[] clientChallenge, byte[] targetInfo) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeInt(out, 0x0101);
    writeInt(out, 0);
    long time = (System.currentTimeMillis() + 11644473600000L) * 10000L;
    writeInt(out, (int) time);
    writeInt(out, (int) (time >>> 32));
    out.write(clientChallenge, 0, 8);
    writeInt(out, 0);
    out.write(targetInfo, 0, targetInfo.length);
    writeInt(out, 0);
    return out.toByteArray();
  }

  /**
   * With extended protection and a server certificate, the channel bindings of the TLS
   * certificate are added before the end of the target info.
   */
  private byte[] bindTargetInfo(byte[] targetInfo) throws Exception {
    if (!extendedProtection || serverCertificate == null || targetInfo.length < 4) {
      return targetInfo;
    }
    byte[] certHash = MessageDigest.getInstance("SHA-256").digest(serverCertificate.getCertificateBytes());
    byte[] appData = concat("tls-server-end-point:".getBytes("US-ASCII"), certHash);
    ByteArrayOutputStream bindings = new ByteArrayOutputStream();
    bindings.write(new byte[16], 0, 16);
    writeInt(bindings, appData.length);
    bindings.write(appData, 0, appData.length);
    byte[] hash = MessageDigest.getInstance("MD5").digest(bindings.toByteArray());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Everything but the closing end-of-list pair, then the bindings pair (id 10) and the end.
    out.write(targetInfo, 0, targetInfo.length - 4);
    out.write(10);
    out.write(0);
    out.write(16);
    out.write(0);
    out.write(hash, 0, 16);
    writeInt(out, 0);
    return out.toByteArray();
  }

  private static byte[] hmacMd5(byte[] key, byte[] data) throws Exception {
    Mac mac = Mac.getInstance("HmacMD5");
    mac.init(new SecretKeySpec(key, "HmacMD5"));
    return mac.doFinal(data);
  }

  /**
   * The LM hash: the upper-case password in 14 bytes, each half a DES key for "KGS!@#$%".
   */
  private static byte[] lmHash(String password) throws Exception {
    byte[] pass = new byte[14];
    byte[] upper = password.toUpperCase().getBytes("US-ASCII");
    System.arraycopy(upper, 0, pass, 0, Math.min(14, upper.length));
    byte[] magic = "KGS!@#$%".getBytes("US-ASCII");
    return concat(des(Arrays.copyOfRange(pass, 0, 7), magic), des(Arrays.copyOfRange(pass, 7, 14), magic));
  }

  /**
   * DESL: the 16-byte key padded to 21 bytes gives three DES keys for the 8 data bytes.
   */
  private static byte[] desl(byte[] key, byte[] data) throws Exception {
    byte[] k = new byte[21];
    System.arraycopy(key, 0, k, 0, 16);
    return concat(concat(des(Arrays.copyOfRange(k, 0, 7), data), des(Arrays.copyOfRange(k, 7, 14), data)),
                  des(Arrays.copyOfRange(k, 14, 21), data));
  }

  /**
   * Spreads the 56 key bits over 8 bytes, leaving the low (parity) bit of each.
   */
  private static byte[] des(byte[] key7, byte[] data) throws Exception {
    byte[] key = new byte[8];
    key[0] = key7[0];
    key[1] = (byte) ((key7[0] << 7) | ((key7[1] & 0xff) >>> 1));
    key[2] = (byte) ((key7[1] << 6) | ((key7[2] & 0xff) >>> 2));
    key[3] = (byte) ((key7[2] << 5) | ((key7[3] & 0xff) >>> 3));
    key[4] = (byte) ((key7[3] << 4) | ((key7[4] & 0xff) >>> 4));
    key[5] = (byte) ((key7[4] << 3) | ((key7[5] & 0xff) >>> 5));
    key[6] = (byte) ((key7[5] << 2) | ((key7[6] & 0xff) >>> 6));
    key[7] = (byte) (key7[6] << 1);
    Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
    return cipher.doFinal(data);
  }

  private static byte[] concat(byte[] a, byte[] b) {
    byte[] result = new byte[a.length + b.length];
    System.arraycopy(a, 0, result, 0, a.length);
    System.arraycopy(b, 0, result, a.length, b.length);
    return result;
  }

  private static void writeInt(ByteArrayOutputStream out, int value) {
    out.write(value);
    out.write(value >>> 8);
    out.write(value >>> 16);
    out.write(value >>> 24);
  }

  /**
   * A security buffer: length twice, then the offset.
   */
  private static void writeField(ByteArrayOutputStream out, int length, int offset) {
    out.write(length);
    out.write(length >>> 8);
    out.write(length);
    out.write(length >>> 8);
    writeInt(out, offset);
  }

  private static int readShort(byte[] b, int offset) {
    return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8);
  }

  private static int readInt(byte[] b, int offset) {
    return readShort(b, offset) | (readShort(b, offset + 2) << 16);
  }
}
