package GardeZa;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.HashMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

import sun.security.krb5.Config;

/**
 * Base class for obtaining a Kerberos authentication token through JAAS and
 * GSS-API. Subclasses exchange the tokens and receive the log output.
 */

abstract class MrRecord {
  static private Oid spnegoOid = null;
  static private Oid krb5Oid = null;

  static {
    try {
      // The values are constants. A GSSException here would leave both OIDs null and make context
      // creation fail later.
      spnegoOid = new Oid("1.3.6.1.5.5.2");
      krb5Oid = new Oid("1.2.840.113554.1.2.2");
    }
    catch (GSSException ex) {
    }
  }

  public Oid getSpnegoOid() {
    return spnegoOid;
  }

  public Oid getKrb5Oid() {
    return krb5Oid;
  }

  /**
   * Receives an output token of the security context and returns the next
   * input token, or null to stop.
   * @param data byte[]
   * @return byte[]
   */
  public abstract byte[] initToken(byte[] data);

  /**
   * Returns the data to sign once the context is established, or null.
   * @return byte[]
   */
  public byte[] getPendingToken() {
    return null;
  }

  /**
   * Receives the MIC computed over the pending token.
   * @param reply the MIC.
   */
  public void handleReply(byte[] reply) {
  }

  /**
   * Receives the initiator name once the context is established.
   * @param info String
   */
  public void onLog(String info) {
  }

  /**
   *
   * @param msg String
   */
  public abstract void log(String msg);

  // -----------------------------------------------------------
  // help functions:

  /**
   * Logs in through the JAAS Krb5LoginModule and establishes a GSS security
   * context for the service principal.
   *
   * @param classGen MrRecord - receives the tokens and the log output.
   * @param userId String - The user name.
   * @param domainName String - the user domain name.
   * @param pwd String - The user password.
   * @param service String - target principal.
   * @param auth String - login module options as "key=value" pairs separated by ';'.
   * @param realmName String - realm information.
   * @param rmis String - KDC host.
   * @param autoAdjust boolean - true to derive realm and kdc when no Kerberos configuration is found.
   */
  public static void getKerberosToken(MrRecord classGen, String userId, String domainName,
                                         String pwd, String service, String auth, String realmName, String rmis, boolean autoAdjust) {

    final String name = userId;
    final String domain = domainName;
    final String password = pwd;
    final String spn = service;
    final String options = auth;
    String realm = realmName;
    String kdc = rmis;

    // Print log information
    StringBuffer sb = new StringBuffer();
    sb.append("Starting get Kerberos authentication token.").append("\r\n");
    sb.append("Parameters:").append("\r\n");
    sb.append("\tname=\"").append(name).append("\", domain=\"").append(domain).append("\"");
    // The password is never logged. Only null or a mask is shown.
    sb.append(", password=\"").append(password == null ? null : "****").append("\"");
    sb.append(", spn=\"").append(spn).append("\", options=\"").append(options).append("\"");
    sb.append(", realm=\"").append(realm).append("\", kdc=\"").append(kdc).append("\"");
    sb.append(", autoSet=\"").append(autoAdjust).append("\"");
    classGen.log(sb.toString());

    // The previous property values are kept so that the finally block can restore them. These
    // properties are JVM-wide and would otherwise leak to other logins.
    String realm0 = System.getProperty("java.security.krb5.realm");
    boolean clearRealm = false;
    String kdc0 = System.getProperty("java.security.krb5.kdc");
    boolean clearKdc = false;
    try {
      // set user name
      final String userName = toUserPrincipal(name);
      classGen.log("UserName: " + userName);

      // parse login module options
      HashMap opts = new HashMap();
      // Pairs without '=' are ignored. A repeated key keeps its last value.
      String[] optionPairs = ByteUtil.split(options, ";", true, false);
      for (int i = 0; i < optionPairs.length; i++) {
        String[] optionPair = ByteUtil.split(optionPairs[i], "=", true, false);
        if (optionPair.length >= 2) {
          opts.put(optionPair[0], optionPair[1]);
        }
      }

      // adjust realm, kdc for Krb5LoginModule.
      try {
        // When no Kerberos configuration can be loaded, the catch below may derive the realm and
        // KDC. This only happens with autoAdjust set and only for values that were not given.
        Config config = Config.getInstance();
        classGen.log("Realm(config): " + config.getDefaultRealm());
        classGen.log("KDC(config): " + config.getKDCList(config.getDefaultRealm()));
      }
      catch (Throwable ex) {
        if (autoAdjust) {
          if (ByteUtil.isEmpty(realm)) {
            if (ByteUtil.isEmpty(domain)) {
              // With no domain, the realm is taken from the part after the last '@' in the user
              // principal.
              int pos = userName.lastIndexOf("@");
              if (pos >= 0) {
                realm = userName.substring(pos + 1);
              }
            }
            else {
              realm = domain;
            }
          }
          if (ByteUtil.isEmpty(kdc)) {
            // The KDC host is taken from the part after the last '/' of the service name, or after
            // the last '@' if it has no '/'.
            int pos = spn.lastIndexOf("/");

            if (pos < 0) {
              pos = spn.lastIndexOf("@");
            }
            if (pos >= 0) {
              kdc = spn.substring(pos + 1);
            }
          }
        }
      }
      if (!ByteUtil.isEmpty(realm)) {
        // A property is restored only if this call set it. This flag records that.
        clearRealm = true;
        System.setProperty("java.security.krb5.realm", realm);
        classGen.log("Realm: " + realm);
      }
      if (!ByteUtil.isEmpty(kdc)) {
        clearKdc = true;
        System.setProperty("java.security.krb5.kdc", kdc);
        classGen.log("KDC: " + kdc);
      }

      // login by JAAS
      if (sb != null) {
        sb.append("Starting login.").append("\r\n");
      }
      LoginContext lc = new LoginContext(SpnegoAuthenticator.class.getName(), null,
                                         new CallbackHandler() {
        public void handle(Callback[] callbacks) throws IOException,
            UnsupportedCallbackException {
          for (int i = 0; i < callbacks.length; i++) {
            // The name is supplied only when one is known. Otherwise the login module uses its own
            // default.
            if (callbacks[i] instanceof NameCallback && (!ByteUtil.isEmpty(userName))) {
              ( (NameCallback) callbacks[i]).setName(userName);
            }
            else if (callbacks[i] instanceof PasswordCallback) {
              ( (PasswordCallback) callbacks[i]).setPassword(password.toCharArray());
            }
          }
        }
      }

        , new Configuration() {
          @Override
          public AppConfigurationEntry[] getAppConfigurationEntry(String string) {
            // This configuration ignores the application name and always returns one REQUIRED
            // Krb5LoginModule entry with the parsed options.
            AppConfigurationEntry[] entries = new AppConfigurationEntry[1];
            AppConfigurationEntry entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, opts);
            entries[0] = entry;
            return entries;
          }

          @Override
          public void refresh() {}
        });
      lc.login();
      final Subject subject = lc.getSubject();
      classGen.log("Finished login.");

      // create and GSSContext to establish context
      classGen.log("Starting get security context.");
      classGen.log("SPN: " + toKerberosPrincipal(spn));
      GSSManager manager = GSSManager.getInstance();
      final GSSContext gssContext = manager.createContext(
          manager.createName(toKerberosPrincipal(spn), GSSName.NT_HOSTBASED_SERVICE, classGen.getSpnegoOid()),
          classGen.getKrb5Oid(),
          null,
          GSSContext.DEFAULT_LIFETIME);
      // begin the initiation process.
      PrivilegedAction action = new PrivilegedAction() {
        public Object run() {
          try {
            gssContext.requestMutualAuth(true);
            gssContext.requestConf(true);
            gssContext.requestInteg(true);
            gssContext.requestReplayDet(true);
            gssContext.requestSequenceDet(true);
            // exchange tokens until the context is established or no input token is returned.
            byte[] inToken = new byte[0];
            // Tokens are exchanged until the context is established or the subclass returns null
            // to stop.
            while (inToken != null && (!gssContext.isEstablished())) {
              byte[] outToken = gssContext.initSecContext(inToken, 0, inToken.length);
              inToken = classGen.initToken(outToken);
            }
            // The MIC is requested only on an established context, and only when the subclass
            // supplies data to sign.
            if (gssContext.isEstablished()) {
              classGen.onLog(gssContext.getSrcName().toString());
              byte[] outToken = classGen.getPendingToken();
              if (outToken != null) {
                byte[] mic = gssContext.getMIC(outToken, 0, outToken.length, new MessageProp(0, true));
                classGen.handleReply(mic);
              }
            }
          }
          catch (GSSException ex) {
            throw new RuntimeException(ex);
          }
          return null;
        }
      };
      try {
        // The context is created under the logged-in Subject so that GSS finds its Kerberos
        // credentials. It is always disposed, even if the exchange fails.
        Subject.doAs(subject, action);
      }
      finally {
        gssContext.dispose();
      }
      classGen.log("Finished get security context.");
    }
    catch (Throwable ex) {
      classGen.log("ERROR: " + ex.getMessage());
      // Any failure, including login errors, is reported as ApiException after logging its
      // message.
      throw new ApiException(ex, 0, "Cannot get Kerberos " +
                                          "authentication token.");
    }
    finally {
      // reset legacy system properties.
      classGen.log("Finished get Kerberos authentication token.");
      if (clearRealm) {
        if (realm0 != null) {
          System.setProperty("java.security.krb5.realm", realm0);
        }
        else {
          System.clearProperty("java.security.krb5.realm");
        }
      }
      if (clearKdc) {
        if (kdc0 != null) {
          System.setProperty("java.security.krb5.kdc", kdc0);
        }
        else {
          System.clearProperty("java.security.krb5.kdc");
        }
      }
    }
  }

  /**
   * Replaces '/' by '@' in a principal name that contains '/' but no '@'.
   */
  private static String toKerberosPrincipal(String spn) {
    if (ByteUtil.isEmpty(spn)) {
      return spn;
    }
    if ((!spn.contains("@")) && spn.contains("/")) {
      return spn.replace('/', '@');
    }
    return spn;
  }

  // check the user principal.
  private static String toUserPrincipal(String user) {
    if (ByteUtil.isEmpty(user)) {
      return user;
    }
    // in case of "MyDomain/MyName"
    if ((!user.contains("@")) && user.contains("/")) {
      int pos = user.indexOf("/");
      String domain = user.substring(0, pos);
      String id = user.substring(pos + 1);
      if (!domain.contains(".")) {
        domain += ".COM";

      }
      return id + "@" + domain;
    }
    return user;
  }
}
