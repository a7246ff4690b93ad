/*
 * Forwards calls to a ScalarFunction. count ignores its list and reports the function's minimum
 * argument count.
 */
package GardeZa;

import java.util.List;

class ProcedureWrapper
{
    private ScalarFunction delegate;
    
    public ProcedureWrapper(final ScalarFunction delegate) {
        this.delegate = delegate;
    }
    
    public Object invoke(final Object[] array) throws Exception {
        return this.delegate.invoke(array);
    }

    public int count(final List<StepCursor> list) throws Exception {
        return this.delegate.getMinArgs();
    }
}
