/*
 * Turns a connection string into cache and replication settings, and writes the option part back
 * out as a comma-separated list. parse reads top-level name/value pairs into one table and the
 * cacheoptions and syncoptions lists into a second. It then fills a new instance from both,
 * looking names up in lower case with defaults and alias names. toString emits the options in the
 * list syntax parseOptionList reads. getReplicateIntervalMinutes turns the interval and its unit
 * into minutes. Fields are public and can be changed after parse.
 */
package GardeZa;

import java.util.Hashtable;

public class ConnectionState {
  /**
   * Option names as toString writes them; getString lowercases them before lookup, and several
   * pairs here are aliases for one field.
   */
  private static final String ALTER_SCHEMA_KEY = "AlterSchema";
  private static final String AUTO_COMMIT_KEY = "AutoCommit";
  private static final String AUTO_TRUNCATE_STRINGS_KEY = "AutoTruncateStrings";
  private static final String ARCHIVE_MODE_KEY = "ArchiveMode";
  private static final String BATCH_SIZE_KEY = "BatchSize";
  private static final String BYTES_PER_CHARACTER_KEY = "BytesPerCharacter";
  private static final String CONTINUE_ON_ERROR_KEY = "ContinueOnError";
  private static final String CONVERT_DATE_TO_DATETIME_KEY = "ConvertDateToDateTime";
  private static final String CLOCK_SKEW_INTERVAL_KEY = "ClockSkewInterval";
  private static final String COLUMN_NAME_INCLUDE_VOWELS_KEY = "ColumnNameIncludeVowels";
  private static final String COLUMN_NAME_MAX_SIZE_KEY = "ColumnNameMaxSize";
  private static final String COMMAND_TIMEOUT_KEY = "CommandTimeout";
  private static final String DROP_EXISTING_KEY = "DropExisting";
  private static final String DROP_TABLE_KEY = "DropTable";
  private static final String ENFORCE_PRIMARY_KEYS_KEY = "EnforcePrimaryKeys";
  private static final String IGNORE_DELETED_ERRORS_KEY = "IgnoreDeletedErrors";
  private static final String REPLICATE_INTERVAL_UNIT_KEY = "ReplicateIntervalUnit";
  private static final String REPLACE_INVALID_DATES_WITH_NULL_KEY = "ReplaceInvalidDatesWithNull";
  private static final String REPLICATE_IGNORE_DELETED_ERRORS_KEY = "ReplicateIgnoreDeletedErrors";
  private static final String REPLICATE_INTERVAL_KEY = "ReplicateInterval";
  private static final String REPLICATE_START_DATE_KEY = "ReplicateStartDate";
  private static final String REPLICATE_END_DATE_KEY = "ReplicateEndDate";
  private static final String START_INTERVAL_KEY = "StartInterval";
  private static final String START_INTERVAL_UNIT_KEY = "StartIntervalUnit";
  private static final String STORES_UPPER_CASE_IDENTIFIERS_KEY = "StoresUpperCaseIdentifiers";
  private static final String STORE_UPPER_CASE_IDENTIFIERS_KEY = "StoreUpperCaseIdentifiers";
  private static final String STORES_LOWER_CASE_IDENTIFIERS_KEY = "StoresLowerCaseIdentifiers";
  private static final String STORE_LOWER_CASE_IDENTIFIERS_KEY = "StoreLowerCaseIdentifiers";
  private static final String SKIP_DELETED_KEY = "SkipDeleted";
  private static final String TRUNCATE_TABLE_DATA_KEY = "TruncateTableData";
  private static final String TRANSACTION_SIZE_KEY = "TransactionSize";
  private static final String TEMP_KEY = "Temp";
  private static final String TEMPORARY_KEY = "Temporary";
  private static final String USE_TEMP_TABLE_KEY = "UseTempTable";
  private static final String WITH_TRUNCATE_KEY = "WithTruncate";
  /**
   * Separates the options in toString's output, matching the ',' separator that parseOptionList
   * sets on its parser.
   */
  private static final String LIST_SEPARATOR = ",";

  public boolean alterSchema;
  public boolean autoCommit;
  public boolean autoTruncateStrings;
  public int batchSize;
  public int bytesPerCharacter;
  public String cacheProvider;
  public String cacheConnection;
  public String cacheLocation;
  public String cacheStatusProvider;
  public String cacheStatusConnection;
  public boolean columnNameIncludeVowels;
  public boolean continueOnError;
  public boolean convertDateToDateTime;
  public int commandTimeout;
  public int clockSkewInterval;
  public int columnNameMaxSize;
  public boolean dropExisting;
  public boolean enforcePrimaryKeys;
  public boolean replaceInvalidDatesWithNull;
  public boolean replicateIgnoreDeletedErrors;
  public int replicateInterval;
  public String replicateIntervalUnit;
  public String replicateStartDate;
  public String replicateEndDate;
  public boolean storesUpperCaseIdentifiers;
  public boolean storesLowerCaseIdentifiers;
  public boolean skipDeleted;
  public boolean useTempTable;
  public boolean withTruncate;
  public int transactionSize;
  /**
   * These record whether an identifier-case option was given at all, apart from its value, since
   * false is also the default.
   */
  public boolean hasUpperCaseIdentifierSetting;
  public boolean hasLowerCaseIdentifierSetting;
  /**
   * transactionRowLimit and batchRowLimit read the same TransactionSize and BatchSize options as
   * transactionSize and batchSize, but with 50000 and 100 as defaults. toString writes only these
   * two.
   */
  public int transactionRowLimit;
  public int batchRowLimit;

  /**
   * These values equal the defaults parse passes to its getters, so an empty option list yields
   * the same settings. The exception is the date strings, which parse sets to "" where the
   * constructor leaves them null.
   */
  public ConnectionState() {
    alterSchema = true;
    autoCommit = false;
    autoTruncateStrings = false;
    batchSize = 100;
    bytesPerCharacter = 1;
    columnNameIncludeVowels = true;
    continueOnError = true;
    convertDateToDateTime = false;
    commandTimeout = 300;
    clockSkewInterval = 60 * 5;
    columnNameMaxSize = -1;
    dropExisting = false;
    enforcePrimaryKeys = true;
    replaceInvalidDatesWithNull = false;
    replicateIgnoreDeletedErrors = false;
    replicateInterval = 180;
    replicateIntervalUnit = "days";
    storesUpperCaseIdentifiers = false;
    storesLowerCaseIdentifiers = false;
    skipDeleted = false;
    useTempTable = true;
    withTruncate = false;
    transactionSize = -1;
    hasUpperCaseIdentifierSetting = false;
    hasLowerCaseIdentifierSetting = false;
    transactionRowLimit = 50000;
    batchRowLimit = 100;
  }

  // Converts the replicate interval to minutes; an unknown unit yields 0.
  public int getReplicateIntervalMinutes() {
    // The prefixes do not overlap, so at most one check matches. "minutes" gives 1 and "months"
    // gives 43200, a 30-day month, while a bare "m" matches nothing and yields 0.
    int conv = 0;
    // replicateIntervalUnit must not be null, as toLowerCase is called on it; the constructor sets
    // "days".
    String scratch = replicateIntervalUnit.toLowerCase();
    if (scratch.startsWith("min")) {
      conv = 1;
    }
    if (scratch.startsWith("h")) {
      conv = 60;
    }
    if (scratch.startsWith("d")) {
      conv = 1440;
    }
    if (scratch.startsWith("w")) {
      conv = 10080;
    }
    if (scratch.startsWith("mon")) {
      conv = 43200;
    }
    if (scratch.startsWith("y")) {
      conv = 525600;
    }

    // With the defaults, 180 days gives 180 * 1440 = 259200 minutes. The int product overflows for
    // intervals beyond about 4085 years.
    return replicateInterval * conv;
  }

  public static ConnectionState parse(String state) throws Exception {
    Hashtable<String,String> root = new Hashtable<String,String>();
    parseInto(state, root);
    Hashtable<String,String> options = new Hashtable<String,String>();
    // Both lists feed one table, and the first occurrence of a name is kept, so an option in
    // cacheoptions overrides the same option in syncoptions.
    String[] containers = new String[] { "cacheoptions", "syncoptions" };
    for (String container : containers) { 
      if (root.containsKey(container)) {
        parseOptionList(root.get(container), options);
      }
    }

    ConnectionState cs1 = new ConnectionState();
    // A provider given only under "cachedriver" is used when "cacheprovider" is missing or empty.
    // Root stores a valueless name as "", which counts as empty here.
    cs1.cacheProvider = getString(root, "cacheprovider", null);
    if (StringUtil.isNullOrEmpty(cs1.cacheProvider)) {
      cs1.cacheProvider = getString(root, "cachedriver", null);
    }
    cs1.cacheConnection = getString(root, "cacheconnection", null);
    cs1.cacheLocation = getString(root, "cachelocation", null);
    cs1.cacheStatusProvider = getString(root, "cachestatusprovider", null);
    cs1.cacheStatusConnection = getString(root, "cachestatusconnection", null);
    cs1.alterSchema = getBoolean(options, ALTER_SCHEMA_KEY, true);
    cs1.autoCommit = getBoolean(options, AUTO_COMMIT_KEY, false);
    cs1.autoTruncateStrings = getBoolean(options, AUTO_TRUNCATE_STRINGS_KEY, false);
    cs1.batchSize = getInt(options, BATCH_SIZE_KEY, 100);
    cs1.bytesPerCharacter = getInt(options, BYTES_PER_CHARACTER_KEY, 1);
    cs1.columnNameIncludeVowels = getBoolean(options, COLUMN_NAME_INCLUDE_VOWELS_KEY, true);
    cs1.commandTimeout = getInt(options, COMMAND_TIMEOUT_KEY, 300);
    cs1.columnNameMaxSize = getInt(options, COLUMN_NAME_MAX_SIZE_KEY, -1);
    cs1.clockSkewInterval = getInt(options, CLOCK_SKEW_INTERVAL_KEY, 60 * 5);
    cs1.convertDateToDateTime = getBoolean(options, CONVERT_DATE_TO_DATETIME_KEY, false);
    cs1.continueOnError = getBoolean(options, CONTINUE_ON_ERROR_KEY, true);

    // For an alias list, the first name present decides the value: if both DropExisting and
    // DropTable are given, only DropExisting's value is converted.
    String[] choices = new String[] { DROP_EXISTING_KEY, DROP_TABLE_KEY };
    cs1.dropExisting = getBooleanFromAny(options, choices, false);
    cs1.enforcePrimaryKeys = getBoolean(options, ENFORCE_PRIMARY_KEYS_KEY, true);
    cs1.replaceInvalidDatesWithNull = getBoolean(options, REPLACE_INVALID_DATES_WITH_NULL_KEY, false);
    cs1.replicateStartDate = getString(options, REPLICATE_START_DATE_KEY, "");
    cs1.replicateEndDate = getString(options, REPLICATE_END_DATE_KEY, "");
    choices = new String[] { REPLICATE_IGNORE_DELETED_ERRORS_KEY, IGNORE_DELETED_ERRORS_KEY };
    cs1.replicateIgnoreDeletedErrors = getBooleanFromAny(options, choices, false);
    choices = new String[] { REPLICATE_INTERVAL_KEY, START_INTERVAL_KEY };
    cs1.replicateInterval = getIntFromAny(options, choices, 180);
    choices = new String[] { REPLICATE_INTERVAL_UNIT_KEY, START_INTERVAL_UNIT_KEY };
    cs1.replicateIntervalUnit = getStringFromAny(options, choices, "days");
    choices = new String[] { SKIP_DELETED_KEY, ARCHIVE_MODE_KEY };
    cs1.skipDeleted = getBooleanFromAny(options, choices, false);
    choices = new String[] { STORES_UPPER_CASE_IDENTIFIERS_KEY, STORE_UPPER_CASE_IDENTIFIERS_KEY };
    cs1.storesUpperCaseIdentifiers = getBooleanFromAny(options, choices, false);
    choices = new String[] { STORES_LOWER_CASE_IDENTIFIERS_KEY, STORE_LOWER_CASE_IDENTIFIERS_KEY };
    cs1.storesLowerCaseIdentifiers = getBooleanFromAny(options, choices, false);
    cs1.transactionSize = getInt(options, TRANSACTION_SIZE_KEY, -1);
    // Three aliases feed useTempTable, tried in the order Temp, Temporary, UseTempTable, with true
    // when none is present.
    choices = new String[] { TEMP_KEY, TEMPORARY_KEY, USE_TEMP_TABLE_KEY };
    cs1.useTempTable = getBooleanFromAny(options, choices, true);
    choices = new String[] { WITH_TRUNCATE_KEY, TRUNCATE_TABLE_DATA_KEY };
    cs1.withTruncate = getBooleanFromAny(options, choices, false);

    // Reads the same identifier-case aliases again as raw strings, to record whether one was given
    // rather than its converted value.
    choices = new String[] { STORES_UPPER_CASE_IDENTIFIERS_KEY, STORE_UPPER_CASE_IDENTIFIERS_KEY };
    cs1.hasUpperCaseIdentifierSetting = !StringUtil.isNullOrEmpty(getStringFromAny(options, choices, null));
    choices = new String[] { STORES_LOWER_CASE_IDENTIFIERS_KEY, STORE_LOWER_CASE_IDENTIFIERS_KEY };
    cs1.hasLowerCaseIdentifierSetting = !StringUtil.isNullOrEmpty(getStringFromAny(options, choices, null));

    // TransactionSize is read a second time with another default: when the option is absent,
    // transactionSize stays -1 while transactionRowLimit becomes 50000.
    cs1.transactionRowLimit = getInt(options, TRANSACTION_SIZE_KEY, 50000);
    cs1.batchRowLimit = getInt(options, BATCH_SIZE_KEY, 100);

    return cs1;
  }
  
  @Override
  public String toString() {
    // Default-true flags appear as the bare name when true, since parseOptionList reads a bare
    // name as "true", and with =False otherwise. Default-false flags appear only when true, and
    // numbers only when not -1.
    StringBuilder sb = new StringBuilder();
    // delim is empty, so a true value adds nothing after the name. With constructor defaults the
    // output is
    // UseTempTable,ColumnNameIncludeVowels,EnforcePrimaryKeys,AlterSchema,BytesPerCharacter=1,ClockSkewInterval=300,ContinueOnError,ReplicateInterval=180,ReplicateIntervalUnit=days,TransactionSize=50000,BatchSize=100,CommandTimeout=300.
    String delim = "";

    sb.append(USE_TEMP_TABLE_KEY).append(this.useTempTable ? delim : "=False").append(LIST_SEPARATOR);
    sb.append(COLUMN_NAME_INCLUDE_VOWELS_KEY).append(this.columnNameIncludeVowels ? delim : "=False").append(LIST_SEPARATOR);
    sb.append(ENFORCE_PRIMARY_KEYS_KEY).append(this.enforcePrimaryKeys ? delim : "=False").append(LIST_SEPARATOR);
    sb.append(ALTER_SCHEMA_KEY).append(this.alterSchema ? delim : "=False").append(LIST_SEPARATOR);

    // These two are written with their value whatever it is.
    sb.append(BYTES_PER_CHARACTER_KEY).append("=").append(this.bytesPerCharacter).append(LIST_SEPARATOR);
    sb.append(CLOCK_SKEW_INTERVAL_KEY).append("=").append(this.clockSkewInterval).append(LIST_SEPARATOR);
    
    if (this.skipDeleted)
      sb.append(SKIP_DELETED_KEY).append(LIST_SEPARATOR);
    if (this.autoTruncateStrings)
      sb.append(AUTO_TRUNCATE_STRINGS_KEY).append(LIST_SEPARATOR);
    if (this.autoCommit)
      sb.append(AUTO_COMMIT_KEY).append(LIST_SEPARATOR);

    if (this.withTruncate)
      sb.append(WITH_TRUNCATE_KEY).append(LIST_SEPARATOR);

    sb.append(CONTINUE_ON_ERROR_KEY).append(this.continueOnError ? delim : "=False").append(LIST_SEPARATOR);
    if (this.replicateIgnoreDeletedErrors)
      sb.append(REPLICATE_IGNORE_DELETED_ERRORS_KEY).append(LIST_SEPARATOR);
    if (this.replaceInvalidDatesWithNull)
      sb.append(REPLACE_INVALID_DATES_WITH_NULL_KEY).append(LIST_SEPARATOR);
    if (this.dropExisting)
      sb.append(DROP_EXISTING_KEY).append(LIST_SEPARATOR);
    if (this.storesUpperCaseIdentifiers)
      sb.append(STORES_UPPER_CASE_IDENTIFIERS_KEY).append(LIST_SEPARATOR);

    if (this.storesLowerCaseIdentifiers)
      sb.append(STORES_LOWER_CASE_IDENTIFIERS_KEY).append(LIST_SEPARATOR);

    if (this.columnNameMaxSize != -1)
      sb.append(COLUMN_NAME_MAX_SIZE_KEY).append("=").append(this.columnNameMaxSize).append(LIST_SEPARATOR);
    if (this.replicateInterval != -1)
      sb.append(REPLICATE_INTERVAL_KEY).append("=").append(this.replicateInterval).append(LIST_SEPARATOR);
    if (!StringUtil.isNullOrEmpty(this.replicateIntervalUnit))
      sb.append(REPLICATE_INTERVAL_UNIT_KEY).append("=").append(this.replicateIntervalUnit).append(LIST_SEPARATOR);
    // The row limits, not transactionSize and batchSize, are written under TransactionSize and
    // BatchSize, so a value set only in transactionSize does not appear.
    if (this.transactionRowLimit != -1)
      sb.append(TRANSACTION_SIZE_KEY).append("=").append(this.transactionRowLimit).append(LIST_SEPARATOR);

    if (this.batchRowLimit != -1)
      sb.append(BATCH_SIZE_KEY).append("=").append(this.batchRowLimit).append(LIST_SEPARATOR);

    if (this.commandTimeout != -1)
      sb.append(COMMAND_TIMEOUT_KEY).append("=").append(this.commandTimeout).append(LIST_SEPARATOR);
    if (this.convertDateToDateTime)
      sb.append(CONVERT_DATE_TO_DATETIME_KEY).append(LIST_SEPARATOR);
    if (!StringUtil.isNullOrEmpty(this.replicateStartDate))
      sb.append(REPLICATE_START_DATE_KEY).append("=").append(this.replicateStartDate).append(LIST_SEPARATOR);
    // Every entry ends with a separator, so only the final one is removed. The first entries are
    // always written, so the result is never empty.
    if (sb.toString().endsWith(LIST_SEPARATOR)) {
      sb.delete(sb.length() - 1, sb.length());
    }

    return sb.toString();
  }

  // Values named "other" are parsed recursively; the first occurrence of a name wins.
  private static void parseInto(String state, Hashtable<String,String> table) throws Exception {
    // The parser is read until next returns null. Pairs without a name are skipped, and a name
    // with no value is stored as "", since a Hashtable cannot hold null values.
    ScriptParser stream = new ScriptParser(state);
    while (true) {
      MfRecord pair = stream.next();
      if (pair == null)
        break;
      String name = pair.name;
      if (name == null)
        continue;
      if (name.equals("other")) {
        parseInto(pair.value, table);
        continue;
      }
      if (!table.containsKey(name)) {
        table.put(name, pair.value == null ? "" : pair.value);
      }
    }
  }

  // A name given without a value counts as "true".
  private static void parseOptionList(String value, Hashtable<String,String> table) throws Exception {
    // Uses the same parser with ',' between options and in lenient mode. Each value is unquoted
    // before storage, and a repeated name keeps its first value.
    ScriptParser stream = new ScriptParser(value);
    stream.setSeparator(',');
    stream.setLenient(true);

    while (true) {
      MfRecord option = stream.next();
      if (option == null)
        break;
      String name = option.name;
      if (name == null)
        continue;

      String val;
      if (option.value == null) {
        val = "true";
        name = option.name;
      }
      else {
        val = option.value;
        name = option.name;
      }

      if (!table.containsKey(name))
        table.put(name, StringUtil.unquote(val));
    }
  }

  /**
   * An absent option yields dflt; a present one goes to StringUtil.toBoolean with dflt passed
   * along.
   */
  private static boolean getBoolean(Hashtable<String,String> table, String propName, boolean dflt) throws Exception {
    String value = getString(table, propName, null);
    if (value != null)
      return StringUtil.toBoolean(value, dflt);
    return dflt;
  }

  /**
   * Tries the names in order and converts only the first one present. Later names are not
   * consulted, whatever that conversion returns.
   */
  private static boolean getBooleanFromAny(Hashtable<String,String> table, String[] propNames, boolean dflt) throws Exception {
    for (String propName : propNames) {
      String value = getString(table, propName, null);
      if (value != null)
        return StringUtil.toBoolean(value, dflt);
    }
    return dflt;
  }

  /**
   * An absent option yields dflt; present text goes to StringUtil.toInt with dflt passed along.
   */
  private static int getInt(Hashtable<String,String> table, String propName, int dflt) throws Exception {
    String value = getString(table, propName, null);
    if (value != null)
      return StringUtil.toInt(value, dflt);
    return dflt;
  }

  /**
   * As with the boolean version, the first name present alone decides the result.
   */
  private static int getIntFromAny(Hashtable<String,String> table, String[] propNames, int dflt) throws Exception {
    for (String propName : propNames) {
      String value = getString(table, propName, null);
      if (value != null)
        return StringUtil.toInt(value, dflt);
    }
    return dflt;
  }

  /**
   * Only the requested name is lowercased, so an entry matches only where the parser stored its
   * name in lower case. Because a Hashtable holds no null values, value is null only when the name
   * is absent.
   */
  private static String getString(Hashtable<String,String> table, String propName, String dflt) {
    propName = propName.toLowerCase();
    String value = null;
    if (table.containsKey(propName))
      value = table.get(propName);
    return value != null ? value : dflt;
  }

  /**
   * Returns StringUtil.valueOrDefault of the first present name's value, and dflt when no name is
   * present; the identifier-setting checks pass null as dflt.
   */
  private static String getStringFromAny(Hashtable<String,String> table, String[] propNames, String dflt) throws Exception {
    for (String propName : propNames) {
      String value = getString(table, propName, null);
      if (value != null)
        return StringUtil.valueOrDefault(value, dflt);
    }
    return dflt;
  }

}
