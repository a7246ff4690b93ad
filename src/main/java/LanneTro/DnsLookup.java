/*
 * Wraps a LookupEngine and exposes its settings and result records, turning each checked
 * DriverException into an unchecked CertRuntimeException. Integer record types and sections map
 * both ways to names through paired switch and if-else chains, and these must stay in step with
 * the constants. The record accessors read the engine's record list by position. notifyStatus and
 * notifyRecord forward to an optional ErrorListener and do nothing when none is set.
 */
package LanneTro;

import java.io.UnsupportedEncodingException;

public class DnsLookup implements DnsLookupApi
{
	//	Pre-defined record type constants
	
	public static final int TYPE_ADDRESS = 1;		//Type: Address.
	public static final int TYPE_NS = 2;			//Type: Name Server.
	public static final int TYPE_MD = 3;			//Type: Mail Destination (obsolete).
	public static final int TYPE_MF = 4;			//Type: Mail Forwarder (obsolete).
	public static final int TYPE_CNAME = 5;			//Type: Canonical Name (an alias).
	public static final int TYPE_SOA = 6;			//Type: Start of Authority.
	public static final int TYPE_MAIL_BOX = 7;		//Type: Mailbox Domain (experimental).
	public static final int TYPE_MAIL_GROUP = 8;	//Type: Mail Group (experimental).
	public static final int TYPE_MR = 9;			//Type: Mail Rename (experimental).
	public static final int TYPE_NULL = 10;			//Type: Null (experimental).
	public static final int TYPE_WKS = 11;			//Type: Well-known Service.
	public static final int TYPE_POINTER = 12;		//Type: Pointer Record.
	public static final int TYPE_HOST_INFO = 13;	//Type: Host Information.
	public static final int TYPE_MAIL_INFO = 14;	//Type: Mailbox or Mail List Information.
	public static final int TYPE_MX = 15;			//Type: Mail Exchange.
	public static final int TYPE_TEXT = 16;			//Type: Text strings.
	public static final int TYPE_RP = 17;			//Type: Responsible Person.
	public static final int TYPE_AFSDB = 18;		//Type: AFS Data Base location.
	public static final int TYPE_X25 = 19;			//Type: X.25 Address.
	public static final int TYPE_ISDN = 20;			//Type: ISDN Address.
	public static final int TYPE_RT = 21;			//Type: Route Through.
	/**
	 * The codes jump from 21 to 28, and codes with no constant, such as 22, make getTypeName
	 * throw.
	 */
	public static final int TYPE_AAAA = 28;			//Type: IPv6 Address.
	public static final int TYPE_SRV = 33;			//Type: Server Selection.
	public static final int TYPE_NAPTR = 35;		//Type: Naming Authority Pointer.
	public static final int TYPE_CERT = 37;			//Type: CERTificate record.
	/**
	 * Maps to the name REV_LOOKUP in both getTypeName and setTypeName.
	 */
	public static final int TYPE_REV_LOOKUP = 100;	//Reverse DNS Lookups.
	
	//	Pre-defined section constants
	
	public static final int SECTION_ANSWER = 0;
	/**
	 * Codes 0 to 2 are the only section values that getSectionName accepts; any other value
	 * throws.
	 */
	public static final int SECTION_NAME_SERVER = 1;
	public static final int SECTION_ADDITIONAL = 2;

	/**
	 * Assigned in the constructor and used by almost every method; close is the only one that
	 * checks it for null first.
	 */
	private LookupEngine lookup = null;
	/**
	 * Optional and replaceable through setListener; when it is null, both notify methods drop
	 * their calls.
	 */
	private ErrorListener listener	=	null;

	public DnsLookup() 
	{
		// Same as passing no listener: the engine is still built, but notifications go nowhere.
		this(null);
	}

	public DnsLookup(ErrorListener listener) 
	{
		this.listener	=	listener;

		try 
		{
			// This object is passed in both parameter positions of the engine constructor.
			lookup = new LookupEngine(this, this);
			// The initializing flag stays raised while the defaults are applied: recursion off and
			// a 60 timeout.
			lookup.initializing = true;
			lookup.setRecursive(false);
			lookup.setTimeout(60);
		}
		catch(DriverException ex)
		{
		}

		// Cleared outside the try, so the flag is reset even when one of the setters above throws
		// and the exception is swallowed.
		lookup.initializing = false;
	}
	
	public void setListener(ErrorListener listener)
	{
		this.listener	=	listener;
	}

	public int getDnsClass() 
	{
		return lookup.getDnsClass();
	}

	public void setDnsClass(int value) 
	{
		try
		{
			lookup.setDnsClass(value);
		}
		catch(DriverException ex)
		{
			throw new CertRuntimeException(ex);
		}
	}

	public String getSearchDomain() 
	{
		return lookup.getSearchDomain();
	}

	public void setServer(String value) 
	{
		try
		{
			lookup.setServer(value);
		}
		catch(DriverException ex)
		{
			throw new CertRuntimeException(ex);
		}
	}

	/**
	 * Starts false, because the constructor turns recursion off.
	 */
	public boolean isRecursive() 
	{
		return lookup.isRecursive();
	}

	public String getServer() 
	{
		return lookup.getServer();
	}

	public void setSearchDomain(String value) 
	{
		try
		{
			lookup.setSearchDomain(value);
		}
		catch(DriverException ex)
		{
			throw new CertRuntimeException(ex);
		}
	}

	public int getType() 
	{
		return lookup.getType();
	}

	/**
	 * Maps the engine's current type code to its name. For example, 15 gives "MX" and 100 gives
	 * "REV_LOOKUP", while an unlisted code such as 22 throws a DriverException that is rethrown
	 * unchecked.
	 */
	public String getTypeName() 
	{
		int enumValue;
		String retVal;

		try
		{
			enumValue = getType();
		
			switch (enumValue)
			{
				case TYPE_ADDRESS:
					retVal = "ADDRESS";
					break;
				case TYPE_NS:
					retVal = "NS";
					break;
				case TYPE_MD:
					retVal = "MD";
					break;
				case TYPE_MF:
					retVal = "MF";
					break;
				case TYPE_CNAME:
					retVal = "CNAME";
					break;
				case TYPE_SOA:
					retVal = "SOA";
					break;
				case TYPE_MAIL_BOX:
					retVal = "MAIL_BOX";
					break;
				case TYPE_MAIL_GROUP:
					retVal = "MAIL_GROUP";
					break;
				case TYPE_MR:
					retVal = "MR";
					break;
				case TYPE_NULL:
					retVal = "NULL";
					break;
				case TYPE_WKS:
					retVal = "WKS";
					break;
				case TYPE_POINTER:
					retVal = "POINTER";
					break;
				case TYPE_HOST_INFO:
					retVal = "HOST_INFO";
					break;
				case TYPE_MAIL_INFO:
					retVal = "MAIL_INFO";
					break;
				case TYPE_MX:
					retVal = "MX";
					break;
				case TYPE_TEXT:
					retVal = "TEXT";
					break;
				case TYPE_RP:
					retVal = "RP";
					break;
				case TYPE_AFSDB:
					retVal = "AFSDB";
					break;
				case TYPE_X25:
					retVal = "X25";
					break;
				case TYPE_ISDN:
					retVal = "ISDN";
					break;
				case TYPE_RT:
					retVal = "RT";
					break;
				case TYPE_AAAA:
					retVal = "AAAA";
					break;
				case TYPE_SRV:
					retVal = "SRV";
					break;
				case TYPE_NAPTR:
					retVal = "NAPTR";
					break;
				case TYPE_CERT:
					retVal = "CERT";
					break;
				case TYPE_REV_LOOKUP:
					retVal = "REV_LOOKUP";
					break;
				default:
					// Caught just below and rethrown as CertRuntimeException, so callers see only
					// the unchecked type.
					throw new DriverException("The Enum value '" + enumValue + "' is invalid.");
			}

			return retVal;
		}
		catch(DriverException ex)
		{
			throw new CertRuntimeException(ex);
		}
	}

	public void setType(int value) 
	{
		try
		{
			lookup.setType(value);
		}
		catch(DriverException ex)
		{
			throw new CertRuntimeException(ex);
		}
	}

	/**
	 * Inverse of getTypeName and case-insensitive, so "mx" sets 15. A null or unknown name throws,
	 * wrapped as CertRuntimeException.
	 */
	public void setTypeName(String value) 
	{
		try
		{
			if (value == null)
			{
				// Null is rejected before the chain, because every branch calls equalsIgnoreCase
				// on value.
				throw new DriverException("The Enum string value can't be null.");
			}
	
			if (value.equalsIgnoreCase("ADDRESS"))
			{
				setType(TYPE_ADDRESS);
			}
			else if (value.equalsIgnoreCase("NS"))
			{
				setType(TYPE_NS);
			}
			else if (value.equalsIgnoreCase("MD"))
			{
				setType(TYPE_MD);
			}
			else if (value.equalsIgnoreCase("MF"))
			{
				setType(TYPE_MF);
			}
			else if (value.equalsIgnoreCase("CNAME"))
			{
				setType(TYPE_CNAME);
			}
			else if (value.equalsIgnoreCase("SOA"))
			{
				setType(TYPE_SOA);
			}
			else if (value.equalsIgnoreCase("MAIL_BOX"))
			{
				setType(TYPE_MAIL_BOX);
			}
			else if (value.equalsIgnoreCase("MAIL_GROUP"))
			{
				setType(TYPE_MAIL_GROUP);
			}
			else if (value.equalsIgnoreCase("MR"))
			{
				setType(TYPE_MR);
			}
			else if (value.equalsIgnoreCase("NULL"))
			{
				setType(TYPE_NULL);
			}
			else if (value.equalsIgnoreCase("WKS"))
			{
				setType(TYPE_WKS);
			}
			else if (value.equalsIgnoreCase("POINTER"))
			{
				setType(TYPE_POINTER);
			}
			else if (value.equalsIgnoreCase("HOST_INFO"))
			{
				setType(TYPE_HOST_INFO);
			}
			else if (value.equalsIgnoreCase("MAIL_INFO"))
			{
				setType(TYPE_MAIL_INFO);
			}
			else if (value.equalsIgnoreCase("MX"))
			{
				setType(TYPE_MX);
			}
			else if (value.equalsIgnoreCase("TEXT"))
			{
				setType(TYPE_TEXT);
			}
			else if (value.equalsIgnoreCase("RP"))
			{
				setType(TYPE_RP);
			}
			else if (value.equalsIgnoreCase("AFSDB"))
			{
				setType(TYPE_AFSDB);
			}
			else if (value.equalsIgnoreCase("X25"))
			{
				setType(TYPE_X25);
			}
			else if (value.equalsIgnoreCase("ISDN"))
			{
				setType(TYPE_ISDN);
			}
			else if (value.equalsIgnoreCase("RT"))
			{
				setType(TYPE_RT);
			}
			else if (value.equalsIgnoreCase("AAAA"))
			{
				setType(TYPE_AAAA);
			}
			else if (value.equalsIgnoreCase("SRV"))
			{
				setType(TYPE_SRV);
			}
			else if (value.equalsIgnoreCase("NAPTR"))
			{
				setType(TYPE_NAPTR);
			}
			else if (value.equalsIgnoreCase("CERT"))
			{
				setType(TYPE_CERT);
			}
			else if (value.equalsIgnoreCase("REV_LOOKUP"))
			{
				setType(TYPE_REV_LOOKUP);
			}
			else
			{
				throw new DriverException("The Enum string value '" + value + "' is invalid.");
			}
		}
		catch(DriverException ex)
		{
			throw new CertRuntimeException(ex);
		}
	}

	/**
	 * Valid offsets for the record accessors below run from 0 to this count minus 1.
	 */
	public int getRecordCount() 
	{
		return lookup.getRecords().size();
	}

	public String getRecordName(int offset) 
	{
		// No range check is made here; the offset goes straight to elementAt, and the element is
		// cast to LookupRecord.
		return ((LookupRecord)lookup.getRecords().elementAt(offset)).getName();
	}

	public int getRecordClass(int offset) 
	{
		return ((LookupRecord)lookup.getRecords().elementAt(offset)).getClassCode();
	}

	public int getRecordTtl(int offset) 
	{
		return ((LookupRecord)lookup.getRecords().elementAt(offset)).getTtl();
	}

	/**
	 * Changes the TTL of the stored record at that offset in the engine's list; a DriverException
	 * from the record is wrapped.
	 */
	public void setRecordTtl(int offset, int value) 
	{
		try
		{
			((LookupRecord)lookup.getRecords().elementAt(offset)).setTtl(value);
		}
		catch(DriverException ex)
		{
			throw new CertRuntimeException(ex);
		}
	}

	public String getRecordOwner(int offset) 
	{
		return ((LookupRecord)lookup.getRecords().elementAt(offset)).getOwner();
	}

	/**
	 * Raw field bytes of the record; getRecordFieldValueString decodes these same bytes.
	 */
	public byte[] getRecordFieldValue(int offset) 
	{
		return ((LookupRecord)lookup.getRecords().elementAt(offset)).getFieldValue();
	}

	/**
	 * Decodes with the engine's charset, or with the platform default when the charset is the
	 * empty string. An unsupported charset name becomes a CertRuntimeException that names it.
	 */
	public String getRecordFieldValueString(int offset) 
	{
		String charset = lookup.getCharset();
		byte[] bytedata;
		try
		{
			bytedata = ((LookupRecord)lookup.getRecords().elementAt(offset)).getFieldValue();
			return (!"".equals(charset) ? new String(bytedata, charset) : new String(bytedata));
		}
		catch(DriverException ex)
		{
			throw new CertRuntimeException(ex);
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new CertRuntimeException(new DriverException("Cannot get Records_FieldValue as String using charset '" + charset + "'. " + ex.getMessage()));
		}
	}

	public byte[] getRecordData(int offset) 
	{
		return ((LookupRecord)lookup.getRecords().elementAt(offset)).getData();
	}

	/**
	 * Same decoding rules as getRecordFieldValueString, applied to the record data bytes.
	 */
	public String getRecordDataString(int offset) 
	{
		String charset = lookup.getCharset();
		byte[] bytedata;
		try
		{
			bytedata = ((LookupRecord)lookup.getRecords().elementAt(offset)).getData();
			return (!"".equals(charset) ? new String(bytedata, charset) : new String(bytedata));
		}
		catch(DriverException ex)
		{
			throw new CertRuntimeException(ex);
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new CertRuntimeException(new DriverException("Cannot get Records_RecordData as String using charset '" + charset + "'. " + ex.getMessage()));
		}
	}

	public int getRecordLength(int offset) 
	{
		return ((LookupRecord)lookup.getRecords().elementAt(offset)).getLength();
	}

	public String getRecordTypeName(int offset) 
	{
		return ((LookupRecord)lookup.getRecords().elementAt(offset)).getTypeName();
	}

	public int getRecordType(int offset) 
	{
		return ((LookupRecord)lookup.getRecords().elementAt(offset)).getTypeCode();
	}

	public int getSection() 
	{
		return lookup.getSection();
	}

	/**
	 * The names returned are the exact strings setSectionName accepts, so the two round-trip: 1
	 * gives NAME_SERVER_SECTION, which sets 1 again.
	 */
	public String getSectionName() 
	{
		int enumValue;
		String retVal;

		try
		{
			enumValue = getSection();
		
			switch (enumValue)
			{
				case SECTION_ANSWER:
					retVal = "ANSWER_SECTION";
					break;
				case SECTION_NAME_SERVER:
					retVal = "NAME_SERVER_SECTION";
					break;
				case SECTION_ADDITIONAL:
					retVal = "ADDITIONAL_RECORDS_SECTION";
					break;
				default:
					throw new DriverException("The Enum value '" + enumValue + "' is invalid.");
			}

			return retVal;
		}
		catch(DriverException ex)
		{
			throw new CertRuntimeException(ex);
		}
	}

	public void setSection(int value) 
	{
		try
		{
			lookup.setSection(value);
		}
		catch(DriverException ex)
		{
			throw new CertRuntimeException(ex);
		}
	}

	/**
	 * Case-insensitive, so "answer_section" selects 0; null or any other string throws, wrapped as
	 * unchecked.
	 */
	public void setSectionName(String value) 
	{
		try
		{
			if (value == null)
			{
				throw new DriverException("The Enum string value can't be null.");
			}
	
			if (value.equalsIgnoreCase("ANSWER_SECTION"))
			{
				setSection(SECTION_ANSWER);
			}
			else if (value.equalsIgnoreCase("NAME_SERVER_SECTION"))
			{
				setSection(SECTION_NAME_SERVER);
			}
			else if (value.equalsIgnoreCase("ADDITIONAL_RECORDS_SECTION"))
			{
				setSection(SECTION_ADDITIONAL);
			}
			else
			{
				throw new DriverException("The Enum string value '" + value + "' is invalid.");
			}
		}
		catch(DriverException ex)
		{
			throw new CertRuntimeException(ex);
		}
	}

	public boolean isUseTcp() 
	{
		return lookup.isUseTcp();
	}

	public void setUseTcp(boolean value) 
	{
		try
		{
			lookup.setUseTcp(value);
		}
		catch(DriverException ex)
		{
			throw new CertRuntimeException(ex);
		}
	}

	public int getPort() 
	{
		return lookup.getPort();
	}

	public void setPort(int value) 
	{
		try
		{
			lookup.setPort(value);
		}
		catch(DriverException ex)
		{
			throw new CertRuntimeException(ex);
		}
	}

	public String getResolverHost() 
	{
		return lookup.getResolverHost();
	}

	public int getRetries() 
	{
		return lookup.getRetries();
	}

	public int getCacheSize() 
	{
		return lookup.getCacheSize();
	}

	/**
	 * Overrides the timeout of 60 set in the constructor.
	 */
	public void setTimeout(int value) 
	{
		try
		{
			lookup.setTimeout(value);
		}
		catch(DriverException ex)
		{
			throw new CertRuntimeException(ex);
		}
	}

	public String resolveToString(String host) 
	{
		try
		{
			return lookup.resolveToString(host);
		}
		catch(DriverException ex)
		{
			throw new CertRuntimeException(ex);
		}
	}

	public void clearCache() 
	{
		try
		{
			lookup.clearCache();
		}
		catch(DriverException ex)
		{
			throw new CertRuntimeException(ex);
		}
	}

	public String queryString(int type, String name) 
	{
		try
		{
			return lookup.queryString(type, name);
		}
		catch(DriverException ex)
		{
			throw new CertRuntimeException(ex);
		}
	}

	public void executeQuery() 
	{
		try
		{
			lookup.executeQuery();
		}
		catch(DriverException ex)
		{
			throw new CertRuntimeException(ex);
		}
	}

	public void setName(String name) 
	{
		try
		{
			lookup.setName(name);
		}
		catch(DriverException ex)
		{
			throw new CertRuntimeException(ex);
		}
	}

	public void start() 
	{
		try
		{
			lookup.start();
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
			// Does nothing when the engine was never created, instead of throwing.
			if (lookup != null) lookup.close();
		}
		catch(DriverException ex)
		{
			throw new CertRuntimeException(ex);
		}
	}

	/**
	 * Passes code and description unchanged to onError.
	 */
	public void notifyStatus(int errorCode, String description)
	{
		if ( listener != null ) listener.onError(errorCode, description);
	}

	/**
	 * Passes all five values unchanged to onErrorDetail, including the record number and warning
	 * flag.
	 */
	public void notifyRecord(int statusCode, String description, int recordNumber, String errorParameter, boolean isWarning)
	{
		if ( listener != null ) listener.onErrorDetail(statusCode, description, recordNumber, errorParameter, isWarning);
	}
}
