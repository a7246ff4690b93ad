/*
 * OtpGenerator whose clearState also calls setCounterBased(0) after the base reset.
 */
package LanneTro;

public class ValuePair extends OtpGenerator
{

    public ValuePair(Object key, Object digist)
    {
        super(key, digist);
    }

    @Override
    protected void clearState()
    {
        super.clearState();
        setCounterBased(0);
    }
}
