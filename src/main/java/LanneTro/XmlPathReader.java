package LanneTro;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads an XML document into a tree once and answers path queries on it. A path step with a
 * prefix ("m:properties") matches that qualified name, one without ("properties") every element
 * of that local name. The visit count grows by one for each lookup of a path, each scan of an
 * element's children and each record read.
 */
class XmlPathReader
{
	private XPathNode root;
	private int visitCount = 0;

	public XmlPathReader(Object settings, String xml) throws EncodingException
	{
		XmlNode3 parser = new XmlNode3(null, settings == null ? this : settings);
		parser.setBuildDom(true);
		parser.parse(xml);
		parser.finishParse();
		root = parser.root;
	}

	public int getVisitCount()
	{
		return visitCount;
	}

	/**
	 * The elements at the path, each as a record: the qualified name of each child element to the
	 * texts of the children of that name.
	 */
	public Vector selectRecords(String path)
	{
		Vector records = new Vector();
		for (Object item : findElements(path))
		{
			visitCount++;
			Hashtable record = new Hashtable();
			for (Object child : ((XPathNode) item).getChildren())
			{
				XPathNode node = (XPathNode) child;
				Vector values = (Vector) record.get(node.getName());
				if (values == null)
					record.put(node.getName(), values = new Vector());
				values.add(node.getText());
			}
			records.add(record);
		}
		return records;
	}

	/**
	 * The paths of the child elements of the elements at the path (of the given name, or all when
	 * it is empty), each step with its 1-based index among the siblings of its qualified name:
	 * "/feed/entry[1]/content[1]/a:properties[2]".
	 */
	public Vector listChildPaths(String path, String name)
	{
		Vector paths = new Vector();
		for (Object item : findElements(path))
		{
			XPathNode parent = (XPathNode) item;
			String parentPath = indexedPath(parent);
			for (Object child : parent.getChildren())
			{
				XPathNode node = (XPathNode) child;
				if (name.length() == 0 || matches(node, name))
					paths.add(parentPath + "/" + node.getName() + "[" + indexOf(node) + "]");
			}
		}
		return paths;
	}

	/**
	 * The elements at the path, in document order; counts the path lookup and the child scan.
	 */
	private Vector findElements(String path)
	{
		visitCount += 2;
		Vector found = new Vector();
		String[] steps = path.replaceAll("^/+|/+$", "").split("/");
		if (root != null && matches(root, steps[0]))
			collect(root, steps, 1, found);
		return found;
	}

	private void collect(XPathNode node, String[] steps, int step, Vector found)
	{
		if (step == steps.length)
		{
			found.add(node);
			return;
		}
		for (Object child : node.getChildren())
			if (matches((XPathNode) child, steps[step]))
				collect((XPathNode) child, steps, step + 1, found);
	}

	private static boolean matches(XPathNode node, String step)
	{
		String name = node.getName();
		return step.indexOf(':') >= 0 ? name.equals(step) : name.substring(name.indexOf(':') + 1).equals(step);
	}

	private static int indexOf(XPathNode node)
	{
		int index = 1;
		if (node.getParent() != null)
			for (Object sibling : node.getParent().getChildren())
			{
				if (sibling == node)
					break;
				if (((XPathNode) sibling).getName().equals(node.getName()))
					index++;
			}
		return index;
	}

	private static String indexedPath(XPathNode node)
	{
		String path = "";
		for (XPathNode n = node; n != null; n = n.getParent())
			path = "/" + n.getName() + "[" + indexOf(n) + "]" + path;
		// the document element has no index of its own
		return path.replaceFirst("^/([^/\\[]+)\\[1\\]", "/$1");
	}
}
