package GardeZa;

/**
 * The definition of one column of a result set sent over the MySQL wire protocol: the names of
 * the column and its table (as shown and as stored), the character set id, the display length,
 * the MySQL type code, the column flags and the number of decimals.
 */
class DeleteHandler {
  private String name;
  private String table;
  private String orgTable;
  private String label;
  private String orgName;
  private int charsetId;
  private int length;
  private int type;
  private int flags;
  private int decimals;

  /**
   * The name is the key under which rows hold the column's value; the label is what the client
   * sees as the column name.
   */
  public DeleteHandler(String name, String table, String orgTable, String label, String orgName, int charsetId, int length, int type, int flags, int decimals) {
    this.name = name;
    this.table = table;
    this.orgTable = orgTable;
    this.label = label;
    this.orgName = orgName;
    this.charsetId = charsetId;
    this.length = length;
    this.type = type;
    this.flags = flags;
    this.decimals = decimals;
  }

  /**
   * A column of a table: the column name serves as name and label, the table name as table.
   */
  public DeleteHandler(String table, String name, int charsetId, int length, int type, int flags, int decimals) {
    this(table, name, charsetId, length, type, flags, decimals, false);
  }

  /**
   * When original is true the column is a stored column of the table, so the original table and
   * column names repeat the table and column names; otherwise they stay empty.
   */
  public DeleteHandler(String table, String name, int charsetId, int length, int type, int flags, int decimals, boolean original) {
    this(name, table, original ? table : "", name, original ? name : "", charsetId, length, type, flags, decimals);
  }

  public String getName() {
    return name;
  }

  public String getTable() {
    return table == null ? "" : table;
  }

  public String getOrgTable() {
    return orgTable == null ? "" : orgTable;
  }

  public String getLabel() {
    return label == null ? "" : label;
  }

  public String getOrgName() {
    return orgName == null ? "" : orgName;
  }

  public int getCharsetId() {
    return charsetId;
  }

  public int getLength() {
    return length;
  }

  public int getType() {
    return type;
  }

  public int getFlags() {
    return flags;
  }

  public int getDecimals() {
    return decimals;
  }
}
