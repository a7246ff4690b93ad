/*
 * Implements RedisSession over a Hashtable of connection properties and a Session used for the
 * type registry and logging. Property reads go through quoteIdentifier, which lowercases the name
 * before the table lookup, and getProperty and the private boolean helper both rely on it.
 * Catalog, schema and table methods return null or throw "Not implemented". getFormatter builds
 * one TypeConverter from the properties on first use and caches it, and its two aliases return
 * that same instance.
 */
package LanneTro;

import java.util.Hashtable;
import java.util.List;

public class ConnectionSettings implements RedisSession 
{
	/**
	 * The constructor replaces this empty table with the caller's map reference, so later changes
	 * the caller makes to that map are seen here.
	 */
	private Hashtable properties = new Hashtable();
	private Session settings;
	private TypeConverter formatter;
	public ConnectionSettings(Hashtable connectionInfoMap, Session settings)
	{
		super();
		this.properties = connectionInfoMap;
		this.settings = settings;
	}
	@Override
	public String getCatalogName()
	{
		return null;
	}
	@Override
	public String getSchemaName()
	{
		return null;
	}
	@Override
	public List<String> listTableNames()
	{
		return null;
	}
	@Override
	public String quoteIdentifier(String name)
	{
		// Keys are matched in lowercase, so the map needs lowercase keys: "BooleanAsBit" looks up
		// "booleanasbit". A missing key gives null, and a null name throws NullPointerException.
		return (String)(this.properties.get(name.toLowerCase()));
	}
	@Override
	public void renameTable(String currentName, String newName) throws Exception
	{
		throw new Exception("Not implemented");
	}
	@Override
	public TableInfo3[] fetchTables(String catalog, String schemaName, String tableNamePattern) throws Exception
	{
		throw new Exception("Not implemented");
	}
	@Override
	public TableInfo3[] fetchViews(String catalog, String schemaName, String viewNamePattern) throws Exception
	{
		throw new Exception("Not implemented");
	}
	@Override
	public ColumnInfo2[] fetchColumns(String catalog, String schemaName, String tableNamePattern) throws Exception
	{
		throw new Exception("Not implemented");
	}
	@Override
	public ProcedureInfo[] fetchIndexes(String catalog, String schemaName, String tableNamePattern) throws Exception
	{
		throw new Exception("Not implemented");
	}
	@Override
	public ProcedureParamInfo[] fetchKeys(String catalog, String schemaName, String tableNamePattern) throws Exception
	{
		throw new Exception("Not implemented");
	}
	@Override
	public void setDatabase(Database database)
	{
	}
	@Override
	public Database getSequence(String sequenceName) throws Exception 
	{
		throw new Exception("Not implemented");
	}
	@Override
	public Dialect getDialect()
	{
		return null;
	}
	@Override
	public Session getTypeRegistry()
	{
		return this.settings;
	}
	@Override
	public String getProperty(String key)
	{
		return this.quoteIdentifier(key);
	}
	@Override
	public Session getLogSession()
	{
		return this.settings;
	}
	/**
	 * Writes the message to the log session at the level, when there is a session.
	 */
	@Override
	public void writeLog(String msg, int level)
	{
		if (this.settings != null)
		{
			this.settings.log(level, "", msg);
		}
	}
	public TypeConverter getFormatter()
	{
		// Built only once, so property changes made after the first call do not reach the cached
		// converter.
		if (this.formatter == null)
		{
			this.formatter = (TypeConverter.defaultInstance.clone());
			this.formatter.setUseGmtForDates(ClassCache.config.getBooleanProperty(ConfigKey.UseGMTForDates, false));
			// The single convertdatetimetogmt property, false by default, drives both the
			// reporting and the converting of GMT time.
			this.formatter.setReportsGmtTime(this.getBooleanProperty("convertdatetimetogmt", false));
			this.formatter.setConvertToGmt(this.getBooleanProperty("convertdatetimetogmt", false));
			try
			{
				// If parsing the "Current" locale fails, the error is ignored and the clone keeps
				// its own locale.
				this.formatter.setLocale(TypeConverter.parseLocale("Current"));
			}
			catch (Exception ex)
			{
			}
			String formatStr = this.quoteIdentifier("DateTimeStringFormat");
			// A missing or empty DateTimeStringFormat property falls back to the built-in pattern.
			formatter.setDateTimeFormat(!StringUtil.isNullOrEmpty(formatStr) ? formatStr : "yyyy-MM-dd'T'HH:mm:ss.fffzzz");
            formatter.setPreferredFormats(new String[0]);
			formatter.setMode(TypeConverter.ConverterMode.Client);
			formatter.setBooleanAsBit(Boolean.valueOf(this.getBooleanProperty("BooleanAsBit", false)));
		}
		return this.formatter;
	}
	public TypeConverter getTypeConverter() { return this.getFormatter(); }
	public TypeConverter getSettings() { return this.getFormatter(); }
	/**
	 * Any exception during lookup or conversion is swallowed and defaultValue is returned instead.
	 */
	private boolean getBooleanProperty(String name, boolean defaultValue)
	{
		try
		{
			String value = this.quoteIdentifier(name);
			return StringUtil.toBoolean(value, defaultValue);
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}
}
