package GardeZa;

/**
 * The only behaviour is building the base mapper from its defaults.
 */
class ResourceStatement extends ResultCodeMapper 
{
	public ResourceStatement() {
		super(defaults);
	}
}
