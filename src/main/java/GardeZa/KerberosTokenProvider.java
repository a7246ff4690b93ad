/*
 * Logs in through JAAS with Kerberos and drives a GSS-API context handshake, passing each token to
 * the subclass's initToken until the context is established or initToken returns null. getToken
 * logs its parameters with the password masked and turns semicolon-separated key=value options
 * into Krb5LoginModule options. When the Kerberos config cannot be read and autoSet is true, it
 * derives a missing realm and KDC. A realm or KDC that ends up non-empty is set as a system
 * property for the duration of the call and restored afterwards. Once the context is established,
 * it reports the source name and signs the channel bindings the provider supplies.
 */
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

abstract class KerberosTokenProvider
{
  /*******************************************************************************
   * Declare variable.
   ******************************************************************************/
  private static Oid spnegoOid = null, krb5Oid = null;
  /**
   * A GSSException leaves the failing OID field, and any field after it, null.
   */
  static
  {
    try
    {
      spnegoOid = new Oid("1.3.6.1.5.5.2");
      krb5Oid = new Oid("1.2.840.113554.1.2.2");
    }
    catch (GSSException ignored){}
  }
  /*******************************************************************************
   * Get the spnego oid.
   ******************************************************************************/
  public Oid getSpnegoOid()
  {
    return spnegoOid;
  }
  /*******************************************************************************
   * Get the kerberos5 oid.
   ******************************************************************************/
  public Oid getKrb5Oid()
  {
    return krb5Oid;
  }
  /*******************************************************************************
   * Process a token from the security context.
   * @param token The token produced by the security context.
   * @return The next input token, or null to stop.
   ******************************************************************************/
  public abstract byte[] initToken(byte[] token);
  /*******************************************************************************
   * Get the channel bindings
   ******************************************************************************/
  public byte[] getChannelBindings()
  {
    // An override that returns bytes makes getToken sign them with the established context and
    // hand the result to setChannelBindings.
    return null;
  }
  /*******************************************************************************
   * Set the channel bindings
   * @param bindings The signed channel bindings.
   ******************************************************************************/
  public void setChannelBindings(byte[] bindings){}
  /*******************************************************************************
   * Set the source name of the established context.
   * @param target The source name.
   ******************************************************************************/
  public void setTarget(String target){}
  /*******************************************************************************
   * Write a trace message.
   ******************************************************************************/
  public abstract void log(String message);

  /**
   * Delegates unchanged to getToken.
   */
  public static void getKerberosToken(KerberosTokenProvider provider, String userName, String domain, String password, String spn, String arguments, String realm, String kdc, boolean autoSet) { getToken(provider, userName, domain, password, spn, arguments, realm, kdc, autoSet); }
  /*******************************************************************************
   * Get token for kerberos.
   * @param autoSet Derive the realm and kdc when no kerberos config is found.
   ******************************************************************************/
  public static void getToken(final KerberosTokenProvider provider, final String userName, final String domain, final String password, final String spn, final String arguments, String realm, String kdc, final boolean autoSet)
  {
    StringBuffer trace = new StringBuffer();
    /**************************************************************
     * Trace the procedure.
     **************************************************************/
    trace.append("Starting get Kerberos authentication token.").append("\r\n");
    trace.append("Parameters:").append("\r\n");
    {
      trace.append("\tname=\"").append(userName).append("\",");
      trace.append(" domain=\"").append(domain).append("\"");
      // The password appears as **** in the trace, or as null when absent.
      trace.append(", password=\"").append(password == null ? null : "****").append("\"");
      trace.append(", spn=\"").append(spn).append("\",");
      trace.append(" options=\"").append(arguments).append("\"");
      trace.append(", realm=\"").append(realm).append("\",");
      trace.append(" kdc=\"").append(kdc).append("\"");
      trace.append(", autoSet=\"").append(autoSet).append("\"");
    }
    provider.log(trace.toString());
    /**************************************************************
     * Init variable.
     **************************************************************/
    String       ru = System.getProperty("java.security.krb5.realm");
    boolean rs = false;
    String       ku = System.getProperty("java.security.krb5.kdc");
    boolean ks = false;
    /**************************************************************
     *  Log in and establish the security context.
     **************************************************************/
    try
    {
      /**********************************************************
       * Format the user name.
       **********************************************************/
      final String un = toUserPrincipal(userName);
      provider.log("UserName: " + un);
      /**********************************************************
       * Get the kerberos options.
       **********************************************************/
      HashMap ctor = new HashMap<>();
      // An item such as "debug=true" becomes the option debug -> true. Items that split into fewer
      // than two parts are skipped. The resulting map becomes the login module's options.
      String[] items = StringUtil4.split(arguments, ";", true, false);
      for(int indexItem=0; indexItem<items.length; indexItem++)
      {
        String[] args = StringUtil4.split(items[indexItem], "=", true, false);
        if(args.length >= 2)ctor.put(args[0], args[1]);
      }
      /**********************************************************
       * Read the kerberos config.
       **********************************************************/
      try
      {
        // Any Throwable from reading the config, including from these two log calls, leads to
        // derivation when autoSet is true.
        Config cfg = Config.getInstance();
        provider.log("Realm(config): " + cfg.getDefaultRealm());
        provider.log("KDC(config): " + cfg.getKDCList(cfg.getDefaultRealm()));
      }
      catch(Throwable ex)
      {
        /*****************************************************
         * Derive the realm and kdc.
         *****************************************************/
        if(autoSet)
        {
          if(StringUtil4.isEmpty(realm))
          {
            /************************************************
             * Test the domain.
             ************************************************/
            if(StringUtil4.isEmpty(domain))
            {
              int indexToken = un.lastIndexOf("@");
              if(indexToken >= 0)
              {
                realm = un.substring(indexToken + 1);
              }
            }
            else
            {
              realm = domain;
            }
          }
          if(StringUtil4.isEmpty(kdc))
          {
            int indexToken;
            // The KDC falls back to the SPN text after the last '/', or after the last '@' if
            // there is no '/'. For example, "HTTP/host1" gives "host1".
            indexToken = spn.lastIndexOf("/");
            if(indexToken<0)indexToken = spn.lastIndexOf("@");
            if(indexToken >= 0)
            {
              kdc = spn.substring(indexToken + 1);
            }
          }
        }
      }
      /**********************************************************
       * Override the default realm.
       **********************************************************/
      if(!StringUtil4.isEmpty(realm))
      {
        rs = true;
        // System properties are process-wide, so the new realm stays visible to other threads
        // until the finally block restores it.
        System.setProperty("java.security.krb5.realm", realm);
        provider.log("Realm: " + realm);
      }
      /**********************************************************
       * Override the default kdc.
       **********************************************************/
      if(!StringUtil4.isEmpty(kdc))
      {
        ks = true;
        System.setProperty("java.security.krb5.kdc", kdc);
        provider.log("KDC: " + kdc);
      }
      if(trace != null) trace.append("Starting login.").append("\r\n");
      /**********************************************************
       * Start login.
       **********************************************************/
      LoginContext loginContext =
          new LoginContext(
              KerberosTokenProvider.class.getName(),
              (Subject)null,
              new CallbackHandler()
              {
                // Supplies the formatted user name to a NameCallback when it is non-empty and the
                // raw password to each PasswordCallback. Other callback types are left unanswered.
                public void handle(Callback[] callbacks)
                    throws IOException, UnsupportedCallbackException
                {
                  for (int i = 0; i < callbacks.length; i++)
                  {
                    if ((callbacks[i] instanceof NameCallback) && (!StringUtil4.isEmpty(un)))((NameCallback)callbacks[i]).setName(un);
                    else if ((callbacks[i] instanceof PasswordCallback))((PasswordCallback)callbacks[i]).setPassword(password.toCharArray());
                  }
                }
              },
              new Configuration()
              {
                @Override
                public AppConfigurationEntry[] getAppConfigurationEntry(String name)
                {
                  // Whatever configuration name is requested, a single required Krb5LoginModule
                  // entry with the parsed options is returned. No external JAAS configuration is
                  // consulted for this login.
                  AppConfigurationEntry entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,ctor);
                  return new AppConfigurationEntry[] { entry };
                }
                @Override
                public void refresh(){}
              }
              );
      /**********************************************************
       * Login with kerberos.
       **********************************************************/
      loginContext.login();
      /**********************************************************
       * Get the subject from the login.
       **********************************************************/
      Subject subject = loginContext.getSubject();
      provider.log("Finished login.");
      /**********************************************************
       * Assert the kerberos service.
       **********************************************************/
      provider.log("Starting get security context.");
      provider.log("SPN: " + toServicePrincipal(spn));
      /**********************************************************
       * Create the GSS context.
       **********************************************************/
      GSSManager gssManager = GSSManager.getInstance();
      // The peer is named as a host-based service in service@host form, with the SPNEGO OID used
      // when creating the name. The context uses the Kerberos mechanism OID. The null credential
      // asks for default credentials, and 0 is the default lifetime.
      final GSSContext gssContext = gssManager.createContext(
          gssManager.createName(toServicePrincipal(spn),GSSName.NT_HOSTBASED_SERVICE,provider.getSpnegoOid()),
          provider.getKrb5Oid(),
          null,
          0);
      try
      {
        // Running inside Subject.doAs lets GSS-API use the Kerberos credentials that login stored
        // in the subject.
        Subject.doAs(
            subject,
            new PrivilegedAction()
            {
              public byte[] authenticate()
              {
                try
                {
                  /***********************************************
                   * Init gss services.
                   ***********************************************/
                  gssContext.requestMutualAuth(true);
                  gssContext.requestConf(true);
                  gssContext.requestInteg(true);
                  gssContext.requestReplayDet(true);
                  gssContext.requestSequenceDet(true);
                  /***********************************************
                   * Ask spnego for token.
                   ***********************************************/
                  byte[] array = new byte[0];
                  // The exchange starts with an empty token. Each output of initSecContext goes to
                  // initToken, whose reply is the next input. A null reply ends the loop even if
                  // the context is not yet established.
                  while ((array != null) && (!gssContext.isEstablished()))
                  {
                    array = gssContext.initSecContext(array, 0, array.length);
                    array = provider.initToken(array);
                  }
                  /***********************************************
                   * Sign the channel bindings.
                   ***********************************************/
                  if (gssContext.isEstablished())
                  {
                    provider.setTarget(gssContext.getSrcName().toString());
                    byte[] bindings = provider.getChannelBindings();
                    if (bindings != null)provider.setChannelBindings(gssContext.getMIC(bindings, 0, bindings.length, new MessageProp(0, true)));
                  }
                }
                catch (GSSException gssEx)
                {
                  // run cannot throw checked exceptions, so the GSSException is wrapped and
                  // reaches the outer catch.
                  throw new RuntimeException(gssEx);
                }
                return null;
              }
              public Object run()
              {
                return authenticate();
              }
            });
      }
      finally
      {
        // The context is disposed whether or not the handshake succeeds.
        gssContext.dispose();
      }
      provider.log("Finished get security context.");
    }
    catch(Throwable ex)
    {
      provider.log("ERROR: " + ex.getMessage());
      // Every failure, including login errors and wrapped GSS errors, is logged by its message and
      // rethrown as a ProtocolException with code 0.
      throw new ProtocolException(ex,0,"Cannot get Kerberos authentication token.");
    }
    finally
    {
      provider.log("Finished get Kerberos authentication token.");
      /**********************************************************
       * Restore the previous realm.
       **********************************************************/
      if(rs)
      {
        // A property that did not exist before is cleared rather than left set.
        if(ru!=null)System.setProperty("java.security.krb5.realm", ru);
        else System.clearProperty("java.security.krb5.realm");
      }
      /**********************************************************
       * Restore the previous kdc.
       **********************************************************/
      if(ks)
      {
        if(ku!=null)System.setProperty("java.security.krb5.kdc", ku);
        else System.clearProperty("java.security.krb5.kdc");
      }
    }
  }
  /*******************************************************************************
   * Get the kerberos ticket name principal.
   ******************************************************************************/
  private static String toServicePrincipal(String spn)
  {
    /**************************************************************
     * Test string is empty.
     **************************************************************/
    if (StringUtil4.isEmpty(spn))return spn;
    /**************************************************************
     * Convert service/host to service@host.
     **************************************************************/
    if((!spn.contains("@")) && (spn.contains("/")))return spn.replace('/','@');
    // An SPN that already contains '@' or has no '/' comes back unchanged. Otherwise every '/'
    // becomes '@', so "HTTP/host1" becomes "HTTP@host1".
    return spn;
  }
  /*******************************************************************************
   * Get the kerberos user principal.
   ******************************************************************************/
  private static String toUserPrincipal(String user)
  {
    /**************************************************************
     * Test string is empty.
     **************************************************************/
    if (StringUtil4.isEmpty(user))return user;
    /**************************************************************
     * Convert realm/user to user@realm.
     **************************************************************/
    if((!user.contains("@")) && (user.contains("/")))
    {
      int index = user.indexOf("/");
      String sl = user.substring(0,index);
      String sr = user.substring(index+1);
      if(!sl.contains(".")) sl = sl + ".COM";
      return sr + "@" + sl;
    }
    // Empty names, names containing '@' and names without '/' are returned as given.
    return user;
  }
}
