/*
 * Runs the base capability check on a select query and collects in results every clause part it
 * will not accept; checkStatement returns that list. A binary predicate counts as supported only
 * when its left side is a column named TABLE_SCHEMA or TABLE_NAME, in any case. Other binary
 * predicates, and every GROUP BY, non-null HAVING, ORDER BY and join item, are recorded and
 * refused. results is created once per instance, so repeated checks add to the same list.
 */
package LanneTro;

public final class SchemaMetadataCollector extends SqlCapabilityChecker
   {
   private ResultList results = new ResultList();

   private static final String SCHEMA_COLUMN = "TABLE_SCHEMA";

   private static final String NAME_COLUMN = "TABLE_NAME";

   @Override
   protected Fetcher checkStatement(AbstractSelectQuery x)
     {
     super.checkStatement(x);

     return this.results;
     }

   @Override
   protected boolean isPredicateSupported(AbstractValue p)
     {
     // Non-binary predicates are judged by the base class and are not recorded here.
     if (!(p instanceof BinaryExpression2))
           {
           return super.isPredicateSupported(p);
           }

     BinaryExpression2 t = (BinaryExpression2) p;

     if (t.getLeft() instanceof QualifiedObject)
           {
           java.lang.String c = ((QualifiedObject) t.getLeft()).getName();

           if (StringUtil.equalsIgnoreCase(c, SCHEMA_COLUMN) || StringUtil.equalsIgnoreCase(c, NAME_COLUMN))
                 {
                 return true;
                 }
           }

     // For example "table_name = 'x'" passes, while "price > 5" is added to results and refused.
     this.results.getItems().add(p);

     return false;
     }

   @Override
   protected boolean isGroupBySupported(AbstractValue o)
     {
     this.results.getItems().add(o);

     return false;
     }

   @Override
   protected boolean isHavingSupported(Expression h)
     {
     // A query without HAVING is accepted and adds nothing.
     if (null == h)
           {
           return true;
           }

     this.results.getItems().add(h);

     return false;
     }

   @Override
   protected boolean isOrderBySupported(ColumnRef o)
     {
     this.results.getItems().add(o);

     return false;
     }

   @Override
   protected boolean isJoinSupported(Constraint j)
     {
     this.results.getItems().add(j);

     return false;
     }

   }
