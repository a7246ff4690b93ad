package GardeZa;

import java.util.Vector;

/**
 * One element of a parsed script: its name, attributes and text, its child elements, the parser
 * and line it came from, and the tag handler that KeywordActionFactory makes for it.
 */
public class Element {

    private Element parent, previousSibling, nextSibling, firstChild, lastChild;
    private int childCount;
    private ResourcePath name;

    /**
     * The element's attributes (XmlAttribute) and the namespace declarations given with it.
     */
    public Vector attributes, namespaces;
    /**
     * Elements removed from this one while not linked in; a later insert of one of them is ignored.
     */
    private Vector removed = new Vector();
    /**
     * The element's text.
     */
    public StringBuffer text = new StringBuffer(16);
    public int start, length;
    /**
     * Line of the element in its source; errors report it less the parser's first line.
     */
    public int lineNumber;
    /**
     * The parser that read the element.
     */
    public RsbParser source;
    /**
     * The tag handler made for the element, or null while none is made.
     */
    public CipherCallback handler = null;

    public Element(Element parent, ResourcePath name, Vector attributes, Vector namespaces,
            int start, int length, RsbParser source, int lineNumber) {
        this.parent = parent;
        this.name = name;
        this.attributes = attributes;
        this.namespaces = namespaces;
        this.start = start;
        this.length = length;
        this.source = source;
        this.lineNumber = lineNumber;
    }

    /**
     * The local name, for example "enum" for rsb:enum.
     */
    public String getLocalName() {
        return name.name;
    }

    public String getName() { return getLocalName(); }

    /**
     * The qualified name, for example "rsb:enum".
     */
    public String getQualifiedName() {
        return name.qualifiedName;
    }

    public String getTagName() { return getQualifiedName(); }

    public Element getParent() {
        return this.parent;
    }

    public void setParent(Element node) {
        this.parent = node;
    }

    public String getText() {
        return text.toString();
    }

    public int childCount() {
        return this.childCount;
    }

    public Vector getChildren() {
        Vector children = new Vector(this.childCount);
        for (Element node = this.firstChild; node != null; node = node.nextSibling) {
            children.add(node);
        }
        return children;
    }

    /**
     * Walks index steps along the children; past the end this gives null.
     */
    public Element getChild(int index) {
        Element child;
        for (child = this.firstChild; index-- > 0 && child != null; child = child.nextSibling);
        return child;
    }

    public boolean hasChild(Element node) {
        for (Element current = firstChild; current != null; current = current.nextSibling) {
            if (node == current)
                return true;
        }
        return false;
    }

    public void addChild(Element node) {
        node.parent = this;
        insertAfter(this.lastChild, node);
    }

    private void insertAfter(Element insertNode, Element node) {
        // A node recorded in removed is never inserted again.
        if (this.removed.indexOf(node) != -1)
            return;
        this.childCount++;

        if (this.firstChild == null || this.lastChild == null || insertNode == null) {
            addFirst(node);
        } else {
            Element right = insertNode.nextSibling;
            insertNode.nextSibling = node;
            node.previousSibling = insertNode;
            node.nextSibling = right;
            if (right == null)
                this.lastChild = node;
        }
    }

    private void addFirst(Element node) {
        if (this.firstChild == null) {
            this.lastChild = node;
            this.firstChild = node;
            node.nextSibling = null;
            node.previousSibling = null;
        } else {
            node.nextSibling = this.firstChild;
            this.firstChild.previousSibling = node;
            this.firstChild = node;
        }
    }

    public void removeChild(Element oldNode) {
        if (oldNode.parent != this)
            return;

        // A node that names this one as parent but is not linked in is recorded, so a later
        // insert of it is ignored.
        if (!hasChild(oldNode)) {
            removed.add(oldNode);
            return;
        }

        this.childCount--;
        Element left = oldNode.previousSibling;
        Element right = oldNode.nextSibling;
        if (left == null)
            this.firstChild = right;
        else
            left.nextSibling = right;
        if (right == null)
            this.lastChild = left;
        else
            right.previousSibling = left;
    }
}
