/*
 * Tree of parse contexts that turns a stream of tokens into nested ElementNode commands and marks
 * keywords that repeat as blocks. addToken records each name in keywordIds, a table shared by
 * every node made through addChild, and in per-node keywordStates. It then nests the new command
 * under lastCommand, appends its value to every enclosing block, and makes it lastCommand.
 * closeToken pushes a value up the chain and steps lastCommand back to its parent, so it pairs
 * with addToken. reset clears per-run data but keeps keywordIds.
 */
package GardeZa;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RuleNode {
	public static final int STATE_NONE = 0; // not yet seen
	public static final int STATE_PARTIAL = 1; // seen, potential block
	public static final int STATE_FULL = 2; // full block found
	private String name = "";
	private RuleNode parent = null;
	private Vector<RuleNode> children = new Vector<RuleNode>();
	/**
	 * Maps each keyword to its latest shared state. Nodes made by addChild receive this same
	 * table, so a state recorded in one node is seen by all of them.
	 */
	private Hashtable<String,Integer> keywordIds = new Hashtable<String,Integer>();
	/**
	 * This node's own state for each keyword seen since reset. It is compared with keywordIds to
	 * detect a repeat.
	 */
	private Hashtable<String,Integer> keywordStates = new Hashtable<String,Integer>();
	private Vector<ElementNode> commands = new Vector<ElementNode>();
	/**
	 * Innermost open command; new tokens nest under it. Null means nothing is open, and the next
	 * token becomes a top-level command.
	 */
	private ElementNode lastCommand = null;
	private boolean caseSensitive=true;

	public RuleNode(boolean caseSensitive) {
		this(caseSensitive,null);
	}
	
	/**
	 * Passing the parent's table here is what makes keywordIds shared across the tree.
	 */
	private RuleNode(boolean caseSensitive,Hashtable<String,Integer> globalKeywords) {
		this.caseSensitive=caseSensitive;
		if (globalKeywords!=null)
			keywordIds = globalKeywords;
	}
	
	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive=caseSensitive;
	}
	
	public RuleNode getParent() {
		return parent;
	}

	public void setParent(RuleNode parent) {
		this.parent = parent;
	}

	public RuleNode addChild(String name, String value) {
		RuleNode node = new RuleNode(caseSensitive,keywordIds);
		node.setName(name);
		// onEnter runs after setName but before setParent, so an override cannot yet rely on
		// getParent.
		node.onEnter(name,value);
		node.setParent(this);
		children.add(node);
		return node;
	}	
	
	public Vector<RuleNode> getChildren() {
		return children;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public Hashtable<String,Integer> getKeywordIds() {
		return keywordIds;
	}
	
	/**
	 * Returns the stored state value for the keyword, or -1 if it was never added.
	 */
	public int indexOfKeyword(String keyword) {
		if (keywordIds.containsKey(keyword))
			return keywordIds.get(keyword).intValue();
		else
			return -1;
	}
	
	public int commandCount() {
		return commands.size();
	}
	
	public Vector<ElementNode> getCommands() {
		return commands;
	}
	
	public ElementNode getCommand(int n) throws ApiException2 {
		return commands.get(n);
	}
	
	
	// Hook for subclasses, called when a child node is added.
	
	public void onEnter(String name, String value) {}
	
	/**
	 * Example: on a fresh node, addToken("A") stores A as NONE in both tables and makes A a
	 * top-level command. A following addToken("B") stores B as NONE and raises A to PARTIAL. B
	 * becomes A's child, and A starts a block holding A's value followed by B's value.
	 */
	public void addToken(String name, String value) throws ApiException2 {
		int result = 0;
		
		// Check whether there's a previous entry.
		if (keywordIds.containsKey(name))
			result = keywordIds.get(name).intValue();
		else {
			result = STATE_NONE;
			keywordIds.put(name,STATE_NONE);
		}
		
		// A repeat is a name already in keywordStates whose shared state is not above the local
		// one. A repeat still NONE becomes FULL only if findMatch finds an earlier command. A
		// PARTIAL repeat becomes FULL when nothing is open or the open command already has a child
		// of that name.
		if (keywordStates.containsKey(name) && result <= keywordStates.get(name).intValue()) {
			
			// Nested command.
	
			if (keywordStates.get(name).intValue()==STATE_NONE) {
	
				// Is there a matching command?
				
				if (findMatch(commands,name)) {
					// The parent's commands are also adjusted, but that call's result is ignored;
					// FULL depends only on this node's match.
					RuleNode parent = getParent();
					if (parent!=null) {
						Vector<ElementNode> parentCommands = parent.getCommands();
						findMatch(parentCommands,name);
						}
					result = STATE_FULL;
					keywordIds.put(name,STATE_FULL);
					keywordStates.put(name,STATE_FULL);
				}

			} else {
							
				// First match for a repeated command ?
								
				if (lastCommand==null || lastCommand.hasChild(name)) {
					result = STATE_FULL;
					keywordIds.put(name,STATE_FULL);
					keywordStates.put(name,STATE_FULL);
				}
			}
		} else {
			// On first sight in this node, the shared state is copied into the local table.
			keywordStates.put(name,result);
		}
		
		// Mark the previous command as partial if it is still unseen.
				
		if (lastCommand!=null && keywordStates.containsKey(lastCommand.getName()) &&
			keywordStates.get(lastCommand.getName()).intValue()==STATE_NONE) {
			// The open command's keyword is raised from NONE to PARTIAL because something now
			// nests under it.
			keywordIds.put(lastCommand.getName(),STATE_PARTIAL);
			keywordStates.put(lastCommand.getName(),STATE_PARTIAL);
		}	
		
		// Add to the list of commands.
		
		ElementNode command = new ElementNode(name,value);
		
		// A FULL command starts its own block seeded with its value.
		if (result==STATE_FULL) {
			command.beginBlock(name,caseSensitive);
			command.appendToBlock(value);
		}

		if (lastCommand==null) {
			commands.add(command);
			lastCommand=command;
		} else {
			lastCommand.addChild(command);
			command.setParent(lastCommand);
			// The first child under a command opens that command's block with its own name and
			// value, so the block reads the parent's value and then its children's values.
			if (!lastCommand.isInBlock()) {
				lastCommand.beginBlock(lastCommand.getName(),caseSensitive);
				lastCommand.appendToBlock(lastCommand.getValue());
			}
			lastCommand.appendToBlock(value);
			ElementNode parent=lastCommand.getParent();
			// Each ancestor also receives the value, so every enclosing block holds all the text
			// beneath it.
			while (parent!=null) {
				parent.appendToBlock(value);
				parent=parent.getParent();
			}
			lastCommand=command;
		}
	}
	
    /**
     * Does nothing when no command is open. Otherwise the value goes to the open command and each
     * ancestor, and each ancestor's block value is cleared. lastCommand then moves up one level.
     */
    public void closeToken(String name,String value) throws ApiException2 {
		if (lastCommand==null)
			return;
		lastCommand.addValue(value);
		ElementNode parent=lastCommand.getParent();
		while (parent!=null) {
			parent.addValue(value);
			parent.clearBlockValue();
			parent=parent.getParent();
		}
		lastCommand=lastCommand.getParent();
	}
	
	/**
	 * Resets each child and command before dropping them, along with the parent link and local
	 * states. keywordIds survives.
	 */
	public void reset() throws ApiException2 {	
		parent = null;
		keywordStates.clear();
		lastCommand = null;
		Enumeration<RuleNode> e1 = children.elements();
		while (e1.hasMoreElements()) {
			RuleNode node = e1.nextElement();
			node.reset();
		}
		children.clear();
		Enumeration<ElementNode> e2 = commands.elements();
		while (e2.hasMoreElements()) {
			ElementNode command = e2.nextElement();
			command.reset();
		}
		commands.clear();
	}
	
	public void clearAll() throws ApiException2 {
		reset();
		// keywordIds may be shared with other nodes of the tree, so this empties their table too.
		keywordIds.clear();
	}
	
	/**
	 * Scans from the newest command back. An exact name match opens a block seeded with its
	 * current value and then gets its first value back. A command whose name prefixes the wanted
	 * name ends the scan with the result of a recursive search of its children, even if that
	 * result is false.
	 */
	private boolean findMatch(Vector<ElementNode> commands,String name) throws ApiException2 {
		
		// Modify a command's state so that it uses the most
		// recent command as part of a repeating block.
		
		for (int n=commands.size()-1; n>=0; n--) {
			ElementNode c = commands.get(n);
			if (c.getName().equals(name)) {
				String initValue = c.peekFirstValue();
				c.beginBlock(name,caseSensitive);
				c.appendToBlock(c.getValue());
				c.addValue(initValue);
				c.clearBlockValue();
				return true;
			} else if (name.startsWith(c.getName())) {
				return findMatch(c.getChildren(),name);
			}
		}
		return false;
	}
}
