package GardeZa;

public class DefaultParams extends PermutationSponge
{
	/**
	 * Presets the SHA3-224 digest length and rate before init(); any failure from init() is ignored so construction
	 * always completes.
	 */
	public DefaultParams()
	{
		digestLength = 224;
		rate = 144;

		try
		{
			init();
		}
		catch(Exception e) {}	
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Clones by building a fresh default instance and copying this instance's state onto it.
		DefaultParams copy = new DefaultParams();
		copyTo(copy);
		return copy;
	}
}
