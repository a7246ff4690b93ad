package LanneTro;

import java.util.List;

/**
 * A source of records: opened once, then read as a list of rows.
 */
public interface RecordSource {

    void open() throws Exception;

    List<MetadataRow> readRecords() throws Exception;
}
