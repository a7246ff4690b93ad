package LanneTro;

/**
 * The clause of a statement that a query walk is in.
 */
public enum Clause {
    NONE, COLUMNS, TABLE, CRITERIA, GROUPBY, HAVING, ORDERBY
}
