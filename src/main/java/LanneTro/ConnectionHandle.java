package LanneTro;

import java.util.List;

/**
 * The TokenStore of one request: reads come from the current input item, writes go to the
 * handle's output row, which flush hands to the current callback. The put/get value and entry
 * forms run a named operation (or a procedure call) in the request context.
 */
public class ConnectionHandle implements TokenStore
{
  private RequestContext context;
  private ODataAnnotations output = new ODataAnnotations();

  public ConnectionHandle(RequestContext context)
  {
    this.context = context;
  }

  public RequestContext getContext()
  {
    return this.context;
  }

  public RequestContext getRequestContext() { return getContext(); }

  public RequestContext getConfiguration() { return getContext(); }

  /**
   * A fresh context for the same request, starting from the current callback and streams.
   */
  public RequestContext createContext() throws FunctionException
  {
    return this.context.createCleanContext(this.context.currentCallback(), this.context.responseStream,
        this.context.outputStream);
  }

  public void runScript(String scriptName) throws FunctionException
  {
    putValue(scriptName, null);
  }

  public SettingsStore2 getPrimary()
  {
    return new ItemView(this.context.currentInput());
  }

  public SettingsStore2 getSecondary()
  {
    return new ItemView(this.output, true);
  }

  public SettingsStore2 getTertiary()
  {
    return new ItemView(this.context.currentOutput());
  }

  public SettingsStore2 getDefault()
  {
    return new ItemView(this.context.newItem(), true);
  }

  /**
   * The number of values the input holds under the key.
   */
  public int getIntValue(String key) throws FunctionException
  {
    return this.context.currentInput().getCount(key);
  }

  public String getStringValue(String key) throws FunctionException
  {
    return this.context.currentInput().getValue(key, true);
  }

  /**
   * The value at the 0-based index among the key's values.
   */
  public String getFormatted(String key, int nonce) throws FunctionException
  {
    return this.context.currentInput().getAttributeValueAt(key, true, nonce + 1);
  }

  public String getRawValue(String key) throws FunctionException
  {
    return this.context.currentInput().getValue(key);
  }

  public void putString(String key, String value) throws FunctionException
  {
    this.output.setValue(key, value);
  }

  public void setString(String key, String value) throws FunctionException { putString(key, value); }

  public void putWithFlag(String key, String value, int nonce) throws FunctionException
  {
    this.output.setIndexedValue(key, value, nonce + 1);
  }

  public void removeKey(String key) throws FunctionException
  {
    this.output.remove(key);
  }

  public void clearKey(String key) throws FunctionException
  {
    this.context.currentInput().remove(key);
  }

  public void deleteKey(String key) throws FunctionException
  {
    this.context.removeItem(key);
  }

  /**
   * Hands a copy of the output row to the current callback (which may keep it) and starts the
   * next row empty in the same item, so views from getSecondary stay valid.
   */
  public void flush() throws FunctionException
  {
    this.context.notifyCurrent(ODataAnnotations.copyItem(this.output, false));
    this.output.reset();
  }

  public void putValue(String key, SettingsStore2 value) throws FunctionException
  {
    putValueWithTriple(key, value, null, null, null);
  }

  public void putValueOptioned(String key, SettingsStore2 value, RecordConsumer retry) throws FunctionException
  {
    putValueWithTriple(key, value, retry, null, null);
  }

  public void putValueWithPair(String key, SettingsStore2 value, RecordConsumer retry, SettingsStore2 options)
      throws FunctionException
  {
    putValueWithTriple(key, value, retry, options, null);
  }

  /**
   * Runs the named operation with value as input and event and options as session and output;
   * its rows go to retry, or to the current callback when retry is null.
   */
  public void putValueWithTriple(String key, SettingsStore2 value, RecordConsumer retry, SettingsStore2 event,
      SettingsStore2 options) throws FunctionException
  {
    this.context.runNamed(key, itemOf(value), callbackOf(retry), itemOf(event), itemOf(options));
  }

  public void setValue(String key, SettingsStore2 value) throws FunctionException
  {
    setValueWithTriple(key, value, null, null, null);
  }

  public void setValueOptioned(String key, SettingsStore2 value, RecordConsumer retry) throws FunctionException
  {
    setValueWithTriple(key, value, retry, null, null);
  }

  public void setValueWithPair(String key, SettingsStore2 value, RecordConsumer retry, SettingsStore2 event)
      throws FunctionException
  {
    setValueWithTriple(key, value, retry, event, null);
  }

  /**
   * Queues the named operation as an event; the dispatcher runs it later through putValueWithTriple.
   */
  public void setValueWithTriple(String key, SettingsStore2 value, RecordConsumer retry, SettingsStore2 event,
      SettingsStore2 options) throws FunctionException
  {
    this.context.delegateRun(key, itemOf(value), retry, itemOf(event), itemOf(options));
  }

  public SettingsStore2[] getValues(String key, SettingsStore2 restrictionQuery) throws FunctionException
  {
    return getValuesRange(key, restrictionQuery, null);
  }

  public SettingsStore2[] getValuesRange(String key, SettingsStore2 restrictionQuery, SettingsStore2 options)
      throws FunctionException
  {
    RowCollector rows = new RowCollector();
    this.context.runNamed(key, itemOf(restrictionQuery), callbackOf(rows), null, itemOf(options));
    return toArray(rows.getRows());
  }

  public SettingsStore2 findByName(String name, SettingsStore2 restrictionQuery) throws FunctionException
  {
    return first(getValues(name, restrictionQuery));
  }

  public Object getObject(String key)
  {
    return this.context.createService(key);
  }

  public void removeEntry(ProcedureCall entry) throws FunctionException
  {
    putEntry(entry, null);
  }

  public void putEntry(ProcedureCall entry, SettingsStore2 options) throws FunctionException
  {
    putEntryWithPair(entry, options, null, null);
  }

  public void executeProcedure(ProcedureCall cp) throws FunctionException { putEntry(cp, null); }

  public void putEntryOptioned(ProcedureCall entry, SettingsStore2 options, RecordConsumer retry)
      throws FunctionException
  {
    putEntryWithPair(entry, options, retry, null);
  }

  public void putEntryWithPair(ProcedureCall entry, SettingsStore2 options, RecordConsumer retry,
      SettingsStore2 event) throws FunctionException
  {
    this.context.runItem(entry, itemOf(options), callbackOf(retry), itemOf(event), null);
  }

  public SettingsStore2[] getEntries(ProcedureCall entry, SettingsStore2 restrictionQuery) throws FunctionException
  {
    return getEntriesRange(entry, restrictionQuery, null);
  }

  public SettingsStore2[] getEntriesRange(ProcedureCall entry, SettingsStore2 restrictionQuery,
      SettingsStore2 options) throws FunctionException
  {
    RowCollector rows = new RowCollector();
    this.context.runItem(entry, itemOf(restrictionQuery), callbackOf(rows), null, itemOf(options));
    return toArray(rows.getRows());
  }

  public SettingsStore2 findEntry(ProcedureCall entry, SettingsStore2 restrictionQuery) throws FunctionException
  {
    return first(getEntries(entry, restrictionQuery));
  }

  public Object getHandle(String propName) throws FunctionException
  {
    return this.context.getServiceObject(propName);
  }

  public void setObject(String propName, Object propVal) throws FunctionException
  {
    this.context.setServiceObject(propName, propVal);
  }

  private static ODataAnnotations itemOf(SettingsStore2 store)
  {
    return store == null ? null : ((ItemView) store).getItem();
  }

  public java.util.Vector getColumns()
  {
    return this.output.getValues();
  }

  private static Handler callbackOf(RecordConsumer consumer)
  {
    return consumer == null ? null : new ResponseWrapper(consumer);
  }

  private static SettingsStore2[] toArray(List<MetadataRow> rows)
  {
    SettingsStore2[] result = new SettingsStore2[rows.size()];
    for (int i = 0; i < result.length; i++)
    {
      result[i] = (SettingsStore2) rows.get(i);
    }
    return result;
  }

  /**
   * The first row, or null when the run gave none.
   */
  private static SettingsStore2 first(SettingsStore2[] rows)
  {
    return rows.length > 0 ? rows[0] : null;
  }
}
