package GardeZa;

/**
 * A {@link PermutationSponge} preset to a 384-bit digest over a 104-byte rate.
 */
public class DefaultSettings2 extends PermutationSponge
{

	/**
	 * Creates a new {@link DefaultSettings2} object with its default values.
	 */
	public DefaultSettings2() {
		// Presets these fields before initialize runs; any exception from initialize is
		// swallowed, leaving a partly initialized object.
		digestLength = 384;
		rate = 104;

		try
		{
			initialize();
		}
		catch ( Exception e )
		{
			// ignored
		}
	};


	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Builds a fresh instance, then copies this object's state over the defaults instead of
		// using Object.clone.
		DefaultSettings2 retVal = new DefaultSettings2();
		copyTo( retVal );
		return retVal;
	}

}
