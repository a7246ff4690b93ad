package GardeZa;

/**
 * The DDL type mapper of a database: a FieldStripper whose subclasses map column types through
 * filterStrings.
 */
class CapabilityFlags extends FieldStripper
{
	public CapabilityFlags(boolean keepCatalog, boolean keepSchema)
	{
		super(keepCatalog, keepSchema);
	}
}
