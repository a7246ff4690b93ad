/*
 * Writes a schema file describing one table's columns, using the table name, file name, URI and
 * Location inputs of the accessor. It sets two hidden connection properties while it reads the
 * table's column metadata, then sets them back. It keeps only that table's columns, without
 * duplicates, and rejects or escapes characters in the URI. It then builds the schema text and
 * writes it to disk. When a Location is given, the target path is joined to it and must resolve
 * inside that directory.
 */
package GardeZa;

import java.io.File;
import java.io.IOException;

public class CsvCreateSchema extends FileDataReader implements RowConsumer, ExpressionSource {

  public static final String TABLE_NAME_KEY = "TableName";
  public static final String FILE_NAME_KEY = "FileName";

  @Override
  public void apply(TableAccessor ti) throws ApiException2 {
    initialize(ti);

    RemoteFileService connection = (RemoteFileService)ti.getObject("connection");
    String tableName = ti.getString(TABLE_NAME_KEY);
    String schemaFileName = ti.getString(FILE_NAME_KEY);
    if(schemaFileName == null || schemaFileName.equals("")){
    	// With no file name given, the dots of the table name are replaced by nothing and .rsd is
    	// added, so a table a.b yields ab.rsd.
    	schemaFileName = StringUtil2.replace(tableName, ".", "") + ".rsd";
    }else if(!(StringUtil2.getExtension(schemaFileName).toLowerCase().equals(".rsd"))) {
      throw new ApiException2("CreateSchema","The file extension must be rsd!");
    }
    if(schemaFileName.contains(".")){
    	// Dots inside the base name are dropped and the extension is kept, so my.schema.rsd
    	// becomes myschema.rsd.
    	schemaFileName = (schemaFileName.substring(0, schemaFileName.lastIndexOf(".")).replace(".","")) + StringUtil2.getExtension(schemaFileName);
    }
    String uri = ti.getString("URI");

    String overwrite = ti.getProperty("Location");
    String currentDirectory = overwrite;

    // These two properties bracket the metadata lookup and are reset right after it; failing to
    // set them aborts with an ApiException2.
    try {
      connection.setProperty("_ignore_generateschemafiles", "true");
      connection.setProperty("_TableName", tableName);
    }
    catch (Exception e) {
      throw new ApiException2("", "Cannot create schema. " + e.getMessage());
    }
    RowSet table = new RowSet("CSV", "CSV",tableName,null, null, null, false, null);

    ColumnInfo[] columnMetaData = TypeCodes.getColumns(connection, tableName);
    ColumnMetaDataList columns = new ColumnMetaDataList();
    String lcTableName = tableName.toLowerCase();
    for (ColumnInfo columnInfo : columnMetaData) {
      // Table names are matched case-insensitively, and a column whose name and label were already
      // added is skipped.
      if (columnInfo.getTableName().toLowerCase().equals(lcTableName) && !columns.hasColumn(columnInfo.getColumnName(),columnInfo.getColumnLabel()))
        columns.add(columnInfo);
    }
    try {
      connection.setProperty("_ignore_generateschemafiles", "false");
      connection.setProperty("_TableName", "");
    }
    catch (Exception e) {
      throw new ApiException2("", "Cannot create schema. " + e.getMessage());
    }
    ConnectionSettings4 settings = ti.getSettings();
    // The URI input comes first, then the other:uri attribute of the first column, then the
    // accessor's URI property; the column array must hold at least one entry when no URI input is
    // given.
    String uriStr = uri != null ? uri : columnMetaData[0].getAttribute("other:uri");
    if (uriStr == null)
    	uriStr = ti.getProperty("URI");
    // reject characters that would break the schema attribute and escape backslashes
    StringBuilder strbuild1 = new StringBuilder();
    char ch;
    String nuri = null;
    // Each backslash is doubled, so C:\data\x.csv becomes C:\\data\\x.csv, and any listed special
    // character aborts with error 300.
    for(int i = 0; i < uriStr.length(); i++) {
    	ch = uriStr.charAt(i);
    	switch(ch) {
    	case '|':
    	case ';':
    	case '*':
    	case '=':
    	case ',':
    	case '\'':
    	case '"':
    	case '[':
    	case ']':
    		throw new ApiException2("300", "Invalid URI, please make sure the filename does not contain any special characters");
    	case '\\':
    		strbuild1.append("\\\\");
    		break;
    	default:
    		strbuild1.append(ch);
    		break;
    	}
    }
    settings.put("uri", strbuild1.toString());
    nuri = "other:uri=\"" + strbuild1.toString() + "\"";
    String schema = TypeCodes.buildSchema(table, columns.toArray(), settings, "csvproviderGet", "csvproviderAdd",null, null, null, true);
    // The schema is built with the uri setting and then has that exact other:uri attribute text
    // removed.
    schema =(schema.replace(nuri, ""));
    if (currentDirectory != null) {
      schemaFileName = StringUtil2.combinePath(currentDirectory,schemaFileName);
      boolean inside;
      try {
        inside = isInsideDirectory(currentDirectory, schemaFileName);
      } catch (IOException e) {
        // A path that cannot be canonicalized counts as outside and is rejected.
        inside = false;
      }
      if (!inside)
        throw new ApiException2("CreateSchema","The schema file must be located in the Location directory.");
    }

    StringUtil2.writeFile(schema, schemaFileName);
    ti.setOutput("result", "success");
    ti.finish();
  }

  /**
   * Both paths are canonicalized first, resolving .. segments and links; adding the separator
   * stops /data/app2 from matching the base /data/app.
   */
  private static boolean isInsideDirectory(String base, String path) throws IOException {
    String basePath = new File(base).getCanonicalPath();
    String filePath = new File(path).getCanonicalPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return filePath.startsWith(prefix);
  }

  @Override
  public void handle(ConnectionSettings4 a) throws ApiException2 {
  }
  
  @Override
  public String getName() { return ""; }
}
