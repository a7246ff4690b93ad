/*
 * Contract for a key-based store with three SettingsStore2 sections (primary, secondary, tertiary)
 * and a default section. It covers string and int reads and writes, put and set operations that
 * can take a retry consumer and event or option stores, queries by key or by ProcedureCall with
 * restriction queries, and named object handles. The default methods are aliases only: the input
 * parameters, current item and row lead to the primary section, the output parameters to the
 * secondary, and the meta parameters and metadata to the tertiary.
 */
package LanneTro;

public interface TokenStore
{
    
    SettingsStore2 getPrimary();

    SettingsStore2 getSecondary();

    SettingsStore2 getTertiary();

    int getIntValue(String key)
         throws FunctionException;

    String getStringValue(String key)
         throws FunctionException;

    /**
     * Takes an int nonce besides the key; putWithFlag takes one as well.
     */
    String getFormatted(String key, int nonce)
         throws FunctionException;

    void putString(String key, String value)
         throws FunctionException;

    void putWithFlag(String key, String value, int nonce)
         throws FunctionException;

    void removeKey(String key)
         throws FunctionException;

    SettingsStore2 getDefault();

    /**
     * Implementations need to supply only getPrimary, getSecondary and getTertiary for these
     * role-named accessors to work.
     */
    default SettingsStore2 getInputParams() { return getPrimary(); }

    default SettingsStore2 getOutputParams() { return getSecondary(); }

    default SettingsStore2 getMetaParams() { return getTertiary(); }

    /**
     * Goes through getMetaParams, so overriding that method also changes what getMetadata returns.
     */
    default SettingsStore2 getMetadata() { return getMetaParams(); }

    /**
     * The current input item, as the item readers and writers read it.
     */
    default SettingsStore2 currentItem() { return getPrimary(); }

    /**
     * Goes through currentItem, so overriding currentItem also redirects getRow.
     */
    default SettingsStore2 getRow() { return currentItem(); }

    void flush()
         throws FunctionException;

    /**
     * commitRow simply calls flush, with the same exceptions.
     */
    default void commitRow() throws FunctionException { flush(); }

    void setString(String key, String value)
         throws FunctionException;

    /**
     * addString is another name for putString, not for setString.
     */
    default void addString(String key, String value) throws FunctionException { putString(key, value); }

    String getRawValue(String key)
         throws FunctionException;

    void clearKey(String key)
         throws FunctionException;

    void putValue(String key, SettingsStore2 value)
         throws FunctionException;

    /**
     * execute stores null under the key through putValue; what a null value means is left to the
     * implementation.
     */
    default void execute(String key) throws FunctionException { putValue(key, null); }

    /**
     * The put and set families each come in plain, retry, and wider forms that take extra event or
     * option stores; the plain forms take none of these.
     */
    void putValueOptioned(String key, SettingsStore2 value, RecordConsumer retry)
         throws FunctionException;

    void putValueWithPair(String key, SettingsStore2 value, RecordConsumer retry, SettingsStore2 options)
         throws FunctionException;

    void putValueWithTriple(String key, SettingsStore2 value, RecordConsumer retry, SettingsStore2 event, SettingsStore2 options)
         throws FunctionException;

    void deleteKey(String key)
         throws FunctionException;

    void setValue(String key, SettingsStore2 value)
         throws FunctionException;

    void setValueOptioned(String key, SettingsStore2 value, RecordConsumer retry)
         throws FunctionException;

    void setValueWithPair(String key, SettingsStore2 value, RecordConsumer retry, SettingsStore2 event)
         throws FunctionException;

    void setValueWithTriple(String key, SettingsStore2 value, RecordConsumer retry, SettingsStore2 event, SettingsStore2 options)
         throws FunctionException;

    /**
     * Returns every store under the key that matches the restriction query; the range form also
     * takes an options store.
     */
    SettingsStore2[] getValues(String key, SettingsStore2 restrictionQuery)
         throws FunctionException;

    SettingsStore2[] getValuesRange(String key, SettingsStore2 restrictionQuery, SettingsStore2 options)
         throws FunctionException;

    /**
     * The only lookup here that declares no checked exception.
     */
    Object getObject(String key)
         ;

    void removeEntry(ProcedureCall entry)
         throws FunctionException;

    void putEntry(ProcedureCall entry, SettingsStore2 options)
         throws FunctionException;

    void putEntryOptioned(ProcedureCall entry, SettingsStore2 options, RecordConsumer retry)
         throws FunctionException;

    void putEntryWithPair(ProcedureCall entry, SettingsStore2 options, RecordConsumer retry, SettingsStore2 event)
         throws FunctionException;

    SettingsStore2[] getEntries(ProcedureCall entry, SettingsStore2 restrictionQuery)
         throws FunctionException;

    SettingsStore2[] getEntriesRange(ProcedureCall entry, SettingsStore2 restrictionQuery, SettingsStore2 options)
         throws FunctionException;

    /**
     * getHandle and setObject read and write arbitrary objects by property name, alongside the
     * SettingsStore2-valued methods.
     */
    Object getHandle(String propName)
         throws FunctionException;

    void setObject(String propName, Object propVal)
         throws FunctionException;

    /**
     * Returns a single matching store instead of an array, looked up by ProcedureCall or, in
     * findByName, by name.
     */
    SettingsStore2 findEntry(ProcedureCall entry, SettingsStore2 restrictionQuery)
         throws FunctionException;

    SettingsStore2 findByName(String name, SettingsStore2 restrictionQuery)
         throws FunctionException;

    /**
     * The live value list of the row that writes go to; a reader adds "*" to it to select every
     * attribute.
     */
    java.util.Vector getColumns();
}
