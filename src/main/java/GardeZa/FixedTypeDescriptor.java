/*
 * A TaggedBytes subtype that sets its expected tag to 22 when it is constructed.
 */
package GardeZa;

class FixedTypeDescriptor extends TaggedBytes
{
	public FixedTypeDescriptor()
	{
		expectedTag = 22;
	}
}
