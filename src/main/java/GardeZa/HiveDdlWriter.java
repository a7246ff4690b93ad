package GardeZa;

public class HiveDdlWriter extends CsvFileWriter2 {
    
  /**
   * Determines if the folder for the files to export is local or S3.
   * -1=not determined yet, 0=local, 1=S3.
   */
  private int s3Cache = -1;
  
  /**
   * A counter to provide unique file names when creating multiple files.
   */
  private int fileIndex = 0;

  private int rowCount = 0;
  
  private boolean ddlWritten = false;
  
  private final int flushInterval = 50000;

  /**
   * Constructs this new object with the connection properties.
   * 
   * @param props
   *            The connection properties.
   */
  public HiveDdlWriter(
      ConnectionProperties props
  ) {
    super(props);
  }

  /**
   * Writes the records to the destination system. For S3 destinations the
   * Hive DDL is generated once and the output is rolled over after every
   * flushInterval writes.
   *
   * @param sql
   *            The SQL that identifies the table and columns affected.
   * @param ctx
   *            The SQL execution context to support logging.
   * @throws Exception
   *            If an error occurs.
   */
  @Override
  public void write(
      SqlText sql, 
      ExecutionContext ctx
  ) throws Exception {
    
    // The S3 check decides the whole path; non-S3 destinations take the base write unchanged.
    findOwnerStatement();
    if (!initConfig()) {
      super.write(sql, ctx);
      return;
    }
    // The DDL is produced once per writer, from the first statement's table and columns.
    if (!ddlWritten) {
      exportToFile (sql);
      ddlWritten = true;
    }

    super.ensureConfig();
    super.write(sql, ctx);
    ++rowCount;
    // After flushInterval rows, here 50000, the current output is closed and a new one begun, even
    // if closing throws.
    if (rowCount >= flushInterval) {
      rowCount = 0;
      try {
        this.closeAndGetCounts();
      } finally {
        createDefaultLogger();
      }
    }
  }

  /**
   * Override the new output path naming conventions specific to hive:
   * pathPrefix/[yyyyMMddhhmmss]_n where n is incremented for each new file created.
   * 
   * @param objPath The output path that has a path name assigned.
   * @param pathPrefix The base path for naming the new path. 
   */
  @Override
  protected void setFileName(
      StatementBackend objPath,
      String pathPrefix
  ) {
    
    if (!initConfig()) {
      super.setFileName(objPath, pathPrefix);
      return;
    }
    String date = CalendarDate.now().format("yyyyMMddhhmmss");
    // fileIndex keeps growing across rollovers so names within the same second stay distinct, e.g.
    // prefix/20240101120000_0 then _1.
    objPath.contains(pathPrefix + "/" + date + "_" + fileIndex++);
  }

  private void exportToFile(
      final SqlText sql
  ) throws Exception {

    // Get the connector's GenerateHiveDDL property
    String ddlPath = StringUtil.valueOrDefault (config3.getProperty("GenerateHiveDDL"), null);
    // An unset GenerateHiveDDL property turns DDL generation off silently.
    if (StringUtil.isEmpty (ddlPath)) {
      return;
    }
    if (!StringUtil.isFolder (ddlPath)) {
      throw new ApiException2 ("GenDDL", 
          "GenerateHiveDDL must be target a folder.");
    }
    
    String tableName = sql.getBuffer().getTableName();
    String location = super.uri;
    // The table location is the destination URI plus the lower-cased table name, with one
    // separating slash.
    if (!location.endsWith("/"))
      location += "/";
    location += tableName.toLowerCase();
    
    if (ddlPath != null) {
      final StringBuilder bob = new StringBuilder
        ("CREATE EXTERNAL TABLE IF NOT EXISTS `");
      bob.append (tableName).append ("` (\r\n");
      for(NamedEntity col :  sql.getBuffer().getColumns()) {
        bob.append ("`").append (col.getPrimaryName()).append ("` ");
        // Every column is declared as string, whatever its source type.
        bob.append ("string").append ("\r\n");
      }
      bob.append (")\r\nROW FORMAT DELIMITED\r\n")
        .append ("\tFIELDS TERMINATED BY '").append (super.delimiter)
        .append ("'\r\n");
      bob.append ("STORED AS INPUTFORMAT\r\n")
        .append ("\t'org.apache.hadoop.mapred.TextInputFormat'\r\n");
      bob.append ("OUTPUTFORMAT\r\n")
        .append ("\t'org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat'\r\n");
      bob.append ("LOCATION\r\n")
        .append ("\t'").append (location).append ("'\r\n");
      bob.append ("TBLPROPERTIES (\r\n")
        .append ("\t'has_encrypted_data'='false'\r\n")
        .append (")");
      final String path = StringUtil.combinePath (ddlPath, tableName + "_createTable.txt");
      StringUtil.writeToFile (bob.toString(), path);
    }
  }
  
  /**
   * For S3 destinations the name is returned unchanged; otherwise the
   * base implementation is used.
   * 
   * @param ti
   *            The table identity.
   * @return The resolved name.
   */
  @Override
  protected String tableTypeFor (
      String ti
  ) {
    if (!initConfig())
      return super.tableTypeFor(ti);
    return ti;
  }
  
  /**
   * Determines whether the destination location is on S3.
   * 
   * @return true if the destination starts with s3://.
   */
  private boolean initConfig()  {
    // The S3 result is computed once from uri and cached; later changes to uri are not seen.
    if (s3Cache == -1) {
      s3Cache =
          uri.startsWith("s3://") ? 1 : 0;
    }
    return s3Cache == 1;
  }
  
}
