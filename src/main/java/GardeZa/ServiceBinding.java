package GardeZa;

/**
 * A service binding of the connected server: its type, host, target and URL. Only the URL can be
 * changed after the binding is made.
 */
class ServiceBinding
{
  private int type = 0;
  private String host = "";
  private String target = "";
  private String url = "";

  public ServiceBinding(int type, String host, String target, String url)
  {
    this.type = type;
    this.host = host;
    this.target = target;
    this.url = url;
  }

  public int getType()
  {
    return type;
  }

  public String getHost()
  {
    return host;
  }

  public String getTarget()
  {
    return target;
  }

  public String getUrl()
  {
    return url;
  }

  public void setUrl(String url)
  {
    this.url = url;
  }
}
