package GardeZa;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reader of script files into Element trees. It keeps the file being read and the line its text
 * starts at, so errors can give the line within the script, and the working directory that the
 * script's relative paths (includes, called operations) resolve against.
 * <p>
 * The text is read with the JDK's StAX reader, as a fragment: a script holds several top-level
 * statements and text between them, and its prefixes (rsb:) need not be declared, so the text is
 * read inside a wrapping element and without namespace processing; the prefixes are split off the
 * names here, and xmlns attributes become the element's namespace declarations. When an element
 * ends, definition is that element and the handler, when it is a MessageHandler, hears
 * onConnect(namespace, local name, qualified name, false); a parse error goes to its onError and
 * is then thrown.
 */
public class RsbParser {
    public String file = null;
    public int firstLine = 0;
    public String workingDirectory = null;

    /** The element of the last event. */
    public Element definition = null;
    /** The document element. */
    public Element root = null;

    /** The element the text is read inside of; it is not part of the tree. */
    private static final String WRAPPER_START = "<rsb-fragment>";
    private static final String WRAPPER_END = "</rsb-fragment>";

    private MessageHandler handler = null;
    private boolean validating = false;

    private String text = "";
    private int[] lineStarts = new int[] { 0 };
    private int lineNumber = 0;
    private int columnNumber = 0;

    /**
     * Events go to the handler when it is a MessageHandler; the owner is not used.
     */
    public RsbParser(Object handler, Object owner) {
        if (handler instanceof MessageHandler)
            this.handler = (MessageHandler) handler;
    }

    /**
     * A validating parser checks the document against its DTD.
     */
    public void configure(boolean validating) {
        this.validating = validating;
    }

    /**
     * Reads the file as UTF-8 text and parses it; the file and its folder become the script's
     * source and, unless one is set, its working directory.
     */
    public void parseFile(String fileName) throws ApiException2 {
        File f = new File(fileName);
        String xml;
        try {
            xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        }
        catch (java.io.IOException ex) {
            throw new ApiException2("rsb:parse", "Cannot read file " + fileName + ": " + ex.getMessage());
        }
        this.file = fileName;
        File parent = f.getAbsoluteFile().getParentFile();
        if (workingDirectory == null)
            workingDirectory = parent == null ? "" : parent.getPath();
        parseText(xml);
    }

    /**
     * Parses the whole document into a tree of elements.
     */
    public void parseText(String xml) throws ApiException2 {
        text = xml == null ? "" : xml;
        root = null;
        definition = null;
        lineNumber = 0;
        columnNumber = 0;
        indexLines();

        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.FALSE);
        if (validating) {
            // The JDK's own reader has no validation; it then reads the text unvalidated.
            try {
                factory.setProperty(XMLInputFactory.IS_VALIDATING, Boolean.TRUE);
            }
            catch (IllegalArgumentException ex) {
            }
        }
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);

        XMLStreamReader reader = null;
        Element current = null;
        Vector starts = new Vector();
        int depth = 0;
        int offset = 0;
        try {
            reader = factory.createXMLStreamReader(new StringReader(WRAPPER_START + text + WRAPPER_END));
            while (reader.hasNext()) {
                int event = reader.next();
                offset = offsetOf(reader.getLocation());
                switch (event) {
                    case XMLStreamConstants.START_ELEMENT: {
                        depth++;
                        if (depth == 1)
                            break;
                        Vector namespaces = new Vector();
                        Vector attributes = new Vector();
                        for (int i = 0; i < reader.getAttributeCount(); i++) {
                            String name = qualified(reader.getAttributePrefix(i), reader.getAttributeLocalName(i));
                            String value = reader.getAttributeValue(i);
                            if (name.equals("xmlns"))
                                namespaces.add(new NamespaceDecl(value, ""));
                            else if (name.startsWith("xmlns:"))
                                namespaces.add(new NamespaceDecl(value, name.substring("xmlns:".length())));
                            else
                                attributes.add(new XmlAttribute(localPart(name), "", prefixPart(name), value));
                        }
                        String qname = qualified(reader.getPrefix(), reader.getLocalName());
                        String prefix = prefixPart(qname);
                        // The reader's position is past the start tag; its '<' is the last one
                        // before, as attribute values hold no '<'.
                        int start = Math.max(0, text.lastIndexOf('<', offset - 1));
                        Element node = new Element(current, new ResourcePath(prefix, localPart(qname), resolveUri(prefix, namespaces, starts), qname),
                                attributes, namespaces, start, 0, this, lineNumber);
                        if (current != null)
                            current.addChild(node);
                        else if (root == null)
                            root = node;
                        starts.add(node);
                        current = node;
                        definition = node;
                        break;
                    }
                    case XMLStreamConstants.END_ELEMENT: {
                        depth--;
                        if (depth == 0)
                            break;
                        Element node = (Element) starts.remove(starts.size() - 1);
                        node.length = offset - node.start;
                        definition = node;
                        // An element that is no keyword (an info's input or attr) is text of the
                        // script, printed as it is written.
                        if (!node.getQualifiedName().startsWith("rsb:"))
                            node.handler = new PrintStatement(node, text.substring(node.start, Math.min(text.length(), offset)));
                        if (handler != null)
                            handler.onConnect(resolveUri(prefixPart(node.getQualifiedName()), node.namespaces, starts), node.getLocalName(), node.getQualifiedName(), false);
                        current = starts.size() > 0 ? (Element) starts.get(starts.size() - 1) : null;
                        break;
                    }
                    case XMLStreamConstants.CHARACTERS:
                    case XMLStreamConstants.CDATA:
                    case XMLStreamConstants.SPACE: {
                        if (current != null)
                            current.text.append(reader.getText());
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (XMLStreamException ex) {
            Location location = ex.getLocation();
            if (location != null) {
                lineNumber = location.getLineNumber();
                columnNumber = location.getColumnNumber();
                if (lineNumber == 1)
                    columnNumber = Math.max(1, columnNumber - WRAPPER_START.length());
            }
            if (handler != null)
                handler.onError(ex.getMessage());
            throw new ApiException2("rsb:parse", "XML parse error at line " + (lineNumber + firstLine) + ", column " + columnNumber + ": " + ex.getMessage());
        }
        finally {
            if (reader != null) {
                try { reader.close(); } catch (XMLStreamException ex) { }
            }
        }
    }

    /**
     * The namespace a prefix is declared for on the element or the nearest open element that
     * declares it; empty when none does.
     */
    private static String resolveUri(String prefix, Vector namespaces, Vector open) {
        for (int i = 0; i < namespaces.size(); i++) {
            NamespaceDecl ns = (NamespaceDecl) namespaces.get(i);
            if (ns.getPrefix().equals(prefix))
                return ns.getUri();
        }
        for (int j = open.size() - 1; j >= 0; j--) {
            Vector declared = ((Element) open.get(j)).namespaces;
            for (int i = 0; i < declared.size(); i++) {
                NamespaceDecl ns = (NamespaceDecl) declared.get(i);
                if (ns.getPrefix().equals(prefix))
                    return ns.getUri();
            }
        }
        return "";
    }

    /**
     * The name as written: without namespace processing the reader gives a prefix either apart or
     * as part of the local name.
     */
    private static String qualified(String prefix, String local) {
        return prefix == null || prefix.length() == 0 ? local : prefix + ":" + local;
    }

    private static String prefixPart(String name) {
        int colon = name.indexOf(':');
        return colon > 0 ? name.substring(0, colon) : "";
    }

    private static String localPart(String name) {
        return name.substring(name.indexOf(':') + 1);
    }

    private void indexLines() {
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
     * The offset in the script text of a reader position (just past the last event), from its
     * line and column; the wrapping element shifts the first line.
     */
    private int offsetOf(Location location) {
        lineNumber = location.getLineNumber();
        columnNumber = location.getColumnNumber();
        if (lineNumber < 1 || lineNumber > lineStarts.length)
            return text.length();
        int column = Math.max(0, columnNumber - 1);
        if (lineNumber == 1)
            column = Math.max(0, column - WRAPPER_START.length());
        return Math.min(text.length(), lineStarts[lineNumber - 1] + column);
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /** True when the tree was read from a compiled report file rather than parsed from text. */
    public boolean loaded = false;

    /** Empties the tree before another document is read into it. */
    public void clear() {
        root = null;
        definition = null;
    }

    public void setLoaded(boolean value) {
        loaded = value;
    }

    /** The name of an element of the tree: its qualified name, prefix, local name and namespace. */
    public ResourcePath createPath(String qualifiedName, String prefix, String name, String uri) {
        return new ResourcePath(prefix, name, uri, qualifiedName);
    }
}
