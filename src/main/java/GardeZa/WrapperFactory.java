/*
 * Builds an SSL handler whose callbacks forward to the given event target: certificate and key
 * data both go to handleCertificate, log messages to log and failures to reportError. create tries
 * the preferred builder and turns to the fallback only when the first returns null. Each builder
 * catches any Throwable from construction and returns null instead, so create itself returns null
 * when both attempts fail.
 */
package GardeZa;

class WrapperFactory 
{ 
   public static SslHandler2 create(SslEventTarget sslSession, Object obj)
   {
	  // A null here means construction threw.
	  SslHandler2 wrapper = newPreferredWrapper(sslSession, obj);
      if (wrapper == null)
      {
         wrapper = newFallbackWrapper(sslSession, obj);
      }
      return wrapper;
   }
   
   // returns null when the handler cannot be created
   private static SslHandler2 newFallbackWrapper(final SslEventTarget sslSession, final Object obj)
   {
      try
      {
         return new TlsSocketFactory(sslSession, obj)
		 {
            @Override
            public void onCertificateData(final byte[] trustedCerts, final String targetHost, final String username, final String passwd, final boolean[] rejected) 
			{
               // The rejected array is passed on unchanged, so whatever the target writes into it
               // is what the handler sees.
               sslSession.handleCertificate(trustedCerts, targetHost, username, passwd, rejected);
            }
            
            @Override
            public void onKeyData(final byte[] keyData, final String targetHost, final String username, final String passwd, final boolean[] rejected)
			{
               // Key data takes the same path as certificate data, through handleCertificate.
               sslSession.handleCertificate(keyData, targetHost, username, passwd, rejected);
            }
            
            @Override
            public void logMessage(final String message)
			{
               sslSession.log(message);
            }
            
            @Override
            public void notifyFailure(final ErrorUtil errorUtil, final Object socket, final Object secureSocket)
			{
               sslSession.reportError(errorUtil, socket, secureSocket);
            }
         };
      }
      catch (Throwable e)
      {
         // Any Throwable, errors included, yields null so create can try the other builder.
         return null;
      }
   }
   
   // returns null when the handler cannot be created
   private static SslHandler2 newPreferredWrapper(final SslEventTarget sslSession, final Object obj)
   {
      try
      {
         // Same callback forwarding as the fallback builder.
         return new TlsSocketFactory(sslSession, obj) 
		 {
            @Override
            public void onCertificateData(final byte[] trustedCerts, final String targetHost, final String username, final String passwd, final boolean[] rejected)
			{
               sslSession.handleCertificate(trustedCerts, targetHost, username, passwd, rejected);
            }
            
            @Override
            public void onKeyData(final byte[] keyData, final String targetHost, final String username, final String passwd, final boolean[] rejected) 
			{
               sslSession.handleCertificate(keyData, targetHost, username, passwd, rejected);
            }
            
            @Override
            public void logMessage(final String message)
			{
               sslSession.log(message);
            }
            
            @Override
            public void notifyFailure(final ErrorUtil errorUtil, final Object socket, final Object secureSocket)
			{
               sslSession.reportError(errorUtil, socket, secureSocket);
            }
         };
      }
      catch (Throwable e)
      {
         return null;
      }
   }
}
