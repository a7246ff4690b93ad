package GardeZa;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The namespaces (XmlNamespace) in scope while XmlDocument2 parses: each element starts a group,
 * and the namespaces declared on it go when the element ends.
 */
class ResultStack {
    private final ArrayList<XmlNamespace> namespaces = new ArrayList<XmlNamespace>();
    private final Stack<Integer> groupStarts = new Stack<Integer>();

    public void clear() {
        namespaces.clear();
        groupStarts.clear();
    }

    public void startGroup() {
        groupStarts.push(Integer.valueOf(namespaces.size()));
    }

    public void add(XmlNamespace ns) {
        namespaces.add(ns);
    }

    /**
     * The namespaces of the innermost group, or null when no group is open.
     */
    public List<XmlNamespace> getCurrent() {
        if (groupStarts.isEmpty())
            return null;
        return new ArrayList<XmlNamespace>(namespaces.subList(groupStarts.peek().intValue(), namespaces.size()));
    }

    public void endGroup() {
        if (groupStarts.isEmpty())
            return;
        int start = groupStarts.pop().intValue();
        while (namespaces.size() > start)
            namespaces.remove(namespaces.size() - 1);
    }

    /**
     * The innermost namespace with the prefix, or null when it is not declared.
     */
    public XmlNamespace findByName(String prefix) {
        for (int i = namespaces.size() - 1; i >= 0; i--) {
            XmlNamespace ns = namespaces.get(i);
            if (ns.getPrefix().equals(prefix))
                return ns;
        }
        return null;
    }
}
