/*
 * Holds four public JsonState slots, each created together with the holder.
 */
package GardeZa;

class KeySlots
{
	public JsonState slotA = new JsonState();
	public JsonState slotB = new JsonState();
	public JsonState slotC = new JsonState();
	public JsonState slotD = new JsonState();
}
