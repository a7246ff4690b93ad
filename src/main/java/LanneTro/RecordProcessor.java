package LanneTro;

/**
 * Loads and saves Context2 records and exposes the current record and the count.
 */
interface RecordProcessor {
    void load(Context2 queryContext) throws Exception;

    void save(Context2 queryContext) throws Exception;

    Context2 getCurrent();

    int getSize();

    void reset();
}
