package GardeZa;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Vector;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * FTP client behind SftpConnection: plain FTP, or FTP over TLS when an SSL start mode is set.
 * It connects on first use, lists the remote path and downloads the remote file, passing the
 * server certificate, directory entries and data blocks to its listener.
 */
class SftpClient
{
    // SSL start modes: automatic (implicit on port 990, explicit otherwise), implicit, explicit, none.
    public static final int SSL_AUTOMATIC = 0;
    public static final int SSL_IMPLICIT = 1;
    public static final int SSL_EXPLICIT = 2;
    public static final int SSL_NONE = 3;

    private TransferListener listener = null;

    private String host = "";
    private int port = 21;
    private String user = "anonymous";
    private String password = "";
    private String remotePath = "";
    private String remoteFile = "";
    private String transferType = "I";
    // 2 logs in with the user and password; 0 logs in with neither.
    private int authMode = 2;
    private int sslStartMode = SSL_NONE;
    private int timeout = 60;

    private String firewallHost = "";
    private int firewallPort = 0;
    private String firewallUser = "";
    private String firewallPassword = "";
    // 0 none, 1 HTTP tunnel, 2 SOCKS4, 3 SOCKS5
    private int firewallType = 0;

    private KeyManager[] clientKeys = null;
    private SSLContext sslContext = null;

    private Socket control = null;
    private BufferedReader reader = null;
    private OutputStream writer = null;
    private Socket data = null;
    // True while the server owes the closing reply of a data transfer.
    private boolean replyDue = false;
    private boolean secure = false;
    private volatile boolean interrupted = false;

    private Vector entryNames = new Vector();
    private Vector entryDirs = new Vector();
    private long bytesTransferred = 0;

    public SftpClient(TransferListener listener)
    {
        this.listener = listener;
    }

    public void setHost(String host) { this.host = host == null ? "" : host; }
    public void setPort(int port) { this.port = port; }
    public void setUser(String user) { this.user = StringUtil.isNullOrEmpty(user) ? "anonymous" : user; }
    public void setPassword(String password) { this.password = password == null ? "" : password; }
    public void setRemotePath(String path) { this.remotePath = path == null ? "" : path; }
    public void setRemoteFile(String file) { this.remoteFile = file == null ? "" : file; }
    public void setAuthMode(int mode) { this.authMode = mode; }
    public void setSslStartMode(int mode) { this.sslStartMode = mode; }
    public void setTimeout(int seconds) { this.timeout = seconds; }

    /** "A" or "ASCII" sends text; anything else is binary. */
    public void setTransferType(String type)
    {
        this.transferType = type != null && type.toUpperCase().startsWith("A") ? "A" : "I";
    }

    public void initFirewall()
    {
        firewallHost = "";
        firewallPort = 0;
        firewallUser = "";
        firewallPassword = "";
        firewallType = 0;
    }

    public void setFirewallHost(String host) { firewallHost = host == null ? "" : host; }
    public void setFirewallPort(int port) { firewallPort = port; }
    public void setFirewallUser(String user) { firewallUser = user == null ? "" : user; }
    public void setFirewallPassword(String password) { firewallPassword = password == null ? "" : password; }
    public void setFirewallType(int type) { firewallType = type; }

    /**
     * Loads the client certificate from a PFX (2 file, 3 base64 blob) or JKS (4 file, 5 base64 blob)
     * store; "*" takes the first key entry, any other subject the entry whose subject contains it.
     */
    public void setSslCert(int storeType, String store, String storePassword, String subject) throws ApiException2
    {
        if (storeType < 2 || storeType > 5)
            throw new ApiException2("", "Store type not supported.");
        try
        {
            KeyStore keyStore = KeyStore.getInstance(storeType <= 3 ? "PKCS12" : "JKS");
            char[] pass = storePassword == null ? new char[0] : storePassword.toCharArray();
            InputStream in = storeType == 2 || storeType == 4 ? (InputStream) new FileInputStream(store)
                : new ByteArrayInputStream(Base64.getMimeDecoder().decode(store));
            try
            {
                keyStore.load(in, pass);
            }
            finally
            {
                in.close();
            }
            KeyStore selected = KeyStore.getInstance("PKCS12");
            selected.load(null, null);
            for (Enumeration aliases = keyStore.aliases(); aliases.hasMoreElements();)
            {
                String alias = (String) aliases.nextElement();
                if (!keyStore.isKeyEntry(alias))
                    continue;
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                if ("*".equals(subject) || cert == null || cert.getSubjectX500Principal().getName().contains(subject))
                {
                    selected.setKeyEntry(alias, keyStore.getKey(alias, pass), pass, keyStore.getCertificateChain(alias));
                    break;
                }
            }
            if (selected.size() == 0)
                throw new ApiException2("", "No certificate matching the subject '" + subject + "' was found.");
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(selected, pass);
            clientKeys = factory.getKeyManagers();
            sslContext = null;
        }
        catch (ApiException2 e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ApiException2("", "Unable to load the client certificate: " + e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------ listing and transfer

    public int getEntryCount() { return entryNames.size(); }
    public String getEntryName(int index) { return (String) entryNames.elementAt(index); }
    public boolean isEntryDirectory(int index) { return ((Boolean) entryDirs.elementAt(index)).booleanValue(); }
    public long getBytesTransferred() { return bytesTransferred; }

    /**
     * Lists the remote path. Each entry is kept for getEntry* and passed to onDirEntry; "." and
     * ".." are skipped.
     */
    public void listDirectory()
    {
        entryNames.clear();
        entryDirs.clear();
        ensureConnected();
        interrupted = false;
        BufferedReader lines = new BufferedReader(new InputStreamReader(openData("LIST", remotePath), StandardCharsets.UTF_8));
        try
        {
            String line;
            while (!interrupted && (line = lines.readLine()) != null)
                addEntry(line);
        }
        catch (IOException e)
        {
            throw new ApiException(e, "Unable to list " + remotePath);
        }
        finally
        {
            closeData();
        }
    }

    /**
     * Downloads the remote file, in blocks handed to onTransfer with direction 1.
     */
    public void startTransfer()
    {
        ensureConnected();
        interrupted = false;
        String path = remoteFile.startsWith("/") || remotePath.length() == 0 ? remoteFile
            : (remotePath.endsWith("/") ? remotePath : remotePath + "/") + remoteFile;
        long size = -1;
        String[] reply = command("SIZE " + path);
        if (reply[0].startsWith("213"))
            size = StringUtil.toLong(reply[0].substring(4).trim(), -1);

        InputStream in = openData("RETR", path);
        bytesTransferred = 0;
        listener.onStartTransfer(1);
        try
        {
            byte[] buffer = new byte[8192];
            int n;
            while (!interrupted && (n = in.read(buffer)) > 0)
            {
                bytesTransferred += n;
                byte[] block = new byte[n];
                System.arraycopy(buffer, 0, block, 0, n);
                int percent = size > 0 ? (int) (bytesTransferred * 100 / size) : 0;
                listener.onTransfer(1, bytesTransferred, percent, block);
            }
        }
        catch (IOException e)
        {
            if (!interrupted)
                throw new ApiException(e, "Unable to download " + path);
        }
        finally
        {
            closeData();
        }
        listener.onEndTransfer(1);
    }

    /** Stops a running listing or download; the data connection is closed at once. */
    public void interrupt()
    {
        interrupted = true;
        closeData();
    }

    public void disconnect()
    {
        if (control == null)
            return;
        try
        {
            command("QUIT");
        }
        catch (ApiException e)
        {
            // The connection is closed below in any case.
        }
        try
        {
            control.close();
        }
        catch (IOException e)
        {
        }
        control = null;
        listener.onConnectionStatus(0, "Disconnected from " + host);
    }

    // ------------------------------------------------------------------ protocol

    private void ensureConnected()
    {
        if (control != null)
            return;
        interrupted = false;
        secure = false;
        boolean implicit = sslStartMode == SSL_IMPLICIT || (sslStartMode == SSL_AUTOMATIC && port == 990);
        try
        {
            control = openSocket(host, port == 0 ? (implicit ? 990 : 21) : port);
            if (implicit)
                control = startTls(control);
            setStreams();
            expect(readReply(), "2");
            if (sslStartMode != SSL_NONE && !implicit)
            {
                expect(command("AUTH TLS"), "2");
                control = startTls(control);
                setStreams();
            }
            if (authMode != 0)
            {
                String[] reply = command("USER " + user);
                if (reply[0].startsWith("3"))
                    reply = command("PASS " + password);
                expect(reply, "2");
            }
            if (secure)
            {
                command("PBSZ 0");
                expect(command("PROT P"), "2");
            }
            expect(command("TYPE " + transferType), "2");
            listener.onConnectionStatus(0, "Connected to " + host);
        }
        catch (IOException e)
        {
            control = null;
            throw new ApiException(e, "Unable to connect to " + host);
        }
        catch (ApiException e)
        {
            try
            {
                control.close();
            }
            catch (IOException x)
            {
            }
            control = null;
            throw e;
        }
    }

    private void setStreams() throws IOException
    {
        reader = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.UTF_8));
        writer = control.getOutputStream();
    }

    /** Sends a command and returns its reply lines; the first line starts with the reply code. */
    private String[] command(String line)
    {
        try
        {
            listener.onLog(line.startsWith("PASS ") ? "PASS ********" : line);
            writer.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            writer.flush();
            return readReply();
        }
        catch (IOException e)
        {
            throw new ApiException(e, "Connection lost while sending " + line.split(" ")[0]);
        }
    }

    /** Reads one reply, following "123-" continuation lines to the closing "123 " line. */
    private String[] readReply() throws IOException
    {
        Vector lines = new Vector();
        String line = reader.readLine();
        if (line == null)
            throw new IOException("The server closed the connection.");
        lines.add(line);
        if (line.length() > 3 && line.charAt(3) == '-')
        {
            String end = line.substring(0, 3) + " ";
            do
            {
                line = reader.readLine();
                if (line == null)
                    throw new IOException("The server closed the connection.");
                lines.add(line);
            }
            while (!line.startsWith(end));
        }
        for (int i = 0; i < lines.size(); i++)
            listener.onLog((String) lines.elementAt(i));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private void expect(String[] reply, String codeStart)
    {
        if (!reply[0].startsWith(codeStart))
            throw new ApiException(StringUtil.toInt(reply[0].substring(0, Math.min(3, reply[0].length())), 0), reply[reply.length - 1]);
    }

    /** Opens a passive data connection and sends the command that uses it. */
    private InputStream openData(String verb, String argument)
    {
        String[] reply = command("PASV");
        expect(reply, "227");
        String text = reply[0];
        String[] numbers = text.substring(text.indexOf('(') + 1, text.indexOf(')')).split(",");
        int dataPort = Integer.parseInt(numbers[4].trim()) * 256 + Integer.parseInt(numbers[5].trim());
        try
        {
            // The control host is used rather than the address in the reply, which may be private.
            data = openSocket(host, dataPort);
            String[] start = command(argument.length() > 0 ? verb + " " + argument : verb);
            expect(start, "1");
            replyDue = true;
            if (secure)
                data = startTls(data);
            return data.getInputStream();
        }
        catch (IOException e)
        {
            closeData();
            throw new ApiException(e, "Unable to open the data connection.");
        }
        catch (ApiException e)
        {
            closeData();
            throw e;
        }
    }

    /** Closes the data connection and reads the transfer's closing reply, when one is due. */
    private synchronized void closeData()
    {
        Socket s = data;
        data = null;
        if (s == null)
            return;
        try
        {
            s.close();
            if (replyDue && control != null)
            {
                replyDue = false;
                String[] reply = readReply();
                if (!interrupted)
                    expect(reply, "2");
            }
        }
        catch (IOException e)
        {
        }
    }

    /** Parses a Unix ("drwxr-xr-x 1 o g 0 Jan 1 10:00 name") or DOS ("01-02-20 10:00AM <DIR> name") line. */
    private void addEntry(String line)
    {
        String[] f = line.trim().split("\\s+");
        String name;
        boolean isDir;
        long size = 0;
        String time;
        if (f.length >= 9 && "-dl".indexOf(line.charAt(0)) >= 0)
        {
            isDir = line.charAt(0) == 'd';
            size = StringUtil.toLong(f[4], 0);
            time = f[5] + " " + f[6] + " " + f[7];
            name = nthField(line, 8);
            if (line.charAt(0) == 'l' && name.indexOf(" -> ") > 0)
                name = name.substring(0, name.indexOf(" -> "));
        }
        else if (f.length >= 4)
        {
            isDir = f[2].equalsIgnoreCase("<DIR>");
            size = isDir ? 0 : StringUtil.toLong(f[2].replace(",", ""), 0);
            time = f[0] + " " + f[1];
            name = nthField(line, 3);
        }
        else
            return;
        if (name.equals(".") || name.equals(".."))
            return;
        entryNames.add(name);
        entryDirs.add(Boolean.valueOf(isDir));
        listener.onDirEntry(line, name, isDir, size, time);
    }

    /** The rest of the line from its n-th whitespace-separated field, so names keep their spaces. */
    private static String nthField(String line, int n)
    {
        String rest = line.trim();
        for (int i = 0; i < n; i++)
            rest = rest.substring(rest.indexOf(' ')).trim();
        return rest;
    }

    // ------------------------------------------------------------------ sockets

    private Socket openSocket(String toHost, int toPort) throws IOException
    {
        Socket socket;
        if (firewallType == 0 || firewallHost.length() == 0)
        {
            socket = new Socket();
            socket.connect(new InetSocketAddress(toHost, toPort), timeout * 1000);
        }
        else
        {
            int defaultPort = firewallType == 1 ? 80 : 1080;
            socket = new Socket(Proxy.NO_PROXY);
            socket.connect(new InetSocketAddress(firewallHost, firewallPort == 0 ? defaultPort : firewallPort), timeout * 1000);
            if (firewallType == 1)
                openTunnel(socket, toHost, toPort);
            else if (firewallType == 2)
                openSocks4(socket, toHost, toPort);
            else
                openSocks5(socket, toHost, toPort);
        }
        socket.setSoTimeout(timeout * 1000);
        return socket;
    }

    private void openTunnel(Socket socket, String toHost, int toPort) throws IOException
    {
        String request = "CONNECT " + toHost + ":" + toPort + " HTTP/1.1\r\nHost: " + toHost + ":" + toPort + "\r\n";
        if (firewallUser.length() > 0)
            request += "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString(
                (firewallUser + ":" + firewallPassword).getBytes(StandardCharsets.UTF_8)) + "\r\n";
        socket.getOutputStream().write((request + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        InputStream in = socket.getInputStream();
        String status = readHttpLine(in);
        // The headers up to the empty line are read and dropped.
        while (readHttpLine(in).length() > 0)
            ;
        String[] parts = status.split(" ");
        if (parts.length < 2 || !parts[1].startsWith("2"))
            throw new IOException("The firewall refused the tunnel: " + status);
    }

    private static String readHttpLine(InputStream in) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n')
            if (c != '\r')
                sb.append((char) c);
        if (c < 0 && sb.length() == 0)
            throw new IOException("The firewall closed the connection.");
        return sb.toString();
    }

    private void openSocks4(Socket socket, String toHost, int toPort) throws IOException
    {
        // SOCKS4a: the address 0.0.0.1 asks the firewall to resolve the host name itself.
        byte[] userBytes = firewallUser.getBytes(StandardCharsets.ISO_8859_1);
        byte[] hostBytes = toHost.getBytes(StandardCharsets.ISO_8859_1);
        byte[] request = new byte[9 + userBytes.length + hostBytes.length + 1];
        request[0] = 4;
        request[1] = 1;
        request[2] = (byte) (toPort >> 8);
        request[3] = (byte) toPort;
        request[7] = 1;
        System.arraycopy(userBytes, 0, request, 8, userBytes.length);
        System.arraycopy(hostBytes, 0, request, 9 + userBytes.length, hostBytes.length);
        socket.getOutputStream().write(request);
        byte[] reply = readFully(socket.getInputStream(), 8);
        if (reply[1] != 90)
            throw new IOException("The SOCKS4 firewall refused the connection (" + (reply[1] & 0xff) + ").");
    }

    private void openSocks5(Socket socket, String toHost, int toPort) throws IOException
    {
        OutputStream out = socket.getOutputStream();
        InputStream in = socket.getInputStream();
        boolean withPassword = firewallUser.length() > 0;
        out.write(withPassword ? new byte[] { 5, 2, 0, 2 } : new byte[] { 5, 1, 0 });
        byte[] method = readFully(in, 2);
        if (method[1] == 2)
        {
            byte[] u = firewallUser.getBytes(StandardCharsets.UTF_8);
            byte[] p = firewallPassword.getBytes(StandardCharsets.UTF_8);
            byte[] auth = new byte[3 + u.length + p.length];
            auth[0] = 1;
            auth[1] = (byte) u.length;
            System.arraycopy(u, 0, auth, 2, u.length);
            auth[2 + u.length] = (byte) p.length;
            System.arraycopy(p, 0, auth, 3 + u.length, p.length);
            out.write(auth);
            if (readFully(in, 2)[1] != 0)
                throw new IOException("The SOCKS5 firewall refused the user name or password.");
        }
        else if (method[1] != 0)
            throw new IOException("The SOCKS5 firewall accepts none of the offered authentication methods.");
        byte[] hostBytes = toHost.getBytes(StandardCharsets.ISO_8859_1);
        byte[] request = new byte[7 + hostBytes.length];
        request[0] = 5;
        request[1] = 1;
        request[3] = 3;
        request[4] = (byte) hostBytes.length;
        System.arraycopy(hostBytes, 0, request, 5, hostBytes.length);
        request[5 + hostBytes.length] = (byte) (toPort >> 8);
        request[6 + hostBytes.length] = (byte) toPort;
        out.write(request);
        byte[] reply = readFully(in, 4);
        if (reply[1] != 0)
            throw new IOException("The SOCKS5 firewall refused the connection (" + reply[1] + ").");
        // The bound address that follows is read and dropped.
        int addressLength = reply[3] == 1 ? 4 : reply[3] == 4 ? 16 : (readFully(in, 1)[0] & 0xff);
        readFully(in, addressLength + 2);
    }

    private static byte[] readFully(InputStream in, int length) throws IOException
    {
        byte[] b = new byte[length];
        for (int read = 0; read < length;)
        {
            int n = in.read(b, read, length - read);
            if (n < 0)
                throw new IOException("The firewall closed the connection.");
            read += n;
        }
        return b;
    }

    /**
     * Wraps a socket in TLS. The server certificate goes to onServerAuthentication, which decides
     * whether it is accepted.
     */
    private Socket startTls(Socket socket) throws IOException
    {
        try
        {
            if (sslContext == null)
            {
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(clientKeys, new TrustManager[] { new ServerCheck() }, null);
            }
            SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, socket.getPort(), true);
            ssl.setUseClientMode(true);
            ssl.startHandshake();
            secure = true;
            return ssl;
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException("TLS could not be started: " + e.getMessage(), e);
        }
    }

    private class ServerCheck implements X509TrustManager
    {
        private X509TrustManager platform = null;

        ServerCheck() throws Exception
        {
            javax.net.ssl.TrustManagerFactory factory = javax.net.ssl.TrustManagerFactory.getInstance(
                javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers())
                if (tm instanceof X509TrustManager)
                    platform = (X509TrustManager) tm;
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            throw new CertificateException("Client certificates are not checked by an FTP client.");
        }

        /** The platform's verdict is handed to the listener, which may overrule it. */
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            boolean[] accept = new boolean[] { true };
            String status = "OK";
            try
            {
                platform.checkServerTrusted(chain, authType);
            }
            catch (CertificateException e)
            {
                accept[0] = false;
                status = e.getMessage();
            }
            X509Certificate cert = chain[0];
            listener.onServerAuthentication(cert.getEncoded(), cert.getSubjectX500Principal().getName(),
                cert.getIssuerX500Principal().getName(), status, accept);
            if (!accept[0])
                throw new CertificateException("The server certificate was rejected: " + status);
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return platform.getAcceptedIssuers();
        }
    }
}
