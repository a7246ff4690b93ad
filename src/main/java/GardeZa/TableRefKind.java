package GardeZa;

/**
 * The place a table reference takes in a query, as seen by a RowFilter.
 */
enum TableRefKind {
   NestedJoin,
   NestedQuery,
   SimpleTable,
   JoinPart;
}
