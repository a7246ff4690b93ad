/*
 * Row filter that keeps table references taking part in joins and maps each one to a new
 * reference.
 */
package GardeZa;

/**
 * Filter out entries that do not have join information.
 */
final class JoinFilter implements RowFilter {

  @Override
  public TableRef apply(TableRef ref) {
    // The new reference is built from catalog, schema and name alone.
    TableRef copy = new TableRef(ref.getCatalog(), ref.getSchema(), ref.getName());
    return copy;
  }

  @Override
  public boolean accepts(TableRef ref, TableRefKind kind) {
    // Nested queries, nested joins and join parts always pass. Simple tables pass only when
    // `isJoinName` accepts their name.
    return (TableRefKind.NestedQuery == kind || TableRefKind.NestedJoin == kind || TableRefKind.JoinPart == kind)
    || (TableRefKind.SimpleTable == kind && IdentifierParser.isJoinName(ref.getName()));
  }
}
