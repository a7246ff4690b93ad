/*
 * Expression that holds one fixed item and returns that same item on every evaluate call.
 */
package GardeZa;

final class WrappedValue extends ExpressionBase
{
    private final AbstractItem delegate;
    
    public WrappedValue(AbstractItem expression)
    {
        super();
	    this.delegate = expression;
    }
    

	@Override
	public AbstractItem evaluate() throws Exception
    {
        return delegate;
    }

}
