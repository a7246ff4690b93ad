/*
 * Listens on a port and, while sniffing is on, takes the path from a GET request line in each data
 * chunk and passes it, with the connection handle, to jobs.handleRedirect. listen always calls
 * shutdown first, then sets the port, an optional host, keep-alive and TLS from the jobs settings.
 * shutdown stops accepting, closes connections and pumps jobs.doEvents every 20 ms until the
 * server is idle. acceptRequest sets avoid[0] for every request.
 */
package GardeZa;

class HttpRequestSniffer extends WebServerBase
{
  private OAuth         jobs = null;
  private boolean        sniffing = false;

  public   HttpRequestSniffer(OAuth jobs,Object forwardTo)
  {
    super(jobs,forwardTo);

    this.jobs = jobs;
    setReuseAddress(true);
    setBufferSize(65536);
  }

  public void setSniffing(boolean onOff)
  {
    this.sniffing = onOff;
  }

  public boolean isSniffing()
  {
    return sniffing;
  }

  public void listen(String server,int port) throws ProtocolException
  {
    shutdown();
    resetState();
    setLocalPort(port);

    if (!StringUtil4.isEmpty(server))
      setLocalHost(server);

    setKeepAlive (true);

    setListening (true);
    setAccepting    (true);

    if (jobs.isWebServerUseSsl())
      {
      setCertificate(new SecurityParams(jobs.getSslCertStoreType(),jobs.getSslCertStore(),jobs.getSslCertStorePassword(),jobs.getSslCertSubject()));
      setSecurityMode(0);
      }
    else
      {
      setCertificate((SecurityParams)null);
      setSecurityMode(3);
      }
  }

  public void shutdown() throws ProtocolException
  {
    sniffing = false;
    setAccepting(false);

    closeConnections (false,false);

    // Waits here rather than returning at once, so setListening(false) runs only after the server
    // reports idle.
    while (!isIdle())
    {
      jobs.doEvents();
      sleep(20);
    }

    setListening (false);
  }
  
  @Override
  protected void onData(String handle,byte[] binary,boolean copyFirst)
  {
      if (sniffing && binary.length > 0)
        {
        String  text = StringUtil4.fromBytes(binary);
        
        if (text.startsWith("GET "))
          {
          // The name is the text on the request line between "GET " and the next space, or the rest
          // of that line when no space follows.
          String  line = text.split("\r?\n",2)[0];
          int     end = line.indexOf(' ',4);
          // For GET /cb?code=x HTTP/1.1 the name is /cb?code=x.
          String  name = line.substring(4,end < 0 ? line.length() : end);
          jobs.handleRedirect(handle,name);
          }
        }
    }
  
  @Override
  protected boolean isBinary()
  {
    return true;
    }
  
  @Override
  protected void acceptRequest(String name,int payloadSize,boolean[] avoid)
  {
    avoid[0] = true;
    }
}
