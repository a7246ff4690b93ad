package LanneTro;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * An XML document parser. It reads the text with the JDK's StAX reader, builds a tree of XmlNode2
 * elements, and passes the parse events to a DocumentHandler: onEmptyElement when an element
 * starts (its attributes are then read with getAttrCount/getAttrName/getAttrValue),
 * onElementStart and onElementEnd when it ends (context is then the element that ends), onCdata
 * for its text, onPrefixMapping for each namespace it declares and onError for a parse error.
 * After the parse, setXPath selects an element of the tree.
 * <p>
 * A script template's parser also records where the template came from (sourceFile, filePath,
 * templateName, basePath and workingDirectory are set by parseFile; resourcePath and lineOffset by
 * the loader of a template held elsewhere); its elements report their source through their
 * handler, their line less lineOffset.
 */
public class Document2
{
	public String sourceFile = null;
	public String filePath = null;
	public String basePath = null;
	public String workingDirectory = null;
	public String resourcePath = null;
	public String templateName = null;
	public int lineOffset = 0;

	/** The element of the last event: the one that starts, or the one that ends. */
	public XmlNode2 context = null;
	/** The document element. */
	public XmlNode2 root = null;
	/** The element selected by setXPath. */
	public XmlNode2 element = null;
	/** The line of the parse position. */
	public int lineNumber = 0;

	private DocumentHandler handler = null;
	private boolean validating = true;
	private boolean relaxed = false;
	private boolean buildDom = true;
	private boolean cacheContent = true;

	private String text = "";
	private int[] lineStarts = new int[] { 0 };
	private int columnNumber = 0;
	private Vector currentAttributes = new Vector();

	/**
	 * Events go to the handler when it is a DocumentHandler; the owner is not used.
	 */
	public Document2(Object handler, Object owner)
	{
		if (handler instanceof DocumentHandler)
			this.handler = (DocumentHandler) handler;
	}

	/**
	 * A validating parser (the default) throws when the document is not well-formed XML; one that
	 * does not reports the error to the handler and keeps what it read up to there.
	 */
	public void setValidating(boolean value)
	{
		validating = value;
	}

	/**
	 * A relaxed parser reads the document without resolving namespace prefixes.
	 */
	public void setRelaxed(boolean value)
	{
		relaxed = value;
	}

	public void setLenient(boolean value)
	{
		setRelaxed(value);
	}

	/**
	 * Without the DOM the elements are passed to the handler but not linked into a tree.
	 */
	public void setBuildDom(boolean value)
	{
		buildDom = value;
	}

	/**
	 * Reads ("name") or sets ("name=value") a setting: CacheContent, BuildDOM, Validate, Relaxed.
	 */
	public String config(String option)
	{
		String name = option;
		String value = null;
		int eq = option.indexOf('=');
		if (eq >= 0)
		{
			name = option.substring(0, eq).trim();
			value = option.substring(eq + 1).trim();
		}
		if (name.equalsIgnoreCase("CacheContent"))
		{
			if (value == null)
				return String.valueOf(cacheContent);
			cacheContent = StringUtil.toBoolean(value, true);
		}
		else if (name.equalsIgnoreCase("BuildDOM"))
		{
			if (value == null)
				return String.valueOf(buildDom);
			buildDom = StringUtil.toBoolean(value, true);
		}
		else if (name.equalsIgnoreCase("Validate"))
		{
			if (value == null)
				return String.valueOf(validating);
			validating = StringUtil.toBoolean(value, true);
		}
		else if (name.equalsIgnoreCase("Relaxed"))
		{
			if (value == null)
				return String.valueOf(relaxed);
			relaxed = StringUtil.toBoolean(value, false);
		}
		else
		{
			throw new DriverException(201, "Unknown configuration setting: " + name + ".");
		}
		return "";
	}

	/**
	 * Drops the text and the tree; the settings stay.
	 */
	public void reset()
	{
		text = "";
		lineStarts = new int[] { 0 };
		root = null;
		context = null;
		element = null;
		lineNumber = 0;
		columnNumber = 0;
		currentAttributes = new Vector();
	}

	public void setInput(String xml)
	{
		parse(xml);
	}

	/**
	 * Reads the file as UTF-8 text and parses it; the file's path and folder become the
	 * document's source.
	 */
	public void parseFile(String fileName)
	{
		File file = new File(fileName);
		String xml;
		try
		{
			xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		}
		catch (java.io.IOException ex)
		{
			throw new DriverException(ex, 1, "Cannot read file " + fileName + ": " + ex.getMessage());
		}
		sourceFile = fileName;
		filePath = fileName;
		templateName = fileName;
		File parent = file.getAbsoluteFile().getParentFile();
		basePath = parent == null ? "" : parent.getPath();
		if (workingDirectory == null)
			workingDirectory = basePath;
		parse(xml);
	}

	/**
	 * Parses the whole document; a malformed document is reported to the handler's onError and,
	 * when validating, thrown.
	 */
	public void parse(String xml)
	{
		reset();
		text = xml == null ? "" : xml;
		indexLines();

		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.valueOf(!relaxed));
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);

		XMLStreamReader reader = null;
		XmlNode2 current = null;
		Vector starts = new Vector();
		int offset = 0;
		try
		{
			reader = factory.createXMLStreamReader(new StringReader(text));
			while (reader.hasNext())
			{
				int event = reader.next();
				offset = offsetOf(reader.getLocation());
				switch (event)
				{
					case XMLStreamConstants.START_ELEMENT:
					{
						Vector namespaces = new Vector();
						for (int i = 0; i < reader.getNamespaceCount(); i++)
						{
							String prefix = reader.getNamespacePrefix(i) == null ? "" : reader.getNamespacePrefix(i);
							String uri = reader.getNamespaceURI(i) == null ? "" : reader.getNamespaceURI(i);
							namespaces.add(new XmlNamespace(uri, prefix));
						}
						Vector attributes = new Vector();
						for (int i = 0; i < reader.getAttributeCount(); i++)
						{
							String prefix = nonNull(reader.getAttributePrefix(i));
							String name = reader.getAttributeLocalName(i);
							if (prefix.length() > 0)
								name = prefix + ":" + name;
							else if (name.indexOf(':') > 0)
								prefix = name.substring(0, name.indexOf(':'));
							attributes.add(new NamedAttribute(name, nonNull(reader.getAttributeNamespace(i)), prefix,
									reader.getAttributeValue(i)));
						}
						String qname = qualifiedName(reader);
						String prefix = qname.indexOf(':') > 0 ? qname.substring(0, qname.indexOf(':')) : "";
						String local = qname.substring(qname.indexOf(':') + 1);
						String uri = nonNull(reader.getNamespaceURI());
						// The reader's position is past the start tag; its '<' is the last one
						// before, as attribute values hold no '<'.
						int start = Math.max(0, text.lastIndexOf('<', offset - 1));
						// The node's prefix slot holds the local name: script callers (TagHandlerFactory, CatchElement,
						// FinallyElement) read getPrefix() as the keyword, e.g. "call" for rsb:call.
						XmlNode2 node = new XmlNode2(current, uri, qname, local, prefix, attributes, namespaces,
								start, 0, this, lineOf(start));
						if (buildDom)
						{
							if (current != null)
								current.appendChild(node);
							else
								root = node;
						}
						else if (root == null)
						{
							root = node;
						}
						starts.add(node);
						current = node;
						context = node;
						currentAttributes = attributes;
						if (handler != null)
						{
							for (int i = 0; i < namespaces.size(); i++)
							{
								XmlNamespace ns = (XmlNamespace) namespaces.get(i);
								handler.onPrefixMapping(ns.getPrefix(), ns.getUri());
							}
							handler.onEmptyElement(uri, local, qname, false);
						}
						break;
					}
					case XMLStreamConstants.END_ELEMENT:
					{
						XmlNode2 node = (XmlNode2) starts.remove(starts.size() - 1);
						node.length = offset - node.start;
						node.end = offset;
						context = node;
						currentAttributes = node.extras;
						String qname = qualifiedName(reader);
						String local = qname.substring(qname.indexOf(':') + 1);
						if (handler != null)
						{
							handler.onElementStart(nonNull(reader.getNamespaceURI()), local, qname, false);
							handler.onElementEnd(qname);
						}
						current = starts.size() > 0 ? (XmlNode2) starts.get(starts.size() - 1) : null;
						break;
					}
					case XMLStreamConstants.CHARACTERS:
					case XMLStreamConstants.CDATA:
					case XMLStreamConstants.SPACE:
					{
						String chars = reader.getText();
						if (current != null && cacheContent)
							current.text.append(chars);
						if (handler != null && current != null)
							handler.onCdata(chars);
						break;
					}
					case XMLStreamConstants.DTD:
					{
						if (handler != null)
							handler.onDoctype(reader.getText());
						break;
					}
					default:
						break;
				}
			}
		}
		catch (XMLStreamException ex)
		{
			Location location = ex.getLocation();
			if (location != null)
			{
				lineNumber = location.getLineNumber();
				columnNumber = location.getColumnNumber();
			}
			if (handler != null)
				handler.onError(lineNumber, ex.getMessage());
			if (validating)
				throw new DriverException(ex, 101, "XML parse error at line " + lineNumber + ", column " + columnNumber + ": " + ex.getMessage());
		}
		finally
		{
			if (reader != null)
			{
				try { reader.close(); } catch (XMLStreamException ex) { }
			}
		}
	}

	/**
	 * The text of the document between two offsets.
	 */
	public String getText(int start, int end)
	{
		start = Math.max(0, Math.min(start, text.length()));
		end = Math.max(start, Math.min(end, text.length()));
		return text.substring(start, end);
	}

	public int getColumnNumber()
	{
		return columnNumber;
	}

	// Attributes of the element of the last event

	public int getAttrCount()
	{
		return currentAttributes.size();
	}

	public String getAttrName(int index)
	{
		return ((NamedAttribute) currentAttributes.get(index)).getName();
	}

	public String getAttrValue(int index)
	{
		return ((NamedAttribute) currentAttributes.get(index)).getValue();
	}

	// The tree

	/**
	 * Selects the element at a path from the document element, such as "/a/b", "/a/[2]" (the
	 * second child of a) or "/a/b[2]"; names match with or without their prefix.
	 */
	public void setXPath(String path)
	{
		if (root == null)
			throw new DriverException(102, "No document to select " + path + " in.");
		XmlNode2 node = null;
		StringTokenizer st = new StringTokenizer(path, "/");
		if (st.hasMoreTokens())
			node = root.navigateAt(st, true);
		else
			node = root;
		if (node == null)
			throw new DriverException(103, "XPath not found: " + path + ".");
		element = node;
	}

	public String getElementName()
	{
		return element == null ? "" : element.getName();
	}

	/**
	 * The text directly inside the selected element.
	 */
	public String getElementText()
	{
		return element == null ? "" : element.getText();
	}

	public String getXText()
	{
		return getElementText();
	}

	/**
	 * The selected element as an XmlNode (with its namespace declarations, attributes, text and
	 * child elements), in a one-element list.
	 */
	public Vector getElements()
	{
		Vector elements = new Vector();
		if (element != null)
		{
			try
			{
				elements.add(toXmlNode(element));
			}
			catch (FunctionException ex)
			{
				throw new DriverException(ex, 104, ex.getMessage());
			}
		}
		return elements;
	}

	private static XmlNode toXmlNode(XmlNode2 node) throws FunctionException
	{
		XmlNode result = new XmlNode(node.getName());
		for (int i = 0; i < node.attributes.size(); i++)
		{
			XmlNamespace ns = (XmlNamespace) node.attributes.get(i);
			result.addAttribute(ns.getPrefix().length() > 0 ? "xmlns:" + ns.getPrefix() : "xmlns", ns.getUri());
		}
		for (int i = 0; i < node.extras.size(); i++)
		{
			NamedAttribute attribute = (NamedAttribute) node.extras.get(i);
			result.addAttribute(attribute.getName(), attribute.getValue());
		}
		Vector children = node.getChildren();
		if (children.size() == 0)
			result.setText(node.getText());
		for (int i = 0; i < children.size(); i++)
			result.addChild(toXmlNode((XmlNode2) children.get(i)));
		return result;
	}

	private void indexLines()
	{
		int count = 1;
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) == '\n')
				count++;
		lineStarts = new int[count];
		int line = 1;
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) == '\n')
				lineStarts[line++] = i + 1;
	}

	/**
	 * The text offset of a reader position (just past the last event), from its line and column.
	 */
	private int offsetOf(Location location)
	{
		lineNumber = location.getLineNumber();
		columnNumber = location.getColumnNumber();
		if (lineNumber < 1 || lineNumber > lineStarts.length)
			return text.length();
		return Math.min(text.length(), lineStarts[lineNumber - 1] + Math.max(0, columnNumber - 1));
	}

	/**
	 * The element name as written; without namespace processing (relaxed) the reader gives it
	 * whole as the local name.
	 */
	private static String qualifiedName(XMLStreamReader reader)
	{
		String prefix = nonNull(reader.getPrefix());
		String local = reader.getLocalName();
		return prefix.length() > 0 ? prefix + ":" + local : local;
	}

	/**
	 * The line (from 1) of a text offset.
	 */
	private int lineOf(int offset)
	{
		int line = 1;
		while (line < lineStarts.length && lineStarts[line] <= offset)
			line++;
		return line;
	}

	private static String nonNull(String value)
	{
		return value == null ? "" : value;
	}
}
