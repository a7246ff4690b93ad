package LanneTro;

/**
 * An object that supports writing records and entries of an archive to the output stream.
 */
public interface RecordWriter3 {

    /**
     * Writes a single record to the output stream.
     *
     * @param recordType  The type of the record.
     * @param buffer      A byte array containing the record data.
     * @param source      The source part of the record.
     * @param name        The name part of the record.
     * @param extension   The extension of the record.
     * @param performCopy A marker for whether data needs to be copied into the archive stream.
     */
    void writeRecord(String recordType,
                     byte[] buffer,
                     String source,
                     String name,
                     String extension,
                     boolean[] performCopy);

    /**
     * Writes an entry to the archive.
     *
     * @param recordType The record type of the entry
     * @param inputPath  A file or folder that should be written into the archive.
     */
    void writeEntry(String recordType, String inputPath);
}
