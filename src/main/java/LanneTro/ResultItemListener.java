package LanneTro;

/**
 * Callback interface for receiving parsed result data; each method handles one kind of item, and
 * the parameter names are those given by the interface.
 */
public interface ResultItemListener {
    void onStatus(String status, int code, boolean[] results);

    void onName(String name, int count, String ssl);

    void onValue(String value, int count, String acls);

    void onText(String text, int count, String acls);

    void onPair(String key, String value);

    /**
     * Several arguments are parallel arrays; callers should pass arrays of matching length, one
     * element per column.
     */
    void onRow(String item, String itemSelect, String itemUpdate, String itemDelete, String type, boolean[] scalar, boolean[] length, String[] results, String[] aliases, String picture);

    void onTable(String name, String module, String entity, int bigquery, String[] kwargs, int[] args);

    /**
     * The plural arrays line up index by index, like onDetails with one entry per array slot;
     * count gives the number of entries.
     */
    void onDetailsList(String module, String entity, String params, int count, int[] counts, long[] positions, String[] sorts, String[] orders, int[] directions, long[] conditions, long[] values, long[] matches, int[] scalars, int[] lengths, String[] names, int[] results);

    void onDetails(String module, String entity, String params, int count, long position, String sort, String order, int direction, long condition, long values, long match, int scalar, int length, String name, int[] results);

    void onIndexes(String results, String aliases, String field, int[] values);

    void onTableAlt(String module, String entity, String field, int count, long position, String sort, String order, int direction, long condition, long values, long match, int scalar, int length, String name, int[] results);

    void onIndexesAlt(String results, String aliases, String field, int[] values);

    void onSummary(String front, String module, String entity, int volume, int direction, int page, long condition, String sort, String order, int length, long details, long indexes, long values, int scalar, int kwargs, String name, String[] dirnames, int[] args);

    void onSize(String entity, String count, String details, long position, int direction, int[] values);

    void onSizeAlt(String entity, String count, String details, long position, int[] values);

    void onEntry(String entity, String count, String details, String position, int value, int[] results);

    void onLookup(String entity, String count, String details, int[] results);

    void onPrefix(String entity, String count, String details, String position, int[] results);
}
