/*
 * Wraps a DnsClient as a property-style DNS resolver: callers set host, query name, type, section,
 * recursion, retries and timeout, call lookup, then read each returned record by index. Every
 * setting and result lives in the wrapped client. This class forwards calls, maps numeric type and
 * section codes to names and back, and turns the client's checked ProtocolException into the
 * unchecked DriverRuntimeException. The object registers itself as both callbacks of the client
 * and passes messages and events on to an optional EventSink.
 */
package GardeZa;

import java.io.UnsupportedEncodingException;

public class DnsLookup
implements SaxEventListener
{
  /**
   * Record type codes for setType. getTypeName and setTypeName translate exactly this set, so a
   * code added here needs a case in both, and getTypeName throws for any code outside it, such as
   * 22.
   */
  public static final int TYPE_ADDRESS = 1;
  public static final int TYPE_NS = 2;
  public static final int TYPE_MD = 3;
  public static final int TYPE_MF = 4;
  public static final int TYPE_CNAME = 5;
  public static final int TYPE_SOA = 6;
  public static final int TYPE_MAIL_BOX = 7;
  public static final int TYPE_MAIL_GROUP = 8;
  public static final int TYPE_MR = 9;
  public static final int TYPE_NULL = 10;
  public static final int TYPE_WKS = 11;
  public static final int TYPE_POINTER = 12;
  public static final int TYPE_HOST_INFO = 13;
  public static final int TYPE_MAIL_INFO = 14;
  public static final int TYPE_MX = 15;
  public static final int TYPE_TEXT = 16;
  public static final int TYPE_RP = 17;
  public static final int TYPE_AFSDB = 18;
  public static final int TYPE_X25 = 19;
  public static final int TYPE_ISDN = 20;
  public static final int TYPE_RT = 21;
  public static final int TYPE_AAAA = 28;
  public static final int TYPE_SRV = 33;
  public static final int TYPE_NAPTR = 35;
  public static final int TYPE_CERT = 37;
  public static final int TYPE_REV_LOOKUP = 100;
  /**
   * Section codes for setSection; getSectionName and setSectionName map only these three.
   */
  public static final int SECTION_ANSWER = 0;
  public static final int SECTION_NAME_SERVER = 1;
  public static final int SECTION_ADDITIONAL = 2;
  /**
   * The wrapped client; every getter and setter below reads or writes its state directly.
   */
  private DnsClient lookup = null;
  /**
   * Optional receiver for forwarded messages and events; while null they are dropped.
   */
  private EventSink listener = null;


  public DnsLookup()
  {
    // Builds a resolver with no listener, so client messages and events are discarded until
    // setListener is called.
    this(null);
  }

  public DnsLookup(EventSink eventListener)
  {
    this.listener = eventListener;
    try
    {
      // Passing this twice registers this object as both callback targets of the client, which is
      // how onMessage and onEvent get called.
      this.lookup = new DnsClient(this, this);
      // The defaults, UDP transport and a timeout of 60, are applied while the client's
      // initializing flag is set, and the flag is cleared once they are in place.
      this.lookup.initializing = true;
      this.lookup.setTcp(false);
      this.lookup.setTimeout(60);
    }
    catch (ProtocolException exc)
    {
    }
    this.lookup.initializing = false;
  }

  /**
   * Can be swapped at any time; later events go to the new listener, and null silences them.
   */
  public void setListener(EventSink eventListener)
  {
    this.listener = eventListener;
  }

  public int getPort()
  {
    return this.lookup.getPort();
  }

  /**
   * As in every setter here, a ProtocolException from the client is rethrown wrapped in
   * DriverRuntimeException, so callers need no checked-exception handling.
   */
  public void setDnsClass(int newVal)
  {
    try
    {
      this.lookup.setDnsClass(newVal);
    }
    catch (ProtocolException exc)
    {
      throw new DriverRuntimeException(exc);
    }
  }

  public String getHost()
  {
    return this.lookup.getHost();
  }

  public void setHost(String newVal)
  {
    try
    {
      this.lookup.setHost(newVal);
    }
    catch (ProtocolException exc)
    {
      throw new DriverRuntimeException(exc);
    }
  }

  public boolean isTcp()
  {
    return this.lookup.isTcp();
  }

  public String getQueryName()
  {
    return this.lookup.getQueryName();
  }

  public void setQueryName(String newVal)
  {
    try
    {
      this.lookup.setQueryName(newVal);
    }
    catch (ProtocolException exc)
    {
      throw new DriverRuntimeException(exc);
    }
  }

  public int getType()
  {
    return this.lookup.getType();
  }

  /**
   * Translates the client's current type code into its name, e.g. 15 gives MX and 28 gives AAAA;
   * any unlisted code raises a ProtocolException that the catch below rewraps as
   * DriverRuntimeException.
   */
  public String getTypeName()
  {
    try
    {
      int code = this.getType();
      switch (code)
      {
        case 1:
          return "ADDRESS";
        case 2:
          return "NS";
        case 3:
          return "MD";
        case 4:
          return "MF";
        case 5:
          return "CNAME";
        case 6:
          return "SOA";
        case 7:
          return "MAIL_BOX";
        case 8:
          return "MAIL_GROUP";
        case 9:
          return "MR";
        case 10:
          return "NULL";
        case 11:
          return "WKS";
        case 12:
          return "POINTER";
        case 13:
          return "HOST_INFO";
        case 14:
          return "MAIL_INFO";
        case 15:
          return "MX";
        case 16:
          return "TEXT";
        case 17:
          return "RP";
        case 18:
          return "AFSDB";
        case 19:
          return "X25";
        case 20:
          return "ISDN";
        case 21:
          return "RT";
        case 28:
          return "AAAA";
        case 33:
          return "SRV";
        case 35:
          return "NAPTR";
        case 37:
          return "CERT";
        case 100:
          return "REV_LOOKUP";
      }
      throw new ProtocolException("The Enum value '" + Integer.toString(code) + "' is invalid.");
    }
    catch (ProtocolException exc)
    {
      throw new DriverRuntimeException(exc);
    }
  }

  public void setType(int newVal)
  {
    try
    {
      this.lookup.setType(newVal);
    }
    catch (ProtocolException exc)
    {
      throw new DriverRuntimeException(exc);
    }
  }

  public void setTypeName(String newVal)
  {
    try
    {
      // Names match case-insensitively, so mx and MX both select 15; null and unknown names raise
      // ProtocolException, rewrapped below. A failure inside setType already arrives as
      // DriverRuntimeException and passes through the catch untouched.
      if (newVal == null)
        throw new ProtocolException("The Enum string value can't be null.");
      if (newVal.equalsIgnoreCase("ADDRESS"))
        this.setType(1);
      else if (newVal.equalsIgnoreCase("NS"))
        this.setType(2);
      else if (newVal.equalsIgnoreCase("MD"))
        this.setType(3);
      else if (newVal.equalsIgnoreCase("MF"))
        this.setType(4);
      else if (newVal.equalsIgnoreCase("CNAME"))
        this.setType(5);
      else if (newVal.equalsIgnoreCase("SOA"))
        this.setType(6);
      else if (newVal.equalsIgnoreCase("MAIL_BOX"))
        this.setType(7);
      else if (newVal.equalsIgnoreCase("MAIL_GROUP"))
        this.setType(8);
      else if (newVal.equalsIgnoreCase("MR"))
        this.setType(9);
      else if (newVal.equalsIgnoreCase("NULL"))
        this.setType(10);
      else if (newVal.equalsIgnoreCase("WKS"))
        this.setType(11);
      else if (newVal.equalsIgnoreCase("POINTER"))
        this.setType(12);
      else if (newVal.equalsIgnoreCase("HOST_INFO"))
        this.setType(13);
      else if (newVal.equalsIgnoreCase("MAIL_INFO"))
        this.setType(14);
      else if (newVal.equalsIgnoreCase("MX"))
        this.setType(15);
      else if (newVal.equalsIgnoreCase("TEXT"))
        this.setType(16);
      else if (newVal.equalsIgnoreCase("RP"))
        this.setType(17);
      else if (newVal.equalsIgnoreCase("AFSDB"))
        this.setType(18);
      else if (newVal.equalsIgnoreCase("X25"))
        this.setType(19);
      else if (newVal.equalsIgnoreCase("ISDN"))
        this.setType(20);
      else if (newVal.equalsIgnoreCase("RT"))
        this.setType(21);
      else if (newVal.equalsIgnoreCase("AAAA"))
        this.setType(28);
      else if (newVal.equalsIgnoreCase("SRV"))
        this.setType(33);
      else if (newVal.equalsIgnoreCase("NAPTR"))
        this.setType(35);
      else if (newVal.equalsIgnoreCase("CERT"))
        this.setType(37);
      else if (newVal.equalsIgnoreCase("REV_LOOKUP"))
        this.setType(100);
      else
        throw new ProtocolException("The Enum string value '" + newVal + "' is invalid.");
    }
    catch (ProtocolException exc)
    {
      throw new DriverRuntimeException(exc);
    }
  }

  /**
   * Counts the records the client currently holds; valid indexes for the record accessors below
   * run from 0 to this count minus one.
   */
  public int getRecordCount()
  {
    return this.lookup.getRecords().size();
  }

  public String getRecordName(int index)
  {
    // Each record accessor fetches the element at that position from the client's records and
    // casts it to DnsRecord.
    return ((DnsRecord) this.lookup.getRecords().elementAt(index)).getName();
  }

  public int getRecordClass(int index)
  {
    return ((DnsRecord) this.lookup.getRecords().elementAt(index)).getDnsClass();
  }

  public int getRecordTtl(int index)
  {
    return ((DnsRecord) this.lookup.getRecords().elementAt(index)).getTtl();
  }

  public void setRecordTtl(int index, int newVal)
  {
    // Changes the TTL on the record object itself; a rejected value surfaces as
    // DriverRuntimeException.
    try
    {
      ((DnsRecord) this.lookup.getRecords().elementAt(index)).setTtl(newVal);
    }
    catch (ProtocolException exc)
    {
      throw new DriverRuntimeException(exc);
    }
  }

  public String getRecordValueString(int index)
  {
    return ((DnsRecord) this.lookup.getRecords().elementAt(index)).getValueString();
  }

  public byte[] getRecordValueBytes(int index)
  {
    return ((DnsRecord) this.lookup.getRecords().elementAt(index)).getValueBytes();
  }

  public String getRecordValueText(int index)
  {
    // The value bytes are decoded with the client's charset; if that charset name is unsupported,
    // the UnsupportedEncodingException becomes a ProtocolException naming the charset, then a
    // DriverRuntimeException.
    String defCharset = this.lookup.getCharset();
    try
    {
      byte[] stringData = ((DnsRecord) this.lookup.getRecords().elementAt(index)).getValueBytes();
      return defCharset == "" ? new String(stringData) : new String(stringData, defCharset);
    }
    catch (ProtocolException exc)
    {
      throw new DriverRuntimeException(exc);
    }
    catch (UnsupportedEncodingException exc)
    {
      throw new DriverRuntimeException(new ProtocolException("Cannot get Records_FieldValue as String using charset '" + defCharset + "'. " + exc.getMessage()));
    }
  }

  public byte[] getRecordDataBytes(int index)
  {
    // Raw data bytes of the record, which getRecordDataString decodes the same way
    // getRecordValueText decodes the value bytes.
    return ((DnsRecord) this.lookup.getRecords().elementAt(index)).getDataBytes();
  }

  public String getRecordDataString(int index)
  {
    String defCharset = this.lookup.getCharset();
    try
    {
      byte[] stringData = ((DnsRecord) this.lookup.getRecords().elementAt(index)).getDataBytes();
      return defCharset == "" ? new String(stringData) : new String(stringData, defCharset);
    }
    catch (ProtocolException exc)
    {
      throw new DriverRuntimeException(exc);
    }
    catch (UnsupportedEncodingException exc)
    {
      throw new DriverRuntimeException(new ProtocolException("Cannot get Records_RecordData as String using charset '" + defCharset + "'. " + exc.getMessage()));
    }
  }

  public int getRecordLength(int index)
  {
    return ((DnsRecord) this.lookup.getRecords().elementAt(index)).getLength();
  }

  public String getRecordDescription(int index)
  {
    return ((DnsRecord) this.lookup.getRecords().elementAt(index)).getDescription();
  }

  public int getRecordFlags(int index)
  {
    return ((DnsRecord) this.lookup.getRecords().elementAt(index)).getFlags();
  }

  public int getSectionCode()
  {
    return this.lookup.getSection();
  }

  /**
   * Maps the section code to its name: 0 to ANSWER_SECTION, 1 to NAME_SERVER_SECTION and 2 to
   * ADDITIONAL_RECORDS_SECTION; any other code ends in DriverRuntimeException.
   */
  public String getSectionName()
  {
    try
    {
      int code = this.getSectionCode();
      switch (code)
      {
        case 0:
          return "ANSWER_SECTION";
        case 1:
          return "NAME_SERVER_SECTION";
        case 2:
          return "ADDITIONAL_RECORDS_SECTION";
      }
      throw new ProtocolException("The Enum value '" + Integer.toString(code) + "' is invalid.");
    }
    catch (ProtocolException exc)
    {
      throw new DriverRuntimeException(exc);
    }
  }

  public void setSection(int newVal)
  {
    try
    {
      this.lookup.setSection(newVal);
    }
    catch (ProtocolException exc)
    {
      throw new DriverRuntimeException(exc);
    }
  }

  public void setSectionName(String newVal)
  {
    try
    {
      if (newVal == null)
        throw new ProtocolException("The Enum string value can't be null.");
      // Accepts, ignoring case, exactly the three names getSectionName returns and forwards the
      // matching code to setSection.
      if (newVal.equalsIgnoreCase("ANSWER_SECTION"))
        this.setSection(0);
      else if (newVal.equalsIgnoreCase("NAME_SERVER_SECTION"))
        this.setSection(1);
      else if (newVal.equalsIgnoreCase("ADDITIONAL_RECORDS_SECTION"))
        this.setSection(2);
      else
        throw new ProtocolException("The Enum string value '" + newVal + "' is invalid.");
    }
    catch (ProtocolException exc)
    {
      throw new DriverRuntimeException(exc);
    }
  }

  public boolean isRecursionDesired()
  {
    return this.lookup.isRecursionDesired();
  }

  public void setRecursionDesired(boolean newVal)
  {
    try
    {
      this.lookup.setRecursionDesired(newVal);
    }
    catch (ProtocolException exc)
    {
      throw new DriverRuntimeException(exc);
    }
  }

  public int getRetries()
  {
    return this.lookup.getRetries();
  }

  public void setRetries(int newVal)
  {
    try
    {
      this.lookup.setRetries(newVal);
    }
    catch (ProtocolException exc)
    {
      throw new DriverRuntimeException(exc);
    }
  }

  public String getServerName()
  {
    return this.lookup.getServerName();
  }

  public int getServerCount()
  {
    return this.lookup.getServerCount();
  }

  public int getNdots()
  {
    return this.lookup.getNdots();
  }

  public void setTimeout(int newVal)
  {
    try
    {
      this.lookup.setTimeout(newVal);
    }
    catch (ProtocolException exc)
    {
      throw new DriverRuntimeException(exc);
    }
  }

  public String getFqdn(String hostName)
  {
    try
    {
      return this.lookup.getFqdn(hostName);
    }
    catch (ProtocolException exc)
    {
      throw new DriverRuntimeException(exc);
    }
  }

  /**
   * Resets the wrapped client; the listener held by this object is kept.
   */
  public void reset()
  {
    try
    {
      this.lookup.reset();
    }
    catch (ProtocolException exc)
    {
      throw new DriverRuntimeException(exc);
    }
  }

  public String lookupRecordName(int recordType, String hostName)
  {
    try
    {
      return this.lookup.lookupRecordName(recordType, hostName);
    }
    catch (ProtocolException exc)
    {
      throw new DriverRuntimeException(exc);
    }
  }

  public void flushCache()
  {
    try
    {
      this.lookup.flushCache();
    }
    catch (ProtocolException exc)
    {
      throw new DriverRuntimeException(exc);
    }
  }

  public void setServerName(String newVal)
  {
    try
    {
      this.lookup.setServerName(newVal);
    }
    catch (ProtocolException exc)
    {
      throw new DriverRuntimeException(exc);
    }
  }

  /**
   * Runs the client's query using the settings made through the setters above.
   */
  public void lookup()
  {
    try
    {
      this.lookup.lookup();
    }
    catch (ProtocolException exc)
    {
      throw new DriverRuntimeException(exc);
    }
  }

  public void shutdown()
  {
    try
    {
      // Skips the call when there is no client.
      if (this.lookup != null)
        this.lookup.shutdown();
    }
    catch (ProtocolException exc)
    {
      throw new DriverRuntimeException(exc);
    }
  }

  public void onMessage(int nLev, String msg)
  {
    // Forwarded only when a listener is set; otherwise the message is dropped.
    if (this.listener != null)
      this.listener.onMessage(nLev, msg);
  }

  public void onEvent(int nLevel, String sSide, int nID, String sNotifyString, boolean bSend)
  {
    if (this.listener != null)
      this.listener.onEvent(nLevel, sSide, nID, sNotifyString, bSend);
  }
}
