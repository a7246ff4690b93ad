/*
 * Passes XML events on to handleEvent while keeping a stack of attribute tables, one per open
 * element, so xmlns declarations and other attributes resolve by scope. A start event pushes and
 * fills a table and offers it to the filters; an end event pops it after handling. Filters may
 * capture text from a matching element, and mode decides whether events are withheld while text is
 * or is not captured.
 */
package GardeZa;

import java.util.Vector;

class NamespaceStack extends XmlSerializer {
    /**
     * One AttributeTable per open element, innermost last; its size is the nesting depth.
     */
    private Vector namespaces = new Vector();
    private Vector        filters = new Vector();
    /**
     * Text captured by a filter match; cleared when the element whose table was enabled ends.
     */
    private ByteBuffer2     text = new ByteBuffer2();
    private int              mode;

    public NamespaceStack(Object streamer, Object recorder) {
        super(streamer, recorder);
        try {
            reset();
        } catch (CodedException2 ex) {
        }
    }

    public String getText() {
        return text.getString();
    }


    /**
     * Drops all earlier filters, then parses each piece of the comma split into its own filter.
     */
    public void setFilters(String namespaces) {
        StringList it = new StringList();
        split(namespaces, ",", it);
        filters.clear();
        for (int i = 0; i < it.size(); i++) {
            HttpFeedFetcher filter = new HttpFeedFetcher();
            filter.parse(it.get(i));
            filters.add(filter);
        }
    }


    public void setMode(int aMode) {
        mode = aMode;
    }

    public int depth() {
        return namespaces.size();
    }


    /**
     * Reads a non-xmlns attribute from the innermost table only; with an empty stack the cleared
     * scratch buffer is returned.
     */
    public String translate(String key) {
        scratchBuffer.clear();
        if (namespaces.size() > 0) {
            AttributeTable map = top();
            map.findSecondary(key, scratchBuffer);
        }
        return scratchBuffer.getString();
    }


    /**
     * Searches xmlns entries from the innermost table outward and stops at the first table holding
     * the key. With three open elements, current true starts at index 2 and false at index 1,
     * skipping the element being processed.
     */
    public String lookup(String key, boolean current) {
        scratchBuffer.clear();
        int _low = current ? namespaces.size() - 1 : namespaces.size() - 2;
        for (int i = _low; i >= 0; i--) {
            AttributeTable map = (AttributeTable) namespaces.get(i);
            if (map.findPrimary(key, scratchBuffer)) break;
        }
        return scratchBuffer.getString();
    }


    public String lookupFrom(String key, int _low) {
        scratchBuffer.clear();
        for (int i = _low; i >= 0; i--) {
            AttributeTable map = (AttributeTable) namespaces.get(i);
            if (map.findPrimary(key, scratchBuffer)) break;
        }
        return scratchBuffer.getString();
    }

    public void applyAll(StringList list) {
        for (int i = namespaces.size() - 2; i >= 0; i--) {
            AttributeTable map = (AttributeTable) namespaces.get(i);
            map.copyKeysConditionally(list, true);
        }
    }

    public AttributeTable top() {
        if (namespaces.size() == 0)
            return null;
        return (AttributeTable) namespaces.lastElement();
    }


    public AttributeTable at(int index) {
        if (namespaces.size() == 0)
            return null;
        return (AttributeTable) namespaces.get(index);
    }


    /**
     * For "p:item" the key is "xmlns:p", for "item" it is "xmlns"; true when the local part equals
     * namespace and that key resolves, innermost level first, to uri.
     */
    public boolean matchesNamespace(String name, String namespace, String uri) {
        ByteBuffer2 buf = new ByteBuffer2();
        ByteBuffer2 local = new ByteBuffer2();
        ByteBuffer2 prefix = new ByteBuffer2();
        splitQName(name, prefix, local);
        if (prefix.length() > 0) {
            buf.set("xmlns:");
            buf.append(prefix.getString());
        } else {
            buf.set("xmlns");
        }
        return local.equals(namespace) &&
                stringsEqual(lookup(buf.getString(), true), uri);
    }

    @Override
    public void reset() {
        super.reset();
        mode = 0;
    }

    /**
     * Fills the two lists in step, so index i names and values the same attribute; the name gets
     * "prefix:" only for a non-empty prefix.
     */
    private void collectAttributes(StringList names, StringList values) {
        int _high = attributes.size();
        for (int i = 0; i < _high; i++) {
            ByteBuffer2 buffer = new ByteBuffer2();

            XmlAttribute2 attr = (XmlAttribute2) attributes.get(i);
            String prefix = attr.getPrefix();
            String name = attr.getLocalName();
            String value = attr.getValue();

            buffer.set(prefix);
            if (buffer.length() > 0)
                buffer.append(":");
            buffer.append(name);
            names.add(buffer.getString());
            values.add(value);
        }
    }

    private void applyAttributes(AttributeTable attrs, String qName) {
        StringList names = new StringList();

        // Apply all the namespaces defined in the current
        // stack level.

        StringList values = new StringList();
        attrs.setDescription(qName);
        collectAttributes(names, values);

        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            String value = values.get(i);

            // xmlns names go to the primary entries that lookup searches, all others to the
            // secondary entries that translate reads.
            if (hasPrefix(name, "xmlns"))
                attrs.addPrimary(name, value);
            else
                attrs.addSecondary(name, value);
        }
    }

    private boolean applyFilters(AttributeTable attrs) {
        // Make sure all filters are called to build their state.

        for (int i = 0; i < filters.size(); i++) {
            // The parent is the next table down; at the root it is null.
            AttributeTable parentAttrs =
                    (namespaces.size() < 2) ?
                            null : (AttributeTable) namespaces.get(namespaces.size() - 2);
            HttpFeedFetcher filter = (HttpFeedFetcher) filters.get(i);
            filter.update(parentAttrs, attrs);
        }

        // If the text buffer is not empty, someone else has
        // already set it, so just drop out.

        if (text.length() > 0)
            return false;

        // Go through and get the text for the first filter that
        // matches.

        for (int i = 0; i < filters.size(); i++) {
            HttpFeedFetcher filter = (HttpFeedFetcher) filters.get(i);
            // Only the first matching filter sets the text; returning true marks this table
            // enabled so its end event clears the text.
            if (filter.matches(attrs)) {
                text.set(filter.getText());
                return true;
            }
        }

        return false;
    }

    /**
     * True withholds the event from handleEvent. With no filters, or any mode but 0 or 1, nothing
     * is withheld; mode 0 withholds while no text is captured, mode 1 once text is captured.
     */
    private boolean processSources() {
        if (filters.size() > 0) {
            switch (mode) {
                case 0:
                    return (text.length() == 0);
                case 1:
                    return (text.length() > 0);
                case 2:
                    return false;
            }
        }
        return false;
    }

    @Override
    protected void fireEvent(int evtType, String namespace,
                               String name, String qualifiedName,
                               String value) {
        if (evtType == 1) {

            // Add a new namespace to our stack each time we encounter
            // a start element. We'll push/pop each time we encounter
            // a start element and end element respectively.

            AttributeTable current = new AttributeTable();
            namespaces.add(current);

            // Apply the namespaces to the current level and all filters.

            current = top();
            applyAttributes(current, qualifiedName);

            if (applyFilters(current))
                current.setEnabled(true);

            // Checked after filtering, so in mode 0 the element whose match set the text has its
            // own start passed on.
            if (!processSources())
                handleEvent(evtType, namespace, name, qualifiedName, value);

        } else if (evtType == 2) {
            // Clear the text buffer when the level that set it ends.

            if (!processSources())
                handleEvent(evtType, namespace, name, qualifiedName, value);

            // The end is handled before the text is cleared, so that element's end is passed on
            // too.
            if (top().isEnabled())
                text.clear();

            // Popped only after handleEvent, so the ending element's table is still on the stack
            // while it runs.
            namespaces.removeElementAt(namespaces.size() - 1);

        } else {
            if (!processSources())
                handleEvent(evtType, namespace, name, qualifiedName, value);
        }
    }
}
