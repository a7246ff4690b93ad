package GardeZa;

/**
 * Receives the events of a cloud item transfer: the item's header, the blocks of its transfer,
 * its data and its messages; the alias and block events come from ArchiveSink.
 */
interface ItemListener extends ArchiveSink {
    void onHeader(boolean trashed, String etag, String id, String name, String fileVersionId, int itemType);

    void onBlockStart(int id);

    void writeCode(int id, String code);

    void onBlockEnd(int id);

    void onData(int dataLength, long bytesTotal, int percentDone, byte[] text);
}
