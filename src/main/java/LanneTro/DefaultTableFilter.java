package LanneTro;

/**
 * Accepts every table of every query part kind and keeps each as it is.
 */
final class DefaultTableFilter implements TransformFilter {
   @Override
   public SqlIdentifier transform(SqlIdentifier id) {
      // Rebuilds the identifier from the same four parts, so the result equals the input.
      return new SqlIdentifier(id.getSchema(), id.getTable(), id.getColumn(), id.getAlias());
   }

   @Override
   public boolean accepts(SqlIdentifier id, QueryPartKind kind) {
      return true;
   }
}
