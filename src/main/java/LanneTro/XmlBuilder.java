package LanneTro;

import java.util.Vector;

/**
 * Builds an XML document from path and value pairs: "a/b/c" sets the text of c inside b inside a,
 * "a/b@id" an attribute of b. The elements of a path are made when they are not there yet; a step
 * "name[n]" (from 0) picks the n-th element of that name, and empty ones fill any gap before it.
 */
class XmlBuilder
{
    private Vector<Node> roots = new Vector<Node>();

    private static class Node
    {
        final String name;
        String text = "";
        Vector<String[]> attributes = new Vector<String[]>();
        Vector<Node> children = new Vector<Node>();

        Node(String name)
        {
            this.name = name;
        }

        void write(StringBuilder out)
        {
            out.append('<').append(name);
            for (String[] attribute : attributes)
                out.append(' ').append(attribute[0]).append("=\"").append(StringUtil.xmlEncode(attribute[1], true)).append('"');
            if (text.length() == 0 && children.isEmpty())
            {
                out.append("/>");
                return;
            }
            out.append('>').append(StringUtil.xmlEncode(text, false));
            for (Node child : children)
                child.write(out);
            out.append("</").append(name).append('>');
        }
    }

    public void add(String path, String value)
    {
        Vector<Node> level = roots;
        Node node = null;
        for (String step : path.split("/"))
        {
            if (step.length() == 0)
                continue;
            int at = step.indexOf('@');
            String attribute = at >= 0 ? step.substring(at + 1) : "";
            String name = at >= 0 ? step.substring(0, at) : step;
            int index = 0;
            if (name.indexOf('[') > 0)
            {
                index = Integer.parseInt(name.substring(name.indexOf('[') + 1, name.indexOf(']')));
                name = name.substring(0, name.indexOf('['));
            }
            node = null;
            int seen = -1;
            for (Node child : level)
                if (child.name.equals(name) && ++seen == index)
                    node = child;
            for (; node == null; seen++)
            {
                Node added = new Node(name);
                level.add(added);
                if (seen + 1 == index)
                    node = added;
            }
            if (attribute.length() > 0)
            {
                node.attributes.removeIf(old -> old[0].equals(attribute));
                node.attributes.add(new String[] { attribute, value });
                return;
            }
            level = node.children;
        }
        if (node != null)
            node.text = value;
    }

    @Override
    public String toString()
    {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        for (Node root : roots)
            root.write(out);
        return out.toString();
    }
}
