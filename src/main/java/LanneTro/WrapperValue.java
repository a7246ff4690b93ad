package LanneTro;

/**
 * Holds a AbstractSelectQuery as an expression; the value is never empty, and its type is always reported as
 * null.
 */
public final class WrapperValue extends Expression {

   /**
    * Expression that is contained by this wrapper.
    */
   private final AbstractSelectQuery object;

   public WrapperValue(AbstractSelectQuery object) {
      this.object = object;
   }

   @Override
   public void collect(ElementVisitor v) throws Exception {    v.visit(this); }
   @Override
   public boolean isEmpty() { return false; }
   @Override
   public ColumnValue getType() { return ColumnValue.getNull(); }

   @Override
   public boolean isEmptyFlag() { return false; }

   @Override
   public void close() throws Exception {}
   public AbstractSelectQuery getQuery() { return object; }
   /**
    * The clone shares the same wrapped node rather than copying it.
    */
   @Override
   public Object clone() { return new WrapperValue(getQuery()); }
}
