/*
 * Configures an SftpClient from a settings object and a key table, then exposes transfer and
 * listing calls that delegate straight to it. The constructor takes host, path, port and the
 * secure flag from the keys, and takes credentials, timeout, an optional firewall and an optional
 * client certificate from the settings. Client events come back through the inner EventForwarder.
 * It relays them to the listener given to setListener and, on server authentication, first
 * validates the certificate against the configured file.
 */
package GardeZa;

import java.util.Hashtable;

public class SftpConnection
{
    private SftpClient client = null;
    private EventForwarder forwarder = null;
    private TransferListener listener = null;

    private byte[] lastData = null;
    private String lastName = "";
    private String lastType = "";
    private String sslServerCertFile = null;
    private String logFile = null;

    public SftpConnection( ConnectionSettings4 settings, Hashtable<String,String> keys ) throws ApiException2
    {
        // The client reports every event to this forwarder. The forwarder reads listener on each
        // event, so setListener can be called at any time after construction.
        forwarder = new EventForwarder(this);
        client = new SftpClient(forwarder);
        client.setHost( keys.get("host"));
        client.setRemotePath(keys.get("remotepath"));
        client.setPort(Utils.parseInt(keys.get("port")));
        client.setAuthMode(2);
        // SSL start mode 0 is set only when the secure key is exactly the lowercase string true;
        // otherwise no start mode is set here.
        if( keys.get("secure").equals( "true"))
            client.setSslStartMode(0);
        client.setUser(settings.getProperty("user"));
        client.setPassword(settings.getProperty("password"));

        // sslservercert takes precedence, and sslcert is used only when it is null. The chosen
        // path is later handed to the certificate validator.
        sslServerCertFile = settings.getProperty("sslservercert");
        if( sslServerCertFile == null)
            sslServerCertFile = settings.getProperty("sslcert");
        logFile = settings.getProperty("logfile");

        client.setTimeout( Utils.parseIntOrDefault(settings.getProperty("timeout"), 60));
        String firewallServer = settings.getProperty("firewallserver");
        // Firewall settings apply only when firewallserver is non-empty. The port defaults to 0,
        // and the user and password are set only when the user is non-empty.
        if( !Utils.isNullOrEmpty(firewallServer))
        {
            int firewallPort = Utils.parseIntOrDefault(settings.getProperty("firewallport"), 0);
            String firewallUser = settings.getProperty("firewalluser");
            String firewallPwd = settings.getProperty("firewallpassword");
            String firewallType = Utils.valueOrDefault(settings.getProperty("firewalltype"), "");
            client.initFirewall();
            client.setFirewallHost(firewallServer);
            client.setFirewallPort(firewallPort);
            if( !Utils.isNullOrEmpty(firewallUser))
            {
                client.setFirewallUser(firewallUser);
                client.setFirewallPassword(firewallPwd);
            }
            // Type names match case-insensitively: none gives 0, tunnel 1, socks4 2 and socks5 3.
            // Any other value, including the empty default, leaves the type unset.
            if( firewallType.equalsIgnoreCase("none"))
                client.setFirewallType(0);
            else if( firewallType.equalsIgnoreCase("tunnel"))
                client.setFirewallType(1);
            else if( firewallType.equalsIgnoreCase("socks4"))
                client.setFirewallType(2);
            else if( firewallType.equalsIgnoreCase("socks5"))
                client.setFirewallType(3);
        }
        // A client certificate is applied only when SSLClientCert is non-empty. The password
        // defaults to empty and the subject to *.
        if( !Utils.isNullOrEmpty(settings.getProperty("SSLClientCert")))
        {
            int authMethod = Utils.parseCertStoreType(settings.getProperty("SSLClientCertType"));
            String value = settings.getProperty("SSLClientCert");
            String value2 =  Utils.isNullOrEmpty(settings.getProperty("SSLClientCertPassword")) ?
                "" : settings.getProperty("SSLClientCertPassword");
            String value3 =  Utils.isNullOrEmpty(settings.getProperty("SSLClientCertSubject")) ?
                "*" : settings.getProperty("SSLClientCertSubject");

            // A store type reported as -1 aborts construction with ApiException2 before the
            // certificate is set.
            if( authMethod == -1 )
                throw new ApiException2( "", "The OAuthJWTCertType value '" + settings.getProperty("SSLClientCertType") + "' is invalid.");

            client.setSslCert(authMethod, value, value2, value3);
        }
    }

    public void disconnect()
    {
        client.disconnect();
    }
    public void changeDirectory(String destPath)
    {
        client.setRemotePath(destPath);
    }
    public void setRemoteFile(String fileName)
    {
        client.setRemoteFile(fileName);
    }
    public void listFiles()
    {
        client.listDirectory();
    }
    public long getBytesTransferred()
    {
        // Returns the client's entry count, widened to long.
        return client.getEntryCount();
    }

    /**
     * Both methods take an entry index and query the client about that entry: whether it is a
     * directory, and its name.
     */
    public boolean supportsOption(int option) { return client.isEntryDirectory(option); }
    public String getOptionValue(int option) { return client.getEntryName(option); }

    public void setTimeout(int value) { client.setTimeout(value); }

    public void setTransferMode(String transferType)
    {
        client.setTransferType(transferType);
    }

    public void startTransfer()
    {
        client.startTransfer();
    }
    public void setListener( TransferListener info )
    {
        listener = info;
    }
    public void stopTransfer()
    {
        client.interrupt();
    }

    /**
     * Each callback goes to the owner's current listener when one is set and is otherwise dropped.
     */
    class EventForwarder implements TransferListener
    {
        private SftpConnection owner;

        public EventForwarder(SftpConnection owner)
        {
            this.owner = owner;
        }

        @Override
        public void onStatus(String data, int code, String description)
        {
            if( owner.listener != null )
                owner.listener.onStatus(data, code, description);
        }
        @Override
        public void onDirEntry(String data, String name, boolean isDir, long size, String time)
        {
            if( owner.listener != null )
                owner.listener.onDirEntry(data, name, isDir, size, time);
        }
        @Override
        public void onStartTransfer(int direction)
        {
            if( owner.listener != null )
                owner.listener.onStartTransfer(direction);
        }
        @Override
        public void onError(int code, String description)
        {
            if( owner.listener != null )
                owner.listener.onError(code, description);
        }
        @Override
        public void onConnectionStatus(int code, String description)
        {
            if( owner.listener != null )
                owner.listener.onConnectionStatus(code, description);
        }
        // checks the server certificate against the configured certificate file first
        @Override
        public void onServerAuthentication(byte[] cert, String subject, String issuer, String status, boolean[] serverOK)
        {
            try
            {
                // The validator starts from the verdict already in serverOK[0] and returns the new
                // one. Any Throwable it raises makes the verdict false.
                serverOK[0] = SslCertValidator.validateCertificate(owner.sslServerCertFile,
                    owner.logFile, cert, serverOK[0]);
            } catch(Throwable ignored) {
                serverOK[0] = false;
            }
            // The listener runs after validation and receives the same array, so it sees the
            // computed verdict and can overwrite it.
            if (owner.listener != null)
                owner.listener.onServerAuthentication(cert, subject, issuer, status, serverOK);

            // The certificate, issuer and subject are kept on the owner in lastData, lastName and
            // lastType respectively.
            owner.lastData = cert;
            owner.lastName = issuer;
            owner.lastType = subject;
        }
        @Override
        public void onLog(String message)
        {
            if( owner.listener != null )
                owner.listener.onLog(message);
        }
        @Override
        public void onEndTransfer(int direction)
        {
            if( owner.listener != null )
                owner.listener.onEndTransfer(direction);
        }
        @Override
        public void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] text)
        {
            if( owner.listener != null )
                owner.listener.onTransfer(direction, bytesTransferred, percentDone, text);
        }
    }
}
