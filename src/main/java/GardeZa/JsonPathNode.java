package GardeZa;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Represents a node in a JSON Path.
 * A node links to its parent, its previous and next siblings, and its first and last children.
 */
public class JsonPathNode extends CertificateBase {
	/**
	 * Kept together with previous/next/firstChild/lastChild as one doubly linked list; every
	 * insert or remove must update all affected links and childCount together.
	 */
	private JsonPathNode parent;			// The parent of this node.
	private JsonPathNode previous;		// The previous child of the parent.	
	private JsonPathNode next;			// The next child of the parent
	private JsonPathNode firstChild;		// This node's first child
	private JsonPathNode lastChild;		// This node's last child

	StringBuffer text = new StringBuffer(); // The node's text.
	int position;						// The position given when the node was created
	int depth;						// The depth of this node
	int originalPosition;				// The position given when the node was created, kept unchanged
	
	private int childCount = 0;				// The number of children
	private String name ="";				// The name of the element
	/**
	 * Only set by resolve: for a numeric index it holds the index as written, for last()-n it
	 * holds childCount minus n; segment() and jsonSegment() print it for unnamed nodes.
	 */
	private int position2 = 0;			// The index recorded when the node was found by a path
	
	private int mode = 0;				// The mode value of this node

	/**
	 * Creates a new <code>JsonPathNode</code>.
	 */
	public JsonPathNode() {}

	/**
	 * Creates a new <code>JsonPathNode</code>.
	 * @param parent the parent JSON Path node
	 * @param position position of this node in the parent
	 */
	public JsonPathNode(JsonPathNode parent, int position) {
		this(parent, "", position);
	}

	/**
	 * Creates a new <code>JsonPathNode</code>.
	 * @param parent the parent JSON Path node
	 * @param name the name of this node
	 * @param position position of this node in the parent
	 */
	public JsonPathNode(JsonPathNode parent, String name, int position) {
		this.name = name;
		this.parent = parent;
		this.position = position;
		originalPosition = position;
	}

	/**
	 * The mode.
	 * @see #setMode(int)
	 * @return the mode
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * Sets the mode.
	 * @param mode the mode
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * The name
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name. When the name is empty, the path segment uses the index instead.
	 * @param name the name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The name or, if there is no name, the array index.
	 * @return the segment
	 */
	private String segment() {
		if (name.length() > 0) {
			return name;
		}
		// An unnamed node prints its recorded index, e.g. "[2]"; it stays "[0]" until a resolve
		// has set position2.
		return "[" + position2 + "]";
	}

	/**
	 * Gets the path in the unix-style "slash" path or, if "full" is true,
	 * the complete JSON Path.
	 * @param full TRUE to get the complete JSON Path and FALSE to get the standard slash path
	 * @see #jsonPath()
	 * @see #slashPath()
	 * @return the path
	 */
	public String pathString(boolean full) {
		return full ? jsonPath() : slashPath();
	}

	/**
	 * Recursively crawls the parent until there is no parent and return the
	 * JSON path in unix-style path: `parent/childName/grandchildName`.
	 * @see #pathString(boolean)
	 * @see #jsonPath()
	 * @return the path
	 */
	public String slashPath() {
		String path = "";
		if (parent != null) {
			path = parent.slashPath(); // Gets the parent path first...
		}
	
		return path + "/" + segment();
	} // slashPath()

	/**
	 * Returns the name of this element in JSON Path format.
	 * 
	 * <code>['name']</code> or for an array position: <code>[1]</code>
	 * 
	 * Or: $ if the name is "json".
	 * 
	 * @return the path segment
	 */
	private String jsonSegment() {
		if (name.length() > 0) {
			// The name "json" is treated as the root and becomes "$", so a root named "json" with
			// child "a" gives "$['a']".
			if (name.equals("json")) {
				return "$";
			}
			else
				return "['" + name + "']";
		}

		// Unnamed nodes give an array segment, e.g. a path of $['items'][3].
		return "[" + position2 + "]";
	} // jsonSegment()

	/**
	 * Recursively crawls the parent until there is no parent and return the
	 * JSON path in JSON Path form: $['parent']['childName']['grandchildName'] OR:
	 * $[0]['childName'], etc.
	 * @see #pathString(boolean)
	 * @see #slashPath()
	 * @return the path
	 */
	public String jsonPath() {
		String path = "";
		if (parent != null) {
			path = parent.jsonPath(); // Gets the parent path first...
		}
	
		String segment = jsonSegment();
		return path + segment;
	} // jsonPath()

	/**
	 * Get the number of children of this node.
	 *
	 * @return the number of children
	 */
	public int getChildCount() {
		return childCount;
	}

	/**
	 * Gets the first child of this node.  May be null.
	 *
	 * @return the first child
	 */
	public JsonPathNode getFirstChild() {
		return firstChild;
	}

	/**
	 * Gets the last child of this node.  May be null.
	 *
	 * @return the last child
	 */
	public JsonPathNode getLastChild() {
		return lastChild;
	}

	/**
	 * Gets the next sibling or null if there isn't one.
	 *
	 * @return the next child
	 */
	public JsonPathNode getNext() {
		return next;
	}

	/**
	 * The previous sibling or null if there isn't one.
	 *
	 * @return the previous child
	 */
	public JsonPathNode getPrevious() {
		return previous;
	}

	/**
	 * Gets the parent of this node or null if there is no parent
	 *
	 * @return the parent
	 */
	public JsonPathNode getParent() {
		return parent;
	}

	/**
	 * Returns the size of the children within this node, similar to the size of a Vector.
	 * The size refers to the number of children in the tag.
	 *
	 * @return the number of children
	 */
	public int size() {
		return childCount;
	}

	/**
	 * Copies all the child nodes and returns them in a Vector.
	 * Does NOT modify this node.
	 *
	 * @return a Vector of JSON Path nodes that are copies (without children) of the children
	 */
	public Vector copyChildren() {
		Vector children = new Vector(childCount);
		for (JsonPathNode child = firstChild; child != null; child = child.next) {
			// The copy has no parent, no siblings and no children; only name, position and text
			// are carried over.
			JsonPathNode newNode = new JsonPathNode(null, child.name, child.position);
			newNode.setText(child.getText());
			children.add(newNode);
		}

		return children;
	} // copyChildren()

	/**
	 * Returns the number of children of this node's parent. The name is not used.
	 *
	 * @param name the name of the node to count (not used)
	 * @return the number of siblings
	 */
	public int siblingCount(String name) {
		if (parent != null) {
			// Counts all children of the parent, including this node, whatever their names.
			return parent.childCount;
		}

		return 0;
	} // siblingCount()

	/**
	 * Resolves the given path and returns the node at the end of the path. If the path does not exist, null is returned.
	 *
	 * @param path the path
	 * @return the target node at the end of the path or null if it doesn't exist
	 */
	public JsonPathNode resolvePath(String path) {
		// Leading, trailing and repeated slashes are dropped by StringTokenizer, so "/a//b/"
		// resolves like "a/b"; an empty path throws NoSuchElementException.
		return resolve(new StringTokenizer(path, "/"));
	} // resolvePath()

	/**
	 * Continue to follow the relative path until it comes to an end.
	 * The "path" is in the format of a StringTokenizer with the delimiter being a slash, "/".
	 * If a node cannot be found, null is returned.
	 * 
	 * This method matches the first "path" only against the children of this object.
	 * 
	 * @param path the path to resolve
	 * @return the child node
	 */
	public JsonPathNode resolve(StringTokenizer path) {
		return resolve(path, false, false);
	} // resolve(StringTokenizer)
	
	/**
	 * Continue to follow the relative path until it comes to an end.
	 * The "path" is in the format of a StringTokenizer with the delimiter being a slash, "/".
	 * If a node cannot be found, null is returned.
	 * 
	 * This method can consider the first "path" to be a "self" or "this" condition and thus can match
	 * against the name of this JsonPathNode.
	 * 
	 * @param path the path to resolve
	 * @param considerThisTag if TRUE, then the first "path" will consider the values against this object
	 * @return the child node
	 */
	public JsonPathNode resolve(StringTokenizer path, boolean considerThisTag) {
		return resolve(path, considerThisTag, false);
	} // resolve(StringTokenizer, boolean)

	/**
	 * Continue to follow the relative path until it comes to an end.
	 * The "path" is in the format of a StringTokenizer with the delimiter being a slash, "/".
	 * If a node cannot be found, null is returned.
	 * 
	 * This method can consider the first "path" to be a "self" or "this" condition and thus can match
	 * against the name of this JsonPathNode.
	 * 
	 * If "oneBased" is true, the index in brackets is increased by one before use, so that "[0]"
	 * selects the first matching child.
	 * 
	 * @param path the path to resolve
	 * @param considerThisTag if TRUE, then the first "path" will consider the values against this object
	 * @param oneBased true if the array index, [#], should be increased by one before use
	 * @return the child node
	 */
	public JsonPathNode resolve(StringTokenizer path, boolean considerThisTag, boolean oneBased) {
		JsonPathNode node = null;

		// Throws NoSuchElementException if the tokenizer has no tokens left.
		String indexStr = path.nextToken();

		// "." selects this node.
		if (indexStr.equals(".")) {
			node = this;
		}
		// Then the ".." path selects the parent of the CURRENT node...
		else if (indexStr.equals("..")) {
			node = parent;
		}
		else {
			String parName;
			int orderBraceStart = 0;			// The position of the '['
			// Test for order
			if ((orderBraceStart = indexStr.indexOf('[')) > -1) {
				int orderBraceEnd = indexStr.indexOf(']', orderBraceStart);
				// A '[' without a later ']' makes indexOf return -1 and substring throw
				// StringIndexOutOfBoundsException.
				parName = indexStr.substring(orderBraceStart + 1, orderBraceEnd).trim();
				indexStr = indexStr.substring(0, orderBraceStart).trim();
			}
			else {
				parName = "";
			}

			// Check if it has a specified order.
			if (parName.length() > 0 && firstChild != null) {
				// This can be an index number (1-based)....
				if (isAllDigits(parName)) {
					int ind = parseIndex(parName);
					if (oneBased) ind++;
					// The bound is checked against all children, not only those matching the name,
					// so a valid-looking index can still find no match and give null.
					if (ind < 1 || ind > childCount) {
						return null;
					}

					if (!considerThisTag) {
						// Finds the child that is the "ind"-th match of the name.
						int i = 0;
						for (JsonPathNode nodeTag = firstChild; nodeTag != null; nodeTag = nodeTag.next) {
							if (nodeTag.matchesName(indexStr)) {
								i++;
							}

							if (i == ind) {
								node = nodeTag;
								break;
							}
						}
						// "position2" records the index given in the path.
						if (node != null) {
							// Records the index as written in the path, without the oneBased
							// increment.
							node.position2 = parseIndex(parName);
						}
					}
					else {
						// There is only one "self", so only the first index is accepted.
						if (ind != 1) {
							return null;
						}
					}
				}
				// We could have something like "last()-n", where n is the number of records to decrement...
				else if (parName.startsWith("last()")) {
					// Test for a minus after the "last()"
					int preference = 0, minusPos;
					if ((minusPos = parName.indexOf('-')) > -1) {
						// "last()-2" gives an offset of 2; a non-digit offset such as "last()-x"
						// gives null.
						String offsetStr = parName.substring(minusPos + 1).trim();
						if (!isAllDigits(offsetStr)) {
							return null;
						}

						preference = parseIndex(offsetStr);
					}

					// Go to the end of the list and count backwards from there,
					// skipping the given number of matching items...
					node = lastChild;
					// With 5 children and "last()-1", num is 4, which is then recorded on the node
					// found.
					int num = node.parent.childCount - preference;
					while (node != null) {
						// Counts back only over children whose name matches; offset 0 picks the
						// last matching child.
						if (node.matchesName(indexStr)) {
							if (preference == 0) {
								break;
							}
							preference--;
						}

						node = node.previous;
					}

					if (node != null) {
						node.position2 = num;
					}
				}
				else {
					return null;
				}
			} // "if" that you have filter or order
			// No filter nor order.  Then just go to the first child with the same name.
			else if (!considerThisTag) {
				for (JsonPathNode nodeTag = firstChild; nodeTag != null; nodeTag = nodeTag.next) {
					if (nodeTag.matchesName(indexStr)) {
						node = nodeTag;
						break;
					}
				} // "for" each firstSibling
			}
		} // "if" not a "." nor "..".

		// If we're going to only consider ourselves...
		if (considerThisTag) {
			// Runs after the bracket handling, so with considerThisTag this node is chosen
			// whenever its name matches, even when an index was given.
			if (matchesName(indexStr)) {
				node = this;
			}
		}

		// If there are more tokens left, then dive into the child...
		if (path.hasMoreTokens() && node != null) {
			// Further tokens are resolved against the found node's children, with considerThisTag
			// turned off.
			return node.resolve(path, false, oneBased);
		}

		return node;
	} // resolve(StringTokenizer, boolean, boolean)

	/**
	 * Continue to follow the relative path until it comes to an end.
	 * The "path" is given as a <code>PathTokenizer2</code>.
	 * If a node cannot be found, null is returned.
	 * 
	 * This method matches the first "path" only against the children of this object,
	 * except for "@" and "$", which select this object.
	 * 
	 * @param path the path to resolve
	 * @return the child node
	 */
	public JsonPathNode resolve(PathTokenizer2 path) {
		JsonPathNode node = null;

		String indexStr = path.nextToken();

		// "@" and "$" select this node.
		if (indexStr.equals("@") || indexStr.equals("$")) {
			node = this;
		}
		// The ".." path is not supported here.
		else if (indexStr.equals("..")) {
			// Returns null at once, even when more tokens follow.
			return null;
		}
		else {
			String parName;
			int orderBraceStart = 0;			// The position of the '['
			// Test for order
			if ((orderBraceStart = indexStr.indexOf("[")) > -1) {
				int orderBraceEnd = indexStr.indexOf("]", orderBraceStart);
				parName = indexStr.substring(orderBraceStart + 1, orderBraceEnd).trim();
				indexStr = indexStr.substring(0, orderBraceStart).trim();
			}
			else {
				parName = "";
			}

			// Check if it has a specified order.
			if (parName.length() > 0 && firstChild != null) {
				// This can be an index number (0-based)....
				if (isAllDigits(parName)) {
					// Here the index is 0-based: "[0]" is the first matching child.
					int ind = parseIndex(parName);
					if (ind < 0 || ind >= childCount) {
						return null;
					}

					// Finds the child that is the match with the given 0-based index.
					for (JsonPathNode nodeTag = firstChild; nodeTag != null; nodeTag = nodeTag.next) {
						if (nodeTag.matchesName(indexStr)) {
							// Counting down from the index: with "[1]", the first match brings ind
							// to 0 and the second to -1, which selects it.
							ind--;
						}

						if (ind < 0) {
							node = nodeTag;
							break;
						}
					}
					// "position2" records the index given in the path.
					if (node != null) {
						node.position2 = parseIndex(parName);
					}
				}
				// We could have something like "last()-n", where n is the number of records to decrement...
				else if (parName.startsWith("last()")) {
					// Test for a minus after the "last()"
					int preference = 0, minusPos;
					if ((minusPos = parName.indexOf("-")) > -1) {
						String offsetStr = parName.substring(minusPos + 1).trim();
						if (!isAllDigits(offsetStr)) {
							return null;
						}

						preference = parseIndex(offsetStr);
					}

					// Go to the end of the list and count backwards from there,
					// skipping the given number of matching items...
					node = lastChild;
					// The same backwards count as in the StringTokenizer version: 5 children and
					// "last()-1" record 4.
					int num = node.parent.childCount - preference;
					while (node != null) {
						if (node.matchesName(indexStr)) {
							if (preference == 0) {
								break;
							}
							preference--;
						}

						node = node.previous;
					}

					if (node != null) {
						node.position2 = num;
					}
				}
				else {
					return null;
				}
			} // "if" that you have filter or order
			// No filter nor order.  Then just go to the first child with the same name.
			else {
				for (JsonPathNode nodeTag = firstChild; nodeTag != null; nodeTag = nodeTag.next) {
					if (nodeTag.matchesName(indexStr)) {
						node = nodeTag;
						break;
					}
				} // "for" each firstSibling					
			}
		} // "if" not a "@", "$" nor "..".

		// If there are more tokens left, then dive into the child...
		if (path.hasMoreTokens() && node != null) {
			return node.resolve(path);
		}

		return node;
	} // resolve(PathTokenizer2)

	
	/**
	 * Returns whether this tag name matches the given name.  If "name" is empty or "*", then
	 * this method will return true.
	 * @param name the name
	 * @return true if the name matches
	 */
	public boolean matchesName(String name) {
		// An empty name or "*" matches any node, so "*[2]" selects a child by position alone.
		if (name.length() == 0 || name.equals("*")) {
			return true;
		}

		// Names match without regard to case.
		return this.name.equalsIgnoreCase(name);
	} // matchesName(String)


	/**
	 * Returns whether this String is all digits (and no other special characters).
	 * This is useful for checking for an index position, eg: <code>item[0]</code>.
	 *
	 * @param str the String to test
	 * @return true if there are only digits in the String
	 */
	private static boolean isAllDigits(String str) {
		// An empty string counts as all digits; callers first make sure the string is not empty.
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}

		return true;
	} // isAllDigits(String)

	/**
	 * Parses the index String and returns the value.
	 *
	 * @param str the String
	 * @return the index
	 */
	private static int parseIndex(String str) {
		// No overflow check: very long digit strings wrap around the int range.
		int i = 0;
		for (int j = 0; j < str.length(); j++) {
			i *= 10;
			i += (str.charAt(j) - '0');
		}

		return i;
	} // parseIndex(String)

	/**
	 * Sets the node as the last child of this node.
	 *
	 * @param node the child node to add to this node
	 */
	public void addChild(JsonPathNode node) {
		// The node's old parent, if any, is not changed; remove it there first so two lists do not
		// share it.
		node.parent = this;
		insertAfter(lastChild, node);
	}

	/**
	 * Insert the node as the 'next' of the given node.  If 'afterThis' is null
	 * or this node has no children, the node becomes the first child of this node.
	 *
	 * @param afterThis the child after which to insert this node
	 * @param node the node to insert
	 */
	private void insertAfter(JsonPathNode afterThis, JsonPathNode node) {
		// Counted before linking, so every path through this method adds exactly one child.
		childCount++;
		// With a null afterThis the node is placed first, not last: insertAt with an out-of-range
		// position prepends.
		if (firstChild == null || lastChild == null || afterThis == null) {
			prependChild(node);
		}
		else {
			JsonPathNode origNext = afterThis.next;

			afterThis.next = node;
			node.previous = afterThis;
			node.next = origNext;

			// If the "next" node was null, then the added node becomes the last child of its parent...
			if (origNext == null) {
				lastChild = node;
			}
			else {
				origNext.previous = node;
			}
		}
	} // insertAfter(JsonPathNode, JsonPathNode)

	/**
	 * Makes the node the first child of this node.
	 *
	 * @param node the first child node to add to this node
	 */
	private void prependChild(JsonPathNode node) {
		if (firstChild == null) {
			lastChild = node;
			firstChild = node;
			node.next = null;
			node.previous = null;
		}
		else {
			// Remember this first child on this parent will now be the SECOND child...
			node.next = firstChild;
			firstChild.previous = node;
			firstChild = node;
		}
	} // prependChild(JsonPathNode)

	/**
	 * Removes the node defined at the given path.
	 *
	 * @param path the path to resolve and remove
	 */
	public void removeNamed(String path) {
		// The path is resolved from this node's children; the found node is removed only if it is
		// a direct child of this node.
		JsonPathNode node = resolvePath(path);
		if (node != null) {
			removeChild(node);
		}
	} // removeNamed(String)

	/**
	 * Removes the node.
	 *
	 * @param node the node to look for and remove
	 */
	public void removeChild(JsonPathNode node) {
		// Nodes belonging to another parent are ignored, which keeps childCount right.
		if (node.parent != this) {
			return;
		}

		childCount--;

		// The removed node keeps its own parent, previous and next links.
		JsonPathNode prevNode = node.previous, nextNode = node.next;
		if (prevNode == null) {
			firstChild = nextNode;
		}
		else {
			prevNode.next = nextNode; // Set the previous node "next" to be the node after "child".
		}

		if (nextNode == null) {
			lastChild = prevNode;
		}
		else {
			node.next.previous = prevNode; // Set the next node "previous" to be the node before "child".
		}
	} // removeChild(JsonPathNode)

	/**
	 * Removes the child node at the given position. 0 will remove the first child (if there
	 * is a first child).
	 *
	 * @param position the position to remove
	 */
	public void removeAt(int position) {
		JsonPathNode child = childAt(position);
		if (child != null) {
			removeChild(child);
		}
	} // removeAt(int)

	/**
	 * Finds the first child with the given name and returns it.
	 *
	 * @param name the name to look for, or * or an empty name to always return the first child
	 * @return the first child that matches the name
	 */
	public JsonPathNode findChild(String name) {
		for (JsonPathNode child = firstChild; child != null; child = child.next) {
			if (child.matchesName(name)) {
				return child;
			}
		}

		return null;
	} // findChild(String)

	/**
	 * Returns the child at the given index.  If the index is out of range, null will be returned.
	 * if the index is 0, then the firstChild will be returned (if there is a firstChild).
	 *
	 * @param index the index of the child to find
	 * @return the child node or null
	 */
	public JsonPathNode childAt(int index) {
		JsonPathNode child;
		// Walks index steps from the first child; past the end it gives null, and a negative index
		// gives the first child.
		for (child = firstChild; index-- > 0 && child != null; child = child.next);

		return child;
	}

	/**
	 * Inserts the node after the child at the given position.
	 *
	 * @param node the node to insert
	 * @param position the 0-based position of the child node
	 */
	public void insertAt(JsonPathNode node, int position) {
		// Inserts after the child at that position, so position 0 puts the node second; a position
		// past the end puts it first.
		node.parent = this;
		insertAfter(childAt(position), node);
	}

	/**
	 * Same thing as {@link #insertAt(JsonPathNode, int)}, just has a different name.
	 *
	 * @param node the node to insert
	 * @param position the 0-based position of the child node
	 */
	public void insertAtIndex(JsonPathNode node, int position) {
		insertAt(node, position);
	}

	/**
	 * Gets the tag's inner text, which can very well be an empty string.
	 * @return the inner text, never null
	 */
	public String getText() {
		return text.toString();
	}

	/**
	 * Sets the text.
	 * @param text the tag's inner text
	 */
	public void setText(String text) {
		// The buffer is emptied before appending, so the old text is replaced rather than added
		// to.
		this.text.setLength(0);
		this.text.append(text);
	}

	public String getValue() { return getText(); }

	public String getXText() { return getText(); }

	public void setValue(String value) { setText(value); }

	public int getType() { return getMode(); }

	public JsonPathNode getNextSibling() { return getNext(); }

	public JsonPathNode getChild(String name) { return findChild(name); }

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Uses the inherited shallow clone: the copy shares parent, sibling and child links and
		// the same text buffer.
		return super.clone();
	}
} // Class JsonPathNode
