/*
 * Static state holds two date converters, set up once by init, and a log file chosen by
 * initLogging. Each instance holds an execution context, query clauses and a column list.
 * findEntries walks the list given to setColumns, so setColumns must come first. It filters
 * columns by field kind, rejects server-only values in clauses that need results, and drops
 * duplicates by a built key.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class QueryPlanner implements DataSource2 {

	private ExecutionContext connection;
	private QueryClauses context;
	private List<TreeNode> columns;
	
	/**
	 * Logging turns on only when the verbosity property parses to 5 or more; 4 or a non-number
	 * leaves logFile null.
	 */
	private static int MIN_VERBOSITY = 5;
	private static DataTypeConverter localizedDateConfig;
	private static DataTypeConverter plainDateConfig;
	private static String logFile;
	
	/**
	 * Both converters stay null until init has run.
	 */
	public static DataTypeConverter getDateConfig(boolean useLocale) {
		return useLocale
			? localizedDateConfig
			: plainDateConfig;
	}
	
	public static void init(RemoteFileService service) throws ApiException2 {
		// Only the first call configures anything; later calls return at once, whatever service
		// they pass.
		if(localizedDateConfig != null) {
			return;
		}
		if(service instanceof Command) {
			localizedDateConfig = ((Command)service).getPrimaryFormatter();
			plainDateConfig = ((Command)service).getSecondaryFormatter();
		}
		else {
		// Without a Command, both converters are clones of the default instance, given the default
		// locale and the same two boolean options.
		Locale locale = Locale.getDefault();		
		localizedDateConfig = DataTypeConverter.defaultInstance.clone();
			localizedDateConfig.setConvertDateTimeToGmt(false);
			plainDateConfig = DataTypeConverter.defaultInstance.clone();
			plainDateConfig.setConvertDateTimeToGmt(false);
			
		localizedDateConfig.setLocale(locale);
		localizedDateConfig.setReplaceInvalidDatesWithNull(readBooleanOption(service, "replaceinvaliddateswithnull"));
			localizedDateConfig.setReportsGmtTime(readBooleanOption(service, "convertdatetimetogmt"));
			plainDateConfig.setLocale(locale);
		plainDateConfig.setReplaceInvalidDatesWithNull(readBooleanOption(service, "replaceinvaliddateswithnull"));
			plainDateConfig.setReportsGmtTime(readBooleanOption(service, "convertdatetimetogmt"));
					}
				}
				
	public static void initLogging(RemoteFileService service) throws ApiException2 {
		int ver;
		try {
			ver = Integer.parseInt(service.getProperty("verbosity"));
		}
		catch(Exception ex) {
			ver = 0;
		}
		String log = service.getProperty("logfile");
		// An empty logfile value counts as no log file.
		if(log == null || log.isEmpty()) {
			log = null;
		}
		if(ver >= MIN_VERBOSITY) {
			logFile = log;
		}
		else {
			logFile = null;
		}
	}

	public static boolean isLoggingEnabled() {
		return logFile != null;
	}

	public static void log(String message, int verbosity) {
		if(!isLoggingEnabled()) {
			return;
		}
		SharedLogWriter writer = SharedLogWriter.find(logFile);
		writer.log(verbosity, message);
	}

	public static void logInfo(String message) {
		// Info messages are logged at level 6.
		log(message, 6);
	}
			
	private static boolean readBooleanOption(RemoteFileService input, String key) {
		try {
			// A missing or unreadable option falls back to false.
			return StringUtil.toBoolean(input.getProperty(key), false);
		} catch (RuntimeException e) {
			return false;
		}
				}
		
	public QueryPlanner(ExecutionContext connection, QueryClauses context) {
		this.context = context;
		this.connection = connection;
	}
	
	@Override
	public QueryClauses getSettings() {
		return this.context;
	}
	
	@Override
	public ExecutionContext getStorage() {
		return this.connection;
	}
	
	@Override
	public List<TreeNode> findEntries(String fieldKind) throws Exception {
		// Every key maps to the same marker object, so the map works as a set of keys already
		// seen.
		Object marker = new Object();
		HashMap<String, Object> markers = new HashMap<String, Object>();
		List<TreeNode> result = new ArrayList<TreeNode>();
		for(TreeNode col : columns) {
			Asserts.assertTrue(col.getKind() != null);

			// Skip columns of other fields if fieldKind only is specified.
			if(fieldKind != null || col instanceof ConstantExpr) {
				if(!CompareUtil.sameName(col.getKind().getAlias(), fieldKind))
					continue;
			}

			// Server-side values without results are skipped or rejected.
			if(col.isServerValue()) {
				// Server-computed values used only in an insert are skipped; in any clause that
				// must read them, they abort the query.
				if(col.isInInsert() && !col.isInWhere()) {
					continue;
				}
				else if(col.isInUpdate() || col.isInDelete() || col.isInOrderBy() || col.isInGroupBy() || col.isInWhere()) {
					throw new Exception("Query cannot be executed since there are no results for server function or pseudo-column value: " + col.getExpressionText());
				}
			}
								
			// Finally add column with given name and kind.
			String key = col.getTitle();
			if(key != null) {				
				String kind = col.getKind().getName();
				// Key example: title "name" and kind "person" with no filter give "NAME->PERSON",
				// and a row key "id" extends that to "NAME->PERSON->ID".
				if(fieldKind == null && kind != null) {
					key = key + "->" + kind;
				}
				key = key.toUpperCase();
				}
			if(col.hasRowKey()) {
				String rowKey = col.getRowKey();
				if(rowKey != null && (rowKey = rowKey.toUpperCase()) != null) {
					if(key != null) {
						key = key + "->" + rowKey;
					}
					else {
						key = rowKey;
					}
				}
			}
			// The first column per key wins and order is kept. A column with neither title nor row
			// key has a null key, which HashMap accepts, so only the first such column is kept.
			if(!markers.containsKey(key)) {
				markers.put(key, marker);
				result.add(col);
			}
		}
		return result;
				}
			
	 public void setColumns(List<TreeNode> columns) {
		 this.columns = columns;
			}	

} // end of query class
