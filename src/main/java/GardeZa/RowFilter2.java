package GardeZa;

/**
 * The editable-column settings handed from a statement through the planner to the data source
 * that applies an edit (DataSource3.applyEdit); the planner only passes it on.
 */
public interface RowFilter2 extends ValueResolver
{
}
