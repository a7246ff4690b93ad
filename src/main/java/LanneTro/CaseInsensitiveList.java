/*
 * Keeps a lazily created list of strings and answers membership with a case-insensitive
 * comparison.
 */
package LanneTro;

import java.util.Vector;

class CaseInsensitiveList {
    
    public String name;
    public String value;
    public String description;
    
    /**
     * Stays null until the first add, so contains must treat a null list as empty.
     */
    protected Vector items = null;
    
    public void add(String value) {
        if (items == null) {
            items = new Vector();
        }
        items.add(value);
    }
    
    /**
     * Returns false for a null value or before any add, and skips null entries; a value "ABC"
     * matches a stored "abc".
     */
    public boolean contains(String value) {
        if ((items == null) || (value == null)) {
            return false;
        }
                
        for (int i = 0; i < items.size(); i++) {
            String pattern = (String)items.get(i);
            
            if (pattern != null) {
                if (value.equalsIgnoreCase(pattern)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
}
