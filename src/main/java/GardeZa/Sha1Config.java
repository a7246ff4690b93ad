/*
 * Sets the inherited tag to 160 at construction and changes nothing else.
 */
package GardeZa;

class Sha1Config extends TaggedBytes
{
	public Sha1Config()
	{
		tag = 160;
	}
}
