package LanneTro;

import java.util.List;

class MysqlDialect extends Dialect2
{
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
  public String dateType()
  {
    return "date";
  }

  @Override
  public String datetimeType() {
    return "datetime";
  }

  @Override
  public String timeType() {
    return "time";
  }

  @Override
  public String doubleType() {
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
  public String bigintType() {
    return "bigint";
  }

  @Override
  public String intType() {
    return "int";
  }

  @Override
  public String tinyintType()
  {
    return "tinyint";
  }

  @Override
  public String bitType()
  {
    return "bit";
  }

  @Override
  public String longtextType()
  {
    return "longtext";
  }

  @Override
  public String stringType(boolean isfixed, int len)
  {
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
  public String renameTableSql(String ori, String targetTable)
    throws Exception
  {
    StringBuilder sb = new StringBuilder();
    sb.append("ALTER TABLE ");
    sb.append(ori);
    sb.append(" RENAME ");
    sb.append(targetTable);
    return sb.toString();
  }

  @Override
  protected Dialect2 newInstance()
  {
    return new MysqlDialect();
  }

  @Override
  public boolean supportsAutoIncrement()
  {
    return true;
  }

  @Override
  public boolean supportsSequences()
  {
    return false;
  }

  @Override
  public boolean supportsUpsert() {
    return true;
  }

  @Override
  public String upsertSql(String dbName, String string, List<String> cols, int[] types)
    throws Exception
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < cols.size(); i++) {
      String col = cols.get(i);
      if (sb.length() > 0) {
        sb.append(",");
      }

      sb.append(quoteColumn(col)).append("=").append("B.").append(quoteColumn(col));
    }
    return "INSERT INTO " + dbName + " SELECT * FROM " + string + " AS B ON DUPLICATE KEY UPDATE " + sb.toString();
  }

  @Override
  public String minimumVersion() throws Exception
  {
    return "4.1.0";
  }

  @Override
  public String formatQuoted(String key)
  {
    if ((!StringUtil.isEmpty(key)) && (key.indexOf('`') != -1))
      key = StringUtil.replace(key, "`", "``");
    return String.format(quoteFormat(), new Object[] { key });
  }
}
