/*
 * Sets up a Collation for 224-bit digests: initialize resets the base state and then loads eight
 * fixed state words, and clone builds a fresh instance and copies the current state into it.
 */
package GardeZa;

public class HashStateInitializer
    extends Collation
{
    public HashStateInitializer()
    {
        super();
        digestBits = 224;
		try
		{
			initialize();
		}
		catch (Exception ex)
		{
		}
    }

    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        HashStateInitializer rp = new HashStateInitializer();
		copyTo(rp);
        return rp;
    }

    @Override
    public void initialize()
        throws ValidationException
    {
        super.initialize();

        state[0] = -1056596264;
        state[1] = 914150663;
        state[2] = 812702999;
        state[3] = -150054599;
        state[4] = -4191439;
        state[5] = 1750603025;
        state[6] = 1694076839;
        state[7] = -1090891868;

    }
}
