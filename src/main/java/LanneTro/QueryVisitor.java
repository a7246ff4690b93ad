/*
 * Generic visitor returning R that receives a ChainableVisitor and a parameter of type P.
 */
package LanneTro;

public interface QueryVisitor<R, P>
{

    public abstract R visit(ChainableVisitor<P> chainableQueryVisitor, P p)
        throws Exception;
}
