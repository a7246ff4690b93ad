package LanneTro;

/**
 * Loads and saves QueryContext records and exposes the current record and the count.
 */
interface RecordProcessor {
    void load(QueryContext queryContext) throws Exception;

    void save(QueryContext queryContext) throws Exception;

    QueryContext getCurrent();

    int getSize();

    void reset();
}
