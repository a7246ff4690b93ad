/*
 * Scoped stack of XML namespace declarations. push only counts a pending scope in m_value, and a
 * list is created in m_key only when add puts a declaration into that scope. pop either lowers the
 * pending count or removes the top entry and restores current. find searches from the innermost
 * list outward.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.List;

class NodeStack
{
    /**
     * One entry per scope that has been materialized, null for an enclosing scope that declared
     * nothing.
     */
    private List<List<XmlNamespace>> m_key = new ArrayList();
    private List<XmlNamespace> current;
    /**
     * Number of pushed scopes that have no entry in m_key yet.
     */
    private int m_value = 0;
    
    public List<XmlNamespace> getCurrent() {
        return current;
    }

    public List<XmlNamespace> scopeNamespaces() { return getCurrent(); }
    
    public void clear() {
        m_key.clear();
        current = null;
        m_value = 0;
    }
    
    public void add(XmlNamespace ns) {
        if (current == null)
        {
            // A null entry on top of the stack stands for the scope now current.
            boolean reuse = m_value == 0 && !m_key.isEmpty() && m_key.get(m_key.size() - 1) == null;
            if (m_value > 0)
            {
                // Two pushes with no adds leave m_value at 2, so the first add appends one null
                // for the outer empty scope and then the new list for the inner one.
                for (int index = 0; index < (m_value - 1); index++)
                {
                    m_key.add(null);
                }
                m_value = 0;
            }
            
            current = new ArrayList();
            if (reuse)
            {
                m_key.set(m_key.size() - 1, current);
            }
            else
            {
                m_key.add(current);
            }
        }
        current.add(ns);
    }
    
    public void push() {
        current = null;
        m_value++;
    }

    public void pushScope() { push(); }

    public void popScope() { pop(); }
    
    public void pop()
    {
        boolean flag = false;
        if (m_value > 0)
        {
            flag = true;
            // With m_value 3 pop only lowers it to 2; with 1 it drops to 0 and current is restored
            // from the top of m_key without removing anything, because that scope never got an
            // entry.
            if (m_value-- > 1)
            {
                return;
            }
        }
        int index = m_key.size();
        // Otherwise the top entry, a list or a null placeholder, belongs to the closing scope and
        // is removed.
        if (!flag && index > 0)
        {
            m_key.remove(--index);
        }
        current = ((index > 0) ? m_key.get(index - 1) : null);
    }
    
    public XmlNamespace find(String prefix)
    {
        if (prefix == null)
        {
            prefix = "";
        }
        // The innermost scope is searched first, so a prefix declared there hides the same prefix
        // further out; a null prefix matches the empty prefix, and no match returns null.
        for (int index = m_key.size() - 1; index >= 0; index--)
        {
            List list = m_key.get(index);
            if (list != null)
            {
                for (int cursor = 0; cursor < list.size(); cursor++)
                {
                    XmlNamespace ns = (XmlNamespace) list.get(cursor);
                    if (prefix.equals(ns.getPrefix()))
                    {
                        return ns;
                    }
                }
            }
        }
        return null;
    }
}
