package GardeZa;

/**
 * The VARP aggregate, with the result scale rules of AVG.
 */
class ResourceStatement extends ResultCodeMapper 
{
	public ResourceStatement() {
		super(VARP);
	}
}
