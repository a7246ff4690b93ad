package LanneTro;

import java.util.List;

class MysqlDialect extends Dialect2
{
  /**
   * Shared type mapper returned by getCatalog.
   */
  public static final ParentContext TYPE_MAPPER = new MysqlTypeMapper();
  public static final String DRIVER_CLASS_NAME = "com.mysql.jdbc.Driver";

  @Override
  public String defaultDriverName()
  {
    return "com.mysql.jdbc.Driver";
  }

  @Override
  public ParentContext getCatalog()
  {
    return TYPE_MAPPER;
  }

  @Override
  public String getAutoIncrementSyntax()
  {
    return " INTEGER PRIMARY KEY AUTO_INCREMENT ";
  }

  @Override
  public String getDateTypeName()
  {
    return "date";
  }

  @Override
  public String getDateTimeTypeName() {
    return "datetime";
  }

  @Override
  public String getTimeTypeName() {
    return "time";
  }

  @Override
  public String getFloatTypeName() {
    return "double";
  }

  @Override
  protected int getMaxPrecision() {
    return 65;
  }

  @Override
  protected int getMaxScale() {
    return 30;
  }

  @Override
  public String getBigIntTypeName() {
    return "bigint";
  }

  @Override
  public String getIntTypeName() {
    return "int";
  }

  @Override
  public String getTinyIntTypeName()
  {
    return "tinyint";
  }

  @Override
  public String getBitTypeName()
  {
    return "bit";
  }

  @Override
  public String getNVarcharMaxTypeName()
  {
    return "longtext";
  }

  @Override
  public String getVarcharTypeName(boolean isfixed, int len)
  {
    // Fixed-length columns always get varchar(len); variable ones do up to 255, so (false, 100)
    // gives varchar(100) and (false, 300) gives longtext.
    if ((isfixed) || (len <= 255)) {
      return "varchar(" + len + ")";
    }
    return "longtext";
  }

  @Override
  public String quoteFormat() {
    return "`%s`";
  }

  @Override
  public String renameTable(String ori, String targetTable)
    throws Exception
  {
    StringBuilder sb = new StringBuilder();
    sb.append("ALTER TABLE ");
    sb.append(ori);
    // Produces "ALTER TABLE a RENAME b" with both names inserted as given, without quoting.
    sb.append(" RENAME ");
    sb.append(targetTable);
    return sb.toString();
  }

  @Override
  protected Dialect2 createDialect()
  {
    return new MysqlDialect();
  }

  @Override
  public boolean supportsIdentity()
  {
    return true;
  }

  @Override
  public boolean supportsLimit()
  {
    return true;
  }

  @Override
  public boolean supportsSequences()
  {
    return false;
  }

  @Override
  public boolean supportsMerge() {
    return true;
  }

  /**
   * Builds an upsert: each column, run through formatIdentifier, is assigned from source alias B
   * in ON DUPLICATE KEY UPDATE. The SELECT * means the source table's columns must line up with
   * the target's in order.
   */
  @Override
  public String buildMergeSql(String dbName, String string, List<String> cols, int[] types)
    throws Exception
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < cols.size(); i++) {
      String col = cols.get(i);
      if (sb.length() > 0) {
        sb.append(",");
      }

      sb.append(formatIdentifier(col)).append("=").append("B.").append(formatIdentifier(col));
    }
    return "INSERT INTO " + dbName + " SELECT * FROM " + string + " AS B ON DUPLICATE KEY UPDATE " + sb.toString();
  }

  @Override
  public String getSchema() throws Exception
  {
    return "4.1.0";
  }

  @Override
  public String formatQuoted(String key)
  {
    // Embedded backticks are doubled before wrapping, so a`b becomes `a``b`.
    if ((!StringUtil.isEmpty(key)) && (key.indexOf('`') != -1))
      key = StringUtil.replace(key, "`", "``");
    return String.format(quoteFormat(), new Object[] { key });
  }
}
