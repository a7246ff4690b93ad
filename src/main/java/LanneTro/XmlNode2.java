package LanneTro;

import java.util.StringTokenizer;
import java.util.Vector;

/**
* This class represents an individual XML node.
**/
public class XmlNode2 extends CertificateBase {


    private XmlNode2 parent, previousSibling, nextSibling, firstChild, lastChild;
    
    /**
     * Only removed gets a value in this declaration; attributes and extras come from the
     * constructors.
     */
    Vector attributes, extras, removed = new Vector();
    StringBuffer text = new StringBuffer(16);
    int start, end, length, offset, depth;
    private int childCount;
    /**
     * When the flag is false the NodeName is shared with other nodes and must be copied before any
     * change.
     */
    private boolean ownsContent;
    private NodeName content;
    Object userData = null;
    Document2 handler = null;



    public XmlNode2() {
	attributes = new Vector();
	extras = new Vector();
	content = new NodeName();
	ownsContent = true;
    }

    public XmlNode2(XmlNode2 parent, String ns, String name, 
		  String prefix, String local, Vector extras, Vector attributes, 
		  int start, int length, Document2 handler, int depth) {
	this.parent = parent;
	content = new NodeName(prefix, local, ns, name);
	ownsContent = true;
	this.extras = extras;
	this.attributes = attributes;
	this.start = start;
	this.length = length;
	this.handler = handler;
	this.depth = depth;
    }

    /**
     * This constructor shares the NodeName it is given, so setters copy it first through
     * ownContent.
     */
    XmlNode2(XmlNode2 parent, NodeName content, Vector extras, Vector attributes, 
		  int start, int length, Document2 handler, int depth) {
	this.parent = parent;
	this.content = content;
	ownsContent = false;
	this.extras = extras;
	this.attributes = attributes;
	this.start = start;
	this.length = length;
	this.handler = handler;
	this.depth = depth;
    }

    /** 
     * Traverses all children of this node and indicates whether the specified child was linked to it.
     */
    public boolean hasChild(XmlNode2 node) {
	for (XmlNode2 current = firstChild; current != null; current = current.nextSibling) {
	    if (node == current)
		return true;
	}

	return false;
    }



    /**
     * Returns the name of this node.
     */
    public String getName() { 
	return content.name;
    }
    

    /**
     * Returns the namespace or url identifying this node's area of responsibility.
     */
    public String getUri() {
	return content.uri;
    }

    /**
     * Sets the namespace or url that identifies this node's area of operation.
     */
    public void setUri(String uri) {
	ownContent().uri = uri;
    }

    /**
     * Returns the local part of this node's name.
     */
    public String getLocalName() { 
	return content.localName;
    }

    /**
     * Sets the prefix of this node.
     */
    public void setPrefix(String prefix) {
	ownContent().setPrefix(prefix);
    }


    /**
     * Returns the qualified name of this node.
     */
    public String getQualifiedName() { 
	return content.getQualifiedName();
    }

    /**
     * Returns the prefix of this node.
     */
    public String getPrefix() {
	return content.prefix;
    }

    /**
     * Sets the local part of this node's name.
     */
    public void setLocalName(String local) {
	ownContent().setLocalName(local);
    }

    /**
     * Returns the path of this node from the root.
     */
    public String getPath() {
        // Built recursively from the root; for example a child b under a root a gives "/a/b".
        String path = "";
        if (this.parent != null) // recurse
            path = this.parent.getPath();

        path = path + "/" + getName();
        return path;
    }

    /**
     * Returns the number of children linked to this node.
     */
    public int getChildCount() {
        return this.childCount;
    }

    public XmlNode2 getFirstChild() {
        return this.firstChild;
    }

    public XmlNode2 getLastChild() {
        return this.lastChild;
    }
    public XmlNode2 getPreviousSibling() {
        return this.previousSibling;
    }
    public XmlNode2 getNextSibling() {
        return this.nextSibling;
    }
    public XmlNode2 getParent() {
        return this.parent;
    }
    public void setParent(XmlNode2 node) {
	parent = node;
    }

    /**
     * Returns the name data of this node, copying it first if it is shared.
     */
    NodeName ownContent() {
	// Copy-on-write: the name data is copied only when it is shared or missing, so changes never
	// reach other nodes.
	if (content == null || ! ownsContent) {
	    content = new NodeName(content);
	    ownsContent = true;
	}
	return content;
    }

    public void setName(String ns, String prefix, String name) {
	content = new NodeName(ns, prefix, name);
	ownsContent = true;
    }

    public int countChildren() {
        return this.childCount;
    }

    public Vector getChildren() {
	Vector children = new Vector(this.childCount);
	for (XmlNode2 node = this.firstChild; node != null; node = node.nextSibling) {
	    children.add(node);
	}
	return children;
    }

    /**
     * The tag argument is ignored; this returns how many children the parent has, or 0 for a root.
     */
    public int getParentCount(String tag) {
	if (this.parent != null)
	    return this.parent.childCount;
	else
	    return 0;
    }

    /**
     * Matches either a prefix or a URI and returns the URI. The search walks up through the
     * ancestors and returns "" when nothing matches.
     */
    public String getAttributeValue(String ns_or_prefix) {
        String val = "";
	for (int i = 0; i < attributes.size(); i++) {
	    XmlNamespace ns = (XmlNamespace)attributes.get(i);
	    if (ns.getPrefix().equals(ns_or_prefix) || 
		ns.getUri().equals(ns_or_prefix))
		return ns.getUri();
	}
	
	if (this.parent != null)
	    val = this.parent.getAttributeValue(ns_or_prefix);

        return val;
    }

    public XmlNode2 selectNode(String xpath) {
        StringTokenizer st = new StringTokenizer(xpath, "/");
        return navigate(st);
    }

    public XmlNode2 navigate(StringTokenizer st) {
        return navigateAt(st, false);
    }
    
    /**
     * Each call consumes one step of a '/'-separated path. With skip_traversal set, the step is
     * tested against this node itself instead of its children.
     */
    public XmlNode2 navigateAt(StringTokenizer st, boolean skip_traversal) {

        XmlNode2 root = null;
        String path = st.nextToken();
        if (path.equals(".")) {
            root = this;
        } else if (path.equals("..")) {
            root = this.parent;
        } else {
            int pos = 0, apos = 0;
            String filter = "";
            // A bracketed predicate is split off; this assumes a closing ']' follows the '['.
            if ((pos = path.indexOf('[')) > -1) { // this is a filter...
                int end_pos = path.indexOf(']', pos);
                filter = path.substring(pos+1, end_pos).trim();
                path = path.substring(0, pos).trim();
            }

            if ((pos = path.indexOf(':')) != -1) {
                String prefix = path.substring(0, pos).trim();
                // ---------------------------------------------------
                // Lookup the namespace from the specified path prefix
                // ---------------------------------------------------
                String ns = getAttributeValue(prefix);

                // --------------------------------------------------------
                // Can't find a namespace that corresponds to this a
                // prefix we've been supplied -- so bail
                // --------------------------------------------------------
                if (ns.length() == 0)
                    return null;
                // A prefixed step becomes the namespace URI plus "/" plus the local name, which is
                // the form matchesName is given.
                if (!ns.endsWith("/"))
                    ns += "/";

                path = ns + path.substring(pos + 1).trim();

            }

            if (path.length() > 0 && skip_traversal && ! matchesName(path))
                return null;
            
            if (filter.length() > 0 && firstChild != null) {

                if (isDigits(filter)) {
                    int idx = parseIndex(filter);
                    // The index counts from 1 and is first checked against the total number of
                    // children, not only those with a matching name.
                    if (idx < 1 || idx > this.childCount)
                        return null;

                    if (! skip_traversal) {
                        root = this.firstChild;
                        while (root != null) {
                            if (root.matchesName(path))
                                idx--;
                            if (idx == 0)
                                break;
                            root = root.nextSibling;
                        }
                    }
		    else if (idx != 1)
			return null;
                }  else if (filter.startsWith("@")) { // looks for the specified attribute
		    String name = "", value = "";
                    // Surrounding quote characters of the same kind are stripped from an attribute
                    // value, so for example @id="x" gives name id and value x.
                    if ((pos = filter.indexOf('=', 1)) > 1) { // fetch attrib value, if existing                   
                        name = filter.substring(1, pos).trim();
                        apos = ++pos;
                        while (apos < filter.length() && Character.isWhitespace(filter.charAt(apos)))
                            apos++;
                        int len = filter.length()-1;
			char ch = filter.charAt(len);
                        if (ch == '"' || ch == '\'')
                            while (filter.charAt(apos) == ch)
				apos++;

			ch = filter.charAt(len);
			if (ch == '"' || ch == '\'')
			    while (filter.charAt(len) == ch)
				len--;
				
                        value = filter.substring(apos, len + 1).trim();

                    } else { // search for the specified attribute
                        // Without '=', the value is null, so hasProperty matches any value.
                        name = filter.substring(1).trim();
                        value = null;
                    }

                    if (! skip_traversal) {
		    
                        root = this.firstChild;
                        while (root != null) {
                            if (root.matchesName(path) && root.hasProperty(name, value))
                                break;
                            root = root.nextSibling;
                        }
			
                    } else if (! hasProperty(name, value)) {
                        return null;
                    }
                } else if (filter.startsWith("last()")) { // get the last child
                    int idx = 0;
                    // With last()-n the scan goes n matching siblings back from the end; a plain
                    // last() gives the last match.
                    if ((pos = filter.indexOf('-')) > -1) {
                        String value = filter.substring(pos + 1).trim();
                        if (! isDigits(value))
                            return null;
                        idx = parseIndex(value);
                    }

		    root = this.lastChild;
		    while (root != null) {
			if (root.matchesName(path)) {
			    if (idx == 0)
				break;
			    idx--; // decrement delta
			}
			root = root.previousSibling;
		    }
		}
		else
		    return null;
            }
            else if (! skip_traversal) { // just a simple tag name
                root = this.firstChild;
                while (root != null) {
                    if (root.matchesName(path))
                        break;
                    root = root.nextSibling;
                }
            }
        }

	if (skip_traversal)
	    root = this;
        // ---------------------------------------------------------
        // If there are more tokens left, continue our search for
        // the specified child that satisfies the other constraints
        // ---------------------------------------------------------
        if (st.hasMoreTokens() && root != null)
            return root.navigateAt(st, false);

        return root;
    }

    public boolean matchesName(String name) {
        // An empty name or "*" matches any node.
        return name.length() == 0 || name.equals("*") || content.matches(name);
    }

    // Checks that the string contains only digits.
    private static boolean isDigits(String sz) {
        for (int i = 0; i < sz.length(); i++)
            if (!Character.isDigit(sz.charAt(i)))
                return false;
        return true;
    }

    // Parses a string of digits as a decimal number.
    private static int parseIndex(String sz) {
        int idx = 0;
        for (int i = 0; i < sz.length(); i++)
            idx = idx * 10 + (sz.charAt(i) - '0');
        return idx;
    }

    public boolean hasProperty(String name, String value) {

        String ns = "";
        int pos = name.indexOf(':');
        if (pos >= 0) {
            ns = name.substring(0, pos);
            name = name.substring(pos + 1);
        }

        for (int i = 0; i < extras.size(); i++) {
            NamedAttribute a = (NamedAttribute) this.extras.elementAt(i);
            // When the name has no prefix, an attribute matches on name and value regardless of
            // its own prefix.
            if (((ns.length() <= 0) || a.getPrefix().equals(ns)) 
		&& a.getName().equals(name)
                && (value == null || a.getValue().equals(value)))
                return true;
        }

        return false;
    }

    public void appendChild(XmlNode2 node) {
        node.parent = this;
        insertAfter(this.lastChild, node);
    }

    private void insertAfter(XmlNode2 insertNode, XmlNode2 node2) {
        // A node recorded in removed is never inserted again, and the child count is left
        // unchanged.
        if (this.removed.indexOf(node2) != -1)
            return;
	this.childCount++;

        // With no anchor, or no children yet, the node goes to the end of the list.
        if (this.firstChild == null || this.lastChild == null || insertNode == null)
            addLast(node2);
        else {
            XmlNode2 right = insertNode.nextSibling;
            insertNode.nextSibling = node2;
            node2.previousSibling = insertNode;
            node2.nextSibling = right;
            if (right == null)
                this.lastChild = node2;
            else
                right.previousSibling = node2;
        }
    }

    private void addLast(XmlNode2 node) {
        if (this.firstChild == null) { // Our LinkedList is empty
            this.lastChild = node;
            this.firstChild = node;
            node.nextSibling = null;
            node.previousSibling = null;
        } else {
            node.previousSibling = this.lastChild;
            node.nextSibling = null;
            this.lastChild.nextSibling = node;
            this.lastChild = node;
        }
    }

    public void removeNode(String xpath) {
        XmlNode2 node = selectNode(xpath);
        if (node != null && node.parent != null)
            node.parent.removeChild(node);
    }

    public void removeChild(XmlNode2 oldNode) {
        if (oldNode.parent != this)
            return;

        // A node that names this one as parent but is not linked in is recorded so later inserts
        // of it are ignored.
        if (! hasChild(oldNode)) {
            removed.add(oldNode);
            return;
        }

        this.childCount--;
        XmlNode2 left = oldNode.previousSibling;
        XmlNode2 right = oldNode.nextSibling;
        if (left == null)
            this.firstChild = right;
        else
            left.nextSibling = right;
        if (right == null)
            this.lastChild = left;
        else
            right.previousSibling = left;
    }

    public void removeAt(int index) {
        XmlNode2 node = getChildAt(index);
        if (node != null)
            removeChild(node);
    }

    public XmlNode2 findChild(String name) {
        for (XmlNode2 node = this.firstChild; node != null; node = node.nextSibling)
            if (node.matchesName(name))
                return node;
        return null;
    }

    public XmlNode2 getChild(int index) { return getChildAt(index); }

    public XmlNode2 getChildAt(int index) {
        XmlNode2 child;
        // Walks index steps along the list; past the end this gives null, and insertChildAt then
        // puts the node last.
        for (child = this.firstChild; index-- > 0 && child != null; child = child.nextSibling);
        return child;
    }

    public void insertChildAt(XmlNode2 node2, int index) {
        node2.parent = this;
        insertAfter(getChildAt(index), node2);
    }


    public void addChildAt(XmlNode2 node2, int index) {
        insertChildAt(node2, index);
    }

    public String getText() {
        return text.toString();
    }

    public void setText(String val) {
        this.text.setLength(0);
        this.text.append(val);
    }

    /**
     * This is a shallow copy, so the copy shares its links, vectors and text buffer with the
     * original; the name is copied before either one changes it.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        XmlNode2 copy = (XmlNode2) super.clone();
        copy.ownsContent = false;
        ownsContent = false;
        return copy;
    }

}
