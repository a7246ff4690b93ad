package GardeZa;

/**
 * Local listener that catches an OAuth redirect's GET line and hands its target to the client.
 */
class WebServer extends SocketHandler {

    private OAuthClient client = null;

    private boolean captureEnabled = false;

    public WebServer(OAuthClient client, Object listener) {
        super(client, listener);
        this.client = client;
        setReuseAddress(true);
        setBufferSize(65536);
    }

    public void setCaptureEnabled(boolean value) {
        this.captureEnabled = value;
    }

    public boolean isCaptureEnabled() {
        return this.captureEnabled;
    }

    /**
     * Stops any earlier session first. TLS is applied immediately when the client has a
     * certificate, and mode 3 is used otherwise.
     */
    public void listen(String host, int port) throws ApiException {
        waitForIdle();
        resetState();
        setLocalPort(port);
        if (!ByteUtils.isNullOrEmpty(host)) {
            setLocalHost(host);
        }
        setKeepAlive(true);
        setListening(true);
        setAcceptingConnections(true);
        if (this.client.getWebServerUseSsl()) {
            setSslCert(new CertificateWrapper(this.client.getSslCertStoreType(), this.client.getSslCertStore(), this.client.getSslCertStorePassword(), this.client.getSslCertSubject()));
            setSslStartMode(0);
        } else {
            setSslCert((CertificateWrapper) null);
            setSslStartMode(3);
        }
    }

    /**
     * Disables capture and acceptance before draining, so no new redirect arrives while it waits;
     * it polls every 20 ms until idle.
     */
    public void waitForIdle() throws ApiException {
        this.captureEnabled = false;
        setAcceptingConnections(false);
        disconnectAll(false, false);
        while (!isIdle()) {
            this.client.doEvents();
            waitMillis(20);
        }
        setListening(false);
    }

    // Passes the target of an incoming "GET <target> HTTP/x" request line to the client.
    @Override
    protected void onDataIn(String host, byte[] data, boolean error) {
        if (this.captureEnabled && data.length > 0) {
            String line = ByteUtils.bytesToString(data);
            if (line.startsWith("GET ")) {
                // The target runs on the first line from after "GET " up to the next space, so
                // "GET /cb?code=1 HTTP/1.1" gives "/cb?code=1"; with no further space it runs to
                // the end of that line.
                String first = line.split("[\r\n]", 2)[0];
                int index = first.indexOf(' ', 4);
                String url = first.substring(4, index < 0 ? first.length() : index);
                this.client.handleWebRequest(host, url);
            }
        }
    }

    @Override
    protected boolean isServer() {
        return true;
    }

    @Override
    protected void onConnectionRequest(String host, int port, boolean[] accept) {
        // Every incoming connection is accepted.
        accept[0] = true;
    }
}
