/*
 * Adapts a UDP syslog client to a simpler sender. Every client call is wrapped so that its checked
 * DriverException is rethrown as an unchecked CertRuntimeException. The sender also passes itself
 * to the client as its callback target and forwards messages and received packets to an optional
 * listener.
 */
package LanneTro;

public class SyslogSender implements PacketSink
{
  private UdpSyslogClient client;
  private ErrorHandler listener;

  public SyslogSender()
  {
    this(null);
  }

  public SyslogSender(ErrorHandler listener)
  {
    this.client = null;
    this.listener = null;
    this.listener = listener;
    try
    {
      // The constructor's settings are applied while the client's initializing flag is set, and
      // the flag is cleared afterwards.
      this.client = new UdpSyslogClient(this, this);
      this.client.initializing = true;
      this.client.setEnabled(false);
      // Port 514 is the standard syslog port, used here for both the remote and local sides.
      this.client.setRemotePort(514);
      this.client.setLocalHost("255.255.255.255");
      this.client.setLocalPort(514);
    }
    catch(DriverException ex)
    {
    }
    this.client.initializing = false;
  }

  public void setListener(ErrorHandler listener)
  {
    this.listener = listener;
  }

  public boolean isOpen()
  {
    // Reports the client's active state, which setBroadcast changes.
    return this.client.isActive();
  }

  public void setBroadcast(boolean active)
  {
    try
    {
      this.client.setActive(active);
    }
    catch(DriverException ex)
    {
      throw new CertRuntimeException(ex);
    }
  }

  public String getHost()
  {
    return this.client.getRemoteHost();
  }

  public void setHost(String host)
  {
    try
    {
      this.client.setRemoteHost(host);
    }
    catch(DriverException ex)
    {
      throw new CertRuntimeException(ex);
    }
  }

  public int getPort()
  {
    return this.client.getRemotePort();
  }

  public void setPort(int port)
  {
    try
    {
      this.client.setRemotePort(port);
    }
    catch(DriverException ex)
    {
      throw new CertRuntimeException(ex);
    }
  }

  public String getLocalHost()
  {
    return this.client.getLocalHost();
  }

  public void setLocalHost(String host)
  {
    try
    {
      this.client.setLocalHost(host);
    }
    catch(DriverException ex)
    {
      throw new CertRuntimeException(ex);
    }
  }

  public int getLocalPort()
  {
    return this.client.getLocalPort();
  }

  public void setLocalPort(int port)
  {
    try
    {
      this.client.setLocalPort(port);
    }
    catch(DriverException ex)
    {
      throw new CertRuntimeException(ex);
    }
  }

  public String resolveHost(String host)
  {
    try
    {
      return this.client.resolveAddress(host);
    }
    catch(DriverException ex)
    {
      throw new CertRuntimeException(ex);
    }
  }

  public void open()
  {
    try
    {
      this.client.connect();
    }
    catch(DriverException ex)
    {
      throw new CertRuntimeException(ex);
    }
  }

  public void close()
  {
    try
    {
      this.client.disconnect();
    }
    catch(DriverException ex)
    {
      throw new CertRuntimeException(ex);
    }
  }

  public void sendTo(int facility, int severity, String message)
  {
    try
    {
      this.client.send(facility, severity, message);
    }
    catch(DriverException ex)
    {
      throw new CertRuntimeException(ex);
    }
  }

  public void send()
  {
    try
    {
      // With no client, send does nothing.
      if(this.client != null)
        this.client.flush();
    }
    catch(DriverException ex)
    {
      throw new CertRuntimeException(ex);
    }
  }

  public void handleMessage(int code, String message)
  {
    // Without a listener, messages and packets from the client are dropped.
    if(this.listener != null)
      this.listener.onMessage(code, message);

  }

  public void handlePacket(int facility, String facilityName, int severity, String severityName, 
      String timestamp, String hostname, String message, boolean conforms, 
      byte packet[], String sourceAddress, int sourcePort)
  {
    if(this.listener != null)
      this.listener.onPacket(facility, facilityName, severity, severityName, timestamp, hostname, message, conforms, packet, sourceAddress, sourcePort);

  }
}
