/*
 * Holds constant option-name strings for a listening socket's port, SSL certificate, client
 * authentication, keep-alive timing and connection limit.
 */
package LanneTro;

public class SocketOptionNames
{
   public final static String listeningPort = "ListeningPort";
   public final static String sslCertName = "SSLCert";
   public final static String sslAuthenticateClients = "SSLAuthenticateClients";
   public final static String keepAlive = "KeepAlive";
   public final static String keepAliveTime = "KeepAliveTime";
   public final static String keepAliveInterval = "KeepAliveInterval";
   public final static String maxConnections = "MaxConnections";
}
