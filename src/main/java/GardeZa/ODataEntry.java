/*
 * Wraps one OData entry, parsed either from a JSON object tree or, through the inherited Atom
 * parsing, from an XML element. Each getter branches on jsonMode so both forms answer the same
 * calls. Properties and links are built lazily into cached Vectors on first request, and setXml
 * and setValue clear those caches so the next read rebuilds them. The link scans also fill the
 * etag and edit link, which getEtag and getEditLink trigger through getLinks. serializeAtom writes
 * the entry back as an Atom XML document, sorting properties so nested paths share their parent
 * elements, and serializeProperties writes them as JSON fields.
 */
package GardeZa;

import java.util.Vector;

class ODataEntry extends AtomEntry
{
	// Internal helpers
	private Vector properties = null;
	/**
	 * Null until getLinks builds the list; setXml resets it to null so the next call scans again.
	 */
	private Vector links = null;
	private String editLink = null;
	/**
	 * Null means no lookup has run yet; the link scans store an etag only while this is still
	 * empty, so the first one found is kept.
	 */
	private String etag = null;
	private String baseUrl = null;
	
	// JSON data
	private boolean jsonMode = false;
	/**
	 * Object node whose children are the entry's fields; only the JSON constructor sets it.
	 */
	private JsonPathNode jsonRoot = null;
	/**
	 * Key placed in parentheses by buildEntityUrl when the id is derived from the request URL.
	 */
	private int index2 = 0;
	private String label = "";
	private int metadataLevel = ODataEntry.METADATA_DEFAULT;
	private String url = null;
	
	// metadata levels
	private static int METADATA_DEFAULT = 0;
	private static int METADATA_FULL = 1;
	private static int METADATA_NONE = 2;
	
	// constants used by json parsing
	private static String TITLE_KEY = "title";
	private static String METADATA_PREFIX = "$metadata#";
	private static String ODATA_ID_KEY = "@odata.id";
	private static String ODATA_TYPE_KEY = "@odata.type";
	private static String ODATA_ETAG_KEY = "@odata.etag";
	private static String ODATA_EDIT_LINK_KEY = "@odata.editLink";
	private static String ODATA_MEDIA_ETAG_KEY = "@odata.mediaEtag";
	private static String ODATA_MEDIA_EDIT_LINK_KEY = "@odata.mediaEditLink";

	// constructor for json entries
	ODataEntry(JsonPathNode json, int index, String label, String baseUrl, 
			int metadataLevel, String url, String editLinkUrl)
	{
		this.baseUrl = baseUrl;
		this.jsonRoot = json;
		this.index2 = index;
		this.label = label;
		this.metadataLevel = metadataLevel;
		this.url = url;
		// A non-null edit link given here makes getEditLink return it without scanning, while null
		// defers to the link scan.
		this.editLink = editLinkUrl;
		this.jsonMode = true;
	}
	
	// parse Content-Type value to see what metadata level is being used
	public static int removeValue(String value)
	{
		// The checks run in order, so a value naming both full and none yields full;
		// "application/json;odata.metadata=minimal" matches neither and gives METADATA_DEFAULT.
		if (value.indexOf("odata.metadata=full") >= 0)
			return METADATA_FULL;
		if (value.indexOf("odata.metadata=none") >= 0)
			return METADATA_NONE;
		else
			return METADATA_DEFAULT;
	}
	
	public Boolean isJsonMode()
	{
		return this.jsonMode;
	}
        
        @Override
        public String getValue (String name) {
        // JSON mode reads the field through getJsonField, so a missing name gives an empty string
        // rather than null.
        if(this.jsonMode) {
            return getJsonField(name);

        }
        else
        {
            return super.getValue(name);
        }
       }
	@Override
	public String getId()
	{
		if (this.jsonMode)
		{
			// Only full metadata carries @odata.id; at the default or none levels the id is
			// rebuilt from the request URL and the index.
			if(this.metadataLevel == ODataEntry.METADATA_FULL)
				return getJsonField(ODATA_ID_KEY);
			else
				return buildEntityUrl();
		}
		else
			return super.getId();
	}
	@Override
	public String getTitle()
	{
		if (this.jsonMode)
		{
			return getJsonField(TITLE_KEY);
		}
		else
			return super.getTitle();
	}
        
        @Override
        public String getXml()
        {
            if(this.jsonMode)
            {
                // JSON entries hold no XML, so the label passed to the constructor is returned
                // instead.
                return this.label;
                
            }
            else
            {
              return super.getXml();
            } 
        }
        @Override
        public String getSchemaType()
         {
            if (this.jsonMode)
            {
                // The raw @odata.type value is returned and may begin with '#'; serializeAtom
                // strips that before writing the category.
                return getJsonField(ODATA_TYPE_KEY);
            }
         else
             return super.getSchemaType();
            
        }

        public Vector getLinks()
        {
		// Both scans cache into the same links field. The JSON scan only records the edit link and
		// etag and leaves the list empty, while the Atom scan also collects related links.
		if (this.jsonMode)
			return parseJsonLinks();
		else
			return parseAtomLinks();
        }
	
        public Vector getProperties()
        {
		if (this.jsonMode)
			return getJsonProperties();
		else
			return parseAtomProperties();
        }
	
	public Vector getJsonProperties()
	{
		// With no JSON root the cache stays null and null is returned; otherwise the list is built
		// once and reused until setValue or setXml clears it.
		if (this.properties == null && this.jsonRoot != null)
		{
			this.properties = new Vector();
			if (this.jsonRoot != null)
				collectJsonProperties(this.jsonRoot, "");
		}
		return this.properties;
	}
	
	public Vector parseJsonLinks()
	{
		if (this.links == null)
		{
			this.links = new Vector();
			if (this.jsonRoot != null)
			{
				// an etag placed before the edit link, or without one, as in minimal metadata
				String entryEtag = findJsonValue(this.jsonRoot.getFirstChild(), ODATA_ETAG_KEY);
				// This first pass covers every top-level field, so a top-level @odata.etag takes
				// priority over any etag found next to the edit links below.
				if (!ODataRequest.isEmpty(entryEtag) && ODataRequest.isEmpty(this.etag))
					this.etag = entryEtag;

				// Only fields whose names begin with '@' are examined here; ordinary properties
				// are left to collectJsonProperties.
				JsonPathNode node = this.jsonRoot.getFirstChild();
				while (node != null)
				{
					String name = node.getName();
					String value = node.getValue();
					
					if (!StringUtil4.isNullOrEmpty(name) && name.charAt(0) == '@')
					{
						if (name.equals(ODATA_EDIT_LINK_KEY))
						{
							// set Edit link value 
							this.editLink = value;
							
							// set etag
							String etagVal = findJsonValue(node, ODATA_ETAG_KEY);
							// findJsonValue searches from the edit-link node onward through its
							// later siblings, so only an etag placed after it is seen here, and
							// only if none was stored yet.
							if (!ODataRequest.isEmpty(etagVal) && ODataRequest.isEmpty(this.etag))
								this.etag = etagVal;
						}
						else if (name.equals(ODATA_MEDIA_EDIT_LINK_KEY))
						{
							// set etag
							String etagVal = findJsonValue(node, ODATA_MEDIA_ETAG_KEY);
							// A media etag counts only when no entry etag was found, because the
							// empty check keeps the first value.
							if (!ODataRequest.isEmpty(etagVal) && ODataRequest.isEmpty(this.etag))
								this.etag = etagVal;
						}
						
					}
					node = node.getNextSibling();
				}
			}
		}
		return this.links;
	}
	
	/**
	 * Scans the given node and its following siblings, not its children, and returns null when no
	 * name matches.
	 */
	private String findJsonValue(JsonPathNode node, String name)
	{
		JsonPathNode tmp = node;
		while (tmp != null)
		{
			if (tmp.getName().equals(name))
				return tmp.getValue();
			else
				tmp = tmp.getNextSibling();
		}
		
		return null;
	}
	
	/**
	 * For url "svc/$metadata#People/$entity" and index 3, the set name between the prefix and the
	 * next slash moves in front of the index, giving "svc/People(3)/$entity". An empty url, or one
	 * without the prefix, gives an empty string.
	 */
	private String buildEntityUrl()
	{
		// Replaces "$metadata#Name" in the url with "Name(index)"
		if (StringUtil4.isNullOrEmpty(url))
			return "";
		int metadatPos = url.indexOf(METADATA_PREFIX);
		if (metadatPos >= 0)
		{
			int firstSlash = url.indexOf('/', metadatPos);
			// With no slash after the prefix, the whole rest of the url is the set name and
			// nothing follows the closing parenthesis.
			if (firstSlash < 0)
				firstSlash = url.length();
			
			StringBuilder result = new StringBuilder();
			result.append(url.substring(0, metadatPos));
			result.append(url.substring(metadatPos + METADATA_PREFIX.length(), firstSlash));
			result.append('(');
			result.append(index2);
			result.append(')');
			result.append(url.substring(firstSlash));
			
			return result.toString();
		}
		return "";
	}
	
	private String getJsonField(String name)
	{
		// A missing field yields an empty string, so callers never see null for an absent name.
		JsonPathNode node = this.jsonRoot.findChild(name);
		if (node == null)
			return "";
		else
			return node.getValue();
	}
	
	/**
	 * Appends one SoapParameter per leaf value to this.properties, which the caller must have
	 * created first, naming each by its slash-separated path. parentPrefix is the path of node
	 * itself and is empty at the root.
	 */
	private void collectJsonProperties(JsonPathNode node, String parentPrefix)
	{
		if (node == null)
			return;
		
		// create unique set of properties
		int i = 0;
		String parentName = parentPrefix;
		if (!ODataRequest.isEmpty(parentName))
		{
			// A node of type 1 is numbered as an array: i starts at 1, so under prefix "Tags" the
			// first child's path begins "Tags/[1]" and the second's "Tags/[2]", through the update
			// at the end of the loop.
			if (node.getType() == 1)
			{
				// Add array index
				parentName += "/[" + ++i + "]";
			}
			else
			{
				// Make sure there's a trailing slash
				if (!parentPrefix.endsWith("/"))
					parentName += "/";
			}
		}
		
		JsonPathNode child = node.getFirstChild();
		String limitTo = null; // property name the last annotation belongs to
		String lastType = null;
		String val = null;
		while (child != null)
		{
			// Objects and arrays recurse with their own path as the new prefix and produce no
			// property of their own.
			if (child.getChildCount() > 0)
			{
				collectJsonProperties(child, parentName + child.getName());
			}
			else
			{	
				String name = child.getName();
				
				// Names starting with '@' are entry-level annotations such as @odata.etag, which
				// other methods read, so they never become properties.
				if (!StringUtil4.isNullOrEmpty(name) && name.charAt(0) == '@')
				{
					// don't add any @ properties
					child = child.getNextSibling();
					continue;
				}
				
				int usePos = name.indexOf('@');
				if (usePos > 0)
				{
					// remember which property this annotation belongs to
					limitTo = name.substring(0, usePos);
					
					// keep the annotated type
					if (name.substring(usePos).equals(ODATA_TYPE_KEY))
						lastType = child.getValue();
					child = child.getNextSibling();
					continue;
				}
				else if (limitTo != null && name.equals(limitTo))
				{
					// use type
					val = lastType;
					// A leading '#' is dropped, so "#Decimal" becomes "Decimal".
					if (val != null && val.startsWith("#"))
						val = val.substring(1);
					
					limitTo = null;
					lastType = null;
				}
				else
				{
					// Without an annotation the type comes from the node type: 3 gives Int32
					// whatever the number looks like, 4 gives Boolean, and anything else leaves
					// the type unset.
					switch (child.getType())
					{
					case 3:
						// Is this an int or float?
						val = "Int32";
						break;
						
					case 4:
						val = "Boolean";
						break;
					
					default:
						val = null;
						break;
					
					}
				}
				
				String value = child.getValue();
				// The path goes into the value slot, the raw text into valueText, and baseUrl plus
				// path into direction; a text of "null" in any case marks the property null.
				SoapParameter param = new SoapParameter();
				param.setValue(parentName + name);
				param.setValueText(value);
				param.setNull(ODataRequest.isSameIgnoreCase(value, "null"));
				param.setXsdType(val);
				param.setDirection(this.baseUrl + parentName + name);
				param.setName(null);
				this.properties.add(param);
			}
			
			// Inside an array the prefix is advanced after every child, numbering them 1, 2, 3 in
			// order.
			if (i > 0)
				parentName = parentPrefix + "/[" + ++i + "]";
			child = child.getNextSibling();
		}
	}
	
	ODataEntry()
	{
	}

	/**
	 * XML entries leave jsonMode false, so every getter falls back to the inherited Atom
	 * behaviour.
	 */
	ODataEntry(XmlElement root, XmlElement parent, int docIndex, String docXml, String baseUrl)
	{
		// Must call base constructor
		super(root, parent, docIndex, docXml);
		
		this.baseUrl = baseUrl;
	}
	
	public String getEtag()
	{
		// Setting an empty string first lets the link scan fill the etag and makes later calls
		// return the cached value without rescanning.
		if (this.etag == null)
		{
			this.etag = "";
			getLinks();
		}
		
		return this.etag;
	}
	
	/**
	 * Stores the given etag as is, replacing any cached value; a later scan will not overwrite a
	 * non-empty one.
	 */
	public void typeCode(String etag)
	{
		this.etag = etag;
	}

	public String getEditLink()
	{
		// Follows the same lazy pattern as getEtag: the empty string marks the lookup as done, and
		// getLinks fills in the edit link if the entry has one.
		if (this.editLink == null)
		{
			this.editLink = "";
			getLinks();
		}
		
		return this.editLink;
	}

	@Override
	public void setXml(String xml)
	{
		super.setXml (xml);

        // Clearing both caches makes the next getProperties or getLinks reparse the new XML; etag
        // and editLink keep their values.
        this.properties = null;
        this.links = null;
	}

	/**
	 * Selector 0 combines name and email, so "Name" and "mail" give "Name <mail>", with each part
	 * added only when non-empty. Selector 1 gives the name, 2 the email, and any other value an
	 * empty string.
	 */
	public String typeName(int nDirection)
	{
        if (nDirection == 0)
        {
        	String ret = "";
    		String name = getAuthorName();
    		String email = getAuthorEmail();
    		
    		if (!ODataRequest.isEmpty(name))
    			ret += name;
    		if (!ODataRequest.isEmpty(email))
    			ret += " <" + email + ">";
    		
    		return ret;
        }
        else if (nDirection == 1)
        {
    		return getAuthorName();
        }
        else if (nDirection == 2)
        {
    		return getAuthorEmail();
        }
        
        return "";
	}

	public void setAuthor(int nDirection, String valueText)
	{
        if (nDirection == 0)
        {
        	// Selector 0 splits text of the form "Name <mail>" at " <" and the first ">" into name
        	// and email. Without either marker, the whole text becomes the name and the email is
        	// cleared.
        	int langStart = valueText.indexOf(" <");
    		int langEnd = valueText.indexOf(">");
    		
    		if (langStart == -1 || langEnd == -1)
    		{
				setAuthorName(valueText);
				setAuthorEmail("");
    		}
    		else
    		{
				setAuthorName(valueText.substring(0, langStart));
				setAuthorEmail(valueText.substring(langStart + 2, langEnd));
    		}
        }
        else if (nDirection == 1)
        {
        	setAuthorName(valueText);
        }
        else if (nDirection == 2)
        {
        	setAuthorEmail(valueText);
        }
	}

	public Vector parseAtomLinks()
	{

		if (this.links == null)
		{
			this.links = new Vector();
			
			// Only direct children of the entry element named link, in any case, are examined;
			// nested elements are not searched.
			if (root != null)
			{
				XmlElement node = root.getFirstChild();
				
				while (node != null)
				{
					if (ODataRequest.isSameIgnoreCase("link", node.getName()))
					{
						String rel = getAttributeValue(node, "rel");
						String href = getAttributeValue(node, "href");
						
						if (rel != null)
						{
							// Only rel values under this schemas prefix become AtomLink entries.
							// Edit and edit-media links supply the edit link and etag instead of
							// being listed.
							if (rel.startsWith("http://schemas.microsoft.com"))
							{
								this.links.add(new AtomLink(getAttributeValue(node, "title"), 
									href, rel));
							}
							else if (rel.equals("edit"))
							{
								// This is the edit link
								this.editLink = href;
								
								// Update our ETag value
								if (!ODataRequest.isEmpty(getAttributeValue(node, "etag")) && ODataRequest.isEmpty(this.etag))
									this.etag = getAttributeValue(node, "etag");
							}
							else if (rel.equals("edit-media"))
							{
								// Update our ETag value
								if (!ODataRequest.isEmpty(getAttributeValue(node, "etag")) && ODataRequest.isEmpty(this.etag))
									this.etag = getAttributeValue(node, "etag");
							}
						}
					}
					
					// Next sibling element
					node = node.getNextSibling();
				}
			}
		}
		return this.links;
	}
	
	public byte[] serializeProperties()
	{
		JsonWriter4 json = new JsonWriter4();
		// Fills this.properties from the JSON or Atom entry; when there is neither the list stays
		// null and the loop below throws.
		getProperties();
		// Each property becomes a JsonField built from its path, its text and its type category.
		Vector fields = new Vector();
		for (int i = 0; i < this.properties.size(); i++)
		{
			SoapParameter param = (SoapParameter) this.properties.get(i);
			fields.add(new JsonField(param.getValue(), param.getValueText(), 
					param.getTypeCategory()));
		}
		return json.serialize(fields);
	}

	public byte[] serializeAtom(Vector namespaces, boolean writeLinks, int version)
	{
		XmlWriter2 xmlw =  new XmlWriter2(null, new Object());
		xmlw.setIndent(" ");
		String metadata = getMetadataNamespace(version);
		String ds = getDataNamespace(version);

		// When no namespaces are given, Atom becomes the default namespace, with d for data and m
		// for metadata; an empty Vector passed by the caller is filled in place.
		if (namespaces == null || namespaces.size() <= 0)
		{
			if (namespaces == null)
				namespaces = new Vector();
			namespaces.add(new NamespaceDecl("http://www.w3.org/2005/Atom", ""));
			namespaces.add(new NamespaceDecl(ds, "d"));
			namespaces.add(new NamespaceDecl(metadata, "m"));
		}
		
		String prefix = "";
		String dataPrefix = "";
		String metadataPrefix = "";
		
		xmlw.writeXmlDeclaration("1.0", true, true);
		
		// An unprefixed root element is written in the Atom namespace
		if (ODataRequest.isEmpty(this.root.getPrefix()))
			xmlw.writeStartElement(this.root.getName(), "http://www.w3.org/2005/Atom");
		else
			xmlw.writeStartElement(this.root.getName(), this.root.getNamespaceUri());
		
		// Write namespace declarations
		for (int i = 0; i < namespaces.size(); i++)
		{
			NamespaceDecl ns = (NamespaceDecl) namespaces.get(i);
			
			String attNsPrefix = "xmlns";
			if (!ODataRequest.isEmpty(ns.getPrefix()))
				attNsPrefix += ":" + ns.getPrefix();
			
			xmlw.writeAttribute(attNsPrefix, "", ns.getUri());
			
			// The prefixes actually declared for the Atom, data and metadata URIs are picked up
			// here, so element names below use whatever prefixes the caller chose.
			if (ODataRequest.isSameIgnoreCase(ns.getUri(), "http://www.w3.org/2005/Atom"))
				prefix = ns.getPrefix();
			else if (ODataRequest.isSameIgnoreCase(ns.getUri(), ds))
				dataPrefix = ns.getPrefix();
			else if (ODataRequest.isSameIgnoreCase(ns.getUri(), metadata))
				metadataPrefix = ns.getPrefix();
		}
		
		// A non-empty prefix gets its colon, so "d" becomes "d:" while a default namespace stays
		// bare.
		if (!ODataRequest.isEmpty(prefix))
			prefix += ":";
		if (!ODataRequest.isEmpty(dataPrefix))
			dataPrefix += ":";
		if (!ODataRequest.isEmpty(metadataPrefix))
			metadataPrefix += ":";
		
		String val = "";
		
		// Don't bother with <id> element if we don't have one
		val = getId();
		if (!ODataRequest.isEmpty(val))
			xmlw.writeElement(prefix + "id", "http://www.w3.org/2005/Atom", val);

		// <title type="text">. . .</title>
		xmlw.writeStartElement(prefix + "title", "http://www.w3.org/2005/Atom");
		xmlw.writeAttribute("type", "http://www.w3.org/2005/Atom", "text");
		xmlw.writeText(getTitle());
		xmlw.writeEndElement();
		
		// Don't bother with <summary> element if we don't have one
		val = getSummary();
		if (!ODataRequest.isEmpty(val))
		{
			xmlw.writeStartElement(prefix + "summary", "http://www.w3.org/2005/Atom");
			xmlw.writeAttribute("type", "http://www.w3.org/2005/Atom", "text");
			xmlw.writeText(val);
			xmlw.writeEndElement();
		}
	
		// <author><name>. . .</name><email>. . .</email></author>
		String email = getAuthorEmail();
		xmlw.writeStartElement(prefix + "author", "http://www.w3.org/2005/Atom");
		xmlw.writeElement(prefix + "name", "http://www.w3.org/2005/Atom", getAuthorName());
		if (!ODataRequest.isEmpty(email))
			xmlw.writeElement(prefix + "email", "http://www.w3.org/2005/Atom", email);
		xmlw.writeEndElement();
		
		if (writeLinks)
		{
			// getLinks fills this.links in both modes; in JSON mode the list is empty, so no link
			// elements are written.
			getLinks();
			
			for (int i = 0; i < this.links.size(); i++)
			{
				AtomLink link = (AtomLink) this.links.get(i);
				
				xmlw.writeStartElement(prefix + "link", "http://www.w3.org/2005/Atom");
				xmlw.writeAttribute("rel", "http://www.w3.org/2005/Atom", link.getRel());
				xmlw.writeAttribute("title", "http://www.w3.org/2005/Atom", link.getTitle());
				xmlw.writeAttribute("href", "http://www.w3.org/2005/Atom", link.getHref());
				xmlw.writeAttribute("type", "http://www.w3.org/2005/Atom", "application/atom+xml;type=entry");
				xmlw.writeEndElement();
			}
		}
		
		val = getSchemaType();
		// Schema types from JSON carry a leading '#', as in "#NS.Person", which is removed for the
		// category term.
		if (!ODataRequest.isEmpty(val) && val.charAt(0) == '#')
			val = val.substring(1);
		if (!ODataRequest.isEmpty(val))
		{
			xmlw.writeStartElement(prefix + "category", "http://www.w3.org/2005/Atom");
			xmlw.writeAttribute("term", "http://www.w3.org/2005/Atom", val);
			xmlw.writeAttribute("scheme", "http://www.w3.org/2005/Atom", getSchemeNamespace(version));
			xmlw.writeEndElement();
		}
		
		// Write content element
		// <content type="application/xml">. . .</content>
		xmlw.writeStartElement(prefix + "content", "http://www.w3.org/2005/Atom");
		xmlw.writeAttribute("type", "http://www.w3.org/2005/Atom", "application/xml");
		
		// <properties> in the metadata namespace
		xmlw.writeStartElement(metadataPrefix + "properties", metadata);

		// Loop through its properties
		getProperties();
		// Properties are sorted by path first because writePropertyPath only reuses elements still
		// open from the previous path. Unsorted "Address/City", "Name", "Address/Zip" would write
		// two Address elements; sorted, they share one.
		if (properties.size() > 0)
		{
			// Sort the properties by name
			hasOnlyTypeAttributes(properties);
			
			// Holds the names of the data elements currently open, outermost first;
			// writePropertyPath pushes and pops entries as paths change.
			Vector levels = new Vector();
			
			for (int i = 0; i < properties.size(); i++)
			{
				SoapParameter param = (SoapParameter) properties.get(i);
				
				// The leaf element is left open so the attributes and text written next belong to
				// it; the next path or the final loop closes it.
				writePropertyPath(xmlw, dataPrefix, param.getValue(), levels, version);
				
				// Write attributes
				if (!ODataRequest.isEmpty(param.getXsdType()))
					xmlw.writeAttribute(metadataPrefix + "type", metadata, param.getXsdType());
				
				// A null property is written as an element with a null="true" metadata attribute
				// instead of text.
				if (param.isNull())
					xmlw.writeAttribute(metadataPrefix + "null", metadata, "true");
				else 
					xmlw.writeText(param.getValueText());
			}
			
			// Closes any path elements still open from the last property before properties itself
			// is closed.
			while (levels.size() > 0)
			{
				xmlw.writeEndElement();
				levels.removeElementAt(levels.size() - 1);
			}
		}
		
		// These three end calls close properties, content and the root element, in that order.
		xmlw.writeEndElement();
		
		// Close our content element
	    xmlw.writeEndElement();
		
		// Close root element
	    xmlw.writeEndElement();

		return xmlw.toByteArray();
	}
    
	// Writes the property value but checks if current element in the path
	// needs to be completed
	private void writePropertyPath(XmlWriter2 xmlw, String prefix, String path, Vector levels, int version)
	{
		// An empty path is rejected with a ProtocolException (code 906) before any element is
		// written.
		if (ODataRequest.isEmpty(path))
			throw new ProtocolException(906, "Name cannot be empty.");
		
		String[] curLevels = StringUtil4.split(path, "/");
		String dsUri = getDataNamespace(version);
		
		// Check how many values are the same as the current levels
		int iSame = 0;
		// Counts how many leading segments match the open elements, ignoring case. For open
		// [Address, City] and path "Address/Zip", iSame is 1, so City is closed and Zip is opened.
		while (iSame < levels.size() && iSame < curLevels.length)
		{
			// Check if the same
			if (ODataRequest.isSameIgnoreCase(curLevels[iSame], (String) levels.get(iSame)))
				iSame++;
			else
				break;
		}
		
		// Close previous elements
		while (levels.size() > iSame)
		{
			xmlw.writeEndElement();
			levels.removeElementAt(levels.size() - 1);
		}	

		// Start new elements
		for (int i = iSame; i < curLevels.length; i++)
		{
			// Each new segment opens an element in the version's data namespace and is pushed so
			// the next call can compare against it.
			xmlw.writeStartElement(prefix + curLevels[i], dsUri);
			levels.add(curLevels[i]);
		}
	}
	
	// Bubble sort of the properties by name
	private void hasOnlyTypeAttributes(Vector vec)
	{
		// Sorts in place by path in ascending order; empty or single-element lists are left alone.
		if (vec == null || vec.size() <= 1)
			return;
		int n = vec.size() - 1;
		int nOuter = 0;
		int nInner = 0;
		Object o1 = null;
		// Each outer pass carries the smallest remaining entry down from the end to position
		// nOuter, and a pass with no swaps ends the sort. For example, [b, a, c] becomes [a, b, c]
		// in the first pass, and the second pass stops.
		while (nOuter < n) {
			boolean bExchanged = false; // to stop iterating when array is sorted
			for (nInner = n; nInner > nOuter; nInner--) {
				SoapParameter current = (SoapParameter) vec.get(nInner);
				SoapParameter previous = (SoapParameter) vec.get(nInner - 1);
				boolean bExchange = false;
				// String.compareTo is case-sensitive, so upper-case names sort before lower-case
				// ones, while writePropertyPath compares segments ignoring case.
				bExchange = current.getValue().compareTo(previous.getValue()) < 0;
				if (bExchange) {
					o1 = vec.get(nInner);
					// Removing the entry and reinserting it one position earlier swaps the two
					// neighbours.
					vec.removeElementAt(nInner);
					vec.insertElementAt(o1, nInner - 1);
					bExchanged = true;
				}
			}
			if (!bExchanged)
				break;
			nOuter++;
		}
	}

	@Override
	public void setValue (String name, String value)
	{
		// If this is json we need to take it into account
		if (this.jsonMode)
		{
			// In JSON mode the slash path is walked from the root, creating any missing child on
			// the way, so "Address/City" creates Address and then City when absent; the value is
			// set on the last node.
			String[] parts = StringUtil4.split(name, "/");
			
			// Dig through the tree
			JsonPathNode curChild = this.jsonRoot;
			for (int i = 0; i < parts.length; i++)
			{
				String part = parts[i];
				if (curChild.getChild(part) != null)
				{
					// child exists, grab it
					curChild = curChild.getChild(part);
				}
				else
				{
					JsonPathNode nChild = new JsonPathNode();
					nChild.setName(part);
					
					// Append new child
					curChild.addChild(nChild);
					curChild = curChild.getChild(part);
				}
			}

			// Set the value
			curChild.setValue(value);
			// Marks the entry as changed; the field is inherited.
			this.dirty = true;
		}
		else
			super.setValue(name, value);
		
		// Clear out the properties list
		this.properties = null;
	}
	
	public Vector parseAtomProperties()
	{
		// Follows the same caching rule as getJsonProperties: with no root element, the result is
		// null.
		if (this.properties == null && this.root != null)
		{
			this.properties = new Vector();

			if (this.root != null)
			{
				XmlElement node = this.root.getFirstChild();
				
				while (node != null)
				{
					// Scanning stops at the first match. A content element is used only when
					// getContentType() returns 3; otherwise a properties element directly under
					// the entry is used, and the directory string becomes part of each property's
					// direction.
					if (ODataRequest.isSameIgnoreCase("content", node.getName()) && this.getContentType() == 3)
					{
						collectAtomProperties(node.findChild("properties"), "", "/content/properties/");
						break;
					}
					else if (ODataRequest.isSameIgnoreCase("properties", node.getName()))
					{
						collectAtomProperties(node, "", "/properties/");
						break;
					}
					
					// Next sibling element
					node = node.getNextSibling();
				}
			}
		}
		return this.properties;
	}
	
	private void collectAtomProperties(XmlElement node, String parentName, String directory)
	{
		// Works like collectJsonProperties but for XML: nested elements recurse with their path,
		// and no array numbering or annotation handling applies.
		if (node == null)
			return;
		
		String newParentName = parentName;
		// A slash is added between the parent path and each child name; the top level passes an
		// empty parent, so names start without one.
		if (!ODataRequest.isEmpty(parentName) && !parentName.endsWith("/"))
			newParentName += "/";
		
		XmlElement child = node.getFirstChild();
		while (child != null)
		{
			if (child.getChildCount() > 0)
			{
				collectAtomProperties(child, newParentName + child.getName(), directory);
			}
			else
			{
				// Create the property
				SoapParameter param = new SoapParameter();
				// Type and null come from the element's attributes; a missing attribute reads as
				// an empty string, so the null flag is set only by null="true".
				param.setValue(newParentName + child.getName());
				param.setXsdType(getAttributeValue(child, "type"));
				param.setNull(ODataRequest.isSameIgnoreCase(getAttributeValue(child, "null"), "true"));
				param.setValueText(child.getText());
				// The name slot holds every attribute as text, built by getAttributesText.
				param.setName(getAttributesText(child));
				param.setDirection(this.baseUrl + directory + newParentName + child.getName());
				this.properties.add(param);
			}
			
			// next
			child = child.getNextSibling();
		}
	}
	
	private String getAttributeValue(XmlElement child, String attribName)
	{
		XmlAttribute2 attr = findAttribute(child.attributes, attribName);
		if (attr == null)
			return "";
		else
			return attr.getValue();
	}
	
	private String getAttributesText(XmlElement child)
	{
		String attrs = "";
		for (int i = 0; i < child.attributes.size(); i++)
		{
			XmlAttribute2 attr = (XmlAttribute2) child.attributes.elementAt(i);
			// Only local names are used, so m:type="Edm.Int32" and m:null="false" become
			// type="Edm.Int32" null="false" once the trailing space is trimmed.
			attrs = attrs + attr.getLocalName() + "=\"" + attr.getValue() + "\" ";
		}
		return attrs.trim();
	}
	

	private String getDataNamespace(int v)
	 {
		 // Version 2 selects the second URI and any other value keeps the first; the metadata and
		 // scheme lookups below follow the same rule.
		 String ds = "http://schemas.microsoft.com/ado/2007/08/dataservices";   
		 if(v == 2)
		 {
		   ds = "http://docs.oasis-open.org/odata/ns/data";
		 }	 
		 return ds;
	 }
	
    private String getMetadataNamespace(int v)
    {
    	String md = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
 
    	if(v == 2)
    	{
    	   md = "http://docs.oasis-open.org/odata/ns/metadata";
    	}
    
       return md;   
    }
    
    private String getSchemeNamespace(int v)
    {
    	 String scheme = "http://schemas.microsoft.com/ado/2007/08/dataservices/scheme";
    	 
    	 if(v == 2)
    	 {
    	   scheme = "http://docs.oasis-open.org/odata/ns/scheme";	  
    	 }
    	 return scheme;
    	
    }

	public void setEditLink(String editLink)
	{
		this.editLink = editLink;
	}

}
