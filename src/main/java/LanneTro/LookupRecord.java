package LanneTro;

/**
 * One resource record of a DNS reply, as LookupEngine reads it: the owner name of the record,
 * the name that was queried, type, class, TTL, the raw RDATA and its value as text.
 */
public class LookupRecord {
	private String name;
	private String owner;
	private int typeCode;
	private int classCode;
	private int ttl;
	private byte[] data;
	private String value;
	private int section;

	/**
	 * @param name the queried name this record answers
	 * @param owner the owner name of the record
	 * @param value the RDATA decoded as text
	 */
	LookupRecord(String name, String owner, int typeCode, int classCode, int ttl, byte[] data, String value, int section) {
		this.name = name;
		this.owner = owner;
		this.typeCode = typeCode;
		this.classCode = classCode;
		this.ttl = ttl;
		this.data = data;
		this.value = value;
		this.section = section;
	}

	/**
	 * The name that was queried.
	 */
	public String getName() {
		return name;
	}

	/**
	 * The owner name of the record (the domain it belongs to).
	 */
	public String getOwner() {
		return owner;
	}

	public int getClassCode() {
		return classCode;
	}

	public int getTtl() {
		return ttl;
	}

	public void setTtl(int value) throws DriverException {
		if (value < 0) {
			throw new DriverException(202, "TTL out of range.");
		}
		ttl = value;
	}

	public int getTypeCode() {
		return typeCode;
	}

	public String getTypeName() {
		return LookupEngine.typeName(typeCode);
	}

	/**
	 * The raw RDATA of the record.
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Length of the raw RDATA.
	 */
	public int getLength() {
		return data.length;
	}

	/**
	 * The RDATA as text (an address, a host name, "preference exchange" for MX, ...), in UTF-8.
	 */
	public byte[] getFieldValue() {
		return value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	String getValue() {
		return value;
	}

	int getSection() {
		return section;
	}
}
