package GardeZa;

import java.util.StringTokenizer;
import java.util.Vector;

public class XmlElement extends LineConstants
{
	Vector namespaces;
	Vector attributes;
	Vector childrenCache;
	String text;
	int line, depth, column;
	int flags;

	private int childCount;
	private boolean ownsData;
	private QualifiedName info;

	private XmlElement parent;
	private XmlElement previousSibling, nextSibling;
	private XmlElement firstChild;
	private XmlElement lastChild;

	public XmlElement()
	{
		namespaces = new Vector();
		attributes = new Vector();
		info = new QualifiedName();
		ownsData = true;
		text = "";
	}
	public XmlElement(XmlElement parent, String localName, String name, String ns, String path, Vector attributes, Vector namespaces, int line, int column)
	{
		this.parent = parent;

		info = new QualifiedName(ns, path, localName, name);
		ownsData = true;
		this.attributes = attributes;
		this.namespaces = namespaces;

		this.line = line;
		this.column = column;
		this.text = "";
	}
	XmlElement(XmlElement parent, QualifiedName info, Vector attributes, Vector namespaces, int line, int column)
	{
		this.parent = parent;
		this.info = info;
		ownsData = false;

		this.attributes = attributes;
		this.namespaces = namespaces;

		this.line = line;
		this.column = column;
		this.text = "";
	}

	public String getNamespaceUri()
	{
		return info.namespaceUri;
	}

	public String getPrefix()
	{
		return info.namespaceUri;
	}
	public void setPrefix(String p)
	{
		copyOnWrite().namespaceUri = p;
	}

	public String getLocalName()
	{
		return info.localName;
	}

	public String getName()
	{
		return info.qualifiedName;
	}
	public void setLocalName(String localName)
	{
		copyOnWrite().setLocalName(localName);
	}

	public String getPath()
	{
		String path = "";
		if (parent != null)
			path = parent.getPath();

		path +=   "/"  + getName();
		return path;
	}

	public int getChildCount()
	{
		return childCount;
	}
	public XmlElement getFirstChild()
	{
		return firstChild;
	}
	public XmlElement getNextSibling()
	{
		return nextSibling;
	}

	public XmlElement getParent()
	{
		return parent;
	}

	// Copies shared name data before it is modified

	QualifiedName copyOnWrite()
	{
		if (info == null || !ownsData)
		{
			info = new QualifiedName(info);
			ownsData = true;
		}
		return info;
	}

	public void reset(String namespaceUri, String prefix, String localName)
	{
		this.info = new QualifiedName(namespaceUri, prefix, localName);
		ownsData = true;
	}

	public int getNodeCount()
	{
		return childCount;
	}

	public Vector getChildren()
	{
		if (childrenCache == null)
		{
			childrenCache = new Vector(childCount);
			XmlElement current = firstChild;
			while (current != null)
			{
				childrenCache.add(current);
				current = current.nextSibling;
			}
		}
		return childrenCache;
	}

	public String resolvePrefix(String query)
	{
		for (int i = 0; i < namespaces.size(); i++)
		{
			NamespaceDecl an = (NamespaceDecl) namespaces.get(i);

			if (an.getPrefix().equals(query))
			{
				String ns = an.getNamespaceUri();

				return ns;
			}
			else if (an.getNamespaceUri().equals(query))
			{
				String ns = an.getNamespaceUri();

				return ns;
			}
		}

		if (parent != null)
			return parent.resolvePrefix(query);
		else
			return "";
	}
	
	public XmlElement select(String q)
	{
		StringTokenizer tok = new StringTokenizer(q, "/"); 
		return selectTokens(tok);
	}
	

	// Finds the first element matching the given XPath expression.
	// The query language is NOT complete by any means (= not standards compliant)
	// It will be a restricted XPath using the following syntax
	// 
	//      /     child
	//      .     current element
	//      ..    parent element
	//      [@attr = value]
	//      [n]   = [position() = n]
	//      [last()], [last() - n]
	//
	// Examples:
	//      xs:complex_type[@name = 'Document']/xs:element[@name = 'Shipping_Address']/..
	//      xs:sequence/xs:element[1]

	public XmlElement selectTokens(StringTokenizer tok)
	{
		return selectTokens(tok, false);
	}
	
	public XmlElement selectTokens(StringTokenizer tok, boolean isFirst)
	{
		XmlElement ret = null;
		String path = tok.nextToken();
		
		if (path.equals("."))
			ret = this;
		else if (path.equals(".."))
			ret = parent;
		else
		{
			int posStart = 0;
			String attrValue = "";
			int posEnd = 0;
			
			// handle predicates
			if ((posStart = path.indexOf("[")) > -1)
			{
				attrValue = path.substring(posStart + 1, path.indexOf("]", posStart)).trim();
				path = path.substring(0, posStart).trim();
			}

			// resolve prefixes
			if ((posEnd = path.indexOf(":")) != -1)
			{
				String prefix = path.substring(0, posEnd).trim();
				String ns = resolvePrefix(prefix);
				if (ns.length() == 0)
				{
					// namespace not found
					return null;
				}
				if (!ns.endsWith("/"))
				{
					ns = ns + "/";
				}
				path = ns + path.substring(posEnd + 1).trim();
			}

			if (isFirst && path.length() > 0 && !matchesName(path))
			{
				// current root does not match the requested name
				return null;
			}

			if (attrValue.length() > 0)
			{
				XmlElement check;

				if (firstChild != null)
				{
					// Handle special path elements

					// a) positional number
					if (isDigits(attrValue))
					{
						int cnt = 0;

						posEnd = parseDigits(attrValue);
						if (posEnd < 1 || posEnd > childCount)
						{
							// requested position not available
							return null;
						}

						if (isFirst)
						{
							// the root element has no siblings so we can only return the root
							// element itself.
							if (posEnd != 1)
							{
								// requested child element not available
								return null;
							}
							ret = this;
						}
						else if (path.length() == 0)
						{
							// path not given
							ret = (XmlElement) getChildren().get(posEnd - 1);
						}
						else
						{
							// path given
							// check the requested element
							for (check = firstChild; check != null; check = check.nextSibling)
							{
								if (check.matchesName(path))
								{
									cnt++;
								}

								if (cnt == posEnd)
								{
									break;
								}
							}

							ret = check;
						}
					}
					// b) attribute statement
					else if (attrValue.startsWith("@"))
					{
						String attrNS = "", attrName = "", attrValue1 = "";

						if ((posEnd = attrValue.indexOf("=", 1)) > 1)
						{
							// attribute with value
							attrName = attrValue.substring(1, posEnd).trim();

							// remove quotes
							posEnd++;
							while (posEnd < attrValue.length() && Character.isWhitespace(attrValue.charAt(posEnd)))
							{
								posEnd++;
							}
							int posEnd2 = attrValue.length() - 1;
							char c = attrValue.charAt(posEnd2);
							if (c == '\"' || c == '\'')
							{
								int iter = posEnd;
								while (attrValue.charAt(iter) == c)
								{
									iter++;
								}
								posEnd = iter;
							}

							c = attrValue.charAt(posEnd2);
							if (c == '\"' || c == '\'')
							{
								int iter = posEnd2;
								while (attrValue.charAt(iter) == c)
								{
									iter--;
								}
								posEnd2 = iter;
							}

							attrValue1 = attrValue.substring(posEnd, posEnd2 + 1).trim();
						}
						else
						{
							// attribute name only
							attrName = attrValue.substring(1).trim();
							attrValue1 = null;
						}

						if (isFirst)
						{
							if (!hasAttribute(attrName, attrValue1))
							{
								// current root does not match the requested attribute
								return null;
							}

							// root element matches attribute query
							ret = this;
						}
						else
						{
							// search requested element
							for (check = firstChild; check != null; check = check.nextSibling)
							{
								if (check.matchesName(path))
								{
									if (check.hasAttribute(attrName, attrValue1))
									{
										break;
									}
								}
							}

							ret = check;
						}
					}
					// c) [last()]
					else if (attrValue.startsWith("last()"))
					{
						int cnt = 0;

						if ((posEnd = attrValue.indexOf("-")) > -1)
						{
							// (last() - n)
							String attrValue1 = attrValue.substring(posEnd + 1).trim();
							if (!isDigits(attrValue1))
							{
								// invalid predicate
								return null;
							}

							cnt = parseDigits(attrValue1);
						}

						// we must iterate over all elements matching the path here
						// (positional counting)
						for (check = lastChild; check != null; check = check.previousSibling)
						{
							if (check.matchesName(path))
							{
								if (cnt == 0)
								{
									break;
								}

								cnt--;
							}
						}

						ret = check;
					}
					else
					{
						// Not implemented
						return null;
					}
				}
			}
			else
			{
				// No additional search criteria
				if (isFirst)
				{
					ret = this;
				}
				else
				{
					XmlElement check;
					for (check = firstChild; check != null; check = check.nextSibling)
					{
						if (check.matchesName(path))
						{
							break;
						}
					}
					ret = check;
				}
			}
		}

		if (isFirst)
		{
			ret = this;
		}

		// recursive call for all remaining subitems
		if (tok.hasMoreTokens() && ret != null)
			ret = ret.selectTokens(tok);
		
		return ret;
	}

	// Element matching

	public boolean matchesName(String q)
	{
		if (q.length() == 0)
		{
			return true;
		}

		if (q.equals("*"))
		{
			// wildcard
			return true;
		}

		return info.matches(q);
	}
	
	private static boolean isDigits (String s)
	{
		for (int i = 0; i < s.length(); i++)
		{
			if (!Character.isDigit(s.charAt(i)))
				return false;
		}
		return true;
		
	}
	
	private static int parseDigits (String s)
	{
		int result = 0;
		
		for (int i = 0; i < s.length(); i++)
		{
			result = result * 10 + (s.charAt(i) - '0');
		}
		return result;
	}

	// Attribute matching
	//
	// checks whether the current element has the given attribute with the given value; a null
	// value matches any value

	public boolean hasAttribute(String q, String attrValue)
	{
		String prefix = "";
		
		int pos = q.indexOf(":");
		if (pos >= 0)
		{
			prefix = q.substring(0, pos);
			q = q.substring(pos + 1);
		}

		for (int i = 0; i < attributes.size(); i++)
		{
			XmlAttribute2 attr = (XmlAttribute2) attributes.elementAt(i);
			if (prefix.length() > 0)
			{
				if (!attr.getPrefix().equals(prefix))
					continue;
			}
			if (attr.getLocalName().equals(q) && (attrValue == null || attr.getValue().equals(attrValue)))
			{
				return true;
			}
		}

		return false;
	}
	
	// Adds a child to the current element

	public void appendChild(XmlElement entry)
	{
		entry.parent = this;
		insertAfter(lastChild, entry);
	}

	private void insertAfter(XmlElement after, XmlElement entry)
	{
		childCount += 1;

		if (firstChild == null || lastChild == null || after == null)
			addLast(entry);
		else
		{
			XmlElement next = after.nextSibling;

			after.nextSibling = entry;

			entry.previousSibling = after;
			entry.nextSibling = next;

			if (next == null)
				lastChild = entry;
			else
				next.previousSibling = entry;

			childrenCache = null;
		}
	}

	private void addLast(XmlElement entry)
	{
		if (firstChild == null)
		{ // set first item
       		lastChild = firstChild = entry;
			entry.nextSibling = null;
			entry.previousSibling = null;
		}
		else
		{ // append at end
			entry.previousSibling = lastChild;
			entry.nextSibling = null;
			lastChild.nextSibling = entry;
			lastChild = entry;
		}

		childrenCache = null;
	}


	// Removes the xml node addressed by path from root

	public void removeChild(String path)
	{
		XmlElement entry = select(path);
		if (entry != null && entry.parent != null)
			entry.parent.unlink(entry);
	}

	// Unlinks the child node from this element's child list

	public void unlink(XmlElement entry)
	{
		if (entry.parent != this)
			return;

		childCount -= 1;

		XmlElement previous = entry.previousSibling;
		XmlElement next = entry.nextSibling;

		// fix links
		if (previous == null)
			firstChild = next;
		else
			previous.nextSibling = next;

		if (next == null)
			lastChild = previous;
		else
			next.previousSibling = previous;

		childrenCache = null;
	}

	// Removes the child at the given index

	public void removeChildAt(int index)
	{
		XmlElement entry = getChildAt(index);

		if (entry != null)
			unlink(entry);

		childrenCache = null;
	}

	// finds the first child matching the given name without traversing the tree

	public XmlElement findChild(String path)
	{
		for (XmlElement current = firstChild; current != null; current = current.nextSibling)
		{
			if (current.matchesName(path))
				return current;
		}

		return null;
	}

	// Gets the child of root at the position index without traversing the tree

	public XmlElement getChildAt(int index)
	{
		XmlElement current = firstChild;
		while (index-- > 0 && current != null)
			current = current.nextSibling;

		return current;
	}

	public void insertChildAt(XmlElement entry, int index)
	{
		entry.parent = this;
		insertAfter(getChildAt(index), entry);
	}

	public void insertChildAt2(XmlElement entry, int index)
	{
		insertChildAt(entry, index);
	}
	

	// Gets the text value of the element
	 public String getText()
	 {
	  return text.toString(); 
	 }
	 
	 public void setText (String s)
	 {
		text = s;
	 }
	 
	 @Override
	 public Object clone() throws CloneNotSupportedException
	 {
		return super.clone();
	 }

}
