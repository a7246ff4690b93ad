package GardeZa;

/**
 * One column definition of a COLMETADATA (or TDS 5 ROWFMT) token: the user type, the status
 * flags, the type information, the parts of the table name and the column name. The meaning of
 * the flag bits depends on the protocol version; the subclasses read them.
 */
public abstract class IndexDefinition
{
  public long userType;
  protected int flags;
  public ColumnValue2 typeInfo;
  public String[] tableName;
  public String columnName;

  public IndexDefinition(long userType, int flags, ColumnValue2 typeInfo, String[] tableName, String columnName)
  {
    this.userType = userType;
    this.flags = flags;
    this.typeInfo = typeInfo;
    this.tableName = tableName;
    this.columnName = columnName;
  }

  public abstract boolean isNullable();

  /** A column that can't be read back is one that is only written, and the other way round. */
  public boolean isReadable() { return !isReadOnly(); }

  public boolean isReadOnly() { return !isReadable(); }

  /** Formats without a hidden flag have no hidden columns. */
  public boolean isHidden() { return false; }

  /** Formats without a unique flag mark no column unique. */
  public boolean isUnique() { return false; }
}
