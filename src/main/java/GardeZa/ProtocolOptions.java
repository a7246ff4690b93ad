/*
 * Holds eight sequences and a group of flags, but of these only the negation flag and the suffix
 * text can be reached through its methods. Changing negation marks the object dirty, and the
 * forced setter also records that the change was forced.
 */
package GardeZa;

/**
 * Protocol state flags and sequences.
 */
public class ProtocolOptions implements Cloneable
{
	private AbstractSequence header = new AbstractSequence();
	private AbstractSequence body = new AbstractSequence();
	private AbstractSequence trailer = new AbstractSequence();
	private AbstractSequence footer = new AbstractSequence();
	private AbstractSequence prefix = new AbstractSequence();
	private AbstractSequence suffix = new AbstractSequence();
	private AbstractSequence separator = new AbstractSequence();
	private AbstractSequence terminator = new AbstractSequence();
	/**
	 * Starts true, so a new instance counts as changed.
	 */
	private boolean dirty = true;
	private boolean locked = false;
	private boolean sealed;
	private boolean ready;
	private boolean enabled;
	private boolean negated;
	private boolean forced;
	private int depth = 0;
	private int level;

	public ProtocolOptions()
	{
		sealed = false;
		ready = false;
		enabled = true;
		negated = false;
		level = 0;
		forced = false;
	}
	public String getLabel()
	{
		// The label comes from the suffix sequence, not from a field of its own.
		return suffix.getText();
	}
	public boolean isNegated()
	{
		return negated;
	}
	public void setNegated(boolean on)
	{
		dirty = true;
		negated = on;
	}
	public void setNegatedForced(boolean on)
	{
		// setNegated never clears this, so once a forced change is made it stays recorded.
		forced = true;
		setNegated(on);
	}

	@Override
	public Object clone()
			throws CloneNotSupportedException
	{
		// Shallow copy: the clone shares the same AbstractSequence objects.
		return super.clone();
	}


}
