/*
 * Obtains an authentication token. generateToken runs getKerberosToken on a fresh instance and
 * returns the token that initToken stored in it, which is the only place that field is set. Log
 * messages go to the buffer the caller passes in.
 */
package GardeZa;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

class SpnegoAuthenticator extends KerberosTokenProvider {

  private static Oid spnegoOid;  
  private byte[] token = null;
  private StringBuffer debugLog = null; 
  static {
    // If the OID cannot be built, the GSSException is dropped and both getters return null.
    spnegoOid = null;
    try{
      spnegoOid = new Oid("1.3.6.1.5.5.2");  
    } catch(GSSException ex) {

    }
  }
  
  @Override
  public Oid getSpnegoOid(){
    return spnegoOid;    
  }

  @Override
  public Oid getKrb5Oid(){
    return spnegoOid;    
  }
  
  @Override
  public byte[] initToken(byte[] tokenBytes){
    this.token = ByteUtils.copy(tokenBytes);
    
    return null;
  }
  
  @Override
  public void log(String message){
    if (this.debugLog != null){
      // Nothing is logged when no buffer was given, and each message is followed by CRLF.
      this.debugLog.append(message).append("\r\n");
    }
  }
  
  public static byte[] generateToken(String impersonateUser, 
                                     String tgsService, 
                                     String tgsRealm, 
                                     String clientPrinc, 
                                     String clientPass,
                                     String clientRealm,     
                                     String kdc,
                                     boolean raw,
                                     StringBuffer log)
  {
    SpnegoAuthenticator obj = new SpnegoAuthenticator();
    obj.debugLog = log;
         
    getKerberosToken(obj, 
                     impersonateUser, 
                     tgsService, 
                     tgsRealm, 
                     clientPrinc, 
                     clientPass, 
                     clientRealm, 
                     kdc,
                     raw);    

    // A missing or zero-length token ends in ApiException.
    if (obj.token != null && obj.token.length > 0){
      return obj.token;
    }

    throw new ApiException(0, "Cannot get SPNEGO/Kerberos authentication token.");
  }
  
}
