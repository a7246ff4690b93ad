package LanneTro;

/**
 * Lists the tables a statement reads from, including those of its subqueries and joins.
 */
final class IdentifierCollector {
   private IdentifierCollector() {
   }

   /**
    * Each table the statement reads is walked with TableCollector.
    *
    * @return the tables in the order TableCollector meets them: the tables nested in a source come
    * before the source.
    */
   public static ExpressionList<SqlIdentifier> collect(AbstractStatement statement) throws Exception {
      ExpressionList<SqlIdentifier> tables = new ExpressionList<SqlIdentifier>();
      TableCollector collector = new TableCollector(tables, new DefaultTableFilter());
      for (SqlIdentifier source : statement.getTables()) {
         source.accept(collector);
      }
      return tables;
   }
}
