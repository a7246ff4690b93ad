package LanneTro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

/**
* Utility class to handle parsing as well as building of elements of
* BER encoded binary data.
*
*/
public class FieldWriter {

	public static final int ERR_ENCODING = 445;
	public static final int ERR_DECODING = 446;
	public static final int ERR_NO_DATA = 447;
	public static final int ERR_UNSUPPORTED_VERSION = 305;

	// Tags
	public static final int TAG_BOOLEAN = 0x01;
	public static final int TAG_INTEGER = 0x02;
	public static final int TAG_BIT_STRING = 0x03;
	public static final int TAG_OCTET_STRING = 0x04;
	public static final int TAG_NULL = 0x05;
	public static final int TAG_OID = 0x06;
	public static final int TAG_ENUMERATED = 0x0a;
	public static final int TAG_UTF8_STRING = 0x0c;
	public static final int TAG_SEQUENCE = 0x10;
	public static final int TAG_SET = 0x11;
	public static final int TAG_PRINTABLE_STRING = 0x13;
	public static final int TAG_IA5_STRING = 0x16;
	public static final int TAG_UTC_TIME = 0x17;
	public static final int TAG_GENERALIZED_TIME = 0x18;

	// Classes
	public static final int CLASS_UNIVERSAL = 0x00;
	public static final int CLASS_APPLICATION = 0x40;
	public static final int CLASS_CONTEXT = 0x80;
	public static final int CLASS_PRIVATE = 0xC0;

	// Form
	public static final int FORM_PRIMITIVE = 0x00;
	public static final int FORM_CONSTRUCTED = 0x20;

	// Size and length
	public static final int LONG_FORM_FLAG = 0x80;
    public static final int TAG_BMP_STRING = 0x1E;
	public static final int TAG_HIGH_NUMBER = 0x1F;
	public static final int HIGH_BIT_FLAG = 0x80;

	static final int INVALID_BYTE = -1;
	static final int BYTE_MASK = 0xFF;

	private static final int LENGTH_BYTES = 4;
	private static final int TAG_BYTES = 4;
	private static final int SIZE_BYTES = LENGTH_BYTES + TAG_BYTES;

	/**
	 * Starts empty so append() can grow it; the two-byte-plus constructors replace it with the
	 * caller's array without copying.
	 */
	protected byte[] buffer = SecurityConfig.EMPTY_BYTES;
	/**
	 * Current offset of the internal buffer.
	 */
	protected int offset = 0;

	private int markedOffset = 0;
	private int markedCount = 0;

	protected int limit = 0;
	protected int lastTag = 0;
	protected int length = 0;
	protected boolean indefinite = false;
	/**
	 * Copied from the parent's indefinite flag, so finishSubStream() knows to step over the two
	 * end-of-contents octets.
	 */
	protected boolean constructed = false; //Set when the enclosing element uses indefinite length

	/**
	 * Flag used during self decoding to detect end of contents.
	 */
	protected boolean endOfContents = false;

	private int tagByte = 0;
	private ByteArrayOutputStream body = null;
	protected FieldWriter parent = null;
	boolean definiteLength = true;
	/**
	 * Offset of an indefinite-length child inside body, carried up so the top-level writer
	 * switches to indefinite form.
	 */
	int pendingLength = 0;

	FieldWriter(byte[] data, int tag, FieldWriter parent) {
		this.buffer = data;
		this.tagByte = tag;
		this.constructed = parent.indefinite;
		this.limit = this.buffer.length;
		this.parent = parent;
	}

	FieldWriter(byte[] data, int tag) {
		this.buffer = data;
		this.tagByte = tag;
		this.limit = this.buffer.length;
	}

	FieldWriter(byte[] data) {
		this.buffer = data;
		this.limit = this.buffer.length;
	}

	void reset(){
		body= new ByteArrayOutputStream();
		buffer = SecurityConfig.EMPTY_BYTES;
		tagByte = 0;
		parent = null;

		offset = 0;
		markedOffset = 0;
		markedCount = 0;

		limit = 0;
		lastTag = 0;
		length = 0;
	}

	int getTagByte() {
		return tagByte;
	}

	int getLastTag() {
		return lastTag;
	}

	/**
	 * Appends the specified data to the buffer.
	 * @param data the data to append.
	 */
	void append( byte[] data) {
		 // A null append is treated as empty, so the buffer is still reallocated but its contents
		 // are unchanged.
		 if(data == null)
			 data = new byte[0];
		byte[] oldData = buffer;
		limit += data.length;
		buffer = new byte[limit];
		System.arraycopy(oldData, 0, buffer, 0, oldData.length);
		System.arraycopy(data, 0, buffer, oldData.length, data.length);
	}

	/**
	 * Returns true, if the offset position of the buffer is at or beyond the
	 * limit of the buffer.
	 *
	 * @return true if the end of the buffer is reached.
	 * @throws ServiceException
	 */
	boolean isAtEnd() throws ServiceException {
		return !hasMoreElements();
	}

	/**
	 * Returns true if the current buffer contains more elements.
	 *
	 * @return true if a further element found otherwise false
	 * @throws ServiceException if data is not well formed
	 */
	protected boolean hasMoreElements()
			throws ServiceException {
		boolean found = false;
		// Peeking must not move the cursor: offset, length and lastTag are saved here and restored
		// on every path below.
		int _offset = offset;
		int _length = length;
		int _lastTag = lastTag;

		try {
			if (offset < limit) {
				// Initializes this.lastTag, this.length and the length flags
				readHeader();

				if (endOfContents) {
					found = false;
				} else if (constructed) {
					found = true;
				} else {
					// For a definite element this only holds when the whole value fits; a header
					// whose length runs past the buffer counts as no element.
					found = (offset + length - 1) < buffer.length;
				}
			}
		} catch (ServiceException se) {
			// Running out of bytes mid-header means "no more elements"; any other decoding error
			// is passed on.
			if (se.getCode() == ERR_NO_DATA) {
				found = false;
			}
			else {
			    throw se;
			}
		}

		offset = _offset;
		length = _length;
		lastTag = _lastTag;
		return found;
	}

	/**
	 * Cuts of the data processed so far, by throwing the indexes pointng to it.
	 * The current offset = 0, and the limit = limit - offset
	 * Use this call once all the constructed element values have been read, and
	 * read offset has moved to the next element, this should cleanup the internal buffer
	 */
	void compact() {
		// Drops everything before offset; e.g. limit 10 and offset 4 leave a 6-byte buffer with
		// offset 0.
		limit -= offset;
		byte[] oldBuffer = buffer;
		buffer = new byte[limit];
		System.arraycopy(oldBuffer, offset, buffer, 0, limit);
		offset = 0;
	}

	/**
	 * Truncates the buffer so that only data from the current offset and
	 * the following element length is kept.
	 */
	void truncateToElement()
			throws ServiceException {
		// Parse and set tag
		readHeader();

		// Checked against the array length, not limit, so a value cut short by the data is
		// rejected before copying.
		if (offset + length > buffer.length) {
			throw new ServiceException(ERR_NO_DATA, "No more data.");
		}

		// Truncate buffer
		byte newBuffer[] = new byte[length];
		System.arraycopy(buffer, offset, newBuffer, 0, length);
		buffer = newBuffer;
		limit = length;
		markedCount = markedOffset = offset = 0;
	}

	/**
	 * Converts an object id from and integer array to a string in dot notation.
	 * @param oidValues the object id in integer encoded format.
	 * @return a String value containing the object id in dot notation.
	 */
	static String oidToString(int[] oidValues) {

		StringBuffer oid = new StringBuffer();

		int len = oidValues.length;

		for (int i = 0; i < len; i++) {

			// Display unsigned value
			oid.append(oidValues[i] & 0xFFFFFFFFL);
			if (i < len - 1)
				oid.append('.');
		}
		return oid.toString();
	}
/**
 * Returns the BER encoding of the next element, including its tag and
 * length, and removes it from the buffer.
 * @return BER Encoded element
 * @throws ServiceException
 */
	byte[] takeEncodedBytes()
			throws ServiceException {

		byte[] returnValue = null;

		if (hasMoreElements()) {
			// Mark offset at the first field
			seekToElement(1);
			// Extract next element
			returnValue = new byte[markedOffset];
			System.arraycopy(buffer, 0, returnValue, 0, returnValue.length);

			// Then compact to release processed buffer
			compact();
			// compact() reset offset to 0, so the mark restarts at the new front of the buffer.
			markedOffset = offset;
			markedCount = 0;
			lastTag = length = tagByte = 0;
		}
		return returnValue;
	}
	/** Wraps the BER Encoded element alone, in DER for
	 * passing the decoded element, if any, wrapped in DER encoding
	 * If no more elements, then a null is returned
	 * @throws ServiceException
	 */
	FieldWriter nextOptionalChild()
			throws ServiceException
	{
		FieldWriter returnValue = null;

		if (hasMoreElements())
		{

			returnValue = new FieldWriter(readValue(), lastTag);
		}

		return returnValue;
	}

	/** Wraps the BER Encoded element alone, in DER for
	 * passing the decoded element
	 * @throws ServiceException
	 */
	FieldWriter nextChild()
			throws ServiceException
	{
		return new FieldWriter(readValue(), lastTag);
	}

	/** Wraps the BER Encoded sub element within the buffer, in DER for
	 * passing the decoded element
	 * @param index - The index within the current buffer
	 * @throws ServiceException
	 */
	FieldWriter subElement(int index)
			throws ServiceException
	{
	  return new FieldWriter(readBytesAt(index), lastTag);
	}

	/** Wraps the BER Encoded sub element within the buffer, in DER for
	 * passing the decoded element
	 * If index doesn't exists in the buffer, then a null is returned
	 * @param index - The index within the current buffer
	 * @param errCode - The error code that is returned by the Child, incase
	 * the element doesn't exist
	 * @throws ServiceException
	 */
	FieldWriter optionalChild(int index, int errCode)
	{
		try {
			byte[] value = readBytesOptional(index, errCode);
			return (value == null) ? null : new FieldWriter(value,
					lastTag);
		}
		catch (ServiceException e) {
			if (e.getCode() == errCode) {
				return null;
			}
			throw e;
		}
	}

	/** Wraps the BER Encoded sub element within the buffer, in DER for
	 * passing the decoded element
	 * If index doesn't exists in the buffer, then a null is returned
	 * @param index - The index within the current buffer
	 * @throws ServiceException
	 */
	FieldWriter childOrNull(int index)
			throws ServiceException {
		// Mark offset at the requested element
		seekToElement(index);
		// A seek that stops exactly at the end means the index is past the last element.
		if (offset >= buffer.length)
			return null;
		// Extract next element
		return new FieldWriter(readValue(), lastTag);
	}

	/** Returns the int value of the subelement at the offset index
	 * @param index - The index within the current buffer
	 * @throws ServiceException
	 */
	int readIntAt(int index)
			throws ServiceException {
		seekToElement(index);
		return readInteger();
	}

	/** Returns Sign Extended Integer value from the Integer field
	 * @throws ServiceException
	 */
	int readInteger() throws ServiceException {
		int result = 0;
		readHeader();
		// Values longer than four bytes are accepted only when the extra leading bytes are all
		// zero.
		if (length > 4) {
			for (int i = 0; i < length - 4; i++) {
				if (readByte() != 0) {
					throw new ServiceException(ERR_DECODING,
							"Error decoding.");
				}
			}
		}
		//Check msb of first byte. If set, int
		//value is negative; sign extend result
		if ((peekByte() & HIGH_BIT_FLAG) != 0) {
			// Starting from all ones sign-extends; e.g. a single 0xFE byte yields -2.
			result = 0xFFFFFFFF;
		}
		for (int i = 0; i < Math.min(length, 4); i++) {
			result = result << 8 | readByte();
		}
		return result;
	}

	/** Returns Unsigned Integer 32 value from the Integer field
	 * @return the unsigned value of the element at the given index
	 * @throws ServiceException - Invalid upper byte found when the total number of bytes
	 *  no more than five (5) bytes long The upper byte must be equal to zero.
	 */
	long readUnsigned32(int index) throws ServiceException {
		seekToElement(index);
		readHeader();
		long result = 0;

		int upperByte = peekByte();
		// unsigned integer 32 TLV is only allowed 4 bytes + leading zero byte
		if (length > 5 || (length==5 && upperByte != 0)) {
			throw new ServiceException(ERR_DECODING,
					"Error decoding.");
		}
		//Check msb of first byte. If set, int
		//value is negative; sign extend result
		if ((upperByte & HIGH_BIT_FLAG) != 0) {
			result = 0xFFFFFFFF;
		}
		for (int i = 0; i < length; i++) {
			result = result << 8 | readByte();
		}
		// The final mask makes any sign-extended value come out unsigned, so 0xFF gives 4294967295
		// here.
		return result & 0xFFFFFFFFL;
	}

	/** Returns Unsigned Integer 32 value from the Integer field
	 * Does not check the length of the element, unlike readUnsigned32
	 * @return the long value of the element at the given index
	 */
	long readUnsigned32Lenient(int index) {
		seekToElement(index);
		readHeader();
		long result = 0;
		//Check msb of first byte. If set, int
		//value is negative; sign extend result
		if ((peekByte() & HIGH_BIT_FLAG) != 0) {
			result = 0xFFFFFFFF;
		}
		for (int i = 0; i < length; i++) {
			result = result << 8 | readByte();
		}
		return result & 0xFFFFFFFFL;
	}

	/** Returns Sign Extended Long value from the Integer field
	 * @return the long value of the element at the given index index
	 * @throws ServiceException
	 */
	long readLong(int index) throws ServiceException {
		seekToElement(index);

		long result = 0L;
		readHeader();
		int upperByte = peekByte();
		// long TLV is only allowed 8 bytes + leading zero byte
		if (length > 9 || (length == 9 && upperByte != 0)) {
			throw new ServiceException(ERR_DECODING,
					"Error decoding.");
		}
		//Check msb of first byte. If set, int
		//value is negative; sign extend result
		if ((upperByte & HIGH_BIT_FLAG) != 0) {
			result = 0xFFFFFFFFFFFFFFFFL;
		}
		for (int i = 0; i < length; i++) {
			// readByte() returns 0..255, so this mask keeps the byte unchanged while widening it
			// to long.
			result = result << 8 | (readByte() & 0xFFFFFFFFFFFFFFFFL);
		}
		return result;
	}

	/**
	 * Returns the subelement value at the offset index
	 * @param index - The index within the current buffer
	 * @return the subelement value at the offset index
	 * @throws ServiceException
	 */
	byte[] readBytesAt(int index) throws ServiceException {
		seekToElement(index);
		return readValue();
	}

	byte[] readBytesOptional(int tagnum, int errorcode) {
		try {
			seekToElement(tagnum);
			// An index that lands at the limit yields null instead of an exception.
			return (offset >= limit) ? null : readValue();
		}
		catch (ServiceException e) {
			if (e.getCode() == errorcode) {
				return null;
			}
			throw e;
		}
	}

	/**
	 * Opening a constructed element without altering the internal read offset of
	 * this current object.
	 *
	 * @return An instance of this class that represents the body of the element to open.
	 * @throws ServiceException
	 */
	protected FieldWriter openSubStream() throws ServiceException {

		readHeader();

		// The child shares this buffer and starts at the body; its limit stays the full buffer
		// length when the length is indefinite.
		FieldWriter top = new FieldWriter(buffer, lastTag, this);
		top.offset = this.offset;
		if (!indefinite) {
			top.limit = this.offset + this.length; //Uppermost boundary for this given element
		}

		return top;
	}

	/**
	 * To be called after a successful call to openSubStream().
	 * Call this after reading the body of the contents of the opened element
	 * Throws an exception if there are remaining elements in the body
	 *
	 * @throws ServiceException if there are remaining elements in the body.
	 */
	protected void finishSubStream() throws ServiceException {

		// The child must have consumed its whole body before it is closed.
		if (hasMoreElements()) {
			throw new ServiceException(ERR_DECODING, "Error decoding.");
		}

		//Skip the end-of-contents octets of an indefinite length parent
		if (constructed) {
			offset += 2;
		}

		//Advance up
		if (parent != null) {
			// Hands the child's end position back so the parent resumes after the closed element.
			parent.offset = offset;
		}

	}

	/** Returns Value from the element with limit indicating the end of the data.
	 * Use this method for reading Octet strings
	 * @return The value of element stored at the current index in a new byte array
	 * @throws ServiceException
	 */
	byte[] readValue() throws ServiceException {

		readHeader();

		//Definite length Array
		if (!indefinite) {
			if ((offset + length) > buffer.length) {
				throw new ServiceException(ERR_NO_DATA, "No more data.");
			}

			byte[] valBuffer = new byte[length];
			System.arraycopy(buffer, offset, valBuffer, 0, length);
			offset += length;
			return valBuffer;
		}

		//Indefinite length Array
		//Only other legal value is constructed (0x20) but then length should be definite
		if((lastTag | FORM_CONSTRUCTED) == 0){
			throw new ServiceException(ERR_DECODING, "Error decoding.");
		}

		//Decrement offset back to the indefinite element
		offset -= 2;
		FieldWriter top = openSubStream();
		ByteBuffer3 vector = new ByteBuffer3();

		// Each segment is read recursively, so nested indefinite segments are flattened into one
		// value.
		while (!top.isAtEnd()) {
			byte[] subVal = top.readValue();
			vector.append(subVal);
		}
		top.finishSubStream();

		//Get the concatenated byte[]
		return vector.toByteArray();
	}

	/**
	 * Returns the internet address of the same element
	 * @param index - The index within the current buffer
	 * @return the internet address of the same element
	 * @throws ServiceException
	 */
	String readIpAddressAt(int index) throws ServiceException {
		byte[] value = readBytesAt(index);
		if(value.length != 4){
			throw new ServiceException(ERR_DECODING, "Error decoding.");
		}
		return (value[0] & 0xFF) + "." + (value[1] & 0xFF) + "." + (value[2] & 0xFF) + "." + (value[3] & 0xFF);
	}

	/** Returns the value of the BitString element at the current offset
	 * @throws ServiceException
	 */
	byte[] readBitString() throws ServiceException {
		byte[] encodedValue = readValue();
		// The first octet is the unused-bit count, which must be 0..7; an empty value is rejected.
		if (length == 0 || encodedValue[0]>7) {
			throw new ServiceException(ERR_DECODING,
					"Error decoding.");
		}
		return encodedValue;
	}

	/** Returns  an object id of integers from the element at the given index
	 * @throws ServiceException
	 */
	int[] readOidAt(int index) throws ServiceException {
		// Mark offset at the first field
		seekToElement(index);
		return readOid();
	}

	/**
	 * Convenience method to read a dotted notation OID string.
	 * @return String in the form of dotted notation
	 * @throws ServiceException
	 */
	String readOidString()
			throws ServiceException {
		return oidToString(readOid());
	}

	/** Returns  an object id of integers from an element
	 * @throws ServiceException
	 */
	int[] readOid()
			throws ServiceException {

		// Max object id nodes
		int MaxObjID = 255;

		int byteCount = 0;
		// Slot 0 is left free for the first arc, which is split out of the first encoded
		// subidentifier below.
		int nodeCount = 1;
		int[] nodes = new int[MaxObjID];
		readHeader();
		if(length == 0){
			// An empty OID value decodes as the single node 0.
			return new int[]{0};
		}
		while (byteCount < length) {
			int mask = 0;
			int i;
			do {
				i = readByte();
				byteCount++;
				// Left shift subidentifier
				if ((mask & 0xFE000000) != 0) {
					throw new ServiceException(ERR_DECODING,
							"Error decoding: subidentifier too long.");
				}
				mask <<= (8 - 1);
				mask += i & ~HIGH_BIT_FLAG;

			} while ((i & HIGH_BIT_FLAG) != 0); // next unsigned byte

			if (nodeCount == MaxObjID) {
				throw new ServiceException(ERR_DECODING,
						"Error decoding: MaxObjID value ("
								+ MaxObjID + ") has been reached.");
			}
			nodes[nodeCount++] = mask;
		}
		int[] result = new int[nodeCount];
		System.arraycopy(nodes, 0, result, 0, nodeCount);

		// Decompress the first element in this object id
		int firstNodeVal = result[1];
		// The first subidentifier packs two arcs as 40*a+b; e.g. 42 becomes 1.2.
		result[0] = (firstNodeVal >= 0 && firstNodeVal < 80) ? firstNodeVal / 40 : 2;
		result[1] = (firstNodeVal >= 0 && firstNodeVal < 80) ? firstNodeVal % 40 : firstNodeVal - 80;
		return result;
	}

	/**
	 * Reads the OID of the element at the given index as a dotted string.
	 *
	 * @param tagnum the index of the element to read
	 * @return a String representing the object id.
	 * @throws ServiceException
	 */
	String readOidStringAt(int tagnum) throws ServiceException {
		return oidToString(readOidAt(tagnum));
	}

	void readNull() throws ServiceException {
		readHeader();
		if ( length != 0)
			throw new ServiceException(ERR_DECODING, "Error decoding: malformed NULL.");
	}

	/**
	 * Returns the first octet of the element at the specified index without consuming it.
	 *
	 * @param tagnum the index of the element.
	 * @return the first octet of the element.
	 * @throws ServiceException
	 */
	int readIntegerAt(int tagnum) throws ServiceException {
		// Mark offset at the first field
		seekToElement(tagnum);
		return peekByte();
	}

	/**
	 * Returns -1, if the indexes doesn't exists
	 */
	int peekByteOrMinus() {
		try {
			return peekByte();
		}
		catch (ServiceException se) {
			return -1;
		}
	}

	/**
	 * Reads the tag and length fields of the element
	 *
	 * @throws ServiceException
	 */
	void readHeader() throws ServiceException {

		lastTag = readByte();
		// A low-tag-number value of 31 signals a multi-byte tag, which this parser rejects.
		if ((lastTag & TAG_HIGH_NUMBER) == TAG_HIGH_NUMBER) {
			throw new ServiceException(ERR_UNSUPPORTED_VERSION, "Unsupported version.");
		}
		readLengthField();

	}

	/**
	 * Parses the length byte(s) of the body of an element.
	 *
	 * @throws ServiceException
	 */
	void readLengthField() throws ServiceException {

		int elementLen = readByte();
		// Mask unsigned indefinite end of contents byte
		endOfContents = ((lastTag & (~FORM_CONSTRUCTED)) == 0 && (elementLen & (~FORM_CONSTRUCTED)) == 0);
		if (endOfContents) {
			return;
		}
        if ((elementLen & LONG_FORM_FLAG) > 0)
		{
		    // Low seven bits give how many length octets follow; 0 means indefinite length.
		    byte parsedSize = (byte)(elementLen & (~LONG_FORM_FLAG));
		    // Indefinite length encoding
		    indefinite = parsedSize == 0;

		    if (indefinite) {
				return;
			}
			else if (parsedSize > 4) {
				// Too big to handle
				throw new ServiceException(ERR_DECODING, "Error decoding.");
			}
			length = 0;

			for (int i = 0; i < parsedSize; i++) {
				length = (length << 8) | readByte();
			}
		}
		else {
			indefinite = false;
			length = elementLen;
		}

		// Four length octets can set the sign bit, so a negative result means the length does not
		// fit an int.
		if (length < 0) {
			// Too big to handle
			throw new ServiceException(ERR_DECODING, "Error decoding.");
		}
	}

	/**
	 * Returns the value of the byte at the given offset position of the buffer without altering the buffer offset position.
	 *
	 * @return the byte at the given offset position of the buffer.
	 * @throws ServiceException if the offset is at or beyond the limit.
	 */
	protected int peekByte()
			throws ServiceException {
		if (offset < limit) {
			return buffer[offset] & BYTE_MASK;
		}
		else {
			throw new ServiceException(ERR_NO_DATA, "No more data.");
		}
	}

	int getOffset() {
		return offset;
	}

	/**
	 * Reads a byte form the buffer and advances the read offset.
	 *
	 * @return the byte at the given offset position of the buffer.
	 * @throws ServiceException if the offset is at or beyond the limit.
	 */

	int readByte()
			throws ServiceException {
		if (offset < limit) {
			return buffer[offset++] & BYTE_MASK;
		}
		else {
			throw new ServiceException(ERR_NO_DATA, "No more data.");
		}
	}

	void seekToElement(int index) throws ServiceException {
		// Marks only move forward; seeking to an earlier index rescans from the start of the
		// buffer.
		if (index < markedCount) {
			markedOffset = markedCount = 0;
		}

		offset = markedOffset;

		// Skip up to and extract next element
		while (markedCount < index) {
			readHeader();
			// Skips the value without reading it, which assumes definite lengths for the skipped
			// elements.
			offset += length;
			markedCount++;
		}
		markedOffset = offset;
	}

	/**
	 * Empty Writer to write values to the buffer.
	 */
	FieldWriter() {
		body = new ByteArrayOutputStream();
	}

	/**
	 * Creates an integer array out of dotted integer string.
	 *
	 * @param dottedString A String which is encoding of oid in dotted form.
	 * @return int[] representing the encoded OID.
	 */
	static int[] parseDottedOid(String dottedString) {

		int MaxObjID = 255; // Max object id nodes

		int nodeCount = 0;
		int number = 0;

		int nodes[] = new int[MaxObjID]; // Array where
		// node values are
		// stored

		int index = 0;
		int length = dottedString.length();

		while (index < length) {
			int nextDotPos = index;

			// Any run of non-digits acts as a separator, so "1.2.840" and "1 2 840" give the same
			// nodes.
			while ((nextDotPos < length)
					&& (!Character.isDigit(dottedString.charAt(nextDotPos))))
				nextDotPos++;

			index = nextDotPos;
			while ((nextDotPos < length)
					&& (Character.isDigit(dottedString.charAt(nextDotPos)))) {
				nextDotPos++;
			}
			if (index != nextDotPos) {
				// Parsed as a long and narrowed, so a node above the int range wraps instead of
				// failing.
				nodes[nodeCount++] = (int) Long.parseLong(dottedString.substring(
						index, nextDotPos));
			}
			index = nextDotPos;
		}
		int[] returnValue = new int[nodeCount];
		System.arraycopy(nodes, 0, returnValue, 0, nodeCount);

		return returnValue;
	}

	/**
	 * Sets the tag used when this writer is encoded.
	*/
	void setTagByte(int tag) {
		tagByte = tag;
	}

	void appendBlock(ByteCursor cursor) throws ServiceException {
	  if (cursor.offset > 0) {
	    // Records where the appended child's indefinite content ends, relative to this writer's
	    // body.
	    pendingLength = cursor.offset + body.size();
	  }
	  try {
	    body.write(cursor.data);
	  }
	  catch (IOException io) {
	    throw new ServiceException(io);
	  }
	}

	void writeRaw(byte[] data) throws ServiceException {
	  try {
	    body.write(data);
	  }
	  catch (IOException io) {
	    throw new ServiceException(io);
	  }
	}

	/** Writes an OctetString into ByteBuffer */
	void writeOctetString(byte[] data)
	  throws ServiceException {

	  writeTaggedBytes(data, TAG_OCTET_STRING);

	}

	/** Writer int value with tag 0x02 */
	void writeInt(int value) throws ServiceException {
	  writeSignedInt(value, TAG_INTEGER);
	}

	/** Writes an unsigned int value with tag 2 */
	void writeUnsignedInt(int value)
	  throws ServiceException {

	  writeIntegerMinimal(value, TAG_INTEGER);
	}

	/**
	 * Writes a long value to the buffer.
	 *
	 * @param value the long to encode
	 * @throws ServiceException
	 */
	void writeLong(long value)
	  throws ServiceException {

	  writeLongTagged(value, TAG_INTEGER);
	}

	void writeBooleanTagged(boolean value, int tag)
	  throws ServiceException {

	  try {
	    writeTagAndLength(body, tag, 1);
	    body.write(value ? 0xff : 0x00);
	  }
	  catch (IOException io) {
	    throw new ServiceException(io);
	  }
	}

	/**
	 * Writes an encoded boolean value with default tag.
	 *
	 * @param value the value to encode.
	 * @throws ServiceException
	 */
	void writeBoolean(boolean value)
	  throws ServiceException {

	  writeBooleanTagged(value, TAG_BOOLEAN);
	}

	void writeIntWithTag(int value, int tag) throws ServiceException {
	  writeSignedInt(value, tag);
	}

	void writeEnumerated(int value) throws ServiceException {
	  writeIntegerMinimal(value, TAG_ENUMERATED);
	}

	void writeBytes(byte[] value, int tag)
	  throws ServiceException {

	  writeTaggedBytes(value, tag);
	}

	void writeOctetStringCopy(byte[] src)
	  throws ServiceException {

	  writeTaggedBytes(src, TAG_OCTET_STRING);
	}

	void writeIpAddressAsOctets(String ipAddress)
	  throws ServiceException {

	  writeIpAddress(ipAddress, TAG_OCTET_STRING);
	}

	/**
	 * Writes a NULL with default null tag.
	 */
	void writeNullValue() throws ServiceException {
	  writeEmptyValue(TAG_NULL);

	}

	/**
	 * Writes a null value with the provided tag.
	 *
	 * @param tag
	 * @throws ServiceException
	 */
	void writeEmptyValue(int tag) throws ServiceException {
	  try {
	    writeTagAndLength(body, tag, 0);
	  }
	  catch (IOException io) {
	    throw new ServiceException(io);
	  }
	}

	void writeOidTagged(String value, int tag)
	  throws ServiceException {
	  writeOidBytes(parseDottedOid(value), tag);
	  }

	/**
	 * Writes an OID.
	 *
	 * @param value String representation of the OID.
	 * @throws ServiceException
	 */
	void writeOid(String value) throws ServiceException {
	  writeOidBytes(parseDottedOid(value), TAG_OID);

	}

	/**
	 * Sets the tag of this writer object as a SEQUENCE (0x30).
	 *
	 */
	void setSequenceTag() throws ServiceException {
		tagByte = TAG_SEQUENCE | FORM_CONSTRUCTED;
	}

	/**
	 * Sets the tag of this writer object as a SET (0x31).
	 *
	 */
	void setSetTag() throws ServiceException {
	  tagByte = TAG_SET | FORM_CONSTRUCTED;
	}

	/**
	 * Encodes an integer value to minimal signed octets
	 * format. Tag and length is prepended to the value.
	 *
	 * @param value
	 * @param tag
	 * @throws ServiceException
	 */
	void writeSignedInt(int value, int tag) throws ServiceException {
		// Find minimal int representation
		int mask = 0xFF800000;
		int len = 4;
		// Drops a leading byte while it only repeats the sign of the next bit; e.g. 127 encodes as
		// 7F and 128 as 00 80.
		while ((((value & mask) == 0) || ((value & mask) == mask)) && len > 1) {
			len--;
			value <<= 8;
		}
		try {
			writeTagAndLength(body, tag, len);
		}
		catch (IOException e) {
			throw new ServiceException(e);
		}

		mask = 0xFF000000;
		while (len > 0) {
			// Emits the top byte each time; value was shifted left so its significant bytes sit at
			// the top.
			body.write((byte)((value & mask) >>> 24));
			value <<= 8;
			len--;
		}
	}

	void writeIntegerMinimal(int value, int tag)
	  throws ServiceException {

	  boolean needZeroByte = false;

	  int len = 4;

	  // A set top bit would read back as negative, so an extra zero byte keeps the value unsigned.
	  if (((value & 0xFF000000) >>> 24 & 0x80) != 0) {
	    needZeroByte = true;
	    len++;
	  }

	  int mask = 0xFF800000; //Find minimal int representation

	  // Trims only zero leading bytes, treating the int as unsigned.
	  while (((value & mask) == 0) && len > 1) {
	    len--;
	    value <<= 8;
	  }

	  try {
	    writeTagAndLength(body, tag, len);
	  }
	  catch (IOException e) {
	    throw new ServiceException(e);
	  }

	  if (needZeroByte) {
	    body.write(0);
	    len--;
	  }

	  mask = 0xFF000000;
	  while (len > 0) {
	    body.write((byte)((value & mask) >>> 24));
	    value <<= 8;
	    len--;
	  }

	}

	/**
	 * Encodes a long value to signed octets format.
	 * The tag value is used with the encoding.
	 *
	 * @param value the value to encode
	 * @param tag the tag to use with the encoding
	 */
	void writeLongTagged(long value, int tag)
	  throws ServiceException {

	  boolean needZeroByte = false;

	  int len = 8;

	  int lowerValue = (int)value & 0xFFFFFFFF;

	  int higherValue = (int)(value >>> 32);

	  // The long is always written at full width, eight bytes plus a zero pad when the top bit is
	  // set.
	  if (((higherValue & 0xFF000000) >>> 24 & 0x80) > 0) {
	    needZeroByte = true;
	    len++;
	  }

	  try {
	    writeTagAndLength(body, tag, len);
	  }
	  catch (IOException e) {
	    throw new ServiceException(e);
	  }

	  if (needZeroByte) {
	    body.write(0);
	    len--;
	  }

	  int mask = 0xFF000000;

	  while (len > 0) {
	    body.write((byte)((higherValue & mask) >>> 24));
	    // Shifts the 64-bit value left by one byte across the two int halves.
	    higherValue = higherValue << 8 | (lowerValue & mask) >>> 24;
	    lowerValue <<= 8;
	    len--;
	  }
	}

	/**
	 * Writes an OctetStream with the provided tag.
	 *
	 * @param tag
	 *          - new tag added to the element
	 * @param src
	 *          - data to be set within the element
	 * @throws ServiceException
	 */
	void writeTaggedBytes(byte[] src, int tag)
	  throws ServiceException {

	  if (src == null) {
	    throw new ServiceException(ERR_ENCODING, "Error encoding.");
	  }

	  try {
	    writeTagAndLength(body, tag, src.length);
	    body.write(src);
	  }
	  catch (IOException io) {
	    throw new ServiceException(io);
	  }
	}

	/**
	 * Works as a writeSignedBytes() with INTEGER tag (0x02) type.
	 */
	void writeIntegerBytes(byte[] src)
	  throws ServiceException {
	  writeSignedBytes(src, TAG_INTEGER);
	}

	/**
	 * Writes bytes with the given tag, prepending a 0 octet when the first
	 * octet has its top bit set.
	 *
	 * @param src
	 *          -given byte array
	 * @param tag
	 *          -tag for the src byte array
	 * @throws ServiceException
	 */
	void writeSignedBytes(byte[] src, int tag)
	  throws ServiceException {

	  if (src == null) {
	    throw new ServiceException(ERR_ENCODING, "Error encoding.");
	  }
	  boolean zeroAdded = false; //Flag to indicate whether 0 was prepended (for length)
	  //Pad with 0 if the first octet has its top bit set
	  if ((src.length > 0) && ((src[0] & 0x80) != 0)) {
	    zeroAdded = true;
	  }

	  try {
	    writeTagAndLength(body, tag, src.length + (zeroAdded ? 1 : 0));
	    if (zeroAdded) {
	      body.write(0);
	    }
	    body.write(src);
	  }
	  catch (IOException io) {
	    throw new ServiceException(io);
	  }
	  }

	void writeBitString(byte[] src, int tag)
	  throws ServiceException {

	  if (src == null || src.length == 0 || src[0] > 7) {
	    throw new ServiceException(ERR_ENCODING, "Error encoding.");
	  }
	  writeTaggedBytes(src, tag);
	}

	/**
	 * Writes IPAddress value. An IP compatible string is passed.
	 *
	 * @param ipaddress
	 * @param tag
	 * @throws ServiceException
	 */
	void writeIpAddress(String ipaddress, int tag)
	  throws ServiceException {

	  try {
	    // The result is 4 bytes for IPv4 and 16 for IPv6; a host name here may be resolved by the
	    // platform resolver.
	    writeTaggedBytes(InetAddress.getByName(ipaddress).getAddress(), tag);
	  }
	  catch (UnknownHostException e) {
	    throw new ServiceException(ERR_ENCODING, "Error encoding: IPAddress not known.");
	  }
	}

	/**
	 * Writes an object id to a buffer.
	 *
	 * @param src the source of the object id as an array of ints.
	 * @throws ServiceException
	 */
	private void writeOidBytes(int[] src, int tag)
	  throws ServiceException {

	  int lastIndex = src.length;
	  //Conform to DER encoding
	  int sysId = 0x00;
	  int sysIdx = 0;
	  ByteArrayOutputStream id = new ByteArrayOutputStream();

	  if (lastIndex < 2) {
	    id.write(0);
	    sysIdx++;
	  }
	  else {
	    // First two arcs share one subidentifier; e.g. 1.2 writes 42.
	    id.write((40 * src[0] + src[1]));
	    sysIdx += 2;
	  }
	  while (sysIdx < lastIndex) {
	    sysId = src[sysIdx++];
	    if (0 <= sysId && sysId < 127) {
	      id.write(sysId);
	      continue;
	    }
	    else {
	      int mask = 127;
	      int shiftBit = 0;
	      int hiorder = 127;
	      int hishift = 0;
	      // Finds the highest non-zero 7-bit group and its shift to start base-128 output.
	      while (hiorder != 0) {
	        if ((sysId & hiorder) != 0) {
	          mask = hiorder;
	          shiftBit = hishift;
	        }
	        hiorder = hiorder << 7; //7 bits get encoded at a time
	        hishift = hishift + 7;
	      }
	      while (mask != 127) {
	        if (mask == 0x01E00000) {
	          mask = 127 << 21; //Widen the mask shifted down from the top 4-bit group
	        }
	        // Every group except the last carries the continuation bit 0x80.
	        id.write((sysId & mask) >>> shiftBit | 0x80); //Mask the MSB at the shift end
	        mask = mask >>> 7;
	        shiftBit = shiftBit - 7;
	      }
	      id.write(sysId & mask);
	    }
	  }
	  byte[] encoded = id.toByteArray();
	  try {
	    writeTagAndLength(body, tag, encoded.length);
	    body.write(encoded);
	  }
	  catch (IOException io) {
	    throw new ServiceException(io);
	  }
	}

	/**
	 * Writes another writer as its tagged encoding to
	 * this writer's body as a flat encoding.
	 *
	 * @param field
	 * @throws ServiceException
	 */
	void writeSubStream(FieldWriter field) throws ServiceException {
	  try {
	    if (field.tagByte != 0) {
	      // A child with tag 0 is merged flat, adding its raw body without a header of its own.
	      writeTagAndLength(body, field.tagByte, field.body.size());
	    }
	    body.write(field.body.toByteArray());
	  }
	  catch (IOException io) {
	    throw new ServiceException(io);
	  }
	}

	/**
	 * Writes the identifier and length bytes.
	 *
	 * @param stream the stream to write to.
	 * @param tag an int containing the tag octet
	 * @param len the length value
	 * @exception IOException exception while writing to the output stream.
	 */
	private static void writeTagAndLength(OutputStream stream, int tag, int len)
	  throws IOException {

	  stream.write(tag);
	  writeLengthBytes(stream, len);
	}

	/**
	 * Writes the identifier and length bytes encode as indefinite length.
	 *
	 * @param stream the stream to write to.
	 * @param tag an int containing the tag octet
	 * @exception IOException exception while writing to the output stream.
	 */
	private static void writeTagIndefinite(OutputStream stream, int tag)
	  throws IOException {

	  stream.write(tag);
	  stream.write(0x80);
	}

	private static void writeLengthBytes(OutputStream stream, int len)
	  throws IOException {

	  if (len < 0x80) {
	    stream.write(len);
	  }
	  else {
	    int cnt = 0;
	    for (int i = 0; i < LENGTH_BYTES; i++) {
	      // Counts the bytes needed for len; e.g. 300 needs two, written as 82 01 2C.
	      if ((len >>> i * 8) != 0) {
	        cnt = i + 1;
	      }
	    }
	    stream.write(cnt | LONG_FORM_FLAG);

	    for (int i = cnt; i > 0; i--) {
	      stream.write(len >>> (i * 8 - 8) & BYTE_MASK);
	    }

	  }

	}

	boolean isDefiniteLength() {
	  return definiteLength;
	}

	void setDefiniteLength(boolean value) {
	  definiteLength = value;
	}

	/**
	 * Returns the encoding of this field and its constructed sub elements
	 * as BER encoded with the current tag of this object. If there is encoding
	 * of the sub elements, then the object is assumed to be a constructed
	 * element, it would be DER encoded, and returned with current tag.
	 */
	byte[] getEncoded() throws ServiceException {
	  return buildEncoding().data;
	}

	ByteCursor buildEncoding() throws ServiceException {
	  ByteCursor cursor = new ByteCursor();
	  if ((tagByte != 0)) { //Top level
	    ByteArrayOutputStream enc = new ByteArrayOutputStream();
	    try {
	      // An indefinite child anywhere below forces this element into indefinite form too.
	      if (pendingLength > 0 || !definiteLength) {
	        writeTagIndefinite(enc, tagByte);
	        //The offset position is updated in the top level
	        cursor.offset = pendingLength + 2;
	      }
	      else {
	        writeTagAndLength(enc, tagByte, body.size());
	      }
	      enc.write(body.toByteArray());
	      if (cursor.offset != 0) {
	        // The two zero octets that close an indefinite-length element.
	        enc.write(new byte[2]); //Write the end tag, if indefinite
	      }
	      cursor.data = enc.toByteArray();
	    }
	    catch (IOException io) {
	      throw new ServiceException(io);
	    }
	  }
	  else {
	    cursor.data= body.toByteArray();
	    cursor.offset = pendingLength; //If elements present, pass the position to the top level
	  }

	  return cursor;
	}

	// Names callers use for the members above.
	void append(ByteCursor cursor) throws ServiceException { appendBlock(cursor); }
	byte[] toByteArray() throws ServiceException { return getEncoded(); }
	void wrap(int tag) { setTagByte(tag); }
	void wrapWithTag(int tag) { setTagByte(tag); }
	void decode() throws ServiceException { truncateToElement(); }
	FieldWriter get(int index) throws ServiceException { return subElement(index); }
	byte[] getBytes(int index) throws ServiceException { return readBytesAt(index); }
	byte[] getOctets() throws ServiceException { return readValue(); }
	int getInt() throws ServiceException { return readInteger(); }
	String getOid() throws ServiceException { return readOidString(); }

	private static int findEndOfContents(byte[] data, int start) throws ServiceException {
	  // Walks whole elements, so nested indefinite elements and zero content bytes are skipped.
	  FieldWriter walker = new FieldWriter(data);
	  walker.offset = start;
	  int depth = 0;
	  while (true) {
	    int at = walker.offset;
	    walker.readHeader();
	    if (walker.endOfContents) {
	      if (depth == 0) {
	        return at;
	      }
	      --depth;
	    } else if (walker.indefinite) {
	      ++depth;
	    } else {
	      walker.offset += walker.length;
	    }
	  }
	}

	/**
	 * Verifies if encoded data contains valid and complete
	 * DER structures.
	 *
	 * @param data the data to verify.
	 * @return <b>true</b> if data conforms to the standard DER encoding
	 */
	public static boolean isWellFormed(byte[] data) {

	  Vector queue = new Vector();
	  queue.add(data);

	  // Elements are checked breadth-first: constructed values are queued for parsing, and
	  // trailing bytes are queued as further siblings.
	  while (queue.size() > 0) {
	    byte[] element = (byte[])queue.get(0);
	    queue.removeElementAt(0);
	    try {
	      FieldWriter parser = new FieldWriter(element);
	      parser.readHeader();

	      int length = parser.length;
	      byte[] value = null;
	      byte[] skippedValue = null;
	      if (parser.indefinite) {

	        boolean found = false;
	        // Look for EOC
	        int i;
	        for (i = findEndOfContents(parser.buffer, parser.offset); !found && i < parser.limit - 1; i++) {
	          byte b1 = parser.buffer[i];
	          byte b2 = parser.buffer[i + 1];
	          found = ((b1 & ~FORM_CONSTRUCTED) == 0 && (b2 & (~FORM_CONSTRUCTED)) == 0);
	          if (found) {
	            if ((parser.lastTag & FORM_CONSTRUCTED) == FORM_CONSTRUCTED && i > parser.offset) {

	              value = StringUtil4.subArray(parser.buffer, parser.offset, i - parser.offset);
	            }
	            if (i + 2 < parser.limit) {
	              skippedValue = StringUtil4.subArray(parser.buffer, i + 2, parser.limit - i - 2);
	            }
	            break;
	          }
	        }
	        // No EOC! Malformed
	        if (!found) {
	          return false;
	        }
	      }
	      else if (parser.offset + length > parser.limit) {
	        // Value is too large
	        return false;
	      }
	      else {
	        if ((parser.lastTag & FORM_CONSTRUCTED) == FORM_CONSTRUCTED && length > 0) {
	          value = StringUtil4.subArray(parser.buffer, parser.offset, length);
	        }

	        if (parser.offset + length < parser.limit) {
	          skippedValue = StringUtil4.subArray(parser.buffer, parser.offset + length, parser.limit - parser.offset - length);
	        }
	      }

	      if (value != null) {
	        queue.add(value);
	      }
	      if (skippedValue != null) {
	        queue.add(skippedValue);
	      }
	    }
	    catch (Exception e) {
	      // Handle parsing exception
	      return false;
	    }
	  }

	  return true;
	}

}
