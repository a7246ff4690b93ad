/*
 * Tracks an inferred data type for each column name by keeping one TypeDetector per column in a
 * Hashtable. The first inferType call for a column builds a detector from the registry's detection
 * flags, date format and null-value patterns. Later calls pass each new value to that same
 * detector, so setDateFormat and setNullValues only affect columns first seen after they are
 * called. setColumnType forces a type and creates a bare detector when the column is new.
 */
package GardeZa;

import java.util.Hashtable;

public class ColumnTypeRegistry {
  public static final String TYPE_STRING = "string";
  public static final String TYPE_BOOLEAN = "boolean";
  public static final String TYPE_INTEGER = "integer";
  public static final String TYPE_LONG = "long";
  public static final String TYPE_DOUBLE = "double";
  public static final String TYPE_DATE = "date";
  public static final String TYPE_DATETIME = "datetime";
  public static final String TYPE_CURRENCY = "currency";
  public static final String TYPE_UNKNOWN = "unknown";
  
  /**
   * Keyed by column name. Hashtable rejects null keys, so a null name makes hasColumn, getType and
   * inferType throw NullPointerException.
   */
  private Hashtable<String,TypeDetector> columnTypes;
  
  private String dateFormat = "";
  /**
   * Must not be null, because inferType reads its length when it creates a detector. An empty
   * array means no null patterns are set.
   */
  private String[] nullValues = new String[0];
  
  private boolean detectBoolean = true;
  private boolean detectInteger = true;
  private boolean detectLong = true;
  private boolean detectDouble = true;
  private boolean detectDate = true;
  private boolean detectDateTime = true;
  private boolean detectCurrency = true;

  /**
   * Enables every kind of detection.
   */
  public ColumnTypeRegistry() {
    this(true, true, true, true, true, true, true);
  }
  
  public ColumnTypeRegistry(boolean detectBoolean,
      boolean detectInteger,
      boolean detectLong,
      boolean detectDouble,
      boolean detectDate,
      boolean detectDateTime,
      boolean detectCurrency) {
    
    columnTypes = new Hashtable<String,TypeDetector>();
    
    this.detectBoolean = detectBoolean;
    this.detectInteger = detectInteger;
    this.detectLong = detectLong;
    this.detectDouble = detectDouble;
    this.detectDate = detectDate;
    this.detectDateTime = detectDateTime;
    this.detectCurrency = detectCurrency;
  }

  public void setDateFormat(String format) {
    this.dateFormat = format;
  }
  
  public void setNullValues(String[] nullValues) {
    this.nullValues = nullValues;
  }
  
  /**
   * Returns the live table, so any change made through it changes the registry.
   */
  public Hashtable<String,TypeDetector> getColumnTypes() {
    return this.columnTypes;
  }
  
  public boolean hasColumn(String columnName) {
    return columnTypes.containsKey(columnName);
  }
  
  /**
   * An unseen column reports TYPE_UNKNOWN and no detector is created for it.
   */
  public String getType(String columnName) {
    if (this.columnTypes.containsKey(columnName)) {
      return columnTypes.get(columnName).getType();
    }
    return TYPE_UNKNOWN;
  }

  public String inferType(String name, String value) {
    if (columnTypes.containsKey(name)) {
      // A known column skips setup and passes the value to its existing detector.
      return columnTypes.get(name).detect(value);
    }
    
    // A new column gets a detector built from the registry's seven flags. The date format and null
    // values are applied only when they are non-empty.
    TypeDetector d = new TypeDetector(name, detectBoolean, detectInteger,
        detectLong, detectDouble, detectDate, detectDateTime, detectCurrency);
    
    if (!StringUtil2.isNullOrEmpty(dateFormat)) {
      d.setFormat(dateFormat);
    }
    
    if (nullValues.length > 0) {
      d.setPatterns(nullValues);
    }

    String type = d.detect(value);
    
    // Stored after the first detect, so the next value for this column goes to the same detector.
    columnTypes.put(name, d);
    
    return type;
  }
  
  public void setColumnType(String name, String type) {
    if (columnTypes.containsKey(name)) {
      columnTypes.get(name).setType(type);
    } else {
      // This detector uses the name-only constructor, so the registry's flags, date format and
      // null values are not applied to it.
      TypeDetector d = new TypeDetector(name);
      d.setType(type);
      columnTypes.put(name, d);
    }
  }
}
