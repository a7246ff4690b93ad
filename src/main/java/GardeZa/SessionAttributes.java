/*
 * Exposes an HttpSession as an AttributeStore. Names are copied into an array, values are read
 * back as their toString text, and writes store the String directly in the session.
 */
package GardeZa;

import java.util.Enumeration;

import javax.servlet.http.HttpSession;

class SessionAttributes implements AttributeStore
{

    private HttpSession session;

    public SessionAttributes(HttpSession session)
    {
        this.session = session;
    }

    @Override
    public String[] getAttributeNames()
    {
        Enumeration attributes;
        int attrCount;

        attributes = session.getAttributeNames();
        attrCount = 0;

        // The enumeration is walked once only to count the names, because the array needs its
        // length up front, then fetched again to fill it.
        while ( attributes.hasMoreElements() )
        {
            attributes.nextElement();  // skip
            attrCount ++;
        }

        attributes = session.getAttributeNames();
        String[] names = new String[attrCount];
        int index = 0;

        while ( attributes.hasMoreElements() )
        {
            names[index] = (String) attributes.nextElement();
            index ++;
        }

        return names;
    }

    @Override
    public String getAttribute(String attributeName)
    {
        Object resolvedValue = session.getAttribute(attributeName);
        // A missing attribute gives null; a non-String object stored by other code comes back as
        // its toString.
        return resolvedValue != null ? resolvedValue.toString() : null;
    }

    @Override
    public void setAttribute(String attributeName, String value)
    {
        session.setAttribute(attributeName, value);
    }

}
