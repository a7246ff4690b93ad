/*
 * Builds a schema file for one table and writes it to disk. handle asks buildSchema for the text,
 * writes it to the path in the FileName input, then stores "success" under "result" and flushes
 * the token store. buildSchema resolves the table and its columns through the session stored as
 * the "connection" handle. It sets a session flag to "true" before that resolution and to "false"
 * after it, and ignores any error from either call. It then copies each "rsdattr:" input into the
 * default attributes with the prefix removed and passes everything, along with the five op names,
 * to TypeResolver.toSchemaText. getName returns the rsb:info block that lists these inputs.
 */
package LanneTro;

public class CreateSchemaOperation implements ProcedureCall
{
  public static final String TABLE_NAME   = "TableName";
  public static final String FILE_NAME    = "FileName";

  public static final String GET_OP       = "GetOp";
  public static final String POST_OP      = "PostOp";
  public static final String MERGE_OP     = "MergeOp";
  public static final String DELETE_OP    = "DeleteOp";
  public static final String GET_DELETED_OP = "GetDeletedOp";

  public static final String ATTR_PREFIX  = "rsdattr:";

  @Override
  public String getName()
  {
    return 
    "<rsb:info title=\"CreateSchema\" desc=\"Creates a schema file for the specified table.\">\r\n" +
    "  <input name=\"" + TABLE_NAME   + "\"       desc=\"The name of the table.\" required=\"True\"/>\r\n" +
    "  <input name=\"" + FILE_NAME    + "\"        desc=\"The full file path and name of the schema to generate.\" required=\"True\"/>\r\n" +
    "  <input name=\"" + GET_OP       +"\"           desc=\"The name of the op used for executing a get.\"/>\r\n" +
    "  <input name=\"" + POST_OP      + "\"          desc=\"The name of the op used for executing an insert.\"/>\r\n" +
    "  <input name=\"" + MERGE_OP     +"\"         desc=\"The name of the op used for executing an update.\"/>\r\n" +
    "  <input name=\"" + DELETE_OP    + "\"        desc=\"The name of the op used for executing a delete.\"/>\r\n" +
    "  <input name=\"" + GET_DELETED_OP + "\"    desc=\"The name of the op used for executing a getdeleted.\"/>\r\n" +

    "  <output name=\"Result\"      desc=\"Returns Success or Failure.\"/>\r\n" +
    "</rsb:info>";
  }

  @Override
  public void handle(TokenStore tokens) throws FunctionException
  {
    // buildSchema is evaluated as an argument before writeFile runs, so if resolution throws a
    // FunctionException no file is written and no result is stored.
    StringUtil.writeFile(tokens, buildSchema(tokens), tokens.getStringValue(FILE_NAME), false);

    // Reached only when writeFile returned normally, so "success" is recorded only after the file
    // was written.
    tokens.putString("result", "success");
    tokens.flush();
  }

  private String buildSchema(TokenStore tokens) throws FunctionException
  {
    RedisSession sess = (RedisSession) tokens.getHandle("connection");
    String tableName = tokens.getStringValue(TABLE_NAME);

    try
    {
      // Any exception from setting the flag is swallowed, so resolution still goes ahead if the
      // session rejects the call.
      sess.renameTable("_ignore_generateschemafiles", "true");
    }
    catch (Exception ex) {  }

    TableInfo3 tblInfo = TypeResolver.resolveTable(tokens, tableName, true);
    ColumnInfo2[] colInfoArray = TypeResolver.resolveColumns(sess, tableName);

    try
    {
      sess.renameTable("_ignore_generateschemafiles", "false");
    }
    catch (Exception ex) {  }

    SettingsStore2 attrs = tokens.getDefault();

    // Copy each "rsdattr:*" input into the attributes with the prefix stripped off
    String[] attributeArray = tokens.getPrimary().getValues("rsdattr:*");
    // Each matching name loses its 8-character prefix before it is added, so an input
    // "rsdattr:title" with value "x" adds the property "title" = "x" to the default store.
    for(String curAttrNm : attributeArray)
      attrs.addProperty(curAttrNm.substring("rsdattr:".length()), tokens.getStringValue(curAttrNm));

    // Only TableName and FileName are marked required in getName, so any of the five op values may
    // be absent; each is passed on exactly as getStringValue returns it.
    return TypeResolver.toSchemaText(tblInfo, colInfoArray, attrs, 
                       tokens.getStringValue(GET_OP), 
                       tokens.getStringValue(POST_OP), 
                       tokens.getStringValue(MERGE_OP), 
                       tokens.getStringValue(DELETE_OP), 
                       tokens.getStringValue(GET_DELETED_OP), true);

  }
}
