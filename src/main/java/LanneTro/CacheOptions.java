/*
 * Turns a connection string into typed cache settings and turns them back into an option list.
 * parse first splits the connection string into name/value pairs. It then splits the cacheoptions
 * and syncoptions values, as comma-separated flag lists, into a second table and reads each field
 * from one of the two tables with a default, trying alias names in order.
 * getReplicateIntervalInMinutes converts the interval and unit pair to minutes, and toString
 * writes the flag options back as a comma-separated list.
 */
package LanneTro;

import java.util.Hashtable;

public class CacheOptions 
	{
	/**
	 * Option names as written inside the cacheoptions or syncoptions list; getString lowercases
	 * them before reading a table, and toString writes them in this casing.
	 */
	private static final String ALTER_SCHEMA = "AlterSchema";
	private static final String AUTO_COMMIT = "AutoCommit";
	private static final String AUTO_TRUNCATE_STRINGS = "AutoTruncateStrings";
	private static final String ARCHIVE_MODE = "ArchiveMode";
	private static final String BATCH_SIZE = "BatchSize";
	private static final String BYTES_PER_CHARACTER = "BytesPerCharacter";
	private static final String CONTINUE_ON_ERROR = "ContinueOnError";
	private static final String CONVERT_DATE_TO_DATE_TIME = "ConvertDateToDateTime";
	private static final String CLOCK_SKEW_INTERVAL = "ClockSkewInterval";
	private static final String COLUMN_NAME_INCLUDE_VOWELS = "ColumnNameIncludeVowels";
	private static final String COLUMN_NAME_MAX_SIZE = "ColumnNameMaxSize";
	private static final String COMMAND_TIMEOUT = "CommandTimeout";
	private static final String DROP_EXISTING = "DropExisting";
	private static final String DROP_TABLE = "DropTable";
	private static final String ENFORCE_PRIMARY_KEYS = "EnforcePrimaryKeys";
	private static final String IGNORE_DELETED_ERRORS = "IgnoreDeletedErrors";
	private static final String REPLICATE_INTERVAL_UNIT = "ReplicateIntervalUnit";
	private static final String REPLACE_INVALID_DATES_WITH_NULL = "ReplaceInvalidDatesWithNull";
	private static final String REPLICATE_IGNORE_DELETED_ERRORS = "ReplicateIgnoreDeletedErrors";
	private static final String REPLICATE_INTERVAL = "ReplicateInterval";
	private static final String REPLICATE_START_DATE = "ReplicateStartDate";
	private static final String REPLICATE_END_DATE = "ReplicateEndDate";
	private static final String START_INTERVAL = "StartInterval";
	private static final String START_INTERVAL_UNIT = "StartIntervalUnit";
	private static final String STORES_UPPER_CASE_IDENTIFIERS = "StoresUpperCaseIdentifiers";
	private static final String STORE_UPPER_CASE_IDENTIFIERS = "StoreUpperCaseIdentifiers";
	private static final String STORES_LOWER_CASE_IDENTIFIERS = "StoresLowerCaseIdentifiers";
	private static final String STORE_LOWER_CASE_IDENTIFIERS = "StoreLowerCaseIdentifiers";
	private static final String SKIP_DELETED = "SkipDeleted";
	private static final String TRUNCATE_TABLE_DATA = "TruncateTableData";
	private static final String TRANSACTION_SIZE = "TransactionSize";
	private static final String TEMP = "Temp";
	private static final String TEMPORARY = "Temporary";
	private static final String USE_TEMP_TABLE = "UseTempTable";
	private static final String WITH_TRUNCATE = "WithTruncate";
	/**
	 * Kept one character long, because toString removes exactly one trailing character to drop the
	 * final separator.
	 */
	private static final String LIST_SEPARATOR = ",";        	

	/**
	 * These initializers match the defaults that parse passes to its getters, except
	 * replicateStartDate and replicateEndDate, which parse sets to an empty string instead of null
	 * when absent.
	 */
	public boolean alterSchema = true;
	public boolean autoCommit = false;
	public boolean autoTruncateStrings = false;
	public int batchSize = 100;
	public int bytesPerCharacter = 1;
	public String cacheProvider;
	public String cacheDriver;
	public String cacheLocation;
	public String cacheStatusProvider;
	public String cacheStatusConnection;
	public boolean columnNameIncludeVowels = true;	
	public boolean continueOnError = true;
	public boolean convertDateToDateTime = false;
	public int commandTimeout = 300;
	public int clockSkewInterval = 300;
	public int columnNameMaxSize = -1;	
	public boolean dropExisting = false;
	public boolean enforcePrimaryKeys = true;
	public boolean replaceInvalidDatesWithNull = false;
	public boolean replicateIgnoreDeletedErrors = false;
	public int replicateInterval = 180;
	public String replicateIntervalUnit = "days";
	public String replicateStartDate;
	public String replicateEndDate;
	public boolean storesUpperCaseIdentifiers = false;
	public boolean storesLowerCaseIdentifiers = false;		
	public boolean skipDeleted = false;
	public boolean withTruncate = false;
	public int transactionSize = -1;
	public boolean useTempTable = true;
	/**
	 * Set by parse when the first present alias of the upper-case identifier option yields a
	 * non-empty string from StringUtil.valueOrDefault, so callers can tell an explicit false from
	 * an absent option; lowerCaseIdentifiersSpecified works the same way for the lower-case
	 * aliases.
	 */
	public boolean upperCaseIdentifiersSpecified = false;
	public boolean lowerCaseIdentifiersSpecified = false;
	public int maxTransactionSize = 50000;
	public int maxBatchSize = 100;

	/**
	 * Multiplies replicateInterval by a minutes-per-unit factor chosen by the prefix of the
	 * lowercased unit: min 1, h 60, d 1440, w 10080, mon 43200 (30 days), y 525600 (365 days). For
	 * example, 180 days gives 259200 and 3 hours gives 180. A unit matching no prefix, such as "m"
	 * or "seconds", leaves the factor at 0, so the result is 0. The product uses int arithmetic
	 * and wraps once it passes Integer.MAX_VALUE.
	 */
	public int getReplicateIntervalInMinutes()
		{
		String unit = this.replicateIntervalUnit.toLowerCase();
		int factor = 0;
		
		// No one of the six prefixes starts another, so at most one of these tests matches.
		if (unit.startsWith("min"))
			factor = 1;
		if (unit.startsWith("h"))
			factor = 60;
		if (unit.startsWith("d"))
			factor = 24 * 60;
		if (unit.startsWith("w"))
			factor = 7 * 24 * 60;
		if (unit.startsWith("mon"))
			factor = 30 * 24 * 60;
		if (unit.startsWith("y"))
			factor = 365 * 24 * 60;
	
		return this.replicateInterval * factor;		
		}
	
	public static CacheOptions parse(final String connectionString)
		throws Exception
		{	
		// First stage: the top-level pairs of the connection string, where the first occurrence of
		// a duplicate key is kept.
		Hashtable<String, String> nvc = new Hashtable<String, String>();
		
		parseOptionPairs(connectionString, nvc);
  
        Hashtable<String, String> options = new Hashtable<String, String>();
        // cacheoptions is parsed before syncoptions, and parseFlagOptions never overwrites a key,
        // so when both lists set the same flag the cacheoptions value wins.
        String[] optionKeys = new String[] { "cacheoptions", "syncoptions" };
        
        for (String optionKey : optionKeys)
            {
            if (nvc.containsKey(optionKey))
            	{
                String optionsString = nvc.get(optionKey);
                
                parseFlagOptions(optionsString, options);
            	}
            }		
		
		CacheOptions options2 = new CacheOptions();
		
		// Connection-level settings come from the first table and every later setting comes from
		// the flag table. An empty or absent cacheprovider falls back to cachedriver, and the
		// result is stored in cacheProvider.
		options2.cacheProvider = getString(nvc, "cacheprovider", null);
		
		if (StringUtil.isNullOrEmpty(options2.cacheProvider))
			options2.cacheProvider = getString(nvc, "cachedriver", null);
				
		options2.cacheLocation = getString(nvc, "cachelocation", null);
		options2.cacheStatusProvider = getString(nvc, "cachestatusprovider", null);
		options2.cacheStatusConnection = getString(nvc, "cachestatusconnection", null);
		
		options2.alterSchema = getBoolean(options, ALTER_SCHEMA, true);
		options2.autoCommit = getBoolean(options, AUTO_COMMIT, false);
		options2.autoTruncateStrings = getBoolean(options, AUTO_TRUNCATE_STRINGS, false);
		options2.batchSize = getInt(options, BATCH_SIZE, 100);
		options2.bytesPerCharacter = getInt(options, BYTES_PER_CHARACTER, 1);
		options2.columnNameIncludeVowels = getBoolean(options, COLUMN_NAME_INCLUDE_VOWELS, true);
		options2.commandTimeout = getInt(options, COMMAND_TIMEOUT, 300);
		options2.columnNameMaxSize = getInt(options, COLUMN_NAME_MAX_SIZE, -1);
		options2.clockSkewInterval = getInt(options, CLOCK_SKEW_INTERVAL, 300);
		options2.convertDateToDateTime = getBoolean(options, CONVERT_DATE_TO_DATE_TIME, false);
		options2.continueOnError = getBoolean(options, CONTINUE_ON_ERROR, true);
			
		// In each alias group, the first name present in the table decides the value: with both
		// DropExisting and DropTable given, only DropExisting is read.
		String[] dropExistingKeys = new String[] { DROP_EXISTING, DROP_TABLE };		
		options2.dropExisting = getFirstBoolean(options, dropExistingKeys, false);
		options2.enforcePrimaryKeys = getBoolean(options, ENFORCE_PRIMARY_KEYS, true);		
		options2.replaceInvalidDatesWithNull = getBoolean(options, REPLACE_INVALID_DATES_WITH_NULL, false);
		options2.replicateStartDate = getString(options, REPLICATE_START_DATE, "");
		options2.replicateEndDate = getString(options, REPLICATE_END_DATE, "");
		
		String[] replicateIgnoreDeletedErrorsKeys = new String[] { REPLICATE_IGNORE_DELETED_ERRORS, IGNORE_DELETED_ERRORS };		
		options2.replicateIgnoreDeletedErrors = getFirstBoolean(options, replicateIgnoreDeletedErrorsKeys, false);	
	
		String[] replicateIntervalKeys = new String[] { REPLICATE_INTERVAL, START_INTERVAL };		
		options2.replicateInterval = getFirstInt(options, replicateIntervalKeys, 180);

		String[] replicateIntervalUnitKeys = new String[] { REPLICATE_INTERVAL_UNIT, START_INTERVAL_UNIT };		
		options2.replicateIntervalUnit = getFirstString(options, replicateIntervalUnitKeys, "days");
				
		String[] skipDeletedKeys = new String[] { SKIP_DELETED, ARCHIVE_MODE };
		options2.skipDeleted = getFirstBoolean(options, skipDeletedKeys, false);
		
		String[] storeUppercaseKeys = new String[] { STORES_UPPER_CASE_IDENTIFIERS, STORE_UPPER_CASE_IDENTIFIERS };
		options2.storesUpperCaseIdentifiers = getFirstBoolean(options, storeUppercaseKeys, false);		

		String[] storesLowercaseKeys = new String[] { STORES_LOWER_CASE_IDENTIFIERS, STORE_LOWER_CASE_IDENTIFIERS };
		options2.storesLowerCaseIdentifiers = getFirstBoolean(options, storesLowercaseKeys, false);		
		
		options2.transactionSize = getInt(options, TRANSACTION_SIZE, -1);		
					
		String[] useTempTableKeys = new String[] { TEMP, TEMPORARY, USE_TEMP_TABLE };
		options2.useTempTable = getFirstBoolean(options, useTempTableKeys, true);

		String[] withTruncateKeys = new String[] { WITH_TRUNCATE, TRUNCATE_TABLE_DATA };
		options2.withTruncate = getFirstBoolean(options, withTruncateKeys, false);
		
		// getFirstString is used instead of getFirstBoolean so that presence is measured rather
		// than truth; a bare flag is stored as "true", so it counts as specified.
		String[] upperCaseIdentifiersKeys = { STORES_UPPER_CASE_IDENTIFIERS, STORE_UPPER_CASE_IDENTIFIERS };
		options2.upperCaseIdentifiersSpecified = !StringUtil.isNullOrEmpty(getFirstString(options, upperCaseIdentifiersKeys, null));
		
		String[] lowerCaseIdentifiersKeys = { STORES_LOWER_CASE_IDENTIFIERS, STORE_LOWER_CASE_IDENTIFIERS };
		options2.lowerCaseIdentifiersSpecified = !StringUtil.isNullOrEmpty(getFirstString(options, lowerCaseIdentifiersKeys, null));

		// These read the same options as transactionSize and batchSize but fall back to 50000 and
		// 100; toString writes these two max values, not transactionSize or batchSize.
		options2.maxTransactionSize = getInt(options, TRANSACTION_SIZE, 50000);		
		options2.maxBatchSize = getInt(options, BATCH_SIZE, 100);		
        		
        return options2;
		}
	
	/**
	 * Options whose default is true are always written, as a bare name when true or as name=False
	 * when false. Options whose default is false appear only when true, as a bare name, which
	 * parseFlagOptions reads back as "true". Numeric options are skipped at -1. The
	 * connection-level settings, replicateEndDate, transactionSize and batchSize are never
	 * written.
	 */
	@Override
	public String toString()
		{
		final StringBuilder sb = new StringBuilder();
		
    	sb.append(USE_TEMP_TABLE).append(this.useTempTable ? "" : "=False").append(LIST_SEPARATOR); 
    	sb.append(COLUMN_NAME_INCLUDE_VOWELS).append(this.columnNameIncludeVowels ? "" : "=False").append(LIST_SEPARATOR); 
    	sb.append(ENFORCE_PRIMARY_KEYS).append(this.enforcePrimaryKeys ? "" : "=False").append(LIST_SEPARATOR);   
    	sb.append(ALTER_SCHEMA).append(this.alterSchema ? "" : "=False").append(LIST_SEPARATOR);   
    	sb.append(BYTES_PER_CHARACTER).append("=").append(this.bytesPerCharacter).append(LIST_SEPARATOR);    
    	sb.append(CLOCK_SKEW_INTERVAL).append("=").append(this.clockSkewInterval).append(LIST_SEPARATOR);      	
    	
    	if (this.skipDeleted)
    		sb.append(SKIP_DELETED).append(LIST_SEPARATOR);    		
    	
    	if (this.autoTruncateStrings)
    		sb.append(AUTO_TRUNCATE_STRINGS).append(LIST_SEPARATOR);    	 
    	
    	if (this.autoCommit)
    		sb.append(AUTO_COMMIT).append(LIST_SEPARATOR);    	 
    	
    	if (this.withTruncate)
    		sb.append(WITH_TRUNCATE).append(LIST_SEPARATOR);         
    	
    	sb.append(CONTINUE_ON_ERROR).append(this.continueOnError ? "" : "=False").append(LIST_SEPARATOR); 
    	
    	if (this.replicateIgnoreDeletedErrors)
    		sb.append(REPLICATE_IGNORE_DELETED_ERRORS).append(LIST_SEPARATOR); 
    	
    	if (this.replaceInvalidDatesWithNull)
    		sb.append(REPLACE_INVALID_DATES_WITH_NULL).append(LIST_SEPARATOR);     		
    	    
    	if (this.dropExisting)
    		sb.append(DROP_EXISTING).append(LIST_SEPARATOR);	

    	if (this.storesUpperCaseIdentifiers)
    		sb.append(STORES_UPPER_CASE_IDENTIFIERS).append(LIST_SEPARATOR);	
    	
    	if (this.storesLowerCaseIdentifiers)
    		sb.append(STORES_LOWER_CASE_IDENTIFIERS).append(LIST_SEPARATOR);	    	

    	if (this.columnNameMaxSize != -1)
    		sb.append(COLUMN_NAME_MAX_SIZE).append("=").append(this.columnNameMaxSize).append(LIST_SEPARATOR);

    	if (this.replicateInterval != -1)
    		sb.append(REPLICATE_INTERVAL).append("=").append(this.replicateInterval).append(LIST_SEPARATOR);
    	
    	if (!StringUtil.isNullOrEmpty(this.replicateIntervalUnit))
    		sb.append(REPLICATE_INTERVAL_UNIT).append("=").append(this.replicateIntervalUnit).append(LIST_SEPARATOR);    	
    
    	if (this.maxTransactionSize != -1)
    		sb.append(TRANSACTION_SIZE).append("=").append(this.maxTransactionSize).append(LIST_SEPARATOR);        	
    	
    	if (this.maxBatchSize != -1)
    		sb.append(BATCH_SIZE).append("=").append(this.maxBatchSize).append(LIST_SEPARATOR); 
    	
    	if (this.commandTimeout != -1)
    		sb.append(COMMAND_TIMEOUT).append("=").append(this.commandTimeout).append(LIST_SEPARATOR);     	
    	
    	if (this.convertDateToDateTime)
    		sb.append(CONVERT_DATE_TO_DATE_TIME).append(LIST_SEPARATOR);    		
    	
    	if (!StringUtil.isNullOrEmpty(this.replicateStartDate))
    		sb.append(REPLICATE_START_DATE).append("=").append(this.replicateStartDate).append(LIST_SEPARATOR);
    	
    	// Every appended item ends with a separator, so one trailing character is cut. With all
    	// defaults the result is
    	// UseTempTable,ColumnNameIncludeVowels,EnforcePrimaryKeys,AlterSchema,BytesPerCharacter=1,ClockSkewInterval=300,ContinueOnError,ReplicateInterval=180,ReplicateIntervalUnit=days,TransactionSize=50000,BatchSize=100,CommandTimeout=300.
    	if (sb.toString().endsWith(LIST_SEPARATOR))
    		sb.delete(sb.length() - 1, sb.length());
    	
    	final String output = sb.toString();
    	
    	return output;
		}
	
	/**
	 * Reads pairs from ConnectionStringParser into nvc, using Triple2.second as the key and third
	 * as the value. A pair keyed exactly "other" (a case-sensitive equals) is parsed again as a
	 * nested connection string into the same table. Keys already present are left unchanged, so
	 * the first occurrence of a key wins, across nested levels as well.
	 */
	private static void parseOptionPairs(final String connectionString, final Hashtable<String, String> nvc) 
		throws Exception
		{
        final ConnectionStringParser parser = new ConnectionStringParser(connectionString);
        Triple2 kvp;

        while ((kvp = parser.nextPair()) != null)
            {
        	final String key = kvp.second;
        	
            if (key == null)
                continue;

            final String k = key;

            if (k.equals("other"))
            	{
            	parseOptionPairs(kvp.third, nvc);           	 
            	}
            else if (!nvc.containsKey(key))
            	nvc.put(key, kvp.third == null ? "" : kvp.third);
            }
        }		
	
	/**
	 * Parses a comma-separated list whose items may be bare keys; a bare key gets the value
	 * "true". Every value passes through StringUtil.normalizeValue, so "SkipDeleted,BatchSize=50"
	 * stores SkipDeleted and BatchSize with the normalized forms of "true" and "50". The first
	 * occurrence of a key wins, and parse shares one table across its calls.
	 */
	private static void parseFlagOptions(final String optionsString, final Hashtable<String, String> nvc) 
		throws Exception
		{    
        final ConnectionStringParser parser = new ConnectionStringParser(optionsString);

        parser.setDelimiter(',');
        parser.setAcceptKeyOnly(true);
        
        Triple2 kvp;

        while ((kvp = parser.nextPair()) != null)
            {
        	final String k;
        	final String v;
        	
            if (kvp.second == null)
                continue;

            if (kvp.third == null)
            	{
            	k = kvp.second;
            	v = "true";
            	}
            else
            	{
            	k = kvp.second;
            	v = kvp.third;            	
            	}
            
            if (!nvc.containsKey(k))
            	nvc.put(k, StringUtil.normalizeValue(v));
            }    	
		}
    
    /**
     * An absent option returns the default directly; a present one is converted by
     * StringUtil.toBoolean, which also receives the default as its own fallback.
     */
    private static boolean getBoolean(final Hashtable<String, String> nvc, final String name, final boolean defaultValue)
    	throws Exception
    	{
        final String value1 = getString(nvc, name, null);
        boolean value2 = defaultValue;
        
        if (value1 != null)
            value2 = StringUtil.toBoolean(value1, defaultValue);

        return value2;    	
    	}
	    
    /**
     * Stops at the first name present in the table and returns its converted value, so a present
     * value that fails to convert never falls through to later aliases; the default is returned
     * only when every name is absent.
     */
    private static boolean getFirstBoolean(final Hashtable<String, String> nvc, final String[] names, final boolean defaultValue)
    	throws Exception
    	{
        for (final String name : names)
            {
            final String value1 = getString(nvc, name, null);
            boolean value2 = defaultValue;
            
            if (value1 != null)
                {
                value2 = StringUtil.toBoolean(value1, defaultValue);
                return value2;
                }
            }
        
        return defaultValue;
    	}
    
    /**
     * Same lookup rule as getBoolean, converting with StringUtil.toInt.
     */
    private static int getInt(final Hashtable<String, String> nvc, final String name, final int defaultValue)
	    	throws Exception
	    	{
	        final String value1 = getString(nvc, name, null);
	        int value2 = defaultValue;
	        
	        if (value1 != null)
	            {
	        	value2 = StringUtil.toInt(value1, defaultValue);
	            }
	
	        return value2;    	
	    	}    
    
    /**
     * Same first-present rule as getFirstBoolean; for example, ReplicateInterval is read before
     * StartInterval.
     */
    private static int getFirstInt(final Hashtable<String, String> nvc, final String[] names, final int defaultValue)
    	throws Exception
    	{
        for (final String name : names)
            {
            final String value1 = getString(nvc, name, null);
            int value2 = defaultValue;
            
            if (value1 != null)
                {
                value2 = StringUtil.toInt(value1, defaultValue);
                return value2;
                }
            }
        
        return defaultValue;
    	}    
    		
    /**
     * The requested name is lowercased before lookup, so only entries stored under lowercase keys
     * are found. Because a Hashtable holds no null values, the default is returned only when the
     * key is absent.
     */
    private static String getString(final Hashtable<String, String> nvc, final String name, final String defaultValue)
    	{
        final String lowerName = name.toLowerCase();
        String value = null;
        
        if (nvc.containsKey(lowerName))
            value = nvc.get(lowerName);
        
        return (value != null ? value : defaultValue);		
    	}

    /**
     * Returns StringUtil.valueOrDefault applied to the first present alias, or the default when no
     * alias is present.
     */
    private static String getFirstString(final Hashtable<String, String> nvc, final String[] names, final String defaultValue)
    	throws Exception
    	{    	
        for (final String name : names)
            {
            final String value1 = getString(nvc, name, null);
            
            if (value1 != null)
                {
                final String value2 = StringUtil.valueOrDefault(value1, defaultValue);
                
                return value2;
                }
            }
        
        return defaultValue;
    	}		 

	}
