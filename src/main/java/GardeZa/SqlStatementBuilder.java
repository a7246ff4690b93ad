/*
 * Builds one SQL statement from before-image pairs (keyValues) and after-image pairs (values),
 * together with its parameter list. Each value becomes a placeholder @_N, where N is the size of
 * parameters at the moment it is added. The pair _N and the unquoted value is appended at the same
 * time, so numbering continues across everything already in parameters. build chooses DELETE,
 * UPDATE, INSERT, UPSERT or an insert into the table's #Temp copy. Names are unquoted and
 * bracket-quoted before use.
 */
package GardeZa;

import java.util.ArrayList;

class SqlStatementBuilder {
  public String tableName = "";
  /**
   * Identifying columns; they form the WHERE clause, or are the rows copied into the temp table
   * for a delete.
   */
  public ArrayList<StringPair> keyValues = new ArrayList<StringPair>();
  /**
   * New column values; they fill SET or VALUES.
   */
  public ArrayList<StringPair> values = new ArrayList<StringPair>();
  /**
   * Shared placeholder list; each builder appends to it, so indexes keep rising if it is not
   * emptied.
   */
  public ArrayList<StringPair> parameters = new ArrayList<StringPair>();
  public boolean upsert = false;
  
  public String build(boolean temp) throws Exception {
    if (values.size() == 0 && keyValues.size() == 0) 
      throw new Exception("Unable to execute command: either 'after' or 'before' must be present.");

    String sql;
    
    if (values.size() == 0)
      sql = temp ? buildTempInsert(false) : buildDelete(); //only key values: delete
    else if (temp )
      sql = buildTempInsert(true);
    else if (upsert || keyValues.size() == 0)
      sql = buildInsert(); //insert or upsert
    else
      sql = buildUpdate();
 
    return sql;
  }
  
  private String buildUpdate() {
    // WHERE is built first, so its parameters take the low indexes: key id=5 and value name=x give
    // SET [name]=@_1 WHERE [id]=@_0.
    String where = buildWhere();
    StringBuilder sets = new StringBuilder();
    
    for (StringPair item : values) {
      String value = item.value;
      
      // columns whose key value is the same are not set
      boolean unchanged = false;
      // Only the first key with the same name is checked; the values are compared as raw strings,
      // before unquoting.
      for (StringPair keyItem : keyValues) {
        if (!keyItem.name.equals(item.name))
          continue;
        if (keyItem.value.equals(value))
          unchanged = true;
        break;
      }
      
      if (!unchanged) {
        if (sets.length() > 0)
          sets.append(",");
        int index = parameters.size(); 
        sets.append(bracket(unquote(item.name)))
            .append("=")
            .append("@_").append(index);
        parameters.add(new StringPair("_" + index, unquote(item.value)));
      }
    }
        
    //this is update!
    StringBuilder sql = new StringBuilder();
    // If every value matches its key, SET assigns the first value column to itself.
    if (sets.length() == 0) {
      // Every value equals its key here, so the first value column is assigned to itself to keep
      // SET non-empty, for example [name]=[name].
      String column = bracket(unquote(values.get(0).name));
      sets.append(column).append("=").append(column);
    }
    sql.append("UPDATE ").append(bracket(tableName)).append(" SET ").append(sets)
       .append(" WHERE ").append(where);
    
    return sql.toString();
  }

  private String buildInsert() {
    StringBuilder columns = new StringBuilder();
    StringBuilder values = new StringBuilder();
    
    for (StringPair pair : this.values) {
      if (columns.length() > 0) {
        columns.append(",");
        values.append(",");
      }
      
      int index = parameters.size();
      columns.append(bracket(unquote(pair.name)));
      values.append("@_").append(index);
      parameters.add(new StringPair("_" + index, unquote(pair.value)));
    }
 
    StringBuilder sql = new StringBuilder();
    // Both keywords take the same column and placeholder lists; only the first word differs.
    sql.append(upsert ? "UPSERT" : "INSERT").append(" INTO ").append(bracket(tableName)).append(" ")
       .append("(").append(columns.toString()).append(") ")
       .append("VALUES(")
       .append(values.toString())
       .append(")");
  
    return sql.toString();    
  }

  //removes surrounding double quotes
  protected static String unquote(String text) {
    // The length must exceed two, so "a" becomes a, while the two-character string "" and a lone
    // quote are returned unchanged.
    if (text.length() > 2 && text.startsWith("\"") && text.endsWith("\""))
      return text.substring(1, text.length() - 1);
    else
      return text;
  }

  //writes a name as a bracket-quoted identifier
  private static String bracket(String name) {
    return "[" + name.replace("]", "]]") + "]";
  }

  private String buildTempInsert(boolean after) {
    StringBuilder sb = new StringBuilder();
    StringBuilder columns = new StringBuilder();
    StringBuilder values = new StringBuilder();

    // after=true copies the new values; false copies the key values used for a delete.
    for (StringPair curValues : (after ? this.values : this.keyValues)) {
      if (columns.length() > 0) {
        columns.append(",");
        values.append(",");
      }
      columns.append(bracket(unquote(curValues.name)));
      int index = parameters.size();
      values.append("@_").append(index);
      parameters.add(new StringPair("_" + index, unquote(curValues.value)));
    }
    
    // #Temp is added before bracketing, so table t becomes [t#Temp].
    sb.append("INSERT INTO ").append(bracket(tableName + "#Temp")).append(" ")
      .append("(").append(columns.toString()).append(") ")
      .append("VALUES(").append(values.toString()).append(")");

    return sb.toString();
  }

  private String buildDelete() {
    String where = buildWhere();
    
    StringBuilder sql = new StringBuilder();
    sql.append("DELETE FROM ").append(bracket(tableName)).append(" ")
       .append("WHERE ").append(where);
    
    return sql.toString();
  }

  private String buildWhere() {
    StringBuilder where = new StringBuilder();
    
    for (StringPair curValues : keyValues) {
      if (where.length() > 0) 
        where.append(" AND ");
      // The index is read before the add, so each AND term's placeholder matches the pair appended
      // just after it.
      int index = parameters.size();
      where.append(bracket(unquote(curValues.name)))
        .append("=")
        .append("@_").append(index);
      parameters.add(new StringPair("_" + index, unquote(curValues.value)));
    }
    
    return where.toString();
  }
}
