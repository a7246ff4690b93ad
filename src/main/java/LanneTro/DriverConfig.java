/*
 * Holds process-wide driver settings in static fields: two date-conversion formats, set up once
 * from the first session passed to configureDates, and a log file that configureLogging turns on
 * only when the session's verbosity reaches a threshold of 5. Each instance wraps a parameter list
 * and a query context, and getColumns filters and de-duplicates the column list supplied earlier
 * through setColumns.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DriverConfig implements MetadataProvider {
	/**
	 * The minimum verbosity, set to 5 in the static block, that configureLogging needs before it
	 * keeps a log file.
	 */
	private static int logLevel;
	private static TypeConverter primaryFormat;
	private static TypeConverter secondaryFormat;
	/**
	 * Non-null means logging is on; each log call writes to the logger registered for this path.
	 */
	private static String logFile;
	private ParameterList properties;
	private List<ConnectionHandle2> columns;
	private QueryClauseTracker context;
	
	/**
	 * true selects the reader (primary) format and false the writer (secondary) format; both are
	 * null until configureDates has run.
	 */
	public static TypeConverter getFormat(final boolean b) {
		return b ? DriverConfig.primaryFormat : DriverConfig.secondaryFormat;
	}
	
	/**
	 * Only the first call has any effect: once primaryFormat is set, later sessions are ignored.
	 * RedisConnection2 sessions supply their own reader and writer settings. Any other session
	 * gets two copies of the default converter, each set to local time and the default locale,
	 * with the invalid-date and GMT flags read from the session; these flags are false when the
	 * option is absent or unreadable.
	 */
	public static void configureDates(final RedisSession session) throws FunctionException {
		if (DriverConfig.primaryFormat != null) return;
		if (session instanceof RedisConnection2) {
			DriverConfig.primaryFormat = ((RedisConnection2)session).getReaderSettings();
			DriverConfig.secondaryFormat = ((RedisConnection2)session).getWriterSettings();
		}
		else {
			final Locale locale = Locale.getDefault();
			final Locale locale2 = locale;
			DriverConfig.primaryFormat = TypeConverter.defaultInstance.clone();
			DriverConfig.primaryFormat.setReportsGmtTime(false);
			DriverConfig.secondaryFormat = TypeConverter.defaultInstance.clone();
			DriverConfig.secondaryFormat.setReportsGmtTime(false);
			DriverConfig.primaryFormat.setLocale(locale);
			DriverConfig.primaryFormat.setReplaceInvalidDatesWithNull(readBooleanOption(session, "replaceinvaliddateswithnull"));
			DriverConfig.primaryFormat.setConvertToGmt(readBooleanOption(session, "convertdatetimetogmt"));
			DriverConfig.secondaryFormat.setLocale(locale2);
			DriverConfig.secondaryFormat.setReplaceInvalidDatesWithNull(readBooleanOption(session, "replaceinvaliddateswithnull"));
			DriverConfig.secondaryFormat.setConvertToGmt(readBooleanOption(session, "convertdatetimetogmt"));
		}
	}
	
	/**
	 * A missing or unparseable verbosity counts as 0, and an empty logfile counts as none. The
	 * file is kept only when verbosity is at least logLevel: with logLevel 5, verbosity 3 turns
	 * logging off and 5 turns it on. Each call overwrites the previous setting.
	 */
	public static void configureLogging(final RedisSession session) throws FunctionException {
		int verbosity;
		try {
			verbosity = Integer.parseInt(session.quoteIdentifier("verbosity"));
		}
		catch (Exception ex) {
			verbosity = 0;
		}
		final String logFileSetting = session.quoteIdentifier("logfile");
		final String logFile = (logFileSetting == null || logFileSetting.isEmpty()) ? null : logFileSetting;
		DriverConfig.logFile = ((verbosity >= DriverConfig.logLevel) ? logFile : null);
	}
	
	public static boolean isLoggingEnabled() {
		return DriverConfig.logFile != null;
	}
	
	public static void log(final String s, final int n) {
		if (!isLoggingEnabled()) return;
		LoggerRegistry.getLogger(DriverConfig.logFile).log(n, s);
	}
	
	public static void logMessage(final String s) {
		log(s, 6);
	}
	
	/**
	 * Any failure while reading or parsing the option yields false.
	 */
	private static boolean readBooleanOption(final RedisSession session, final String s) {
		try {
			return StringUtil.parseBoolean(session.quoteIdentifier(s), false);
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	public DriverConfig(final ParameterList properties, final QueryClauseTracker context) {
		this.context = context;
		this.properties = properties;
	}
	
	@Override
	public QueryClauseTracker getSession() {
		return this.context;
	}
	
	@Override
	public ParameterList getContext() {
		return this.properties;
	}
	
	@Override
	public List<ConnectionHandle2> getColumns(final String aliasFilter) throws Exception {
		final Object value = new Object();
		final HashMap<String, Object> hashMap = new HashMap<String, Object>();
		final List<ConnectionHandle2> list = new ArrayList<ConnectionHandle2>();
		for (final ConnectionHandle2 connectionHandle2 : this.columns) {
			Assertions.assertTrue(connectionHandle2.getRequest() != null);
			if (aliasFilter != null || connectionHandle2 instanceof BaseOperator) {
				if (!StringUtil2.equalsIgnoreCase(connectionHandle2.getRequest().getAlias(), aliasFilter)) {
					continue;
				}
			}
			// For a server-side value, optional columns that are not required are skipped, while
			// the listed kinds and required columns abort the query.
			if (connectionHandle2.isServerValue()) {
				if (connectionHandle2.isOptional() && !connectionHandle2.isRequired()) continue;
				if (connectionHandle2.isServerFunction() || connectionHandle2.isPseudoColumn() || connectionHandle2.isPseudoColumnInput() || connectionHandle2.isServerFunctionInput() || connectionHandle2.isRequired()) {
					throw new Exception("Query cannot be executed since there are no results for server function or pseudo-column value: " + connectionHandle2.getExpression());
				}
			}
			// The key is the upper-cased name, qualified with the request alias only when no
			// filter is given, then extended with the upper-cased column alias. For example, name
			// id, alias t and column alias x give ID->T->X with no filter, and ID->X with filter
			// t.
			String key = connectionHandle2.getName2();
			if (key != null) {
				final String alias = connectionHandle2.getRequest().getAlias();
				if (aliasFilter == null && alias != null) {
					key = key + "->" + alias;
				}
				key = key.toUpperCase();
			}
			if (connectionHandle2.hasColumnAlias()) {
				final String columnAlias = connectionHandle2.getColumnAlias();
				if (columnAlias != null) {
					final String upperCase = columnAlias.toUpperCase();
					if (key != null) {
						key = key + "->" + upperCase;
					}
					else {
						key = upperCase;
					}
				}
			}
			// A column with neither a name nor a column alias has a null key, which HashMap
			// accepts, so only the first such column is kept.
			if (hashMap.containsKey(key)) {
				continue;
			}
			hashMap.put(key, value);
			list.add(connectionHandle2);
		}
		return list;
	}
	
	public void setColumns(final List<ConnectionHandle2> columns) {
		this.columns = columns;
	}
	
	static {
		DriverConfig.logLevel = 5;
		DriverConfig.primaryFormat = null;
		DriverConfig.secondaryFormat = null;
		DriverConfig.logFile = null;
	}
}
