/*
 * Supplies configuration from a Hashtable of lowercase-keyed string settings and hands out a
 * registry sink and a lazily built DataTypeConverter. Only property reads, the registry and the
 * converter return data; host, user, name list and permissions return null, setCredentials does
 * nothing, and the setter, query and credential-opening methods always throw.
 */
package GardeZa;

import java.util.Hashtable;
import java.util.List;

/*
A connection provider based on hashtable settings.
*/
public class SettingsProvider implements ConfigSource
{
  /**
   * Replaced by the table passed to the constructor; lookups read that table directly, so later
   * changes to it are seen by getProperty.
   */
  private Hashtable settings = new Hashtable();
  private ValueSink sink;
  /**
   * Null until getConverter first runs, then reused.
   */
  private DataTypeConverter converter;

  /**
   * Constructor.
   * @param settings The settings table.
   */
  public SettingsProvider(Hashtable settings, ValueSink sink)
  {
    this.settings = settings;
    this.sink = sink;
  }

  @Override
  public String getHost()  { return null; }

  @Override
  public String getUser()  { return null; }

  @Override
  public List<String> listNames() { return null; }

  /**
   * Retrieves a property value.
   * @param name The property name.
   * @return The value of the property.
   */
  @Override
  public String getProperty(String name)
  {
	// The name is lowercased before lookup, so keys must be stored in lowercase;
	// getProperty("DateTimeStringFormat") reads the key datetimestringformat, and a non-string
	// value fails the cast.
	return (String) settings.get(name.toLowerCase());
  }

  @Override
  public void setProperty(String s, String s1) throws Exception
  {
	  throw new Exception("Not implemented");
  }
  @Override
  public RowSet [] queryRows(String type, String table, String where)
      throws Exception
  {
	  throw new Exception("Not implemented");
  }

  @Override
  public RowSet [] queryColumns(String type, String table, String where)
      throws Exception
  {
	  throw new Exception("Not implemented");
  }

  @Override
  public ColumnInfo [] queryIndexes(String type, String table, String where)
      throws Exception
  {
	  throw new Exception("Not implemented");
  }

  @Override
  public IndexInfo [] queryViews(String type, String table, String where)
      throws Exception
  {
	  throw new Exception("Not implemented");
  }

  @Override
  public ProcedureColumnInfo [] queryTriggers(String type, String table, String where)
      throws Exception
  {
	  throw new Exception("Not implemented");
  }

  @Override
  public void setCredentials(ScalarFunction credentials)
  {
  }

  @Override
  public ScalarFunction openCredentials(String userName)
      throws Exception
  {
	  throw new Exception("Not implemented");
  }

  @Override
  public FileStore getPermissions()
  {
	 return null;
  }
  
  /**
   * Returns the default registry information for
   * this connection provider.
   * @return The current registry sink.
   */
  @Override
  public ValueSink getRegistry()
  {
    return sink;
  }

  /**
   * Returns a converter for this provider.
   * @return A DataTypeConverter.
   */
  public DataTypeConverter getConverter()
  {
    if(converter != null)
      return converter;

    // Built once from a clone of the default converter; settings changed after the first call do
    // not affect it.
    converter = DataTypeConverter.defaultInstance.clone();
    converter.setUseGmtForDates(GlobalDefaults.capabilities.getBoolean(ConnectionProperty.UseGMTForDates, false));
    converter.setConvertDateTimeToGmt(getBooleanProperty("convertdatetimetogmt", false));
    // Both GMT flags come from the same convertdatetimetogmt setting.
    converter.setReportsGmtTime(getBooleanProperty("convertdatetimetogmt", false));

    try
    {
       // A failure to parse or set the locale is ignored, leaving the clone's locale as it was.
       converter.setLocale(DataTypeConverter.parseLocale("Current"));
    }
    catch(Exception e){ }

    String fmt = getProperty("DateTimeStringFormat");

    // An absent or empty DateTimeStringFormat setting falls back to this pattern.
    if (StringUtil2.isNullOrEmpty(fmt))
      fmt = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";

    converter.setDateTimeFormat(fmt);
    converter.setPreferredDateFormats(new String [] {});
    converter.setSource(DataTypeConverter.Source.Client);
    converter.setBooleanAsBit(getBooleanProperty("BooleanAsBit", false));

    return converter;
  }

  private boolean getBooleanProperty(String name, boolean def)
  {
    try
    {
    	// Any failure reading or converting the setting yields the default.
    	return StringUtil2.toBoolean(getProperty(name), def);
    }
    catch(Exception e)
    {
    	return def;
    }
  }
}
