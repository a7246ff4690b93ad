package LanneTro;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Reads an XML document into rows: every element at a root path (namespace prefixes left out;
 * "/" is the document element) is one row, handed to the consumer through the context's output
 * row. Inside a row each element with text, or without child elements, is a field named by its
 * path below the row with '_' between the names (e.g. "address_city"); the children of the n-th
 * repeat of an element (n from 1) take "_n" after its name, while repeats of a field itself
 * gather into one multi-value field. An attribute is the field "path@name" ("_@name" on the row
 * element). A name map (path to field name, e.g. "/Items/Row/Name") renames fields; without
 * defaults only mapped fields are kept. Errors raised inside the parser's callbacks are kept in
 * pendingError and thrown when parsing ends.
 */
public class XmlRecordReader implements RedisEmitHandler
{
    protected TokenStore context;
    protected NodeVisitor consumer;
    protected boolean keepOrder = false;
    // Off, the children of repeated elements share the names of the first ones' children.
    protected boolean keepIndexes = true;
    protected Exception pendingError;
    // The path of the open elements as written, prefixes kept (e.g. "/soap:Envelope/soap:Body").
    protected StringBuilder mappedPathBuffer = new StringBuilder();

    private XmlNode3 parser;
    private Vector<String> rootPaths = new Vector<String>();
    private Hashtable nameMap = new Hashtable();
    private boolean useDefaults = true;
    // The open elements: plain path, path with repeat indexes, and the names met below each.
    private Vector<String> paths = new Vector<String>();
    private Vector<String> indexedPaths = new Vector<String>();
    private Vector<Hashtable<String, Integer>> seen = new Vector<Hashtable<String, Integer>>();
    private Vector<Boolean> hasChildren = new Vector<Boolean>();
    private StringBuilder text = new StringBuilder();
    private int rowDepth = -1;
    private LinkedHashMap<String, Object> row;

    public XmlRecordReader(TokenStore context) throws FunctionException
    {
        if (context == null)
            throw new FunctionException("XmlRecordReader", "The context must be specified for XmlRecordReader to create items.");
        this.context = context;
    }

    public void setConsumer(NodeVisitor consumer)
    {
        this.consumer = consumer;
    }

    /**
     * With keepOrder, each field read also adds its name to the field "xml:repeatElementOrder".
     */
    public void setKeepOrder(boolean keepOrder)
    {
        this.keepOrder = keepOrder;
    }

    public void parse(String input, String rootPath) throws FunctionException
    {
        parse(input, null, rootPath, true);
    }

    /**
     * Reads the document (XML text, or the file or URL that holds it) and hands its rows on.
     */
    public void parse(String input, Hashtable names, String rootPath, boolean useDefaults) throws FunctionException
    {
        this.useDefaults = useDefaults;
        nameMap.clear();
        if (names != null)
            for (Object key : names.keySet())
                nameMap.put(normalizePath((String) key), names.get(key));
        rootPaths.clear();
        rootPaths.add(normalizePath(rootPath));
        pendingError = null;
        parser = null;
        mappedPathBuffer.setLength(0);
        paths.clear();
        indexedPaths.clear();
        seen.clear();
        hasChildren.clear();
        text.setLength(0);
        rowDepth = -1;
        row = null;
        try
        {
            readDocument(input.trim());
        }
        catch (Exception ex)
        {
            if (pendingError == null)
                pendingError = ex;
        }
        if (pendingError instanceof FunctionException)
            throw (FunctionException) pendingError;
        if (pendingError != null)
            throw new FunctionException("XmlRecordReader", "XML parsing error: " + pendingError.getMessage(), pendingError);
    }

    protected void readDocument(String data) throws Exception
    {
        if (!data.startsWith("<"))
        {
            InputStream in = data.indexOf("://") > 1 ? new URL(data).openStream() : new FileInputStream(data);
            try { data = new String(in.readAllBytes(), "UTF-8"); } finally { in.close(); }
        }
        parser = new XmlNode3(this, this);
        parser.feed(data);
        parser.finishParse();
    }

    /**
     * A leading '/', no trailing one, '\' as '/', no "[0]" and no namespace prefixes:
     * "ns:a\b[0]" becomes "/a/b".
     */
    protected String normalizePath(String path)
    {
        StringBuilder result = new StringBuilder();
        for (String part : path.replace('\\', '/').replace("[0]", "").split("/"))
            if (part.length() > 0)
                result.append('/').append(part.substring(part.indexOf(':') + 1));
        return result.length() == 0 ? "/" : result.toString();
    }

    /**
     * Text of the element being read.
     */
    public void characters(String data)
    {
        if (pendingError == null)
            text.append(data);
    }

    protected void startElement(String qualifiedName)
    {
        if (pendingError != null)
            return;
        String name = qualifiedName.substring(qualifiedName.indexOf(':') + 1);
        mappedPathBuffer.append('/').append(qualifiedName);
        int depth = paths.size();
        String parent = depth == 0 ? "" : paths.lastElement();
        String path = parent + "/" + name;
        String indexed = name;
        if (depth > 0)
        {
            hasChildren.setElementAt(Boolean.TRUE, depth - 1);
            Hashtable<String, Integer> siblings = seen.lastElement();
            Integer count = siblings.get(name);
            siblings.put(name, count == null ? 0 : count + 1);
            indexed = indexedPaths.lastElement() + "/" + name;
            if (count != null && rowDepth >= 0 && keepIndexes)
                indexed += "[" + (count + 1) + "]";
        }
        paths.add(path);
        indexedPaths.add(indexed);
        seen.add(new Hashtable<String, Integer>());
        hasChildren.add(Boolean.FALSE);
        text.setLength(0);
        try
        {
            if (rowDepth < 0 && (rootPaths.contains(path) || (depth == 0 && rootPaths.contains("/"))))
            {
                rowDepth = depth;
                row = new LinkedHashMap<String, Object>();
                indexedPaths.setElementAt("", depth);
            }
            if (rowDepth >= 0 && parser != null)
                for (Object item : parser.attributes)
                {
                    Attribute attr = (Attribute) item;
                    if ("xmlns".equals(attr.getPrefix()) || "xmlns".equals(attr.getName()))
                        continue;
                    String attrName = (attr.getPrefix() == null || attr.getPrefix().length() == 0) ? attr.getName() : attr.getPrefix() + ":" + attr.getName();
                    addField(path + "@" + attrName, fieldName(indexedPaths.lastElement()) + "@" + attrName, attr.getValue());
                }
        }
        catch (Exception ex)
        {
            pendingError = ex;
        }
    }

    protected void endElement(String qualifiedName)
    {
        if (pendingError != null)
            return;
        int depth = paths.size() - 1;
        String path = paths.lastElement();
        try
        {
            if (!path.endsWith("/" + qualifiedName.substring(qualifiedName.indexOf(':') + 1)))
                throw new FunctionException("XmlRecordReader", "Unbalanced element tag: " + qualifiedName);
            if (rowDepth >= 0 && depth > rowDepth && (!hasChildren.lastElement() || text.toString().trim().length() > 0))
            {
                String indexed = indexedPaths.lastElement();
                // repeats of the field itself share its name
                if (indexed.endsWith("]"))
                    indexed = indexed.substring(0, indexed.lastIndexOf('['));
                addField(path, fieldName(indexed), text.toString());
            }
            if (depth == rowDepth)
            {
                writeRow();
                rowDepth = -1;
            }
        }
        catch (Exception ex)
        {
            pendingError = ex;
        }
        paths.remove(depth);
        indexedPaths.remove(depth);
        seen.remove(depth);
        hasChildren.remove(depth);
        mappedPathBuffer.setLength(Math.max(0, mappedPathBuffer.lastIndexOf("/")));
        text.setLength(0);
    }

    /**
     * "a/b[1]/c" below the row becomes "a_b_1_c"; the row element itself is "_".
     */
    private String fieldName(String indexedPath)
    {
        String name = indexedPath.startsWith("/") ? indexedPath.substring(1) : indexedPath;
        return name.length() == 0 ? "_" : name.replace('/', '_').replace('[', '_').replace("]", "").replace(".", "");
    }

    private void addField(String path, String defaultName, String value)
    {
        String name = (String) nameMap.get(path);
        if (name == null && !useDefaults)
            return;
        put(name != null ? name : defaultName, value);
        if (keepOrder)
            put("xml:repeatElementOrder", name != null ? name : defaultName);
    }

    private void put(String name, String value)
    {
        Object old = row.get(name);
        if (old == null)
            row.put(name, value);
        else if (old instanceof Vector)
            ((Vector) old).add(value);
        else
        {
            Vector values = new Vector();
            values.add(old);
            values.add(value);
            row.put(name, values);
        }
    }

    /**
     * Puts the row in the context's output row, hands it to the consumer and clears it again.
     */
    private void writeRow() throws FunctionException
    {
        for (Map.Entry<String, Object> field : row.entrySet())
        {
            if (field.getValue() instanceof Vector)
                context.getSecondary().putValues(field.getKey(), (Vector) field.getValue());
            else
                context.putString(field.getKey(), (String) field.getValue());
        }
        if (consumer != null)
            consumer.visitNode(context);
        for (String name : row.keySet())
            context.removeKey(name);
        row = null;
    }

    // The events of the XmlNode3 parser.

    public void emitFlagged(String prefix, String name, String qualifiedName, boolean isEmpty) { startElement(qualifiedName); }

    public void emitEntry(String prefix, String name, String qualifiedName, boolean isEmpty) { endElement(qualifiedName); }

    public void emitKey(String data) { characters(data); }

    public void emitName(String data) { characters(data); }

    public void emitPair(String name, String data) { if (name.equals("CDATA")) characters(data); }

    public void emitValue(String comment) { }

    public void emitCount(String uri) { }

    public void emitCode(int code, String description) { }

    // An entity reference: the parser passes it on as written unless it is decoded here.
    public void emitList(String entity, String[] replacement) { replacement[0] = StringUtil.htmlDecode(replacement[0]); }

    public void emitLabel(String instruction) { }

    public void emitTag(String declaration) { }

    public void emitField(String prefix, String uri) { }
}
