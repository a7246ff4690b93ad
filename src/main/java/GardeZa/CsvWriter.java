/*
 * Declares callbacks that receive output pieces: three-string entries and records with a directory
 * flag, headers, key-value fields and rows, messages at several levels, numeric codes and a
 * trailer.
 */
package GardeZa;

public interface CsvWriter {
    void writeEntry(String primary, String secondary, String ternary, boolean isDirectory);
    void writeHeader(String header);
    void writeField(String key, String value);
    void writeRow(String key, String[] fields);
    void writePair(String key, String value);
    void writeRecord(String primary, String secondary, String ternary, boolean isDirectory);
    void writeNotice(String message);
    void writeInfo(String message);
    void writeWarning(String message);
    void writeCode(int code, String detail);
    void writeTrailer(String key);
    void writeDebug(String message);
}
