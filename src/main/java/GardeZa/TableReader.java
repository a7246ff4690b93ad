package GardeZa;

import java.util.List;

/**
 * Reads the rows of a source batch by batch: nextBatch gives the rows at the current position,
 * advance moves on to the next page or source.
 */
public interface TableReader
{
    List<ConnectionSettings4> nextBatch() throws Exception;

    /**
     * The rows not read yet, all at once.
     */
    List<ConnectionSettings4> readRemaining() throws Exception;

    ColumnMetaDataList getMetadata() throws Exception;

    /**
     * False when the source has no more rows.
     */
    boolean advance() throws Exception;

    void close() throws Exception;
}
