package GardeZa;

/**
 * A SQL batch request: its ALL_HEADERS block (present above version 7.2) and the batch text.
 */
public class ValueWithHeader
{
	public VariantHeader header;
	public String text;
}
