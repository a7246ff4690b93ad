package GardeZa;

import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.Stack;

/**
 * State of one script run: the named items, the stacks of input, output and session items, and
 * the line of the tag being run.
 */
public class RequestContext
{
  public static final String PREFIX_NAME = "_";
  public static final String INPUT_NAME = PREFIX_NAME + "input";
  public static final String OUTPUT_NAME = PREFIX_NAME + "output";
  public static final String META_NAME = PREFIX_NAME + "meta";
  private Hashtable items = new Hashtable();
  private Stack inputStack = new Stack();
  private Stack outputStack = new Stack();
  private Stack sessionStack = new Stack();
  private int lineNumber = 0;
  private Handler pendingHandler = null;

  /**
   * The input, output and meta items are made first: the output item starts as current input and
   * session item, and the meta item as the bottom of the output stack, so getRootItem returns it.
   */
  public RequestContext()
  {
    createItem(INPUT_NAME);
    RsbItem meta = createItem(META_NAME);
    RsbItem output = createItem(OUTPUT_NAME);
    pushInputItem(output);
    setCurrentItem(output);
    pushOutputItem(meta);
  }

  public Hashtable getItems()
  {
    return items;
  }

  /**
   * Item names are not case sensitive; null when no item has the name.
   */
  public RsbItem getItem(String name)
  {
    return (RsbItem) this.items.get(name.toLowerCase());
  }

  public RsbItem findItem(String name) { return getItem(name); }

  /**
   * Returns the item of that name, made and registered first when there is none.
   */
  public RsbItem createItem(String name)
  {
    RsbItem item = getItem(name);
    if (item == null)
    {
      item = new RsbItem(name);
      this.items.put(name.toLowerCase(), item);
    }
    return item;
  }

  /**
   * Appends 1, 2, ... to the name until no item has it, e.g. "x" gives "x1", or "x2" when "x1" is
   * taken. A null or empty name becomes "_default".
   */
  public String newItemName(String name)
  {
    if (name == null || name.equals(""))
    {
      name = "_default";
    }
    synchronized (this)
    {
      int counter = 1;
      String tempname;
      while (getItem(tempname = name + counter++) != null);
      return tempname;
    }
  }

  public RsbItem getCurrentItem()
  {
    return (RsbItem) this.inputStack.peek();
  }

  public RsbItem getRootItem()
  {
    return (RsbItem) this.outputStack.elementAt(0);
  }

  public void pushInputItem(RsbItem input)
  {
    this.inputStack.push(input);
  }

  public void pushItem(RsbItem input) { pushInputItem(input); }

  public RsbItem popInputItem()
  {
    try
    {
      return (RsbItem) this.inputStack.pop();
    }
    catch (EmptyStackException e)
    {
      return null;
    }
  }

  public RsbItem popItem() { return popInputItem(); }

  public void pushOutputItem(RsbItem output)
  {
    this.outputStack.push(output);
  }

  public RsbItem popOutputItem()
  {
    try
    {
      return (RsbItem) this.outputStack.pop();
    }
    catch (EmptyStackException e)
    {
      return null;
    }
  }

  /**
   * Makes the item the session item until exitScope.
   */
  public void setCurrentItem(RsbItem session)
  {
    this.sessionStack.push(session);
  }

  public RsbItem exitScope()
  {
    try
    {
      return (RsbItem) this.sessionStack.pop();
    }
    catch (EmptyStackException e)
    {
      return null;
    }
  }

  public void setPendingHandler(Handler pending)
  {
    this.pendingHandler = pending;
  }

  /**
   * Runs the pending handler, if one is set, before a tag starts.
   */
  public void reset()
  {
    if (pendingHandler != null)
    {
      pendingHandler.handle(this);
    }
  }

  public void enterScope() { reset(); }

  /**
   * Records the line of the tag being run.
   */
  public void setLineNumber(int line)
  {
    this.lineNumber = line;
  }

  public void setLocation(int line) { setLineNumber(line); }

  public void setPosition(int line) { setLineNumber(line); }

  public void setDepth(int line) { setLineNumber(line); }
}
