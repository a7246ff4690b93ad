package GardeZa;

import java.nio.charset.StandardCharsets;

/**
 * One resource record of a DNS reply, as DnsClient reads it: the name that was queried, type,
 * class, TTL, the raw RDATA and its value as text, and the section of
 * the reply it came in. Its description is the type's mnemonic ("MX"), its flags the type code.
 */
class DnsRecord
{
  private String name;
  private int type;
  private int dnsClass;
  private int ttl;
  private byte[] data;
  private String value;
  private int section;

  DnsRecord(String name, int type, int dnsClass, int ttl, byte[] data, String value, int section)
  {
    this.name = name;
    this.type = type;
    this.dnsClass = dnsClass;
    this.ttl = ttl;
    this.data = data;
    this.value = value;
    this.section = section;
  }

  /**
   * The name that was queried.
   */
  public String getName()
  {
    return name;
  }

  public int getDnsClass()
  {
    return dnsClass;
  }

  public int getTtl()
  {
    return ttl;
  }

  public void setTtl(int newVal) throws ProtocolException
  {
    if (newVal < 0)
      throw new ProtocolException(202, "TTL out of range.");
    ttl = newVal;
  }

  /**
   * The RDATA as text: an address, a host name, "preference exchange" for MX, and so on.
   */
  public String getValueString()
  {
    return value;
  }

  /**
   * The RDATA's text in UTF-8.
   */
  public byte[] getValueBytes()
  {
    return value.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * The raw RDATA of the record.
   */
  public byte[] getDataBytes()
  {
    return data;
  }

  public int getLength()
  {
    return data.length;
  }

  public String getDescription()
  {
    return DnsClient.typeName(type);
  }

  public int getFlags()
  {
    return type;
  }

  int getSection()
  {
    return section;
  }
}
