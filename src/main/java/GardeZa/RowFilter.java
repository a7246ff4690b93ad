package GardeZa;

/**
 * Rewrites table references and decides, per kind of reference, which ones it applies to.
 */
interface RowFilter {
  TableRef apply(TableRef table);

  boolean accepts(TableRef table, TableRefKind kind);
}
