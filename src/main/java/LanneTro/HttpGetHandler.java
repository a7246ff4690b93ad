/*
 * Extends SocketServer to watch incoming data for HTTP GET requests and report each request path,
 * with its url, to the owning ServerComponent through client.c. Capturing is off until
 * setCapturing(true) and is switched off again by reset. connect applies the port and an optional
 * host, then passes either a KeyCertificate built from four client values together with z(0) when
 * client.C() is true, or null with z(3) otherwise.
 */
package LanneTro;

class HttpGetHandler extends SocketServer
{
    private ServerComponent client = null;
    private boolean capturing = false;

    public HttpGetHandler(ServerComponent client, Object context)
    {
        super(client, context);
        this.client = client;
        s(true);
        H(65536);
    }

    public void setCapturing(boolean value)
    {
        capturing = value;
    }

    public boolean isCapturing()
    {
        return capturing;
    }

    public void connect(String host, int port) throws ServerException
    {
        c();
        x_();
        F(port);
        // An empty host skips ag, so only the port is applied.
        if (!StringUtil5.isEmpty(host))
        {
            ag(host);
        }
        e(true);
        f(true);
        E(true);

        if (client.C())
        {
            b(new KeyCertificate(client.D(), client.F(), client.G(), client.H()));
            z(0);
        }
        else
        {
            b((KeyCertificate)null);
            z(3);
        }
    }

    public void reset() throws ServerException
    {
        capturing = false;
        E(false);
        b(false, false);
        // Repeats client.cL() and e_(20) until bT() returns true; f(false) runs only after the
        // loop ends.
        for (; ; )
        {
            if (bT()) break;
            client.cL();
            e_(20);
        }
        f(false);
    }

    @Override
    protected void a(String url, byte[] data, boolean end)
    {
        // Chunks that arrive while not capturing, or with no bytes, are ignored; only a chunk
        // whose text starts with "GET " is reported.
        if (capturing && data.length > 0)
        {
            String s = StringUtil5.fromRawBytes(data);
            if (s.startsWith("GET "))
            {
                // From "GET /a HTTP/1.1" this keeps "/a", the text of the first line between the
                // method and the next space.
                String line = s.split("[\r\n]", 2)[0];
                int sp = line.indexOf(' ', 4);
                s = line.substring(4, sp < 0 ? line.length() : sp);
                client.c(url, s);
            }
        }

    }

    /**
     * Always answers true.
     */
    @Override
    protected boolean d()
    {
        return true;
    }

    /**
     * Sets hi[0] to true on every call; sid and lo are not read.
     */
    @Override
    protected void a(String sid, int lo, boolean[] hi)
    {
        hi[0] = true;
    }
}
