/*
 * Receiver of line-numbered values under a category: text, raw bytes, or a named tag list.
 */
package GardeZa;

public interface ValueSink
	{
	public void addText(int line, String category, String node);
	public void addBytes(int line, String category, byte[] node);
	public void addList(int line, String category,
			String name, String[] tags);
	}
