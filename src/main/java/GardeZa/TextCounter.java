/*
 * Pairs a text value, held in a TextBuffer, with an integer count; both can be set and are cleared
 * together by reset.
 */
package GardeZa;

public class TextCounter
  implements Cloneable
{
  private TextBuffer buffer;
  private int count;
  
  public TextCounter() {
	    this.buffer = new TextBuffer();
	    reset();
	  }
  public TextCounter(int newCount, String newText)
  {
    this.buffer = new TextBuffer();
    this.buffer.setValue(newText);
    this.count = newCount;
  }
  
  public void reset()
  {
    this.buffer.clear();
    this.count = 0;
  }
  
  public String getText()
  {
    return this.buffer.getValue();
  }
  
  public int getCount()
  {
    return this.count;
  }
  
  public void setText(String newText)
  {
    this.buffer.setValue(newText);
  }
  
  public void setCount(int newCount)
  {
    this.count = newCount;
  }
  
  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    // Builds a new instance with its own TextBuffer instead of calling super.clone, so a clone and
    // its original never share a buffer.
    return new TextCounter(this.count, this.buffer.getValue());
  }
}
