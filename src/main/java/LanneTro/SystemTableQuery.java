/*
 * Runs a system-table procedure: handle builds a SELECT * query for the given schema and table,
 * executes it on the connection stored in the parameters, and fillResult writes the answer back
 * into the same TokenStore. Column metadata comes first, one flushed row per column, then one
 * flushed data row per result row through the secondary MetadataRow, which is given the column
 * index map built in the first pass.
 */
package LanneTro;

import java.util.HashMap;
import java.util.Vector;

final class SystemTableQuery implements ProcedureCall{ 

  public static final String SCHEMA_PARAM="schema";
  public static final String TABLE_PARAM="table";

  /**
   * Returns an XML info document for the procedure that names its schema and table inputs.
   */
  public String getName(){
    String desc = "<rsb:info title=\"DaemonSysOperation\" desc=\"Execute a system table query.\">\r\n  <input name=\"schema\"       desc=\"The schema name of system table.\" required=\"True\"/>\r\n  <input name=\"table\"       desc=\"The name of system table.\" required=\"True\"/>\r\n  <output name=\"*\"      \r\n</rsb:info>";    
    return desc;
  }

  public void handle(TokenStore params) throws FunctionException {
    String schema = params.getStringValue("schema");
    String table  = params.getStringValue("table");

    // The handle stored under "connection" must be a RedisConnection2; any other object fails the
    // cast before the try block.
    Connection3 dbconn = ((RedisConnection2)params.getHandle("connection")).getConnection();
    GroupedQuery query = new GroupedQuery(null);
    ExpressionList el = new ExpressionList();
    el.add(new WildcardName());
    query.setColumns(el);
    query.setTable(new SqlIdentifier((String) null, schema, table));
    
    try{
      QueryResult result = dbconn.executeQuery(new PreparedHandle(new SqlStatement(query), 1), null, 0);
      fillResult(params, result);
    }catch(Exception x){
      // Any failure from the query or from fillResult is rethrown as FunctionException carrying
      // only the message text.
      throw new FunctionException(null, StringUtil.getMessage(x));
    }
  }

  public static void fillResult(TokenStore params, QueryResult rs) throws Exception {
   
    HashMap indexMap = new HashMap(); 
    ColumnInfo2[] columnMetaData = rs.getColumns();
    for (int i=0;i<columnMetaData.length;i++){
      ColumnInfo2 c = columnMetaData[i];
      String name = c.getColumnName();
      params.putString("Ordinal",          i+"");
      params.putString("@isschema",        "true");
      params.putString("IsKey",            (c.isKey() ? "true" : "false"));
      params.putString("NumericScale",     c.getNumericScale()+"");
      params.addString("NumericPrecision", c.getNumericPrecision()+"");
      params.putString("ColumnSize",       c.getColumnSize()+"");
      params.putString("SystemDataType",   SchemaMetadata.getTypeName(c.getDataType()));
      params.putString("Description",      c.getDescription());
      params.putString("IsAutoIncrement",  (c.isAutoIncrement() ? "true" : "false"));
      params.putString("BaseCatalogName",  c.getBaseCatalogName());
      params.putString("BaseSchemaName",   c.getBaseSchemaName());
      params.putString("BaseTableName",    c.getBaseTableName());
      params.putString("TableName",        c.getTableName());
      params.putString("BaseColumnName",   c.getBaseColumnName());
      params.putString("ColumnName",       name);
      params.flush();
      // Keys are lower-cased names, so two columns differing only in case leave the later ordinal
      // in the map.
      indexMap.put(name.toLowerCase(), i);
    }
    MetadataRow pmdr = params.getSecondary();
    pmdr.setDirty(true);
    while(rs.next()){
      Vector v = new Vector();
      for(int i=0;i<columnMetaData.length;i++){
        // Each value is read with getValue(i, 12) and cast to String; a value of another type
        // throws ClassCastException here.
        v.add((String)rs.getValue(i, 12));
      }
      // The index map is set again before each row's values, and the row is flushed after them.
      pmdr.fromMap(indexMap);
      pmdr.fromVector(v);
      params.flush();
    }
  }
}
