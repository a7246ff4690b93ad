/*
 * Holds a slot array and a position. A position that CryptoFactory.isInRange rejects resets the
 * slots first, and the position is stored either way.
 */
package GardeZa;

public abstract class SlotContainer
	{
	protected int position;
	protected CipherKeySpec[] slots;

	public void setPosition(int position)
			throws CryptoException3
		{
		if(!CryptoFactory.isInRange(slots, position))
			{ CryptoFactory.resetSlots(slots); }

		this.position = position;
		}
	}
