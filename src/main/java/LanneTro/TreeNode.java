package LanneTro;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A node in a tree held as a doubly linked sibling list, with a lazily built child list.
 */
public class TreeNode extends AbstractSettings {
	private TreeNode parent;
	private TreeNode prevSibling;
	private TreeNode nextSibling;
	private TreeNode firstChild;
	private TreeNode lastChild;
	/**
	 * childCache is cleared on every insert and rebuilt by getChildList.
	 */
	Vector attributes, conditions, childCache;
	String text;
	int position, level, depth, order;
	private int childCount;
	private boolean isRoot;

	private NodeInfo info;

	public TreeNode() {
		attributes = new Vector();
		conditions = new Vector();
		info = new NodeInfo();
		isRoot = true;
		text = "";
	}

	TreeNode(TreeNode parent, NodeInfo info, Vector cond, Vector attributes, int position, int depth) {
		this.parent = parent;
		this.info = info;
		isRoot = false;
		conditions = cond;
		this.attributes = attributes;
		this.position = position;
		this.depth = depth;
		text = "";
	}

	/**
	 * Returns the tag of this node.
	 */
	public String getTag() {
		return this.info.tag;
	}

	public String getName() { return getTag(); }

	public String getPrefix() {
		return info.prefix;
	}

	public String getValue() {
		return info.value;
	}

	public String getId() {
		return info.id;
	}

	/**
	 * Returns the path of this node, built from the tags of its ancestors.
	 */
	public String getPath() {
		String rv = "";
		if (parent != null) {
			rv = parent.getPath();
		}
		return rv + "/" + this.getTag();
	}

	public int size() {
		return childCount;
	}

	public TreeNode getParent() {
		return parent;
	}

	public int getChildCount() {
		return childCount;
	}

	public Vector getChildList() {
		if (childCache == null) {
			childCache = new Vector(childCount);
			TreeNode current = firstChild;
			while (current != null) {
				childCache.add(current);
				current = current.nextSibling;
			}
		}
		return childCache;
	}

	/**
	 * Returns the value of the attribute with the given name or value, looking
	 * on the parent nodes if this node does not have it. Returns an empty string
	 * if not found.
	 * 
	 * @param attrName attribute name or value
	 * @return the attribute value
	 */
	public String getAttribute(String attrName) {
		// Look for the attribute on this tag first
		for (int i = 0; i < attributes.size(); i++) {
			PrefixedAttribute current = (PrefixedAttribute) attributes.get(i);
			// Also matches on an attribute's value, not only its name.
			if (current.getName().equals(attrName) || (current.getValue().equals(attrName))) {
				return current.getValue();
			}
		}
		// Look on parent if not found
		return (parent != null) ? parent.getAttribute(attrName) : "";
	}

	/**
	 * Resolves the remaining path tokens starting at this node.
	 * 
	 * @param tokens   path segments
	 * @param findThis whether the first segment must match this node itself
	 * @return the matching node, or null
	 */

	public TreeNode select(StringTokenizer tokens, boolean findThis) {
		TreeNode dest = null;
		String node = tokens.nextToken();

		if (node.equals(".")) {
			// Same level
			dest = this;
		} else if (node.equals("..")) {
			// One level up is parent node
			dest = parent;
		} else {
			String selector = "";
			int start = 0;
			int end = 0;
			String expression = "";

			// Check if it contains an expression
			start = node.indexOf("[");

			if (start > -1) {
				// A '[' without ']' makes end -1 and substring throws.
				end = node.indexOf("]", start);
				expression = node.substring(start + 1, end).trim();
				// Grab the selector before the expression [
				node = node.substring(0, start).trim();
			}

			// Check if it contains a prefix
			end = node.indexOf(":");

			if (end != -1) {
				// Replace the prefix with its attribute value followed by '/'
				selector = this.getAttribute(node.substring(0, end).trim());
				if (selector.length() == 0) {
					// Node is invalid
					return null;
				}

				if (!selector.endsWith("/")) {
					selector += "/";
				}
				node = selector + node.substring(end + 1).trim();
			}

			// With findThis the first segment names this node itself, so it must match before any
			// expression is checked.
			if (findThis && node.length() > 0) {
				if (!this.matches(node))
					return null;
			}

			if (expression.length() > 0 && firstChild != null) {
				// Check expression
				if (isDigits(expression)) {
					// Index position
					int pos = toInt(expression);

					// Positions are 1-based and checked against all children, not only the
					// matching ones.
					if (pos < 1 || pos > childCount) {
						// node is invalid
						return null;
					} else if (!findThis) {
						if (node.length() == 0) {
							// Simply use the offset
							dest = (TreeNode) getChildList().get(pos - 1);
						} else {
							// Find position
							dest = firstChild;
							// Counts only siblings that match the tag; "a[2]" is the second "a"
							// child. If fewer match, dest ends null.
							while (dest != null) {
								if (dest.matches(node)) {
									--pos;
								}

								if (pos == 0) {
									// Found node
									break;
								}

								dest = dest.nextSibling;
							}
						}
					} else if (pos != 1) {
						// Node does not match pos 1 when trying to find 'this'
						return null;
					}
				} else if (expression.startsWith("@")) {
					// Checking attribute
					String attrName = "";
					String attrValue = "";

					end = expression.indexOf("=", 1);
					if (end > 1) {
						// Get the attribute name and value
						attrName = expression.substring(1, end).trim();

						// Check if requesting value in quotes
						start = end + 1;
						end = expression.length() - 1;
						char beginChar = expression.charAt(end);

						// The quote type is taken from the last character, and repeated quotes are
						// stripped from both ends.
						if (beginChar == '"' || beginChar == '\'') {
							while (expression.charAt(start) == beginChar) {
								++start;
							}
						}

						beginChar = expression.charAt(end);

						if (beginChar == '"' || beginChar == '\'') {
							while (expression.charAt(end) == beginChar) {
								--end;
							}
						}

						// Update the attribute value
						attrValue = expression.substring(start, end + 1).trim();
					} else {
						// Just get the attribute name
						attrName = expression.substring(1).trim();
					}

					if (!findThis) {

						dest = firstChild;
						// Skips children until one matches both the tag and the attribute test.
						while (dest != null && (!dest.matches(node) || dest.hasMatchingAttribute(attrName, attrValue) == false)) {
							dest = dest.nextSibling;
						}
					} else if (hasMatchingAttribute(attrName, attrValue) == false) {
						return null;
					}
				} else if (expression.startsWith("last()")) {
					// Get last(-#)

					int pos = 0;
					start = expression.indexOf("-");

					if (start > -1) {
						String spos = expression.substring(start + 1).trim();

						if (!isDigits(spos)) {
							// last()-xxx must be numeric
							return null;
						}

						pos = toInt(spos);
					}

					// last() is pos 0 and last()-1 is pos 1, counted backward over matching
					// children only.
					dest = lastChild;
					while (dest != null) {
						if (dest.matches(node)) {
							if (pos == 0) {
								// Get node
								break;
							} else {
								--pos;
							}
						}

						dest = dest.prevSibling;
					}
				} else {
					// Invalid expression
					return null;
				}
			} else {
				if (!findThis) {
					dest = this.firstChild;
					while (dest != null && !dest.matches(node)) {
						dest = dest.nextSibling;
					}
				}
			}
		}

		// With findThis the result is always this node, whatever the expression matched.
		if (findThis) {
			dest = this;
		}

		if (tokens.hasMoreTokens() && dest != null) {
			// Call this on subnode
			dest = dest.select(tokens, false);
		}
		return dest;
	}

	/**
	 * Returns true if this node matches the provided tag.
	 * 
	 * @param tag tag to match; empty or "*" matches any node
	 * @return boolean true if tag matches.
	 */
	public boolean matches(String tag) {
		boolean rv = false;
		if (tag.length() == 0 || tag.equals("*")) {
			rv = true;
		} else {
			rv = info.matches(tag);
		}
		return rv;
	}

	private static boolean isDigits(String str) {
		boolean rv = true;
		for (int i = 0; i < str.length(); ++i) {
			if (!Character.isDigit(str.charAt(i))) {
				rv = false;
				break;
			}
		}
		return rv;
	}

	private static int toInt(String str) {
		int rv = 0;
		for (int i = 0; i < str.length(); ++i) {
			// No overflow check; isDigits is checked before this call.
			rv = rv * 10 + (str.charAt(i) - '0');
		}
		return rv;
	}

	/**
	 * The namespace URI the prefix is declared for on this node ("xmlns:prefix", or "xmlns" for the
	 * empty prefix) or, if not declared here, on the nearest parent; "" when no node declares it.
	 */
	public String lookupNamespace(String prefix) {
		for (int i = 0; i < attributes.size(); i++) {
			PrefixedAttribute current = (PrefixedAttribute) attributes.get(i);
			if (prefix.length() > 0 ? (current.getPrefix().equals("xmlns") && current.getName().equals(prefix))
					: (current.getPrefix().length() == 0 && current.getName().equals("xmlns"))) {
				return current.getValue();
			}
		}
		return (parent != null) ? parent.lookupNamespace(prefix) : "";
	}

	/**
	 * The namespace URI of this node's prefix.
	 */
	public String getNamespace() {
		return lookupNamespace(getPrefix());
	}

	public boolean hasMatchingAttribute(String name, String value) {
		String prefix = "";
		int pos = name.indexOf(":");

		if (pos >= 0) {
			prefix = name.substring(0, pos);
			name = name.substring(pos + 1);
		}

		for (int i = 0; i < conditions.size(); ++i) {
			PrefixedAttribute current = (PrefixedAttribute) conditions.elementAt(i);
			// An empty prefix matches attributes with any prefix.
			if (((prefix.length() > 0 && current.getPrefix().equals(prefix)) || prefix.length() == 0) && current.getName().equals(name)
					&& current.getValue().equals(value)) {
				return true;
			}
		}

		return false;
	}

	public void appendChild(TreeNode xNode) {
		xNode.parent = this;

		// Insert the node at the end
		this.insertAfter(lastChild, xNode);
	}

	private void insertAfter(TreeNode after, TreeNode newChild) {
		++childCount;
		// With no children or no anchor, the node goes to the front of the list.
		if (this.firstChild == null || this.lastChild == null || after == null) {
			// Insert as the only
			prependChild(newChild);
		} else {
			// Insert after the desired node
			TreeNode temp = after.nextSibling;
			after.nextSibling = newChild;
			newChild.prevSibling = after;
			newChild.nextSibling = temp;

			if (temp == null) {
				lastChild = newChild;
			}
			childCache = null;
		}
	}

	/*
	 * Add a new child node at the beginning of this node's child linked list.
	 */
	private void prependChild(TreeNode child) {
		if (firstChild == null) {
			this.lastChild = child;
			this.firstChild = child;
			child.nextSibling = null;
			child.prevSibling = null;
		} else {
			// Insert at beginning of the list.
			child.nextSibling = firstChild;
			firstChild.prevSibling = child;
			firstChild = child;
		}
		childCache = null;
	}

	/**
	 * Returns the first child node that matches the tag.
	 * 
	 * @param tag tag to find
	 * @return the matching child, or null if not found.
	 */
	public TreeNode findChild(String tag) {
		TreeNode rv = null;
		TreeNode current = this.firstChild;

		while (current != null) {
			if (current.matches(tag)) {
				// Found the node
				rv = current;
				break;
			}
			current = current.nextSibling;
		}
		return rv;
	}

	public TreeNode childAt(int pos) {
		TreeNode rv = firstChild;
		// Index is 0-based; a position past the end gives null.
		while (pos-- > 0 && rv != null) {
			rv = rv.nextSibling;
		}
		return rv;
	}

	public TreeNode getChild(int pos) { return childAt(pos); }

	public String getText() {
		return text.toString();
	}
	
	public void setText(String val) {
		text = val;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
