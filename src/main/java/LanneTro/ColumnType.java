package LanneTro;

import java.util.ArrayList;

/**
 * A list of nodes that carries a flag.
 *
 *
 */
public class ColumnType extends ArrayList<TreeNode3>
{
	/**
	 * Once cleared, the flag can't be set again on this list.
	 */
	private boolean flagged;
	
	
	/**
	 * Constructs an instance of this class.
	 * 
	 * @param flagged The initial value of the flag.
	 */
	public ColumnType(boolean flagged) { this.flagged = flagged; }
	
	
	/**
	 * Indicates whether this list is flagged.
	 * @return True if the list is flagged; otherwise false.
	 */
	public boolean isFlagged() { return flagged; }
	

	/**
	 * Resets the flagged field to false.
	 */
	public void clearFlag() { this.flagged = false; }
    

}
