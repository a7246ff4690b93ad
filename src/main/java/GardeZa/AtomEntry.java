package GardeZa;

import java.util.Vector;

/**
 * An Atom entry backed by an XmlElement tree. Paths like "author/name" address element text, and
 * "link@href" addresses an attribute of the last element. The serialized XML is cached and
 * regenerated only while dirty is set.
 */
public class AtomEntry extends LineConstants
{
	private int contentType = 0;
	private int rightsType = 0;
	private int summaryType = 0;
	private int titleType = 0;

	public int index = -1;
	protected XmlElement root = null;
	private XmlElement parentElement = null;
	public boolean dirty = true;
	private String cachedXml = "";
	private Vector namespaces = new Vector();

	/**
	 * Creates an <code>AtomEntry</code> object with a title.
	 *
	 * @param title
	 *            the title of the <code>AtomEntry</code> object.
	 */
	public AtomEntry(String title)
	{
		this(title, "", "");
	}

	/**
	 * Creates an <code>AtomEntry</code> object with a title and content.
	 *
	 * @param title
	 *            the title of the <code>AtomEntry</code> object.
	 *
	 * @param content
	 *            the content of the <code>AtomEntry</code> object.
	 */
	public AtomEntry(String title, String content)
	{
		this(title, content, "");
	}

	/**
	 * Creates an <code>AtomEntry</code> object with a title, content, and URL.
	 *
	 * @param title
	 *            the title of the <code>AtomEntry</code> object.
	 *
	 * @param content
	 *            the content of the <code>AtomEntry</code> object.
	 *
	 * @param url
	 *            the URL of the <code>AtomEntry</code> object.
	 */
	public AtomEntry(String title, String content, String url) {
		// Uses setters so empty arguments add no element; title, content and URL are only created
		// when non-empty.
		this(null, null, -1, "");
		setTitle(title);
		setContent(content);
		setLinkHref(url);
	}

	/**
	 * Creates an <code>AtomEntry</code> object.
	 */
	public AtomEntry()
	{
		this(null, null, -1, "");
	}

	/**
	 * An index above -1 means setXml will insert the parsed root into newParent at that position.
	 * Non-empty xml is taken as the cached serialization and clears dirty; xml must not be null.
	 */
	public AtomEntry(XmlElement newRoot, XmlElement newParent, int index,
			String xml) {
		if (newRoot == null)
		{
			// Creates a detached "entry" element when no root is given, so getValue and setValue
			// never meet a null root.
			newRoot = new XmlElement(newParent, "", "entry", "", "entry",
					new Vector(), new Vector(), -1, -1);
		}

		root = newRoot;
		parentElement = newParent;
		this.index = index;
		if (xml.length() > 0)
		{
			dirty = false;
		}
		cachedXml = xml;
	}

	public XmlElement getRoot()
	{
		return root;
	}

	public void setNamespaces(Vector newNamespaces)
	{
		namespaces = newNamespaces;
	}

	/**
	 * Searches for and returns the attribute with a given name in a list of
	 * attributes.
	 *
	 * @param attributes
	 *            the attributes to search
	 *
	 * @param name
	 *            the name of the attribute to search for
	 *
	 * @return the matching attribute, or <code>null</code> if none matches.
	 */
	protected XmlAttribute2 findAttribute(Vector attributes, String name) {
		for (int ctr = 0; ctr < attributes.size(); ctr++)
		{
			if (((XmlAttribute2)attributes.elementAt(ctr)).getLocalName()
					.equals(name))
			{
				return (XmlAttribute2) attributes.elementAt(ctr);
			}
		}
		return null;
	}

	/**
	 * xPath must contain '@'. Without it, indexOf returns -1 and substring(0, -1) throws. Returns
	 * -1 when the element or the attribute is missing, so callers fall back to the stored type
	 * field.
	 */
	public int getTypeOf(String xPath)
	{
		XmlElement selectedNode = root;
		String elementName = "";
		String attributeName = xPath
				.substring(xPath.indexOf("@") + 1);

		XmlElement selectedElement = selectedNode.findChild(xPath.substring(0
				, xPath.indexOf("@")));
		if (selectedElement != null
				&& findAttribute(selectedElement.attributes, attributeName) != null)
		{
			return typeCode((findAttribute(selectedElement.attributes, attributeName))
					.getValue());
		}
		else {
			return -1;
		}
	}

	/**
	 * Returns the value stored at a given xPath.
	 *
	 * @param xPath
	 *            the xPath of the AtomEntry whose value to get.
	 *
	 * @return the value stored at a given xPath.
	 */
	public String getValue( String xPath )
	{
		String[] elements = StringUtil4.split(xPath, "/");
		XmlElement selectedNode = root;
		String attributeName = "";

		/**
		 * Locate where the value resides in the XML.
		 */
		for (int ctr = 0; ctr < elements.length; ctr++)
		{
			String elementName = elements[ctr];
			// Only a '@' after the first character splits off an attribute. If several path
			// segments carry '@', the last one decides the attribute name.
			if (elementName.indexOf("@") > 0)
			{
				attributeName = elementName
						.substring(elementName.indexOf("@") + 1);
				elementName = elementName.substring(0, elementName
						.indexOf("@"));
			}

			selectedNode = selectedNode.findChild(elementName);

			if (selectedNode == null)
			{
				// A missing element yields "" rather than null, so callers cannot tell an absent
				// value from an empty one.
				return "";
			}
		}

		if (attributeName.length() > 0)
		{
			if (findAttribute(selectedNode.attributes, attributeName) == null)
			{
				return "";
			}
			else {
				return (findAttribute(selectedNode.attributes, attributeName)).getValue();
			}
		} else {
			return selectedNode.getText();
		}
	}


	/**
	 * Returns the email address of the author.
	 *
	 * @return the email address of the author.
	 */
	public String getAuthorEmail( )
	{
		return getValue("author/email");
	}


	/**
	 * Returns the name of the author.
	 *
	 * @return the name of the author.
	 */
	public String getAuthorName( )
	{
		return getValue("author/name");
	}


	/**
	 * Returns the URI of the author.
	 *
	 * @return the URI of the author.
	 */
	public String getAuthorUri( )
	{
		return getValue("author/uri");
	}


	/**
	 * Returns the category label.
	 *
	 * @return the category label.
	 */
	public String getCategoryLabel( )
	{
		return getValue("category@label");
	}


	/**
	 * Returns the categorization scheme.
	 *
	 * @return the categorization scheme.
	 */
	public String getCategoryScheme( )
	{
		return getValue("category@scheme");
	}


	/**
	 * Returns the category identifiier.
	 *
	 * @return the category identifiier.
	 */
	public String getCategoryTerm( )
	{
		return getValue("category@term");
	}


	/**
	 * Returns the content of the entry.
	 *
	 * @return the content of the entry.
	 */
	public String getContent( )
	{
		return getValue("content");
	}


	/**
	 * Returns the type of content.
	 *
	 * @return the type of content.
	 */
	public int getContentType( )
	{
		// The type attribute in the XML takes precedence; the field only holds the last value set
		// through setContentType.
		int contentType = getTypeOf("content@type");
		if (contentType == -1)
		{
			contentType = this.contentType;
		}

		return contentType;
	}


	/**
	 * Returns the email address of the contributor.
	 *
	 * @return the email address of the contributor.
	 */
	public String getContributorEmail( )
	{
		return getValue("contributor/email");
	}


	/**
	 * Returns the name of the contributor.
	 *
	 * @return the name of the contributor.
	 */
	public String getContributorName( )
	{
		return getValue("contributor/name");
	}


	/**
	 * Returns the URI of the contributor.
	 *
	 * @return the URI of the contributor.
	 */
	public String getContributorUri( )
	{
		return getValue("contributor/uri");
	}


	/**
	 * Returns the copyright.
	 *
	 * @return the copyright.
	 */
	public String getCopyright( )
	{
		return getValue("copyright");
	}


	/**
	 * Returns the time at which the entry was created.
	 *
	 * @return the time at which the entry was created.
	 */
	public String getCreated(  )
	{
		return getValue("created");
	}


	/**
	 * Returns the identifier of the entry.
	 *
	 * @return the identifier of the entry.
	 */
	public String getId( )
	{
		return getValue("id");
	}


	/**
	 * Returns the time at which the entry was issued.
	 *
	 * @return the time at which the entry was issued.
	 */
	public String getIssued( )
	{
		return getValue("issued");
	}


	/**
	 * Returns the URI of the entry.
	 *
	 * @return the URI of the entry.
	 */
	public String getLinkHref( )
	{
		return getValue("link@href");
	}


	/**
	 * Returns the language of the resource pointed to by the entry.
	 *
	 * @return the language of the resource pointed to by the entry.
	 */
	public String getLinkHreflang (  )
	{
		return getValue("link@hreflang");
	}


	/**
	 * Returns the length of the resource pointed to by the entry.
	 *
	 * @return the length of the resource pointed to by the entry.
	 */
	public String getLinkLength( )
	{
		return getValue("link@length");
	}


	/**
	 * Returns the link relation of the entry.
	 *
	 * @return the link relation of the entry.
	 */
	public String getLinkRel( )
	{
		return getValue("link@rel");
	}


	/**
	 * Returns the link title of the entry.
	 *
	 * @return the link title of the entry.
	 */
	public String getLinkTitle( )
	{
		return getValue("link@title");
	}


	/**
	 * Returns the type of the resource pointed to by the entry.
	 *
	 * @return the type of the resource pointed to by the entry.
	 */
	public String getLinkType( )
	{
		return getValue("link@type");
	}


	/**
	 * Returns the time at which the entry was modified.
	 *
	 * @return the time at which the entry was modified.
	 */
	public String getModified( )
	{
		return getValue("modified");
	}

	/**
	 * Returns the time at which the entry was published.
	 *
	 * @return the time at which the entry was published.
	 */
	public String getPublished( )
	{
		return getValue("published");
	}


	/**
	 * Returns the rights information of the entry.
	 *
	 * @return the rights information of the entry.
	 */
	public String getRights( )
	{
		return getValue("rights");
	}


	/**
	 * Returns the type of the rights information.
	 *
	 * @return the type of the rights information.
	 */
	public int getRightsType( )
	{
		int rightsType = getTypeOf("rights@type");
		if (rightsType == -1)
		{
			rightsType = this.rightsType;
		}

		return rightsType;
	}


	/**
	 * Returns the source of the entry.
	 *
	 * @return the source of the entry.
	 */
	public String getSource( )
	{
		return getValue("source");
	}


	/**
	 * Returns the summary of the entry.
	 *
	 * @return the summary of the entry.
	 */
	public String getSummary( )
	{
		return getValue("summary");
	}


	/**
	 * Returns the type of the entry summary.
	 *
	 * @return the type of the entry summary.
	 */
	public int getSummaryType( )
	{
		int summaryType  = getTypeOf("summary@type");
		if (summaryType == -1)
		{
			summaryType = this.summaryType;
		}

		return summaryType;
	}


	public String getTitle( )
	{
		return getValue("title");
	}


	/**
	 * Returns the type of the entry title.
	 *
	 * @return the type of the entry title.
	 */
	public int getTitleType( )
	{
		int titleType = getTypeOf("title@type");
		if (titleType == -1)
		{
			titleType = this.titleType;
		}

		return titleType;
	}


	/**
	 * Returns the time at which the entry was last updated.
	 *
	 * @return the time at which the entry was last updated.
	 */
	public String getUpdated( )
	{
		return getValue("updated");
	}


	/**
	 * Sets the email address of the author.
	 *
	 * @param value
	 *            the email address of the author.
	 */
	public void setAuthorEmail( String value )
	{
		setValue("author/email", value);
	}


	/**
	 * Sets the name of the author.
	 *
	 * @param value
	 *            the name of the author.
	 */
	public void setAuthorName( String value )
	{
		setValue("author/name", value);
	}


	/**
	 * Sets the URI of the author.
	 *
	 * @param value
	 *            the URI of the author.
	 */
	public void setAuthorUri( String value )
	{
		setValue("author/uri", value);
	}


	/**
	 * Sets the category label.
	 *
	 * @param value
	 *            the category label.
	 */
	public void setCategoryLabel( String value )
	{
		setValue("category@label", value);
	}


	/**
	 * Sets the categorization scheme.
	 *
	 * @param value
	 *            the categorization scheme.
	 */
	public void setCategoryScheme( String value )
	{
		setValue("category@scheme", value);
	}


	/**
	 * Sets the category identifiier.
	 *
	 * @param value
	 *            the category identifiier.
	 */
	public void setCategoryTerm( String value )
	{
		setValue("category@term", value);
	}


	/**
	 * Sets the content of the AtomEntry.
	 *
	 * @param value
	 *            the content of the AtomEntry.
	 */
	public void setContent( String value )
	{
		setValue("content", value);
		// Passing true when the content is empty removes the content element, so no lone type
		// attribute is left behind.
		setTypeAttribute("content@type", getContentType(), value.length() == 0);
	}


	/**
	 * Sets the type of content.
	 *
	 * @param value
	 *            the type of content.
	 */
	public void setContentType( int value )
	{
		contentType = value;
		setTypeAttribute("content@type", value, false);
	}


	/**
	 * Sets the email address of the contributor.
	 *
	 * @param value
	 *            the email address of the contributor.
	 */
	public void setContributorEmail( String value )
	{
		setValue("contributor/email", value);
	}


	/**
	 * Sets the name of the contributor.
	 *
	 * @param value
	 *            the name of the contributor.
	 */
	public void setContributorName( String value )
	{
		setValue("contributor/name", value);
	}

	/**
	 * Sets the URI of the contributor.
	 *
	 * @param value
	 *            the URI of the contributor.
	 */
	public void setContributorUri( String value )
	{
		setValue("contributor/uri", value);
	}

	/**
	 * Sets the copyright.
	 *
	 * @param value
	 *            the copyright.
	 */
	public void setCopyright( String value )
	{
		setValue("copyright", value);
	}


	/**
	 * Sets the time at which the entry was created.
	 *
	 * @param value
	 *            the time at which the entry was created.
	 */
	public void setCreated( String value )
	{
		setValue("created", value);
	}


	/**
	 * Sets the identifier of the entry.
	 *
	 * @param value
	 *            the identifier of the entry.
	 */
	public void setId( String value )
	{
		setValue("id", value);
	}


	/**
	 * Sets the time at which the entry was issued.
	 *
	 * @param value
	 *            the time at which the entry was issued.
	 */
	public void setIssued( String value )
	{
		setValue("issued", value);
	}


	/**
	 * Sets the URI of the entry.
	 *
	 * @param value
	 *            the URI of the entry.
	 */
	public void setLinkHref( String value )
	{
		setValue("link@href", value);
	}


	/**
	 * Sets the language of the resource pointed to by the entry.
	 *
	 * @param value
	 *            the language of the resource pointed to by the entry.
	 */
	public void setLinkHreflang( String value )
	{
		setValue("link@hreflang", value);
	}


	/**
	 * Sets the length of the resource pointed to by the entry.
	 *
	 * @param value
	 *            the length of the resource pointed to by the entry.
	 */
	public void setLinkLength( String value )
	{
		setValue("link@length", value);
	}


	/**
	 * Sets the link relation of the entry.
	 *
	 * @param value
	 *            the link relation of the entry.
	 */
	public void setLinkRel( String value )
	{
		setValue("link@rel", value);
	}


	/**
	 * Sets the link title of the entry.
	 *
	 * @param value
	 *            the link title of the entry.
	 */
	public void setLinkTitle( String value )
	{
		setValue("link@title", value);
	}


	/**
	 * Sets the type of the resource pointed to by the entry.
	 *
	 * @param value
	 *            the type of the resource pointed to by the entry.
	 */
	public void setLinkType( String value )
	{
		setValue("link@type", value);
	}


	/**
	 * Sets the time at which the entry was modified.
	 *
	 * @param value
	 *            the time at which the entry was modified.
	 */
	public void setModified( String value )
	{
		setValue("modified", value);
	}


	/**
	 * Sets the time at which the entry was published.
	 *
	 * @param value
	 *            the time at which the entry was published.
	 */
	public void setPublished( String value )
	{
		setValue("published", value);
	}


	/**
	 * Sets the rights information of the entry.
	 *
	 * @param value
	 *            the rights information of the entry.
	 */
	public void setRights( String value )
	{
		setValue("rights", value);
		setTypeAttribute("rights@type", getRightsType(), value.length() == 0);
	}


	/**
	 * Sets the type of the rights information.
	 *
	 * @param value
	 *            the type of the rights information.
	 */
	public void setRightsType( int value )
	{
		rightsType = value;
		setTypeAttribute("rights@type", value, false);
	}


	/**
	 * Sets the source of the entry.
	 *
	 * @param value
	 *            the source of the entry.
	 */
	public void setSource( String value )
	{
		setValue("source", value);
	}


	/**
	 * Sets the summary of the entry.
	 *
	 * @param value
	 *            the summary of the entry.
	 */
	public void setSummary( String value )
	{
		setValue("summary", value);
		setTypeAttribute("summary@type", getSummaryType(), value.length() == 0);
	}


	/**
	 * Sets the type of the entry summary.
	 *
	 * @param value
	 *            the type of the entry summary.
	 */
	public void setSummaryType( int value )
	{
		summaryType = value;
		setTypeAttribute("summary@type", value, false);
	}


	/**
	 * Sets the title of the entry.
	 *
	 * @param value
	 *            the title of the entry.
	 */
	public void setTitle( String value )
	{
		setValue("title", value);
		setTypeAttribute("title@type", getTitleType(), value.length() == 0);
	}


	/**
	 * Sets the type of the entry title.
	 *
	 * @param value
	 *            the type of the entry title.
	 */
	public void setTitleType( int value )
	{
		titleType = value;
		setTypeAttribute("title@type", value, false);
	}


	/**
	 * Sets the time at which the entry was last updated.
	 *
	 * @param value
	 *            the time at which the entry was last updated.
	 */
	public void setUpdated( String value )
	{
		setValue("updated", value);
	}


	/**
	 * alwaysDelete removes the element first; the attribute is then written only if the element
	 * still exists. Nothing is created for a missing element, so type setters called before the
	 * value have no effect in the XML. An unknown type code is written as an empty string.
	 */
	private void setTypeAttribute(String xPath, int type, boolean alwaysDelete)
	{
		XmlElement selectedNode = root;
		String elementName = "";
		String attributeName = xPath
				.substring(xPath.indexOf("@") + 1);
		String xPathNoNS = xPath.substring(0, xPath.indexOf("@"));

		/**
		 * Remove the empty element.
		 */
		if (alwaysDelete)
		{
			root.removeChild(xPathNoNS);
		}

		if (selectedNode.findChild(xPathNoNS) != null)
		{
			XmlElement selectedElement = selectedNode.findChild(xPathNoNS);
			XmlAttribute2 newAttr = null;

			newAttr = findAttribute(selectedElement.attributes, attributeName);
			if (newAttr == null)
			{
				newAttr = new XmlAttribute2(attributeName, "", "", typeName(type));
				selectedElement.attributes.add(newAttr);
			}else
			{
				newAttr.value =typeName(type);
			}

			dirty = true;
			return;
		}
	}

	/**
	 * Sets the value stored at a given xPath.
	 *
	 * @param xPath
	 *            the xPath of the AtomEntry to set.
	 * @param value
	 *            the value to set.
	 */
	public void setValue(String xPath, String value)
	{
		// An empty value removes the element or attribute instead of storing an empty one; value
		// must not be null.
		if (value.length() == 0)
		{
			removeValue(xPath);
			return;
		}

		String[] elements = StringUtil4.split(xPath, "/");
		XmlElement selectedNode = root;
		String attributeName = "";

		/**
		 * Locate where the value resides in the XML.
		 */
		for (int ctr = 0; ctr < elements.length; ctr++)
		{
			String elementName = elements[ctr];
			if (elementName.indexOf("@") > 0)
			{
				attributeName = elementName
						.substring(elementName.indexOf("@") + 1);
				elementName = elementName.substring(0, elementName
						.indexOf("@"));
			}

			if (selectedNode.findChild(elementName) != null)
			{
				selectedNode = selectedNode.findChild(elementName);
			} else
			{
				XmlElement child = new XmlElement();
				// New elements are created in the Atom namespace, and missing intermediate
				// elements along the path are created too.
				child.reset("", elementName, "http://www.w3.org/2005/Atom/");
				selectedNode.appendChild(child);
				selectedNode = selectedNode.findChild(elementName);
			}
		}

		if (attributeName.length() > 0)
		{
			XmlAttribute2 newAttr = null;

			newAttr = findAttribute(selectedNode.attributes, attributeName);

			if (newAttr == null)
			{
				newAttr = new XmlAttribute2(attributeName, "", "", value);
				selectedNode.attributes.add(newAttr);
			} else
			{
				newAttr.value = value;
			}

			dirty = true;
		} else
		{
			selectedNode.setText(value);
			dirty = true;
		}
	}

	private void removeValue(String xPath)
	{
		String[] elements = StringUtil4.split(xPath, "/");
		XmlElement selectedNode = root;
		String attributeName = "";

		/**
		 * Locate where the value resides in the XML.
		 */
		for (int ctr = 0; ctr < elements.length; ctr++)
		{
			String elementName = elements[ctr];
			if (elementName.indexOf("@") > 0)
			{
				attributeName = elementName
						.substring(elementName.indexOf("@") + 1);
				elementName = elementName.substring(0, elementName
						.indexOf("@"));
			}

			if (selectedNode.findChild(elementName) == null)
			{
				return;
			} else {
			selectedNode = selectedNode.findChild(elementName);
			}
		}

		if (attributeName.length() > 0)
		{
			XmlAttribute2 newAttr = null;

			newAttr = findAttribute(selectedNode.attributes, attributeName);

			if (newAttr == null)
			{
				return;
			} else
			{
				selectedNode.attributes.remove(newAttr);
			}

		}

		/**
		 * Remove elements left empty, walking up towards the root.
		 */
		for (int ctr = elements.length - 1; ctr >= 0; ctr--)
		{
			if (selectedNode.getChildCount() == 0 &&
					(selectedNode.attributes.size() == 0 || hasOnlyTypeAttributes(selectedNode.attributes)))
			{
				XmlElement tmpNode = selectedNode;
				selectedNode = selectedNode.getParent();
				selectedNode.unlink(tmpNode);
			} else
			{
				break;
			}
		}

		/**
		 * Set dirty bit.
		 */
		dirty = true;
	}

	private boolean hasOnlyTypeAttributes(Vector attributes)
	{
		boolean onlyTypes = true;

		for (int i = 0; i < attributes.size(); i++)
		{
			XmlAttribute2 att = (XmlAttribute2)attributes.get(i);
			if (!att.getLocalName().equals("type"))
			{
				onlyTypes = false;
			}
		}

		return onlyTypes;
	}

	/**
	 * Returns the xml data for the AtomEntry.
	 *
	 * @return the xml data for the AtomEntry.
	 */
	public String getXml()
	{
		/**
		 * If the entry data is empty, return empty string.
		 */
		if (root == null || root.getChildCount() == 0)
		{
			return "";
		}

		// Regenerates when dirty or when nothing is cached. Edits made directly on root without
		// setting dirty are not reflected in the cached XML.
		if (dirty || cachedXml == null || cachedXml.length() <= 0)
		{
			XmlWriter xw = new XmlWriter();
			writeTo(xw);
			cachedXml = xw.toText();
		}

		dirty = false;
		return cachedXml;
	}

	/**
	 * Sets the XML data for the AtomEntry.
	 *
	 * @param xml
	 *            the XML data to load into the AtomEntry.
	 */
	public void setXml(String xml)
	{
		XmlParser xmlParser = new XmlParser(this, new Object());
		xmlParser.onBadAttributePrefix("http://www.w3.org/2005/Atom/");
		xmlParser.parseDocument(xml, true, false);
		if (index > -1)
		{
			// When this entry belongs to a parent at a known position, the newly parsed root is
			// placed in the parent tree at that index, in place of the old root.
			parentElement.insertChildAt(xmlParser.rootNode, index);
			parentElement.unlink(root);
		}

		root = xmlParser.rootNode;
		cachedXml = xml;
		dirty = false;
	}

	/**
	 * Writes the entry XML to an XmlWriter.
	 *
	 * @param writer
	 *            the XmlWriter where the entry XML is written.
	 */
	public void writeTo(XmlWriter writer)
	{

		String tabs = "";

		/**
		 * Write element begin tag.
		 */
		if (parentElement == null)
		{
			// Only a standalone entry gets an XML declaration; nested entries are indented one tab
			// instead.
			writer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		} else
		{
			tabs = "\t";
		}

		writer.append("\r\n" + tabs + "<entry");
		for (int ctr = 0; ctr < namespaces.size(); ctr++)
		{
			NamespaceDecl nd = (NamespaceDecl)namespaces.get(ctr);

			writer.append(" xmlns");
			// A declaration whose prefix is "xmlns" is written as the default namespace, with no
			// prefix.
			if (!nd.getPrefix().equals("xmlns"))
			{
				writer.append(":");
				writer.append(nd.getPrefix());
			}

			writer.append("=\"");
			writer.append(nd.getUri());
			writer.append("\"");
		}

		/**
		 * Close begin tag.
		 */
		writer.append(">");

		writeChildren(root, writer, tabs +"\t");

		/**
		 * Write element end tag.
		 */
		writer.append("\r\n" + tabs + "</entry>");

	}

	/**
	 * Writes the child elements of a node to an XmlWriter.
	 *
	 * @param writer
	 *            the XmlWriter where the XML is written.
	 */
	private void writeChildren(XmlElement parent, XmlWriter writer,
			String tabs)
	{

		for (int ctr = 0; ctr < parent.getChildCount(); ctr++)
		{
			XmlElement node = parent.getChildAt(ctr);

			/**
			 * Write element begin tag.
			 */
			writer.append("\r\n" + tabs + "<" + node.getName());

			for (int x = 0; x < node.attributes.size(); x++)
			{
				XmlAttribute2 att = (XmlAttribute2)node.attributes
						.elementAt(x);

				String attName = att.getPrefix().length() > 0 ? att.getPrefix()
						+ ":" + att.getLocalName() : att.getLocalName();
				// Attribute values are escaped, quotes included.
				writer.append(" " + attName + "=" + "\"" + escapeXml(att.getValue(), true) + "\"");

			}

			/**
			 * Close begin tag or close empty tag.
			 */
			if (node.getChildCount() == 0 && node.getText().length() == 0)
			{
				// Elements with neither children nor text are written as self-closing tags.
				writer.append("/>");
			} else
			{
				writer.append(">");

				/**
				 * Return node text or process child nodes.
				 */
				if (node.getChildCount() > 0)
				{
					writeChildren(node, writer, tabs + "\t");

					/**
					 * Write element end tag.
					 */
					writer.append("\r\n" + tabs + "</" + node.getName() + ">");
				}
				else
				{
					if (node.getText().length() > 0)
					{
						writeContent(node, writer);

						/**
						 * Close end tag.
						 */
						writer.append("</" + node.getName() + ">");
					}
				}
			}
		}
	}

	private void writeContent(XmlElement node, XmlWriter writer)
	{
		// With no type attribute the text is written escaped. An element that has a type
		// attribute but empty text is self-closed before reaching this method.
		if (findAttribute(node.attributes, "type") == null)
		{
			writer.append(escapeXml(node.getText(), false));

		}
		else
		{
			XmlAttribute2 attr = (findAttribute(node.attributes, "type"));

			switch (typeCode(attr.getValue()))
			{
				case 0:
				case 1:
				{
					writer.append(escapeXml(node.getText(), false));

					break;
				}

				case 2:
				{
					String text = node.getText();
					// xhtml text is wrapped in a div unless "div" occurs before the first '>'.
					// Example: "<div>x</div>" is kept as is, while "<p>div</p>" gets wrapped.
					if (text.indexOf("div") < 0 || text.indexOf(">") < text.indexOf("div"))
					{
						text = "<div xmlns=\"http://www.w3.org/1999/xhtml\">" + text + "</div>";
					}

					writer.append(text);
					break;
				}
				default:
				{
					writer.append(node.getText());
					break;
				}
			}
		}
	}

	/**
	 * Quotes are escaped only when applyQuoteEncoding is set; apostrophes are never escaped.
	 */
	private static String escapeXml(String xml, boolean applyQuoteEncoding)
	{
		StringBuffer returnValue = new StringBuffer();
		char nextChar = 0;
		for (int ctr = 0; ctr < xml.length(); ctr++)
		{
			nextChar = xml.charAt(ctr);
			switch (nextChar)
			{
				case '&':
				{
					returnValue.append("&amp;");
					break;
				}
				case '<':
				{
					returnValue.append("&lt;");
					break;
				}
				case '>':
				{
					returnValue.append("&gt;");
					break;
				}
				case '"':
				{
					if (applyQuoteEncoding)
					{
						returnValue.append("&quot;");
					} else
					{
						returnValue.append(nextChar);
					}
					break;
				}
				default:
				{
					returnValue.append(nextChar);
					break;
				}
			}
		}

		return returnValue.toString();
	}

	/**
	 * The inverse of typeCode for codes 0 to 3; any other code gives "".
	 */
	private String typeName(int code) {
		switch (code) {
			case 0:
				return "text";
			case 1:
				return "html";
			case 2:
				return "xhtml";
			case 3:
				return "application/xml";
			default:
				return "";
		}
	}
	/**
	 * Case-insensitive; any name it does not recognise, including "text", maps to 0.
	 */
	private int typeCode(String name){

		if (name.equalsIgnoreCase("html")) {
			return 1;
		}
		else if(name.equalsIgnoreCase("xhtml")){
			return 2;
		}
		else if(name.equalsIgnoreCase("application/xml")){
			return 3;
		}
		return 0;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Returns the entry's schema type, which an Atom entry carries as its category term.
	 */
	public String getSchemaType()
	{
		return getCategoryTerm();
	}

}
