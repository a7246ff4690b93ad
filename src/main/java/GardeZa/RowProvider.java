package GardeZa;

import java.util.List;

/**
 * A table reader that fetches its rows page by page: getRows gives the rows of the current page,
 * hasMoreRows moves on to the next page, getSchemaRows gives the schema rows that came before the
 * data. The reader's own names hand on to these.
 */
public interface RowProvider extends TableReader
{
    List<ConnectionSettings4> getSchemaRows() throws Exception;

    ColumnMetaDataList getColumns() throws Exception;

    List<ConnectionSettings4> getRows() throws Exception;

    boolean hasMoreRows() throws Exception;

    void clearRows() throws Exception;

    default List<ConnectionSettings4> nextBatch() throws Exception { return getRows(); }

    default List<ConnectionSettings4> readRemaining() throws Exception { return getSchemaRows(); }

    default ColumnMetaDataList getMetadata() throws Exception { return getColumns(); }

    default boolean advance() throws Exception { return hasMoreRows(); }

    default void close() throws Exception { clearRows(); }
}
