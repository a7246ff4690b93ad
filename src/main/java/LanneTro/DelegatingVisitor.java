/*
 * Abstract visitor that keeps a delegate visitor for chaining and hands each non-null query to the
 * subclass's visitTarget. A null query is ignored and does nothing.
 */
package LanneTro;

public abstract class DelegatingVisitor<P> implements ChainableVisitor<P>
{
   ChainableVisitor<P> delegate;

   public DelegatingVisitor(ChainableVisitor<P> delegate)
   {
      this.delegate = delegate;
   }

   @Override
   public <R> void accept(QueryVisitor<R, P> query) throws Exception
   {
      try
      {
         if (query != null)
            visitTarget(query);
      }
      catch (Exception ex)
      {
         throw ex;
      }
   }

   abstract protected<R> void visitTarget(QueryVisitor<R, P> query) throws Exception;

   @Override
   public ChainableVisitor<P> getDelegate()
   {
      return delegate;
   }

}
