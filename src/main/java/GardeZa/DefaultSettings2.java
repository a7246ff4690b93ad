package GardeZa;

/**
 * A {@link SettingsBase} with preset default values.
 */
public class DefaultSettings2 extends SettingsBase
{

	/**
	 * Creates a new {@link DefaultSettings2} object with its default values.
	 */
	public DefaultSettings2() {
		// Presets these fields before initDefaults runs; any exception from initDefaults is
		// swallowed, leaving a partly initialized object.
		c = 384;
		j = 104;

		try
		{
			initDefaults();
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
