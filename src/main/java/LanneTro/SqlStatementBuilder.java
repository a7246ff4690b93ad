/*
 * Collects a target, a source, a statement type, distinct column names and parameters, then
 * renders one SQL statement that reads those columns from the source. addColumn keeps the first
 * spelling and the insertion order of each column. count and parameters are held for callers and
 * do not enter buildSql.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class SqlStatementBuilder
{
  /**
   * Type codes tested by buildSql. Any other value makes it throw.
   */
  public static final int TYPE_INSERT = 1;
 public static final int TYPE_UPDATE = 2;
 public static final int TYPE_DELETE = 3;
 public static final int TYPE_UPSERT = 4;
 public SqlStatementBuilder(String target, String source, int type)
  {
    this.target = target;
   this.source = source;
  this.type = type;
  }

  public void addParameter(VerificationResult parameter)
  {
   this.parameters.add(parameter);
  }

  public String getSourceUpper()
  {
   return this.source.toUpperCase();
 }

  public String getTarget()
  {
    return this.target;
  }

  public String getSource()
  {
   return this.source;
  }

  public int getType()
  {
    return this.type;
  }

  public void addColumn(String column)
  {
    String upper = column.toUpperCase();
    // Duplicates are found by upper-cased name, so "Name" added after "NAME" is ignored.
    if (!this.columnIndex.containsKey(upper)) {
      this.columnIndex.put(upper, column);
      this.columns.add(column);
    }
  }

  public void incrementCount()
  {
    this.count += 1;
  }

  public int getCount()
  {
   return this.count;
 }

  public String buildSql()
    throws Exception
  {
    // Each column is bracketed and the columns are comma-joined. With no columns the statement
    // holds "()" and "SELECT  FROM".
    StringBuilder columnList = new StringBuilder();
   for (int i = 0; i < this.columns.size(); i++) {
     if (columnList.length() > 0) {
        columnList.append(", ");
      }
     columnList.append("[").append(this.columns.get(i)).append("]");
    }
    // Example: target T, source S and columns id and Name give "INSERT INTO T ([id], [Name])
    // SELECT [id], [Name] FROM S". Target and source are appended as given, without brackets.
    if (this.type == 1) {
      StringBuilder sql = new StringBuilder();
     sql.append("INSERT INTO ").append(this.target).append(" (").append(columnList.toString()).append(") ");
      sql.append("SELECT ").append(columnList.toString()).append(" FROM ").append(this.source);
      return sql.toString();
    }
   if (this.type == 2) {
      StringBuilder sql = new StringBuilder();
     sql.append("UPDATE ").append(this.target).append(" (").append(columnList.toString()).append(") ");
      sql.append("SELECT ").append(columnList.toString()).append(" FROM ").append(this.source);
      return sql.toString();
    }
    if (this.type == SqlStatementBuilder.TYPE_DELETE) {
     StringBuilder sql = new StringBuilder();
    sql.append("DELETE FROM ").append(this.target).append(" ");
     sql.append("WHERE EXISTS (SELECT ").append(columnList.toString()).append(" FROM ").append(this.source).append(")");
      return sql.toString();
   }
    if (this.type == 4) {
      StringBuilder sql = new StringBuilder();
    sql.append("UPSERT INTO ").append(this.target).append(" (").append(columnList.toString()).append(") ");
      sql.append("SELECT ").append(columnList.toString()).append(" FROM ").append(this.source);
      return sql.toString();
   }
   // Reached only for a type outside 1 to 4. The message names the target.
   throw new Exception(Messages2.format("Invalid query [{0}].", new Object[] { this.target }));
  }

  public VerificationResult[] getParameters()
  {
    // Each call returns a new array, in the order addParameter was called.
    return this.parameters.toArray(new VerificationResult[this.parameters.size()]);
  }

  private String target = null;
 private String source = null;
 private int type = -1;
  private Hashtable<String,String> columnIndex = new Hashtable(); //keyed by upper-case column name
 private List<String> columns = new ArrayList();
 private int count = 0;
  private List<VerificationResult> parameters = new ArrayList();
}
