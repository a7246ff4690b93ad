/*
 * Holds four TextBuffer instances as public fields, each created eagerly.
 */
package GardeZa;

class BufferSet2
{
	public TextBuffer first =		new TextBuffer();
	public TextBuffer second =		new TextBuffer();
	public TextBuffer third =		new TextBuffer();
	public TextBuffer fourth =		new TextBuffer();
}
