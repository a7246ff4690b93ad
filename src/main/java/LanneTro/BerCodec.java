package LanneTro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This class implements a Basic Encoding Rules (BER) encoder/decoder.
 */
public class BerCodec {
    /**
     * savedIndex and savedPosition cache the last element reached by seekElement, so that forward
     * seeks do not have to rescan from the start.
     */
    private int savedPosition = 0;
    private int savedIndex = 0;
    protected BerCodec parent = null;
    // When false, tagged elements are written with indefinite length.
    boolean definiteLength = true;
    /**
     * length is the end of readable data, which can be smaller than data.length for a constructed
     * view that shares its parent's array.
     */
    protected byte[] data = EmptyBytes2.EMPTY_BYTES;
    protected int position = 0;
    protected int length = 0;
    protected int tagByte = 0;
    protected int contentLength = 0;
    protected boolean indefinite = false;
    protected boolean constructed = false;
    protected boolean endOfContents = false;
    private int tag = 0;

    /**
     * The buffer exists only for codecs made with the no-argument constructor; write methods on
     * decoding instances would find it null.
     */
    private ByteArrayOutputStream buffer = null;
    /**
     * Offset of a chunk's hole inside the buffer; when nonzero, encode switches to an
     * indefinite-length header.
     */
    int pendingOffset = 0;

    BerCodec() {
	buffer = new ByteArrayOutputStream();
    }

    BerCodec(byte[] data, int tag) {
	this.data = data;
	this.tag = tag;
	this.length = data.length;
    }

    BerCodec(byte[] data, int tag, BerCodec parent) {
	this.data = data;
	this.tag = tag;
	// A child opened inside an indefinite-length parent must later skip the two-byte
	// end-of-contents marker.
	this.constructed = parent.indefinite;
	this.length = data.length;
	this.parent = parent;
    }

    BerCodec(byte[] data) {
	this.data = data;
	this.length = data.length;
    }

    /**
     * Gets the tag of this codec.
     * 
     * @return the tag
     */
    int getTag() {
	return this.tag;
    }

    /**
     * Gets the identifier octet of this codec.
     *
     * @return the identifier octet.
     */
    int getTagByte() {
	return this.tagByte;
    }

    /**
     * Appends data to the present data.
     * <p>
     * 
     * @param b the data to append
     */
    void appendData(byte[] b) {
	if (b == null) {
	    b = new byte[0];
	}
	byte[] oldData = data;

	// The new array holds the old bytes followed by the appended ones; a null argument appends
	// nothing.
	length += b.length;
	data = new byte[length];
	System.arraycopy(oldData, 0, data, 0, oldData.length);
	System.arraycopy(b, 0, data, oldData.length, b.length);
    }

    /**
     * Checks whether we're at the end of the data yet.
     * 
     * @exception PacketException
     *                an exception occured
     * @return whether we're at the end of the data
     */
    boolean atEnd() throws PacketException {
	return !hasMore();
    }

    /**
     * Checks whether there is more data left or not.
     * 
     * @exception PacketException
     *                an exception occured
     * @return whether there is more data left or not
     */
    protected boolean hasMore() throws PacketException {
	// The header is read only to look ahead, so position, content length and tag byte are restored
	// afterwards.
	int origPosition = position;
	int origContentLength = contentLength;
	int origTagByte = tagByte;
	boolean hasMore = true;

	try {
	    if (position < length) {
		readHeader(); // advance by header
		if (endOfContents) {
		    hasMore = false;
		} else if (constructed) {
		    hasMore = true;
		} else {
		    // A primitive element counts as present only if all of its content bytes are in the
		    // array.
		    hasMore = ((position + contentLength - 1) < data.length);
		}
	    } else {
		hasMore = false;
	    }
	} catch (PacketException ex) {
	    // Running out of data (code 447) means there is no more; any other decoding error is
	    // thrown.
	    if (ex.getErrorCode() == 447) {
		hasMore = false;
	    } else {
		// Other decoding errors are passed on.
		throw ex;
	    }
	}
	position = origPosition;
	contentLength = origContentLength;
	tagByte = origTagByte;
	return hasMore;
    }

    /**
     * Discard the data already read (up to 'position').
     */
    void discardConsumed() {
	// Shifts the unread bytes to index 0, so positions taken before this call are no longer valid.
	length -= position;
	byte[] oldData = data;

	data = new byte[length];
	System.arraycopy(oldData, position, data, 0, length);
	position = 0;
    }

    /**
     * Trim the data to the current element.
     * 
     * @throws PacketException
     *                 if the data is malformed.
     */
    void trimToContent() throws PacketException {
	readHeader();
	// The element's declared length must fit in the data, or code 447 is thrown.
	if (position + contentLength > data.length) {
	    throw new PacketException(447,
		    "No more data.");
	}
	byte[] b = new byte[contentLength];
	System.arraycopy(data, position, b, 0, contentLength);
	data = b;
	length = contentLength;
	// The seek cache is cleared because the element indices now refer to the trimmed content.
	savedIndex = 0;
	savedPosition = 0;
	position = 0;
    }

    /**
     * Formats the OID as dotted decimal form.
     * 
     * @param objectId
     *                the object identifier
     * @return the dotted decimal formatted OID
     */
    static String formatOid(int objectId[]) {
	StringBuffer dotDecimal = new StringBuffer();
	int n = objectId.length;
	for (int i = 0; i < n; i++) {
	    // Each component is printed as unsigned, so a negative int shows as its 32-bit unsigned
	    // value.
	    dotDecimal.append(objectId[i] & 0xffffffffL);
	    if (i < n - 1) {
		dotDecimal.append('.');
	    }
	}
	return dotDecimal.toString();
    }

    /**
     * Reads the following sub item if available.
     * 
     * @throws PacketException
     *                 an exception occured
     * @return the decoded sub item
     */
    BerCodec readSubIfAvailable() throws PacketException {
	// Returns null instead of throwing when no further complete element follows.
	return (hasMore() ? new BerCodec(readBytes(), tagByte) : null);
    }

    /**
     * Reads the next sub item.
     * 
     * @throws PacketException
     *                 an exception occured
     * @return the decoded sub item
     */
    BerCodec readSub() throws PacketException {
	return new BerCodec(readBytes(), tagByte);
    }

    /**
     * Reads the sub item at a specific index.
     * 
     * @param idx
     *                the index (i.e. number)
     * @return the decoded sub item
     * @exception PacketException
     *                    an exception occured
     */
    BerCodec readSubAt(int idx) throws PacketException {
	return new BerCodec(readBytesAt(idx), tagByte);
    }

    /**
     * Reads the sub item at a specific index. If the index does not exist
     * <code>null</code> will be returned.
     * 
     * @param idx
     *                the index (i.e. number)
     * @param explicitTag
     *                an expected exception code which will be used to return
     *                a <code>null</code> value if that exception is found.
     * @return the decoded sub item.
     */
    BerCodec readSubAtOrNull(int idx, int explicitTag) {
	try {
	    byte[] bytesAt = readBytesAtOrNull(idx, explicitTag);

	    if (bytesAt == null) {
		return null;
	    }

	    return new BerCodec(bytesAt, tagByte);

	} catch (PacketException ex) {
	    // Only the caller's expected error code becomes null; any other decoding error propagates.
	    if (ex.getErrorCode() == explicitTag) {
		return null;
	    }
	    // Did not get the expected code - re-throw the error.
	    throw ex;
	}
    }

    /**
     * Returns the integer at the specified index.
     * 
     * @param idx
     *                the index to retrieve the integer.
     * @return the integer (must be < 0x7fffffff or the return value will be
     *         invalid).
     * @exception PacketException
     *                    if the element is not a valid INTEGER.
     */
    int readIntAt(int idx) throws PacketException {
	seekElement(idx);
	return readInt();
    }

    /**
     * Reads the following element as an integer.
     * 
     * @return the integer value decoded
     * @exception PacketException
     *                    an exception occured
     */
    int readInt() throws PacketException {
	readHeader();

	// Content longer than 4 bytes is allowed only if the extra leading bytes are zero; for example
	// 5 bytes 00 7F FF FF FF decode to 0x7FFFFFFF.
	int skipBytes = contentLength > 4 ? contentLength - 4 : 0;
	// skip additional leading zeros.
	for (int i = 0; i < skipBytes; i++) {
	    if (readByte() != 0x00) {
		throw new PacketException(446,
			"Error decoding.");
	    }
	}

	// set to -1 if leading bit is 1.
	int v = (peekByte() & 0x80) != 0 ? ~0 : 0;
	for (int i = skipBytes; i < contentLength; i++) {
	    // Starting from all ones for a negative value sign-extends it; for example one byte 0xFF
	    // gives -1.
	    v = (v << 8) | readByte();
	}
	return v;
    }

    /**
     * Returns the element at the specified index.
     * 
     * @param idx
     *                the index to retrieve the element.
     * @return the element as a byte array
     */
    byte[] readBytesAt(int idx) throws PacketException {
	seekElement(idx);
	return readBytes();
    }

    /**
     * Returns the element at the specified index.
     * 
     * @param idx
     *                the index to retrieve the element.
     * @param explicitTag
     *                the error code to return <code>null</code> on.
     * @return the element as a byte array or <code>null</code>
     */
    byte[] readBytesAtOrNull(int idx, int explicitTag) {
	try {
	    seekElement(idx);
	    // An index past the last element gives null instead of an error.
	    if (position >= length) {
		return null;
	    }
	    return readBytes();

	} catch (PacketException ex) {
	    // Did not get the expected code - re-throw the error.
	    if (ex.getErrorCode() == explicitTag) {
		return null;
	    }
	    throw ex;
	}
    }

    /**
     * Fetches the following constructed element.
     * 
     * @exception PacketException
     *                    an exception occured
     * @return a new decoded instance of a constructed element
     */
    protected BerCodec openConstructed() throws PacketException {
	readHeader();
	byte[] b = null;
	// The child shares this data array and starts at the content; for definite length its end is
	// limited to this element.
	BerCodec res = new BerCodec(this.data, this.tagByte, this);
	res.position = this.position;
	if (!indefinite) {
	    res.length = position + contentLength;
	}
	return res;
    }

    /**
     * Closes this constructed element.
     * 
     * @exception PacketException
     *                    an exception occured
     */
    protected void closeConstructed() throws PacketException {
	// End-of-data marker check.
	if (!atEnd()) {
	    throw new PacketException(446,
		    "Error decoding.");
	}
	// Skip end-of-data marker.
	if (this.constructed) {
	    // A codec opened inside an indefinite parent steps past the two-byte end-of-contents
	    // marker.
	    this.position += 2;
	}

	if (parent != null) {
	    // Moves the parent past this element so that the parent's next read continues after it.
	    parent.position = this.position;
	}
    }

    /**
     * Reads the following element as a byte array.
     * 
     * @exception PacketException
     *                    an exception occured
     * @return the byte array
     */
    byte[] readBytes() throws PacketException {
	readHeader();

	if (!indefinite) {
	    if (position + contentLength > data.length) {
		throw new PacketException(447,
			"No more data.");
	    }
	    byte[] b = new byte[contentLength];
	    System.arraycopy(data, position, b, 0, contentLength);
	    position += contentLength;
	    return b;
	}

	// Indefinite-length construct.
	// Must be constructed type.
	if ((tagByte | (1 << 5)) == 0) {
	    throw new PacketException(446,
		    "Error decoding.");
	}

	// Move back to collect the whole construct, recurse.
	position -= 2;

	BerCodec v = openConstructed();

	ByteAccumulator bb = new ByteAccumulator();
	// The content bytes of every nested segment are joined into a single array.
	while (!v.atEnd()) {
	    bb.append(v.readBytes());
	}
	v.closeConstructed();

	return bb.toByteArray();
    }

    /**
     * Reads the following element as a bit string.
     * 
     * @exception PacketException
     *                    an exception occured
     * @return the byte array
     */
    byte[] readBitString() throws PacketException {
	byte[] b = readBytes();
	// The first octet holds the number of unused bits (0 - 7);
	// it is an error if the length of the content octets is 0.
	if (contentLength == 0 || b[0] > 7) {
	    throw new PacketException(446,
		    "Error decoding.");
	}
	return b;
    }

    /**
     * Returns the OID at the specified index.
     * 
     * @param idx
     *                the index to retrieve the OID.
     * @return the OID as a int array.
     */
    int[] readOidAt(int idx) throws PacketException {
	seekElement(idx);
	return readOid();
    }

    /**
     * Reads the following element as an OID string.
     * 
     * @return the dotted decimal OID.
     */
    String readOidString() throws PacketException {
	return formatOid(readOid());
    }

    /**
     * Reads the following element as an object identifier.
     * 
     * @exception PacketException
     *                    an exception occured
     * @return the OID as a (decoded) integer array
     */
    int[] readOid() throws PacketException {
	final int maxObId = 255;
	// At most 254 subidentifiers fit, because index 0 is kept for splitting the first one.
	int objectId[] = new int[255];
	// The first subidentifier is stored at index 1 and split later.
	int pos = 1;

	readHeader();
	int len = this.contentLength;
	if (len == 0) {
	    return new int[] { 0 };
	}

	// Decode the OID.
	while (len > 0) {
	    int b;
	    int ber = 0; // Bit value/Entry value.
	    do {
		b = readByte();
		// Rejects a subidentifier whose next 7-bit shift would overflow 32 bits.
		if ((ber & 0xfe000000) != 0) {
		    throw new PacketException(
			    446,
			    "Error decoding: subidentifier too long.");
		}
		ber = (ber << 7) + (b & 0x7f);
		len--;
	    } while ((b & 0x80) != 0);

	    if (pos == maxObId) { // Check MaxObjID value.
		throw new PacketException(446,
			"Error decoding: MaxObjID value (" + maxObId
				+ ") has been reached.");
	    }
	    objectId[pos++] = ber;
	}

	// Create the final OID of the right size.
	int Oid[] = new int[pos];
	System.arraycopy(objectId, 0, Oid, 0, pos);

	// Special decoding of 'iso' and 'org'.
	int tmp = Oid[1];
	// The first subidentifier holds both leading components as 40*X+Y; for example 43 gives 1.3.
	Oid[0] = (tmp >= 0 && tmp < 80) ? tmp / 40 : 2; // Get first component.
	Oid[1] = (tmp >= 0 && tmp < 80) ? tmp % 40 : tmp - 80; // Get second component.

	return Oid;
    }

    /**
     * Returns the OID at the specified index as a string.
     * 
     * @param idx
     *                the index to retrieve the OID.
     * @return the dotted decimal OID.
     */
    String readOidStringAt(int idx) throws PacketException {
	return formatOid(readOidAt(idx));
    }

    /**
     * Reads the following element as a NULL.
     * 
     * @exception PacketException
     *                    an exception occured
     */
    void readNull() throws PacketException {
	readHeader();
	if (contentLength != 0) {
	    throw new PacketException(446,
		    "Error decoding: malformed NULL.");
	}
    }

    /**
     * Parses the next header.
     * 
     * @exception PacketException
     *                    an exception occured
     */
    void readHeader() throws PacketException {
	tagByte = readByte();
	// Multi-byte tags are not supported.
	if ((tagByte & 0x1f) == 0x1f) {
	    throw new PacketException(305,
		    "Unsupported version.");
	}
	readLength();
    }

    /**
     * Parses the next length octet(s).
     * 
     * @exception PacketException
     *                    an exception occured
     */
    void readLength() throws PacketException {
	int b = readByte();

	// End-of-data marker check.
	endOfContents = ((tagByte & ~(1 << 5)) == 0 && (b & ~(1 << 5)) == 0);
	if (endOfContents) {
	    return;
	}

	// Long form length.
	if ((b & 0x80) > 0) {
	    byte n = (byte) (b & 0x7f);
	    // Long form with zero length octets (0x80) means indefinite length; contentLength keeps
	    // its previous value.
	    indefinite = (n == 0);
	    if (indefinite) {
		return;
	    }

	    // Up to 4 length octets are read; values with the top bit set turn negative and are
	    // rejected below.
	    if (n > 4) { // Only support 0 - 2^32
		throw new PacketException(446,
			"Error decoding.");
	    }
	    contentLength = 0;
	    for (int j = 0; j < n; j++) {
		contentLength <<= 8;
		contentLength |= readByte();
	    }
	} else {
	    indefinite = false;
	    contentLength = b;
	}

	if (contentLength < 0) { // Only support 0 - 2^31
	    throw new PacketException(446,
		    "Error decoding.");
	}
    }

    /**
     * Peeks at the next byte of data.
     * 
     * @return the value of the next byte as an integer.
     * @exception PacketException
     *                    an exception occured
     */
    protected int peekByte() throws PacketException {
	if (position < length) {
	    return data[position] & 0xff;
	}
	throw new PacketException(447, "No more data.");
    }

    /**
     * Gets the current byte position of the internal reader.
     * 
     * @return the current position
     */
    int position() {
	return position;
    }

    /**
     * Reads the next byte of data.
     * 
     * @return the value of the next byte as an integer.
     * @exception PacketException
     *                    an exception occured
     */
    int readByte() throws PacketException {
	if (position < length) {
	    return data[position++] & 0xff;
	}
	throw new PacketException(447, "No more data.");
    }

    /**
     * Seeks to a specified element.
     * 
     * @param idx
     *                the index of the specified element
     * @exception PacketException
     *                    an exception occured.
     */
    void seekElement(int idx) throws PacketException {
	// Seeking backwards restarts from the first element, because only forward progress is cached.
	if (idx < savedIndex) {
	    savedPosition = 0;
	    savedIndex = 0;
	}

	position = savedPosition;
	while (savedIndex < idx) {
	    readHeader();
	    // Each earlier element is skipped by its header and content length, so indefinite-length
	    // elements are not skipped correctly.
	    position += contentLength;
	    savedIndex++;
	}

	savedPosition = position;
    }

    /**
     * Every run of digits becomes a component and everything else is a separator; for example
     * "1.3.6" gives {1,3,6}.
     */
    static int[] parseOid(String stringOid) {
	final int maxOid = 255;
	// Simple minded internal list size mgmt.
	int list[] = new int[maxOid];

	int i = 0;
	int pos = 0;
	int len = stringOid.length();
	while (pos < len) {
	    int tail, head;

	    for (head = pos; head < len
		    && !Character.isDigit(stringOid.charAt(head)); head++) {
		; // Skip non-digits.
	    }

	    for (tail = head; tail < len
		    && Character.isDigit(stringOid.charAt(tail)); tail++) {
		; // Skip digits.
	    }

	    // Found a digit substring.
	    if (head != tail) { // Made progress, add integer.
		// Digit runs are parsed as long and then cut to int, and more than 255 runs overflow the
		// list.
		list[i++] = (int) Long
			.parseLong(stringOid.substring(head, tail));
	    }
	    pos = tail; // Move on.
	}

	// Create an array of the size we used.
	int temp[] = new int[i];
	// Transfer.
	System.arraycopy(list, 0, temp, 0, i);

	return temp;
    }

    // Special code for writes.

    /**
     * Sets the tag of this codec.
     * 
     * @param tag the tag
     */
    void setTag(int tag) {
	this.tag = tag;
    }

    /**
     * Writes an OCTET STRING or SEQUENCE being a chunk.
     * 
     * @param chunk the chunk
     * @exception PacketException
     *                    an exception occured
     */
    void writeChunk(ByteCursor5 chunk) throws PacketException {
	// Remember position(offset) of the hole in the data.
	if (chunk.offset > 0) {
	    // The hole offset is stored relative to the start of this codec's buffer.
	    pendingOffset = chunk.offset + buffer.size();
	}

	try {
	    this.buffer.write(chunk.data);
	} catch (IOException ioe) {
	    throw new PacketException(ioe);
	}
    }

    /**
     * Write bytes directly into the internal buffer.
     * 
     * @param b the data to write
     */
    void writeRaw(byte[] b) throws PacketException {
	try {
	    this.buffer.write(b);
	} catch (IOException ioe) {
	    throw new PacketException(ioe);
	}

    }

    /**
     * Writes an octet string into the buffer.
     * 
     * @param v
     *                the primitive octet string
     * @exception PacketException
     *                    an exception occured
     */
    void writeOctetString(byte v[]) throws PacketException {
	writeBytesTagged(v, 4);
    }

    /**
     * Writes an integer with the INTEGER tag.
     * 
     * @param v
     *                the integer
     * @exception PacketException
     *                    an exception occured
     */
    void writeShort(int v) throws PacketException {
	// Writes tag 2 (INTEGER) using the fixed encoding.
	writeIntegerFixed(v, 2);
    }

    /**
     * Writes a boolean into the buffer.
     * 
     * @param v
     *                the primitive boolean
     * @param tag
     *                the tag
     * @exception PacketException
     *                    an exception occured
     */
    void writeBooleanTagged(boolean v, int tag) throws PacketException {
	try {
	    writeHeader(this.buffer, tag, 1);
	    // True is written as 0xFF and false as 0x00.
	    this.buffer.write(v ? 0xff : 0x00);
	} catch (IOException ioe) {
	    throw new PacketException(ioe);
	}
    }

    void writeBoolean(boolean v) throws PacketException {
	writeBooleanTagged(v, 1);
    }

    /**
     * Writes an integer with tag 10 using a minimal encoding.
     * 
     * @param v
     *                the 32 bit integer
     * @exception PacketException
     *                    an exception occured
     */
    void writeEnumerated(int v) throws PacketException {
	// Writes a 32-bit value with tag 10 (ENUMERATED).
	writeIntegerMinimal(v, 10);
    }

    /**
     * Writes a byte array into the buffer as an octet string.
     * 
     * @param v
     *                the byte array
     * @param tag
     *                the tag
     * @exception PacketException
     *                    an exception occured
     */
    void writeTagged(byte v[], int tag) throws PacketException {
	writeBytesTagged(v, tag);
    }

    /**
     * Writes an object identifier into the buffer as an OID.
     * 
     * @param v
     *                a string with a ( dotted decimal ) object identifier
     * @param tag
     *                the tag
     * @exception PacketException
     *                    an exception occured
     */
    void writeOidTagged(String v, int tag) throws PacketException {
	writeOidArray(parseOid(v), tag);
    }

    /**
     * Writes an object identifier into the buffer as an OID.
     * 
     * @param v
     *                the OID
     * @exception PacketException
     *                    an exception occured
     */
    void writeOid(String v) throws PacketException {
	writeOidArray(parseOid(v), 6);
    }

    /**
     * Sets the tag of this codec to SEQUENCE.
     */
    void setSequenceTag() throws PacketException {
	// 48 is SEQUENCE (0x30), the constructed form of tag 16.
	this.tag = 48;
    }

    void beginSequence() throws PacketException { setSequenceTag(); }

    void setSequence() throws PacketException { setSequenceTag(); }

    /**
     * Sets the tag of this codec to SET.
     */
    void setSetTag() throws PacketException {
	// 49 is SET (0x31), the constructed form of tag 17.
	this.tag = 49;
    }

    /**
     * Writes a tag but with no data.
     * 
     * @param tag
     *                the tag
     * @exception PacketException
     *                    an exception occured
     */
    void writeEmpty(int tag) throws PacketException {
	try {
	    writeHeader(this.buffer, tag, 0);
	} catch (IOException ioe) {
	    throw new PacketException(ioe);
	}
    }

    /**
     * Write a fixed-length integer into the buffer.
     * 
     * @param v
     *                the integer
     * @param tag
     *                the tag
     * @exception PacketException
     *                    an exception occured
     */
    // Leading octets that only repeat the sign bit are dropped.
    void writeIntegerFixed(int v, int tag) throws PacketException {
	int size = 4; // The length of the contents octets (minimum ).
	int andmask = 0xff800000; // Start with second octet.

	// Leading octets equal to the sign extension of the next bit are dropped; for example 127
	// encodes as 7F, 128 as 00 80 and -1 as FF.
	while (((v & andmask) == 0 || (v & andmask) == andmask) && size > 1) {
	    size--;
	    v <<= 8;
	}

	andmask = 0xff000000; // Extract the most significant octet.

	try {
	    writeHeader(this.buffer, tag, size);
	    for (int i = 0; i < size; i++) {
		this.buffer.write((byte) ((v & andmask) >>> 24)); // Do not
		// sign
								  // extend.
		v <<= 8;
	    }
	} catch (IOException ioe) {
	    throw new PacketException(ioe);
	}
    }

    /**
     * Writes an 32 bit integer into the buffer. This is a minimal encoding.
     * 
     * @param v
     *                a 32 bit integer (most significant first).
     * @param tag
     *                SEQUENCE, OCTETSTRING ect.
     * @exception PacketException
     *                    an exception occured
     */
    void writeIntegerMinimal(int v, int tag) throws PacketException {
	int size = 4; // The length of the contents octets (minimum ).
	boolean firstBitSet = false;

	// If bit 31 is set then a leading NULL is needed.
	if (((v & (0xff << 24)) >>> 24 & 0x80) != 0) {
	    firstBitSet = true;
	    size++;
	}

	// Set size to the number needed for holding the integer.
	int displaysign = 0xff800000; // Start with second octet.

	// Unlike the fixed form, only leading zero runs are removed, so this treats the value as
	// unsigned.
	while (((v & displaysign) == 0) && size > 1) {
	    size--;
	    v <<= 8;
	}

	displaysign = 0xff000000; // Extract the most significant octet.

	try {
	    writeHeader(this.buffer, tag, size);
	} catch (IOException ioe) {
	    throw new PacketException(ioe);
	}

	// If bit set prepend leading NULL.
	if (firstBitSet) {
	    buffer.write(0);
	    size--;
	}

	for (int i = 0; i < size; i++) {
	    this.buffer.write((byte) ((v & displaysign) >>> 24));
	    v <<= 8;
	}
    }

    /**
     * Writes a byte array into the buffer as an integer.
     * 
     * @param v
     *                an integer as a byte array (most significant first).
     * @exception PacketException
     *                    an exception occured
     */
    void writeIntegerBytes(byte v[]) throws PacketException {
	writeIntegerBytesTagged(v, 2);
    }

    /**
     * Checks and writes the given bit string into the buffer with a specified
     * tag.
     * 
     * @param v
     *                the bit string
     * @param tag
     *                the tag
     * @exception PacketException
     *                    an exception occurred
     */
    void writeBitStringChecked(byte v[], int tag) throws PacketException {
	// The initial octet holds the number of unused bits in the final
	// octet, in the range zero to seven; the content must not be empty.
	if (v == null || v.length == 0 || v[0] > 7) {
	    throw new PacketException(445,
		    "Error encoding.");
	}
	writeBytesTagged(v, tag);
    }

    /**
     * Writes a byte array into the buffer. This is an octetstring encoding.
     * 
     * @param v
     *                the byte array
     * @param tag
     *                the tag
     * @exception PacketException
     *                    an exception occured
     */
    void writeBytesTagged(byte v[], int tag) throws PacketException {
	if (v == null) {
	    throw new PacketException(445,
		    "Error encoding.");
	}
	try {
	    writeHeader(this.buffer, tag, v.length);
	    this.buffer.write(v);
	} catch (IOException ioe) {
	    throw new PacketException(ioe);
	}
    }

    /**
     * Writes a byte array into the buffer as an integer.
     * 
     * @param v
     *                integer encoded as byte array (most significant first)
     * @param tag
     *                the tag
     * @exception PacketException
     *                    an exception occured
     */
    void writeIntegerBytesTagged(byte v[], int tag) throws PacketException {
	if (v == null) {
	    throw new PacketException(445,
		    "Error encoding.");
	}
	// A leading zero keeps a magnitude whose top bit is set from reading as negative.
	boolean needLeadingNull = (v.length > 0 && (v[0] & 0x80) != 0);
	int length = v.length + (needLeadingNull ? 1 : 0);

	try {
	    writeHeader(this.buffer, tag, length);
	    if (needLeadingNull) {
		this.buffer.write(0);
	    }
	    this.buffer.write(v);
	} catch (IOException ioe) {
	    throw new PacketException(ioe);
	}
    }

    /**
     * Writes an object identifier into the buffer as an OID.
     * 
     * @param objectId
     *                the OID as an array of integers
     * @param tag
     *                the tag
     * @exception PacketException
     *                    an exception occured
     */
    private void writeOidArray(int objectId[], int tag) throws PacketException {
	int len = objectId.length;
	int k = 0;
	ByteArrayOutputStream bb = new ByteArrayOutputStream();

	// Peel off the two leading OID components (if present).
	if (len < 2) {
	    // With fewer than two components, one zero octet is written and the first component is
	    // skipped.
	    bb.write(0);
	    k++;
	} else {
	    // The first two components share one octet as 40*X+Y; for example 1.3 gives 43.
	    bb.write(40 * objectId[0] + objectId[1]);
	    k += 2;
	}

	while (k < len) {
	    int nextId = objectId[k++];
	    // Values below 127 fit in a single base-128 octet.
	    if (0 <= nextId && nextId < 127) { // Fits in a single octet.
		bb.write(nextId);
		continue;
	    }

	    int displaysign = 0x0000007f; // Start with least significant 7 bits.
	    int high_bit_shift = 0;

	    int andmask = displaysign;
	    int andmask_shift = high_bit_shift;

	    // Find the most significant 7-bit group.
	    while (displaysign != 0) {
		// Records the highest 7-bit group that has any bits set.
		if ((nextId & displaysign) != 0) {
		    andmask = displaysign;
		    andmask_shift = high_bit_shift;
		}
		displaysign <<= 7;
		high_bit_shift += 7;
	    }

	    while (andmask != 0x0000007f) { // Handle high bits (if any).
		// The top group covers bits 28 to 31, so the mask is changed to one that holds those bits
		// once shifted down.
		if (andmask == 0x01e00000) { // Special case for most
					     // significant byte.
		    andmask = 0x0fe00000;
		}
		// Every group except the last carries the continuation bit 0x80.
		bb.write(((nextId & andmask) >>> andmask_shift) | 0x80);
		andmask >>>= 7;
		andmask_shift -= 7;
	    }
	    bb.write(nextId & andmask); // Handle the last byte.
	}
	byte v[] = bb.toByteArray();
	try {
	    writeHeader(this.buffer, tag, v.length);
	    this.buffer.write(v);
	} catch (IOException ioe) {
	    throw new PacketException(ioe);
	}
    }

    /**
     * Write object into the buffer.
     * 
     * @exception PacketException
     *                    an exception occured
     */
    void writeSub(BerCodec sub) throws PacketException {
	try {
	    // A tag of zero inserts the child's bytes without its own header.
	    if (sub.tag != 0) {
		writeHeader(this.buffer, sub.tag, sub.buffer.size());
	    }
	    this.buffer.write(sub.buffer.toByteArray());
	} catch (IOException ioe) {
	    throw new PacketException(ioe);
	}
    }

    private static void writeHeader(OutputStream ostream, int tag, int length)
	    throws IOException {
	ostream.write(tag);
	writeLength(ostream, length);
    }

    private static void writeIndefiniteHeader(OutputStream ostream, int tag)
	    throws IOException {
	ostream.write(tag);
	ostream.write(0x80);
    }

    private static void writeLength(OutputStream ostream, int length)
	    throws IOException {
	// Lengths below 128 use the short form; otherwise 0x80 plus the count of big-endian length
	// octets, for example 300 gives 82 01 2C.
	if (length < 128) {
	    ostream.write(length);
	} else {
	    int n = 0;

	    for (int i = 0; i < 4; i++) {
		if ((length >>> (8 * i)) != 0) {
		    n = i + 1;
		}
	    }

	    ostream.write(n | 0x80);

	    for (int i = n; i > 0; i--) {
		ostream.write((length >>> (8 * i - 8)) & 0x000000ff);
	    }
	}
    }

    /**
     * Sets the length encoding used for tagged elements.
     * 
     * @param definite
     *                true for definite length encoding, false for indefinite
     *                length encoding.
     */
    void setDefinite(boolean definite) {
	this.definiteLength = definite;
    }

    /**
     * Returns a byte array with the encoded data.
     * 
     * @return the encoded data
     * @exception PacketException
     *                    an exception occured
     */
    byte[] toBytes() {
	return encode().data;
    }

    byte[] toByteArray() { return toBytes(); }

    ByteCursor5 encode() throws PacketException {
	ByteCursor5 res = new ByteCursor5();

	if (tag == 0) {
	    res.data = this.buffer.toByteArray();
	    res.offset = pendingOffset;
	} else {
	    ByteArrayOutputStream tmpBf = new ByteArrayOutputStream();

	    try {
		// A pending hole or indefinite mode gives header tag 0x80 and an end marker, and the hole
		// offset grows by the two header bytes.
		if (pendingOffset > 0 || !definiteLength) {
		    writeIndefiniteHeader(tmpBf, tag);
		    // Real hole is included but also the end marker.
		    res.offset = pendingOffset + 2;
		} else {
		    writeHeader(tmpBf, tag, this.buffer.size());
		}
		tmpBf.write(this.buffer.toByteArray());

		if (res.offset != 0) {
		    // Two zero octets end the indefinite-length element.
		    tmpBf.write(new byte[2]); // Add an end marker.
		}
		res.data = tmpBf.toByteArray();
	    } catch (IOException ioe) {
		throw new PacketException(ioe);
	    }
	}
	return res;
    }

    private static int findEndOfContents(byte[] data, int start) throws PacketException {
	// Walks whole elements, so nested indefinite elements and zero content bytes are skipped.
	BerCodec walker = new BerCodec(data);
	walker.position = start;
	int depth = 0;
	while (true) {
	    int at = walker.position;
	    walker.readHeader();
	    if (walker.endOfContents) {
		if (depth == 0) {
		    return at;
		}
		--depth;
	    } else if (walker.indefinite) {
		++depth;
	    } else {
		walker.position += walker.contentLength;
	    }
	}
    }

    /**
     * Verifies if the specified data is valid BER.
     * This code loosely checks BER, does not confirm that the value's are 
     * valid and does not check the redundancy of the tagtypes etc.
     * 
     * @param data	The data to validate.
     * @returns	True if the content has valid bytes for BER, false otherwise.
     */
    public static boolean isValidBer(byte[] data) {
	// Work queue of byte ranges; each pass checks one header and adds its constructed content and
	// any trailing bytes.
	Vector<byte[]> bytesToValidate = new Vector<byte[]>();
	bytesToValidate.add(data);

	// Dequeue the first item and try to decode it.
	while (bytesToValidate.size() > 0) {
	    byte[] current = bytesToValidate.get(0);
	    bytesToValidate.removeElementAt(0);

	    try {
		BerCodec dec = new BerCodec(current);
		dec.readHeader();

		byte[] left = null, right = null;
		int clen = dec.contentLength;

		if (dec.indefinite) {
		    // Find the real length (where the marker is).
		    boolean foundEndMarker = false;
		    for (int i = findEndOfContents(dec.data, dec.position); i < dec.length - 1; i++) {
			int check1 = dec.data[i];
			int check2 = dec.data[i + 1];

			foundEndMarker = ((check1 & ~(1 << 5)) == 0 && (check2 & ~(1 << 5)) == 0);
			if (foundEndMarker) {
			    // Keep the two sections as Asn.1 parts.
			    if ((dec.tagByte & (1 << 5)) == (1 << 5) && i > dec.position) {
				left = ByteArrays4.copyOfRange(dec.data, dec.position, i - dec.position);
			    }
			    if (i + 2 < dec.length) {
				right = ByteArrays4.copyOfRange(dec.data, i + 2, dec.length - i - 2);
			    }
			    break;
			}
		    }

		    if (!foundEndMarker) {
			// Invalid ASN.1.
			return false;
		    }
		} else {
		    // A definite length that passes the end of the data makes the input invalid.
		    if ((dec.position + clen) > dec.length) {
			// Invalid ASN.1.
			return false;
		    }

		    // Keep each Asn.1 part as separate sections.
		    if ((dec.tagByte & (1 << 5)) == (1 << 5) && clen > 0) {
			left = ByteArrays4.copyOfRange(dec.data, dec.position, clen);
		    }
		    if ((dec.position + clen) < dec.length) {
			right = ByteArrays4.copyOfRange(dec.data, 
				dec.position + clen, dec.length - dec.position - clen);
		    }
		}

		// Append any segments to the pending set to verify.
		if (left != null) {
		    bytesToValidate.add(left);
		}
		if (right != null) {
		    bytesToValidate.add(right);
		}
	    } catch (Exception e) {
		return false;
	    }
	}

	// All segments check out.
	return true;
    }

    void appendData(ByteCursor5 chunk) throws PacketException { writeChunk(chunk); }
}
