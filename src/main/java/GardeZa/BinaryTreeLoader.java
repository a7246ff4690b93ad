package GardeZa;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Rebuilds an XmlElement tree from a binary stream: a two-byte signature, then one node record
 * with its children nested depth first. lengthBuffer and prefixes are instance fields shared by
 * every call, so one instance should read only one stream at a time.
 */
class BinaryTreeLoader
{
	/**
	 * Reused for every count and length, each of which is four bytes.
	 */
	private byte[] lengthBuffer = new byte[4];
	private Vector prefixes = new Vector();
	
	
	/**
	 * Loads an XML document from the specified file.
	 * 
	 * @param node the parser that receives the document.
	 * @param filename the name of the file to read.
	 */
	public void load(XmlParser node, String filename)
		throws ProtocolException
	{
		InputStream input = null;
		
		try
		{
			input = new BufferedInputStream(new FileInputStream(new File(filename)));
		}
		catch(Exception ex)
		{
			throw new ProtocolException(ex);
		}
		
		// Passing true means loadStream always closes this file stream, even when the load fails.
		loadStream(node, input, true);
	}
	
	
	/**
	 * Loads an XML document from the specified input stream.
	 * 
	 * @param node the parser that receives the document.
	 * @param input the input stream to read.
	 * @param close true to close the stream when reading is finished.
	 */
	public void loadStream(XmlParser node, InputStream input, boolean close)
		throws ProtocolException
	{
		try
		{
			// The signature is checked before resetParser, so a file with the wrong header leaves
			// the parser's earlier state untouched.
			checkSignature(input);
			node.resetParser();
			node.setBuildDom(true);
			node.rootNode = readNode(input, node, null);
		}
		catch(Exception ex)
		{
			throw new ProtocolException(ex);
		}
		finally
		{
			if(close && (input != null))
			{
				try
				{
					input.close();
				}
				catch(IOException ex) {}
			}
		}
	}
	
	
	/**
	 * Checks that the file starts with the expected signature.
	 * 
	 * @param input the input stream to read.
	 */
	private void checkSignature(InputStream input)
		throws IOException, ProtocolException
	{
		boolean valid = true;
		byte[] buffer = new byte[2];
		
		valid = (input.read(buffer, 0, buffer.length) == buffer.length);
		
		if(valid)
			valid = (buffer[0] == 7) && (buffer[1] == 2);
		
		if(!valid)
			throw new ProtocolException(204, "Invalid signature found in file");
	}
	
	
	/**
	 * @param input the input stream to read.
	 * @param root the parser object.
	 * @param parent the parent of the node that will be read.
	 */
	private XmlElement readNode(InputStream input, XmlParser root, XmlElement parent)
		throws IOException
	{
		// Node record layout: qualified name, namespace URI, text, attribute count and attributes,
		// child count, then each child as a full record. Nesting depth is limited only by the call
		// stack.
		String qname = readString(input);
		String ns = readString(input);
		QualifiedName name = readQualifiedName(root, qname, ns);
		String text = readString(input);
		Vector attributes = readRecords(input, root);
		XmlElement node = new XmlElement(parent, name, attributes, prefixes, 0, 0);
		int count = 0;
		
		node.text += text;
		
		count = readInt(input);
		
		for(int i = 0; i < count; i++)
			node.appendChild(readNode(input, root, node));
		
		return node;
	}
	
	
	private Vector readRecords(InputStream input, XmlParser root)
		throws IOException
	{
		int count = readInt(input);
		// The count is read from the stream. A negative value makes the Vector constructor throw
		// IllegalArgumentException.
		Vector records = new Vector(count);
		
		for(int i = 0; i < count; i++)
			records.add(readRecord(input, root));
		
		return records;
	}
	
	
	private XmlAttribute2 readRecord(InputStream input, XmlParser root)
		throws IOException
	{
		String qname = readString(input);
		String ns = readString(input);
		QualifiedName name = readQualifiedName(root, qname, ns);
		String text = readString(input);
		
		return new XmlAttribute2(name.localName, name.namespaceUri, name.prefix, text);
	}
	
	
	/**
	 * Each string is a four-byte length followed by that many bytes. A zero length returns "" and
	 * reads nothing more. A negative length fails when the array is allocated.
	 */
	private String readString(InputStream input)
		throws IOException
	{
		String s = "";
		int len = 0;
		int count = 0;
		
		len = readInt(input);
		
		if(len != 0)
		{
			byte[] buffer = new byte[len];
			
			readFully(input, buffer, len);
			count = len;
			s = StringUtil4.decodeString(buffer, 0, count);
		}
		
		return s;
	}
	
	
	/**
	 * @param root the parse object.
	 * @param name the full element or attribute name including
	 *    namespace prefix, e.g. the "Qt4:value-item"
	 * @param ns the namespace URI.
	 */
	private QualifiedName readQualifiedName(XmlParser root, String name, String ns)
		throws IOException
	{
		String localName = name;
		String prefix = "";

		// IF the name contains a namespace prefix, extract it
		int colon = name.indexOf(':');

		// The test is colon > 0, so a name that starts with ':' keeps the whole text as its local
		// name and gets an empty prefix. For example, "Qt4:value-item" gives prefix "Qt4" and
		// local name "value-item".
		if(colon > 0)
		{
			prefix = name.substring(0, colon);
			localName = name.substring(colon + 1);
		}

		// STORE the prefix and namespace
		registerPrefix(prefix, ns);

		// RETURN the object representing the name
		return new QualifiedName(prefix, localName, ns, name);
	}
	
	
	/**
	 * Adds the pair only if that exact prefix and URI pair is not listed yet. The same prefix with
	 * a different URI gets its own entry.
	 */
	private void registerPrefix(String prefix, String ns)
	{
		for(int i = 0; i < prefixes.size(); i++)
		{
			NamespaceDecl decl = (NamespaceDecl)prefixes.get(i);
			
			if(prefix.equals(decl.getPrefix()) && ns.equals(decl.getUri()))
				return;
		}
		
		prefixes.add(new NamespaceDecl(ns, prefix));
	}
	
	
	private int readInt(InputStream input)
		throws IOException
	{
		readFully(input, lengthBuffer, lengthBuffer.length);
		return StringUtil4.decodeInt(lengthBuffer, 0, lengthBuffer.length);
	}
	
	
	/**
	 * Loops because read may return fewer bytes than asked for. If the stream ends before len
	 * bytes arrive, this throws EOFException.
	 */
	private void readFully(InputStream input, byte[] buffer, int len)
		throws IOException
	{
		int off = 0;
		
		while(off < len)
		{
			int n = input.read(buffer, off, len - off);
			
			if(n < 0)
				throw new EOFException();
			
			off += n;
		}
	}
}
