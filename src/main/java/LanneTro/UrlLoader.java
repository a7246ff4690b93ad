package LanneTro;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/*
 * A utility class for loading serialized XML document files.
 */
class UrlLoader
{
	/**
	 * Scratch space for readInt; reused on every call, so one instance must not read two streams
	 * at once.
	 */
	private byte[] buffer			= new byte[4];
	private Vector  knownTypes	= new Vector();

	/*
	 * Loads a file into an XML document.
	 */
	public void loadFile(PropertyList d, String filename) throws DriverException
	{
		InputStream s = null;

		try
		{
			s = new BufferedInputStream(new FileInputStream(new File(filename)));
		}
		catch (Exception err)
		{
			throw new DriverException(err);
		}

		// load closes the stream here because it was opened by this method.
		load(d, s, true);
	}

	/*
	 * Loads a stream into an XML document.
	 */
	public void load(PropertyList d, InputStream in, boolean makeClose)
			throws DriverException
	{
		try
		{
			// Verify the signature of the file.
			checkSignature(in);

			// The signature is checked before the document is touched, so a file with a bad header
			// leaves the existing tree unchanged.
			d.finishDocument();

			// Read the file tree structure.
			d.setBuildDom(true);
			d.currentNode = readNode(in, d, null);
		}
		catch (Exception err)
		{
			throw new DriverException(err);
		}
		finally
		{
			// Closing is skipped when the caller owns the stream; a close failure is ignored so it
			// cannot hide an earlier error.
			if (makeClose && in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/*
	 * Verfies the signature at the beginning of a file.
	 *
	 * @param in the input stream to read.
	 */
	private void checkSignature(InputStream in) throws IOException
	{
		byte[] sig = new byte[2];

		// A short read, such as an empty or one-byte file, fails the check just like a wrong
		// signature.
		boolean isValid = in.read(sig, 0, sig.length) == sig.length;

		if (isValid)
			isValid = sig[0] == 7 && sig[1] == 2;

		if (!isValid)
			throw new DriverException(204, "Invalid signature found in file");
	}

	/*
	 * Reads a node from a stream.
	 */
	private XPathNode readNode(InputStream in,
															 PropertyList xml,
															 XPathNode parent)
			throws IOException
	{
		// Read the qualified name and namespace of the node.
		ServiceEndpoint parts = resolveType(xml, readString(in), readString(in));
		
		// Read the inner text of the node.
		String txt = readString(in);
	
		// Read the attributes of the node.
		Vector atts = readColumns(in, xml);
		
		// Construct the node.
		XPathNode parentNode = new XPathNode(parent, new PathEntry(parts.namespace, parts.name, parts.path, parts.fullName), atts, knownTypes, 0, 0);
		// Text is appended rather than assigned, keeping whatever the node constructor may already
		// have put there.
		parentNode.text += txt;

		// Read the number of children.
		int count = readInt(in);

		// Children are read depth-first, one whole subtree after another, in file order; the
		// format has no end marker, so the counts alone define where each node ends.
		for (int pos = 0; pos < count; pos++)
			parentNode.addChild(readNode(in, xml, parentNode));

		return parentNode;
	}

	/*
	 * Reads all of the attribtues of a node.
	 */
	private Vector readColumns(InputStream in, PropertyList xml)
			throws IOException
	{
		int count = readInt(in);
		Vector atts = new Vector();

		for (int pos = 0; pos < count; pos++)
			atts.add(readColumn(in, xml));

		return atts;
	}

	/*
	 * Reads a single attribute.
	 */
	private XmlAttribute readColumn(InputStream in, PropertyList xml)
			throws IOException
	{
		ServiceEndpoint parts = resolveType(xml, readString(in), readString(in));
		String val = readString(in);

		return new XmlAttribute(parts.name, parts.path, parts.namespace, val);
	}

	/*
	 * Reads a string from a stream.
	 *
	 * @param in the input stream.
	 */
	private String readString(InputStream in) throws IOException
	{
		// Each string is a 4-byte length followed by that many bytes; zero gives "" and a negative
		// length is rejected.
		int length = readInt(in);

		if (length < 0)
			throw new IOException("Invalid string length found in file");

		if (length == 0)
			return "";
		else
		{
			// Reading goes in chunks of at most 8192 bytes, so a large declared length does not
			// allocate that much before any data arrives.
			byte[] chunk = new byte[Math.min(length, 8192)];
			ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
			int remaining = length;

			while (remaining > 0)
			{
				int n = in.read(chunk, 0, Math.min(chunk.length, remaining));

				// A stream that ends early yields the bytes read so far instead of throwing,
				// unlike readInt.
				if (n < 0)
					break;

				out.write(chunk, 0, n);
				remaining -= n;
			}

			byte[] data = out.toByteArray();
			return StringUtil5.fromBytes(data, 0, data.length);
		}
	}

	/*
	 * Resolves a fully qualified name to a node name and namespace.
	 *
	 * @param xml the parent Xml object that contains the name.
	 * @param nodeName the defined name.
	 * @param nodeNamespace the define namespace.
	 */
	private ServiceEndpoint resolveType(PropertyList xml, String nodeName, String nodeNamespace)
			throws IOException
	{
		String prefix = "";
		String _nodeName = nodeName;
		int prefixPos = _nodeName.indexOf(':');

		// Only a colon after the first character splits a prefix, so ":x" keeps its colon and the
		// prefix stays "".
		if (prefixPos > 0)
		{
			prefix = _nodeName.substring(0, prefixPos);
			_nodeName = _nodeName.substring(prefixPos + 1);
		}
	
		registerType(prefix, nodeNamespace);
	
		return new ServiceEndpoint(prefix, _nodeName, nodeNamespace, nodeName);
	}

	/*
	 * Registers a new name space in the file.
	 *
	 * @param prefix the name space prefix.
	 * @param namespace the name space value.
	 */
	private void registerType(String prefix, String namespace)
	{
		// A pair is added only when no entry has the same prefix and URI, so repeated names do not
		// grow the list.
		for (int pos = knownTypes.size() - 1; pos >= 0; pos--)
		{
			XmlNamespace xt = (XmlNamespace)(knownTypes.get(pos));

			if (!prefix.equals(xt.getPrefix()))
				continue;

			if (!namespace.equals(xt.getUri()))
				continue;

			return;
		}

		knownTypes.add(new XmlNamespace(namespace, prefix));
	}

	/*
	 * Reads a signed 32bit integer from a stream.
	 *
	 * @param in the stream to read.
	 */
	private int readInt(InputStream in) throws IOException
	{
		int total = 0;

		// read may return fewer than 4 bytes, so this loops until all 4 arrive and throws
		// EOFException if the stream ends first.
		while (total < 4)
		{
			int n = in.read(buffer, total, 4 - total);

			if (n < 0)
				throw new EOFException();

			total += n;
		}

		return StringUtil5.toInt(buffer, 0, 4);
	}
}
