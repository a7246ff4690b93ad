/*
 * Event sink with fifteen abstract write methods and fifteen default on* handlers. Each handler
 * forwards its arguments unchanged and in the same order to a different write method. An
 * implementer therefore supplies only the writes and receives every event through them. The
 * mapping is by position alone, so a write method's parameter names need not match the meaning of
 * the event that calls it.
 */
package GardeZa;

public interface EventSink4 {
    void writeTaggedString(int tagNumber, String strValue);

    void writeTaggedName(int tagNumber, String name);

    void writeAttribute(String key, String value);

    void writeBinary(int tag, long salt, int qCode, byte[] data);

    void writeText(int tagNumber, String textValue);

    void writeLength(int value);

    void writeTag(int b);

    void writeNamed(String name, int value, String message);

    void writeRange(String del, int gen, int eq);

    void writeElement(String prefix, String uri, String localName, String qName);

    void writeTriple(String a, String b, String c);

    void writePair(String key, String value);

    void writeRecord(String name, String type, String owner, String schema, String table, String column, long size, String format, String label, String value, String description, String extra);

    void writeAlias(String value);

    void writeBytes(byte[] data, String eol, String eole, String a, boolean[] nullableFlags);

    /**
     * url, etag, lastModified and name arrive in writeElement as prefix, uri, localName and qName,
     * in that order.
     */
    default void onContainerList(String url, String etag, String lastModified, String name) { writeElement(url, etag, lastModified, name); }
    /**
     * All twelve values go to writeRecord in the same order, with size kept as the long seventh
     * argument.
     */
    default void onBlobList(String name, String blobType, String etag, String url, String leaseStatus, String snapshotTime, long size, String contentType, String contentEncoding, String contentLanguage, String cacheControl, String lastModified) { writeRecord(name, blobType, etag, url, leaseStatus, snapshotTime, size, contentType, contentEncoding, contentLanguage, cacheControl, lastModified); }
    default void onBlockList(String blockId, int type, int size) { writeRange(blockId, type, size); }
    default void onMetadataList(String owner, String name, String value) { writeTriple(owner, name, value); }
    default void onPrefixList(String prefixName, String otherData) { writePair(prefixName, otherData); }
    default void onConnected(int statusCode, String description) { writeTaggedString(statusCode, description); }
    default void onDisconnected(int statusCode, String description) { writeTaggedName(statusCode, description); }
    default void onError(int errorCode, String description) { writeText(errorCode, description); }
    default void onHeader(String field, String value) { writeAttribute(field, value); }
    /**
     * Transfer start is reported through writeTag and transfer end through writeLength, so an
     * implementation tells them apart only by which method is called.
     */
    default void onStartTransfer(int direction) { writeTag(direction); }
    default void onEndTransfer(int direction) { writeLength(direction); }
    /**
     * direction, bytesTransferred and percentDone land in writeBinary's tag, salt and qCode
     * parameters.
     */
    default void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] text) { writeBinary(direction, bytesTransferred, percentDone, text); }
    default void onStatus(String httpVersion, int statusCode, String description) { writeNamed(httpVersion, statusCode, description); }
    default void onLog(String message) { writeAlias(message); }
    /**
     * The accept array is passed as the same reference, so anything writeBytes stores in it is
     * visible to the caller of onSslServerAuthentication.
     */
    default void onSslServerAuthentication(byte[] certificate, String subject, String issuer, String status, boolean[] accept) { writeBytes(certificate, subject, issuer, status, accept); }
}
