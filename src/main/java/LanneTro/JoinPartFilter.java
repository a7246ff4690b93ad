/*
 * Rebuilds each identifier as a new SqlIdentifier with the same schema, table, column and alias,
 * and accepts every query part except join parts.
 */
package LanneTro;

final class JoinPartFilter implements TransformFilter {
   @Override
   public SqlIdentifier transform(SqlIdentifier id) {
      return new SqlIdentifier(id.getSchema(), id.getTable(), id.getColumn(), id.getAlias());
   }

   @Override
   public boolean accepts(SqlIdentifier id, QueryPartKind kind) {
      return kind != QueryPartKind.JoinPart;
   }
}
