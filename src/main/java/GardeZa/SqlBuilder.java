/*
 * Collects a target, a source, a statement type and column names, then builds one INSERT, UPDATE,
 * DELETE or UPSERT statement from a select over the source. Parameters and a row counter are kept
 * alongside for callers; buildQuery uses neither.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class SqlBuilder {
  public static final int TYPE_INSERT = 1;
  public static final int TYPE_UPDATE = 2;
  public static final int TYPE_DELETE = 3;
  public static final int TYPE_UPSERT = 4;

  private String target;
  private String source;
  private int type;

  /**
   * Maps upper-cased names to the first spelling seen, so columns stays free of case-insensitive
   * duplicates.
   */
  private Hashtable<String, String> columnIndex = new Hashtable<String, String>();
  private List<String> columns = new ArrayList<String>();
  private int rowCount = 0;
  private List<QueryState> parameters = new ArrayList<QueryState>();

  public SqlBuilder(String target, String source, int type) {
    this.target = target;
    this.source = source;
    this.type = type;
  }

  public void addParameter(QueryState parameter) { this.parameters.add(parameter); }

  public String getSourceUpper() { return source.toUpperCase(); }
  public String getTarget() { return target; }
  public String getSource() { return source; }
  public int getType() { return type; }

  public void addColumn(String column) {
    String upperName = column.toUpperCase();
    // Adding "Name" and then "NAME" keeps only "Name", in first-added order.
    if (!this.columnIndex.containsKey(upperName)) {
      this.columnIndex.put(upperName, column);
      this.columns.add(column);
    }
  }
  public void incrementCount() {
    rowCount++;
  }
  public int getCount() { return rowCount; }

  public String buildQuery() throws Exception {
    StringBuilder queryBox = new StringBuilder();
    // Columns ["Id", "Name"] give "[Id], [Name]"; with no columns the list is empty and the
    // statement gets "()".
    for (int i = 0; i < this.columns.size(); i++) {
      if (queryBox.length() > 0) queryBox.append(", ");
      queryBox.append("[").append(this.columns.get(i)).append("]");
    }
    if (this.type == TYPE_INSERT) {
      // build INSERT query
      StringBuilder query = new StringBuilder();
      // With target T and source S this yields "INSERT INTO T ([Id], [Name]) SELECT [Id], [Name]
      // FROM S".
      query.append("INSERT INTO ").append(this.target).append(" (").append(queryBox.toString()).append(") ");
      query.append("SELECT ").append(queryBox.toString()).append(" FROM ").append(this.source);
      return query.toString();
    } else if (this.type == TYPE_UPDATE) {
      // build UPDATE query
      StringBuilder query = new StringBuilder();
      query.append("UPDATE ").append(this.target).append(" (").append(queryBox.toString()).append(") ");
      query.append("SELECT ").append(queryBox.toString()).append(" FROM ").append(this.source);
      return query.toString();
    } else if (this.type == TYPE_DELETE) {
      // build DELETE query
      StringBuilder query = new StringBuilder();
      query.append("DELETE FROM ").append(this.target).append(" ");
      // The column list goes only into the EXISTS subquery, giving "DELETE FROM T WHERE EXISTS
      // (SELECT [Id] FROM S)".
      query.append("WHERE EXISTS (SELECT ").append(queryBox.toString()).append(" FROM ").append(this.source).append(")");
      return query.toString();
    } else if (this.type == TYPE_UPSERT) {
      // build UPSERT query
      StringBuilder query = new StringBuilder();
      query.append("UPSERT INTO ").append(this.target).append(" (").append(queryBox.toString()).append(") ");
      query.append("SELECT ").append(queryBox.toString()).append(" FROM ").append(this.source);
      return query.toString();
    }
    // Any type outside 1 to 4 ends here, with the target in the message.
    throw new Exception(ErrorFactory2.formatMessage("Invalid query [{0}].", new Object[] { target }));
  }

  public QueryState[] getParameters() {
    // Returns a new array in insertion order, so changing it does not alter the stored list.
    return parameters.toArray(new QueryState[parameters.size()]);
  }
}
