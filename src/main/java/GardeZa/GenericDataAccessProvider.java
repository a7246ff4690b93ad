/*
 * Connects through a named provider and reads catalogs and schemas from the sys_catalogs and
 * sys_schemas queries, opening the connection first with ensureOpen. The provider name comes from
 * the extended-properties string passed to createAdapter, because building a connection string
 * from a property map always throws here. That name also picks the identifier quoting by substring
 * match. Dates go out as UTC Timestamps in convertValue, and TIMESTAMP columns are read back with
 * UTC_CALENDAR, so both directions use UTC.
 */
package GardeZa;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;

///////////////////////////////////////////////////////////////////////////////

public class GenericDataAccessProvider extends AbstractJdbcConnection

{
	///////////////////////////////////////////////////
	// Variables
	///////////////////////////////////////////////////

	private static final String PROVIDER_NAME_PROPERTY = "providername";

	private String providerName;

	///////////////////////////////////////////////////

	public GenericDataAccessProvider(String aProviderName)
	{
		this.providerName = aProviderName;
	}

	///////////////////////////////////////////////////

	@Override
	public String[] getCatalogs2() throws Exception {
		ensureOpen();

		String query = "SELECT TABLE_CAT FROM sys_catalogs";

		return readCatalogs(createReader(query, null));
	}

	///////////////////////////////////////////////////

	@Override
	public ParameterSet[] getSchemas2(String aCatalog) throws Exception {
		ensureOpen();

		String query = "SELECT TABLE_SCHEM as TABLE_SCHEM, TABLE_CAT as TABLE_CAT FROM sys_schemas";

		return readSchemas(createReader(query, null), aCatalog);
	}

	///////////////////////////////////////////////////

	@Override
	protected String getDatabaseName() {
		return providerName;
	}

	///////////////////////////////////////////////////

	@Override
	protected String buildConnectionString(HashMap<String,String> aPropertyMap) throws ApiException2 
	{
		throw new ApiException2("GenericDataAccess", "The GenericDataAccess does not support build connection by properties.");
	}

	///////////////////////////////////////////////////

	@Override
	protected DatabaseDialect createAdapter(String anExtendedProperties, String aLocalId, HashMap<String,String> aPropertyMap) throws Exception 
	{
		// This replaces the name given to the constructor, so getDatabaseName reports the
		// extended-properties value from here on. An empty value is rejected before detectDialect
		// calls toLowerCase on it.
		this.providerName = anExtendedProperties;

		if (StringUtil.isEmpty(providerName))
			throw new ApiException2("GenericDataAccess", "Please set \"" + PROVIDER_NAME_PROPERTY + "\" connection property.");

		return new DatabaseConnectionImpl(providerName, detectDialect(providerName));
	}

	///////////////////////////////////////////////////

	@Override
	protected CapabilityFlags createQueryContext() {
		return new CapabilityFlags(true, true);
	}

	///////////////////////////////////////////////////

	@Override
	protected Object convertValue(Object aValue, int aType, int aLibraryType) throws Exception 
	{
		if (aValue instanceof DateValue2) {
			// toUtc is applied before taking milliseconds, so the Timestamp holds the UTC instant.
			// Any other value passes through unchanged.
			return new Timestamp(((DateValue2) aValue).toUtc().toDate().getTime());
		}

		return aValue;
	}

	///////////////////////////////////////////////////

	@Override
	protected Object getResultValue(ResultSet rs, int aIndex, int aType) throws Exception 
	{
		if (aType == java.sql.Types.TIMESTAMP) {
			// aIndex counts from 0 while JDBC columns start at 1, hence the +1. UTC_CALENDAR
			// matches the UTC conversion done in convertValue, and other column types fall through
			// to the base class.
			return rs.getTimestamp(aIndex + 1, UTC_CALENDAR);
		}

		return super.getResultValue(rs, aIndex, aType);
	}

	///////////////////////////////////////////////////

	@Override
	protected String getTableCatalog(ResultSetReader aCursor) throws Exception 
	{
		return aCursor.getString("TABLE_CAT");
	}

	///////////////////////////////////////////////////

	private IdentifierQuoting detectDialect (String aProviderName)
	{
		IdentifierQuoting result = IdentifierQuoting.DEFAULT;

		// Lower-casing makes the match case-insensitive: "MySQL.Driver" contains "mysql" and gives
		// MYSQL. Because mysql is tested first, a name containing both words also gives MYSQL, and
		// a name with neither keeps DEFAULT.
		aProviderName = aProviderName.toLowerCase();

		if (aProviderName.contains("mysql")) {
			result = IdentifierQuoting.MYSQL;
		} else if (aProviderName.contains("sqlserver")) {
			result = IdentifierQuoting.SQL_SERVER;
		}

		return result;
	}
	///////////////////////////////////////////////////
}
