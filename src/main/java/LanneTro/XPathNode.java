package LanneTro;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A node in a parsed document tree that supports simple XPath selection.
 */
public class XPathNode extends CertificateBase {
	private XPathNode parent;

	private XPathNode previousSibling;

	private XPathNode nextSibling;

	private XPathNode firstChild;

	private XPathNode lastChild;

	Vector namespaces;

	Vector attributes;

	/**
	 * This holds the child list built by getChildren; any change to the sibling links must set it
	 * back to null, or getChildren returns a stale list.
	 */
	Vector childrenCache;

	String text;

	int line;

	int column;

	int position;

	int depth;

	private int childCount;

	private boolean isRoot;

	private PathEntry nameFilter;

	/**
	 * Creates a root node.
	 */
	public XPathNode() {
		namespaces = new Vector();
		attributes = new Vector();
		nameFilter = new PathEntry();
		isRoot = true;
		text = "";
	}

	/**
	 * Creates an XPathNode instance for the current node encountered during
	 * parsing.
	 */
	XPathNode(XPathNode parent, PathEntry nameFilter, Vector attributes,
			Vector namespaces, int line, int column) {
		// The column argument is stored in position, and the column field is left at zero.
		this.parent = parent;
		this.nameFilter = nameFilter;
		isRoot = false;
		this.attributes = attributes;
		this.namespaces = namespaces;
		this.line = line;
		this.position = column;
		text = "";
	}

	/**
	 * Gets the string name of the node.
	 * 
	 * @return A string name.
	 */
	public String getName() {
		return nameFilter.original;
	}

	// The parts of the name: the namespace URI, the local name and the prefix.
	public String getData() { return nameFilter.prefix; }

	public String getTag() { return nameFilter.name; }

	public String getLabel() { return nameFilter.label; }

	public String getQualifiedName() { return getName(); }

	public String getNamespaceUri() { return getData(); }

	public void setNamespaceUri(String uri) { nameFilter.prefix = uri; }

	/**
	 * Gets an XPath string that describes the node path.
	 * 
	 * @return An XPath string.
	 */
	public String getPath() {
		// The path is built recursively from the root, so a child "b" under "a" under a root named
		// "r" gives "/r/a/b".
		String result = "";

		if (parent != null) {
			result = parent.getPath();
		}

		return result + "/" + getName();
	}

	/** The first child node, or null when the node has none. */
	public XPathNode getFirstChild() {
		return firstChild;
	}

	/** The next node under the same parent, or null for the last one. */
	public XPathNode getNextSibling() {
		return nextSibling;
	}

	/**
	 * Gets the parent node.
	 * 
	 * @return Another XPath node.
	 */
	public XPathNode getParent() {
		return parent;
	}

	/**
	 * Gets the number of child nodes.
	 * 
	 * @return Number of children.
	 */
	public int getChildCount() {
		return childCount;
	}

	/**
	 * Gets the child nodes.
	 * 
	 * @return A list of child nodes.
	 */
	public Vector getChildren() {
		// The vector is built once and then returned as the same instance until a child is
		// inserted, so callers that change it also change the cache.
		if (childrenCache == null) {
			childrenCache = new Vector(childCount);
			XPathNode currentChild = firstChild;

			while (currentChild != null) {
				childrenCache.add(currentChild);
				currentChild = currentChild.nextSibling;
			}
		}

		return childrenCache;
	}

	/**
	 * Resolves a namespace prefix in the scope of the node.
	 * 
	 * @param prefix
	 *            A namespace prefix.
	 * @return A namespace URI string.
	 */
	public String resolveNamespace(String prefix) {
		XmlNamespace namespace;

		// A prefix matches either a declared prefix or the URI itself, so a name that is already
		// qualified by its URI resolves to that URI.
		for (int i = 0; i < namespaces.size(); i++) {
			namespace = (XmlNamespace) namespaces.get(i);

			if (namespace.getPrefix().equals(prefix)
					|| namespace.getUri().equals(prefix)) {
				return namespace.getUri();
			}
		}

		// An unresolved prefix falls back through each ancestor in turn and ends at the empty
		// string, which select treats as no match.
		return (parent != null) ? parent.resolveNamespace(prefix) : "";
	}

	/**
	 * Selects a node by following a tokenized path.
	 * 
	 * @param path
	 *            A tokenized list of path steps.
	 * @param reSearch
	 *            true to match the first step against this node itself;
	 *            otherwise, false.
	 * @return An XPath node.
	 */
	public XPathNode select(StringTokenizer path, boolean reSearch) {
		// Each call consumes exactly one token, then recurses on the result with reSearch false
		// for the next token, so only the first step can be tested against this node itself.
		XPathNode result = null, currentChild;
		String currentName;
		int p;

		currentName = path.nextToken();

		if (currentName.equals(".")) {
			result = this;
		} else if (currentName.equals("..")) {
			result = parent;
		} else {
			int tokenIndex = 0;

			String condition = "";
			int openIndex, closeIndex;

			// Selected a conditional node?
			openIndex = currentName.indexOf("[");

			if (openIndex > -1) {
				// A step with "[" but no "]" makes indexOf return -1, and substring then throws
				// StringIndexOutOfBoundsException.
				closeIndex = currentName.indexOf("]", openIndex);
				condition = currentName
						.substring(openIndex + 1, closeIndex).trim();
				currentName = currentName.substring(0, openIndex).trim();
			}

			// Check for namespace:name and replace with uri:name.
			p = currentName.indexOf(":");

			if (p != -1) {
				String prefix = currentName.substring(0, p).trim();
				String uri = resolveNamespace(prefix);

				if (uri.length() == 0) {
					return null;
				}

				// A trailing slash is added so that "p:name" becomes "uri/name", which is the form
				// matchesName compares against.
				if (!(uri.endsWith("/"))) {
					uri += "/";
				}

				currentName = uri + currentName.substring(p + 1).trim();
			}

			// This node itself must match the first step.
			if (reSearch && currentName.length() > 0
					&& !matchesName(currentName)) {
				return null;
			}

			// A condition on a node with no children falls through to the end, so with reSearch
			// false the result stays null.
			if (condition.length() > 0 && (firstChild != null)) {
				if (isDigits(condition)) {
					// Positional forward search.
					tokenIndex = parseIndex(condition);

					// The bound is checked against the total number of children, not against the
					// number that carry the requested name, so "x[3]" can still walk off the list
					// and return null.
					if (tokenIndex < 1 || tokenIndex > childCount) {
						return null;
					}

					// When reSearch is true, this node counts as the only candidate, so only index
					// 1 passes.
					if (!reSearch) {
						if ((currentName.length() != 0)) {
							currentChild = firstChild;

							while (currentChild != null) {
								if (currentChild.matchesName(currentName)) {
									--tokenIndex;
								}

								if (tokenIndex == 0) {
									break;
								}

								currentChild = currentChild.nextSibling;
							}

							result = currentChild;
						} else {
							result = (XPathNode) getChildren().get(tokenIndex
									- 1);
						}
					} else if (tokenIndex != 1) {
						return null;
					}
				} else if (condition.startsWith("@")) {
					String attribute = "";
					String value = "";
					int attributeIndex = 1;

					// Extract attribute name/value for forward search.
					if ((p = condition.indexOf("=", attributeIndex)) > 1) {
						attribute = condition.substring(attributeIndex, p)
								.trim();

						int st = p + 1;
						int extra = condition.length() - 1;
						char quote = condition.charAt(extra);

						if (quote == '"' || quote == '\'') {
							// The check runs on the last character, but the leading quotes at st
							// are skipped, so "@a='x'" strips quotes from both ends.
							while (st < extra && condition.charAt(st) == quote) {
								st++;
							}
						}

						quote = condition.charAt(extra);

						if (quote == '"' || quote == '\'') {
							while (extra >= st && condition.charAt(extra) == quote) {
								extra--;
							}
						}

						value = condition.substring(st, extra + 1).trim();
					} else {
						attribute = condition.substring(attributeIndex).trim();
						value = null;
					}

					if (!reSearch) {
						currentChild = firstChild;

						while (currentChild != null) {
							if (currentChild.matchesName(currentName)
									&& currentChild.hasAttribute(attribute,
											value)) {
								result = currentChild;
								break;
							}

							currentChild = currentChild.nextSibling;
						}
					} else if (!hasAttribute(attribute, value)) {
						return null;
					}
				} else if (condition.startsWith("last()")) {
					int diff = 0;

					// "last()-2" selects the third-from-last child with a matching name; any
					// non-digit offset makes the step fail.
					if ((p = condition.indexOf("-")) > -1) {
						String num = condition.substring(p + 1).trim();

						if (!isDigits(num)) {
							return null;
						}

						diff = parseIndex(num);
					}

					// Positional reverse search.
					currentChild = lastChild;

					while (currentChild != null) {
						if (currentChild.matchesName(currentName)) {
							if (diff == 0) {
								break;
							}

							--diff;
						}

						currentChild = currentChild.previousSibling;
					}

					result = currentChild;
				} else {
					return null; // Unsupported condition expression.
				}
			} else if (!reSearch) {
				// Forward search for name.
				currentChild = firstChild;

				while (currentChild != null) {
					if (currentChild.matchesName(currentName)) {
						break;
					}

					currentChild = currentChild.nextSibling;
				}

				result = currentChild;
			}
		}

		// With reSearch true, this node always becomes the result, even when a condition branch
		// above picked a child.
		if (reSearch) {
			result = this;
		}

		if (path.hasMoreTokens() && (result != null)) {
			result = result.select(path, false);
		}

		return result;
	}

	/**
	 * Determines whether the node name matches a name string.
	 * 
	 * @param name
	 *            A string.
	 * @return true if the name matches; otherwise, false.
	 */
	public boolean matchesName(String name) {
		if (name.length() == 0 || name.equals("*")) {
			return true;
		}

		return nameFilter.matchesName(name);
	}

	private static boolean isDigits(String str) {
		char c;

		for (int i = 0; i < str.length(); i++) {
			c = str.charAt(i);

			if (!Character.isDigit(c)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Digits are accumulated without an overflow check, so a very long index wraps around; callers
	 * first check the string with isDigits, which accepts the empty string and gives 0.
	 */
	private static int parseIndex(String str) {
		int result = 0;

		for (int i = 0; i < str.length(); i++) {
			result = (10 * result) + (str.charAt(i) - '0');
		}

		return result;
	}

	/**
	 * Determines whether the node has an attribute matching the supplied name
	 * and value.
	 * 
	 * @param name
	 *            The attribute name.
	 * @param value
	 *            The attribute value.
	 * @return true if the attribute exists; otherwise, false.
	 */
	public boolean hasAttribute(String name, String value) {
		Attribute matchAttr;
		String prefix = "";
		int p;

		p = name.indexOf(":");

		if (p >= 0) {
			prefix = name.substring(0, p);
			name = name.substring(p + 1);
		}

		for (int i = 0; i < attributes.size(); i++) {
			Object item = attributes.elementAt(i);
			// Trees built by PropertyList hold XmlAttribute items.
			matchAttr = item instanceof XmlAttribute ? new Attribute(((XmlAttribute) item).getName(), "", ((XmlAttribute) item).getPrefix(), ((XmlAttribute) item).getValue()) : (Attribute) item;

			// An empty prefix matches the name under any prefix, and the value must match exactly,
			// case included; a null value matches any value.
			if (((prefix.length() <= 0) || matchAttr.getPrefix()
					.equals(prefix)) && (matchAttr.getName().equals(name))) {
				if (value == null || matchAttr.getValue().equals(value)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Adds a node as the last node in child node list.
	 * 
	 * @param newChild
	 *            An XPathNode instance.
	 */
	public void addChild(XPathNode newChild) {
		newChild.parent = this;
		insertAfter(lastChild, newChild);
	}

	/** Unlinks a child node of this node. */
	public void removeChild(XPathNode child) {
		if (child.parent != this) {
			return;
		}

		if (child.previousSibling != null) {
			child.previousSibling.nextSibling = child.nextSibling;
		} else {
			firstChild = child.nextSibling;
		}

		if (child.nextSibling != null) {
			child.nextSibling.previousSibling = child.previousSibling;
		} else {
			lastChild = child.previousSibling;
		}

		child.parent = null;
		child.previousSibling = null;
		child.nextSibling = null;
		childCount--;
		childrenCache = null;
	}

	/**
	 * The count is raised before linking, so every path through this method adds exactly one
	 * child.
	 */
	private void insertAfter(XPathNode refChild, XPathNode newChild) {
		childCount++;

		// A null reference, which is what addChild passes while the list is empty, goes through
		// appendChild.
		if (firstChild == null || lastChild == null || refChild == null) {
			appendChild(newChild);
			return;
		}

		XPathNode temp = refChild.nextSibling;
		refChild.nextSibling = newChild;
		newChild.previousSibling = refChild;
		newChild.nextSibling = temp;

		if (temp == null) {
			lastChild = newChild;
		}

		childrenCache = null;
	}

	private void appendChild(XPathNode newChild) {
		if (firstChild == null) {
			lastChild = newChild;
			firstChild = newChild;
			newChild.nextSibling = null;
			newChild.previousSibling = null;
		} else {
			// appendChild puts the node at the head of the list, so it takes effect as an append
			// only when the list was empty.
			newChild.nextSibling = firstChild;
			firstChild.previousSibling = newChild;
			firstChild = newChild;
		}

		childrenCache = null;
	}

	/**
	 * Gets the first child node with a matching name.
	 * 
	 * @param name
	 *            The name of a child node.
	 * @return An XPathNode instance, or null if not found.
	 */
	public XPathNode findChild(String name) {
		XPathNode result = null;
		XPathNode currentChild = firstChild;

		while (currentChild != null) {
			if (currentChild.matchesName(name)) {
				result = currentChild;
				break;
			}

			currentChild = currentChild.nextSibling;
		}

		return result;
	}

	/**
	 * Gets the nth child in the child node list.
	 * 
	 * @param n
	 *            The index of a child node.
	 * @return An XPathNode instance, or null if n is invalid.
	 */
	public XPathNode childAt(int n) {
		XPathNode currentChild = firstChild;

		// A negative n returns the first child; an n past the end returns null.
		while (n-- > 0) {
			if (currentChild == null)
				break;

			currentChild = currentChild.nextSibling;
		}

		return currentChild;
	}

	/**
	 * Inner text value of the node.
	 * 
	 * @return String representing the element's text.
	 */
	public String getText() {
		return text.toString();
	}

	/**
	 * Sets the node's inner text.
	 * 
	 * @param text
	 *            A text string.
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Creates a copy of the XPathNode.
	 * 
	 * @return An XPathNode instance.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
