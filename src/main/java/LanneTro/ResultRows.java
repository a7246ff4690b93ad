package LanneTro;

import java.util.List;

/**
 * A reader of the rows a query returned, fetched page by page: getRows gives the rows of the
 * current page, next moves on to the next page, getSchemaRows gives the schema rows that came
 * before the data and getColumnInfo the columns; close empties the rows. The callers' other
 * names hand on to these.
 */
public interface ResultRows
{
    List getSchemaRows() throws Exception;

    ColumnSet2 getColumnInfo() throws Exception;

    List getRows() throws Exception;

    boolean next() throws Exception;

    void clearRows() throws Exception;

    default List getTables() throws Exception { return getRows(); }

    default List getMetaTables() throws Exception { return getSchemaRows(); }

    default ColumnSet2 getColumnTable() throws Exception { return getColumnInfo(); }

    default boolean fetchNext() throws Exception { return next(); }

    default void close() throws Exception { clearRows(); }
}
