package LanneTro;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public class ODataAnnotations {
    
    /**
     * The flag starts true so the (String, boolean) constructor always builds a VectorStore; only
     * the ItemRecord constructor or setVectorBased switches to the hash model.
     */
    private boolean vectorBased = true;
    private VectorStore vectorItem = null;
    private ItemRecord hashItem = null;
    /**
     * Re-entrancy guard for lookupValues and collectAttributes, so a child cycle that leads back
     * to this item stops here instead of recursing forever.
     */
    private boolean searching = false;
    /**
     * Stays null until a child is added or a getter creates it; getChildren and getChildList
     * return the same live Vector, not a copy.
     */
    private Vector children = null;
    public String name = null;
    /**
     * Free-form properties, separate from the stored attributes; keys are normalized names and
     * values are never empty.
     */
    private HashMap attributes = null;
    
    
    
    
    /**
    * Basic constructor.
    */
    public ODataAnnotations() {
        this("anonymous", false);
    }
    
    /**
    * special constructor.
    * @param caseSensitive set to true if the item attributes are case sensitive.
    */
    public ODataAnnotations(boolean caseSensitive) {
        this("anonymous", caseSensitive);
    }
    
    /**
    * Constructor.
    * @param n name of the item
    */
    public ODataAnnotations(String n) {
        this(n, false);
    }
    
    /**
    * Special constructor.
    * @param n name of the item
    * @param caseSensitive set to true if the item attributes are case sensitive.
    */
    public ODataAnnotations(String n, boolean caseSensitive) {
        name  = n;
        if (vectorBased) {
            vectorItem = new VectorStore(caseSensitive);
        } else {
            hashItem = new ItemRecord(caseSensitive);
        }
    }
    
    /**
    * Constructor from a copy.
    * @param n name of the item
    * @param it item to be copied
    */
    public ODataAnnotations(String n, VectorStore it) {
        // The given store is kept by reference, so later changes to it show through this item.
        name = n;
        vectorBased = true;
        vectorItem = it;
    }
    
    /**
    * Constructor from a copy.
    * @param n name of the item
    * @param it item to be copied
    */
    public ODataAnnotations(String n, ItemRecord it) {
        name = n;
        vectorBased = false;
        hashItem = it;
    }
    
    /**
    * Copy a rsbItem
    * @param it ODataAnnotations
    * @param isNamedTempl boolean
    */
    public static ODataAnnotations copyItem(ODataAnnotations it, boolean isNamedTempl) throws FunctionException {
        String key = null;
        ODataAnnotations newItem = null;
        
        if (it.isVectorBased()) {
            newItem = new ODataAnnotations(it.name, VectorStore.copyOf(it.vectorItem));
        } else {
            newItem = new ODataAnnotations(it.name, ItemRecord.copyOf(it.hashItem));
        }
        if (isNamedTempl) {
            if (it.children != null) {
                newItem.children = new Vector();
                for (int i = 0; i < it.children.size(); i++) {
                    newItem.children.add((ODataAnnotations)it.children.elementAt(i));
                }
            }
        }
        //copy attributes if they exist
        if (it.attributes != null) {
            Enumeration v = StringUtil.keys(it.attributes);
            while (v.hasMoreElements()) {
                key = (String)v.nextElement();
                newItem.setProperty(key, (String)it.attributes.get(key));
            }
        }
        // Values are set last so they replace whatever the copied store held, in both models.
        newItem.setValues(it.getValues());
        
        return newItem;
    }
    
    /**
    * Copy a rsbItem
    * @param it ODataAnnotations
    * @param isNamedTempl boolean
    */
    public static ODataAnnotations duplicate(ODataAnnotations it, boolean isNamedTempl) throws FunctionException {
        ODataAnnotations nit = new ODataAnnotations();
        
        nit.copyFrom(it, isNamedTempl);
        return nit;
    }

    /**
    * Copies the contents of the given item into this one.
    */
    public void copyFrom(ODataAnnotations it, boolean isNamedTempl) throws FunctionException {
        ItemRecord h = null;
        VectorStore v = null;
        
        name = it.name;
        if (it.isVectorBased()) {
            v = new VectorStore(it.isEnabled());
            try {
                v.setAttributeMap(it.getAttributeMap());
            } catch (FunctionException se) {
            }
            vectorBased = true;
            vectorItem = v;
        } else {
            h = new ItemRecord(it.isEnabled(), it.hashItem.getIndexMap(), it.hashItem.getValues(), it.hashItem.getNamespaces());
            name = it.name;
            vectorBased = false;
            hashItem = h;
        }
        
        if (isNamedTempl) {
            children = (it.children == null) ? null : new Vector(it.children);
        }
        setValues(it.getValues());
    }

    /**
    * Returns a new item holding only the attributes matching the expression list.
    */
    public ODataAnnotations filter(String ExpressionList, boolean IncludeTree) throws FunctionException {
        ODataAnnotations it = null;
        String id = null;
        Vector idList = null;
        boolean caseSensitive = false;
        try {
            if (vectorBased) {
                caseSensitive = vectorItem.isEnabled();
            } else {
                caseSensitive = hashItem.isCaseSensitive();
            }
            it = new ODataAnnotations(name, caseSensitive);
            idList = listMatches(ExpressionList, IncludeTree);
            for (int i = 0; i < idList.size(); i++) {
                id = ((String)idList.elementAt(i));
                if (vectorBased) {
                    it.setValuesFor(id, new Vector((lookupValues(id, IncludeTree))));
                } else {
                    it.setValue(id, resolveAttribute(id, IncludeTree));
                }
            }
        } finally {
            id = null;
            idList = null;
        }
        return it;
    }
    
    /**
    * Returns the case sensitivity flag of the item.
    * @return flag indicating if the item is case sensitive.
    */
    public boolean isEnabled() {
        if (vectorBased) {
            return vectorItem.isEnabled();
        } else {
            return hashItem.isCaseSensitive();
        }
    }
    
    /**
    * Sets the case sensitivity flag of the item
    * @param b flag indicating if the item is case sensitive.
    */
    public void setEnabled(boolean b) throws FunctionException {
        if (vectorBased) {
            vectorItem.setEnabled(b);
        } else {
            hashItem.setCaseSensitive(b);
        }
    }
    
    /**
    * This adds a child to the item
    * @param c a child item.
    */
    public void addChild(ODataAnnotations c) {
        int i = -1;
        if (children == null) children = new Vector();
        // Duplicates are found by identity (==), not equals, so an equal but distinct item is
        // still added.
        for (i = 0; i < children.size(); i++) {
            if ((ODataAnnotations)children.get(i) == c) return;
        }
        children.add(c);
    }
    
    /**
    * This returns the children of the item
    * @return a list of this item's children.
    */
    public Vector getChildren() {
        if (children == null) children = new Vector();
        return children;
    }
    
    /**
    * Sets the children of the item
    * @param v list of children for this item.
    */
    public void setChildren(Vector v) {
        children = v;
    }
    
    /**
    * Removes all children of the item.
    */
    public void clearChildren() {
        if (children != null) children.clear();
    }
    
    /**
    * This sets the value of the attribute identified by the name.
    * @param name Name of the attribute.
    * @param attributeValue Value to write to the attribute.
    */
    public void setAttribute(String name, String attributeValue) throws FunctionException {
        if (vectorBased) {
            vectorItem.setAttribute(name, attributeValue);
        } else {
            hashItem.setValue(name, attributeValue);
        }
    }
    
    /**
    * Restricts the item to the attributes matching the expression list.
    * @param ExpressionList list of attribute names; null, "*" or "*:*" selects all.
    */
    public void setFilter(String ExpressionList) throws FunctionException {
        Vector idList = null;
        
        // An unparsable expression yields an empty list rather than null, which filters everything
        // out.
        if ((ExpressionList != null) && !(ExpressionList.equals("*")) && !(ExpressionList.equals("*:*"))) {
            idList = listMatches(ExpressionList, false);
        }
        if (vectorBased) {
            vectorItem.setFilterItems(idList);
        } else {
            hashItem.setItems(idList);
        }
    }
    
    /**
    * This returns the attribute hash for the item. Only available for vector based items.
    * @return HashMap containing the attribute names as keys and the corresponding values
    * for the keys.
    */
    public HashMap getAttributeMap() throws FunctionException {
        if (vectorBased) {
            return vectorItem.getAttributeMap();
        } else {
            throw new FunctionException("rsbVectorItem", "The attribute hash is not available for the Vector items.");
        }
    }
    
    /**
    * This returns the list of values for the item.
    * @return Vector containing String objects.
    */
    public Vector getValues() {
        if (vectorBased) {
            return vectorItem.getValues();
        } else {
            // In the hash model the item's value list is its namespace list.
            return hashItem.getNamespaces();
        }
    }
    
    /**
    * This adds a value for the item.
    * @param name the value to add.
    */
    public void addValue(String name) throws FunctionException {
        // This works in place on the Vector returned by getValues, so it assumes the store returns
        // its live list.
        getValues().add(name);
    }
    
    /**
    * This replaces the current list of values for the item.
    * @param attrList Vector containing String objects.
    */
    public void setValues(Vector attrList) {
        if (vectorBased) {
            vectorItem.setValues(attrList);
        } else {
            hashItem.setNamespaces(attrList);
        }
    }
    
    /**
     * When opt is true, the other item's children are appended by reference without the duplicate
     * check addChild does.
     */
    public void mergeFrom(ODataAnnotations ri, boolean opt) throws FunctionException {
        if (vectorBased) {
            vectorItem.mergeFrom(ri.vectorItem);
        } else {
            hashItem.mergeFrom(ri.hashItem);
        }
        if (opt) {
            if (ri.children == null) return;
            if (children == null) children = new Vector();
            for (int i = 0; i < ri.children.size(); i++) {
                ODataAnnotations n = (ODataAnnotations)ri.children.elementAt(i);
                children.add(n);
            }
        }
    }
    
    /**
    * Return the index of the key value. Applicable on hashtable based ODataAnnotations. Throws
    * FunctionException if the ODataAnnotations is in vector mode.
    */
    public int getKeyIndex(String key) throws FunctionException {
        // The exception is thrown in vector mode, despite what its message says.
        if (vectorBased) throw new FunctionException("rsbHashItem", "Using a key index is not applicable for a hashtable based item.");
        
        return hashItem.indexOf(key);
    }
    
    /**
    * This returns the value of the named attribute.
    */
    public String getAttribute(String name) throws FunctionException {
        return resolveAttribute(name, true);
    }
    
    /**
    * This returns the value of the named attribute.
    */
    public String resolveAttribute(String name, boolean includeTree) throws FunctionException {
        AnnotationName amd = null;
        
        if (vectorBased) {
            amd = AnnotationName.parse(name, vectorItem.isEnabled());
        } else {
            amd = new AnnotationName();
            amd.requestId = name;
        }
        
        if (amd == null) return null;
        return resolveValue(amd, includeTree);
    }
    
    /**
     * A name that parses as complete returns the count of distinct matching names. A retryable
     * name ("attr#n") returns the n-th value, 1-based, or the count when statusCode is -1. A plain
     * name must resolve to at most one value or it throws.
     */
    public String resolveValue(AnnotationName amd, boolean IncludeTree) throws FunctionException {
        String value = null;
        Vector success = null;
        
        if (amd.complete) {
            HashMap resultsUnique = new HashMap();
            
            collectAttributes(amd, resultsUnique, IncludeTree);
            value = "" + resultsUnique.size();
        } else {
            if (amd.token == null) {
                success = lookupValues(amd.requestId, IncludeTree);
            } else {
                success = lookupValues(amd.token + ":" + amd.requestId, IncludeTree);
            }
            if (success != null) {
                if (amd.retryable) {
                    if (amd.statusCode == -1) {
                        // requesting number of occurrences
                        value = "" + success.size();
                    } else {
                        // Example: with 2 values, "attr#3" falls through here and returns null
                        // rather than throwing.
                        if (success.size() < amd.statusCode) {
                            // requesting value for a position that does not exist
                        } else {
                            value = (String)success.elementAt(amd.statusCode - 1);
                        }
                    }
                } else if (success.size() > 1) {
                    throw new FunctionException("rsb:item", "More than one value is available for the attribute '" + amd.requestId + "'. Please be explicit by using a name of the form attrname#1.");
                } else if (success.size() == 1) {
                    value = (String)success.elementAt(0);
                }
            }
        }
        return value;
    }
    
    /**
    * This returns the value at the specified index of the named attribute.
    */
    public String getAttributeValue(String attrName, int attrIndex) throws FunctionException {
        return getAttributeValueAt(attrName, true, attrIndex);
    }
    
    public String getAttributeValueAt(String name, boolean inTree, int vlen) throws FunctionException {
        Vector success = null;
        AnnotationName amd = null;
        String value = null;
        boolean cs = false;
        
        // Indexes are 1-based, so vlen 1 reads element 0; negative indexes are not rejected here.
        if (vlen == 0) throw new FunctionException("rsb:item", "Attribute value index cannot be 0. Attribute value index start from 1.");
        
        if (vectorBased) {
            cs = vectorItem.isEnabled();
        } else {
            cs = hashItem.isCaseSensitive();
        }
        
        if (vectorBased) {
            amd = AnnotationName.parse(name, cs);
            // Only a plain or qualified name is accepted; "#n" or complete forms are refused
            // because the index comes from vlen.
            if ((amd == null) || amd.retryable || amd.complete) throw new FunctionException("rsb:item", "Invalid attribute name: '" + name + "'.");
            
            if (amd.token == null) {
                success = lookupValues(amd.requestId, inTree);
            } else {
                success = lookupValues(amd.token + ":" + amd.requestId, inTree);
            }
        } else {
            success = lookupValues(name, inTree);
        }
        if (success == null) {
        } else if (success.size() < vlen) {
            // requesting value for a position that does not exist
        } else {
            value = (String)success.elementAt(vlen - 1);
        }
        return value;
    }
    
    /**
    * This returns the attribute at the specified index.
    */
    public String getValueAt(int index) throws FunctionException {
        if (vectorBased) {
            throw new FunctionException("rsbHashItem", "Using an index is not applicable for a hashtable based item.");
        }
        
        if ((index < 0) || (index >= hashItem.getValues().size())) return null;
        
        if (hashItem.getValue(index) instanceof Vector) {
            throw new FunctionException("rsb:item", "More than one value is available for the attribute at index '" + index + "'. Please be explicit by using the getAttr(index, arrayIndex) method.");
        } else if (hashItem.getValue(index) instanceof String) {
            return (String)hashItem.getValue(index);
        } else if (hashItem.getValue(index) == null) {
            return null;
        } else {
            throw new FunctionException("rsbgetAttrCount", "Object type returned by getValue is not supported:" + hashItem.getValue(index).getClass().getName());
        }
    }
    
    /**
    * This returns the attribute at the specified index.
    */
    public String getArrayValue(int index, int vindex) throws FunctionException {
        if (vectorBased) {
            throw new FunctionException("rsbHashItem", "Using an index is not applicable for a hashtable based item.");
        }
        
        return hashItem.getStringValue(index, vindex);
    }
    
    /**
    * This returns the number of occurrences of the specified attribute.
    */
    public int getAttributeCount(String name) throws FunctionException {
        return countAttribute(name, true);
    }
    
    public int countAttribute(String name, boolean IncludeTree) throws FunctionException {
        Vector values = null;
        boolean cs = false;
        AnnotationName amd = null;
        int value = 0;
        
        if (vectorBased) {
            cs = vectorItem.isEnabled();
        } else {
            cs = hashItem.isCaseSensitive();
        }
        
        if (vectorBased) {
            amd = AnnotationName.parse(name, cs);
            if ((amd == null) || amd.complete) throw new FunctionException("rsb:item", "Invalid attribute name: '" + name + "'.");
            
            if (amd.token == null) {
                values = lookupValues(amd.requestId, IncludeTree);
            } else {
                values = lookupValues(amd.token + ":" + amd.requestId, IncludeTree);
            }
            if (values != null) {
                // For "attr#n" the count is 1 when the n-th value exists, otherwise the full
                // number of values, which can be 0.
                if (amd.retryable && (values.size() >= amd.statusCode)) {
                    value = 1;
                } else {
                    value = values.size();
                }
            }
        } else {
            values = lookupValues(name, IncludeTree);
            if (values != null) value = values.size();
        }
        return value;
    }
    
    /**
    * This returns the number of values of the attribute at the specified index.
    */
    public int countValues(int index) throws FunctionException {
        if (vectorBased) {
            throw new FunctionException("rsbHashItem", "Using an index is not applicable for a hashtable based item.");
        }
        
        if ((index < 0) || (index >= hashItem.getValues().size())) return 0;
        
        if (hashItem.getValue(index) instanceof Vector) {
            return ((Vector)hashItem.getValue(index)).size();
        } else if (hashItem.getValue(index) instanceof String) {
            return 1;
        } else if (hashItem.getValue(index) == null) {
            return 0;
        } else {
            throw new FunctionException("rsbgetAttrCount", "Object type returned by getValue is not supported:" + hashItem.getValue(index).getClass().getName());
        }
    }
    
    /**
    * This returns the list of values for the named attribute.
    * @return Vector containing String objects.
    */
    public Vector lookupValues(String name, boolean cscan) {
        Vector succ = null;
        int i = -1;
        
        // If this item is already inside a lookup higher on the stack, null is returned, which
        // ends a cycle through children.
        if (searching) return null;
        searching = true;
        
        if (vectorBased) {
            succ = vectorItem.findValues(name);
        } else {
            succ = hashItem.getValuesByName(name);
        }
        if (succ == null) {
            // The search is depth-first, and the first child with a non-null result wins, so later
            // children are not consulted.
            if (cscan) {
                if (children != null) {
                    for (i = 0; i < children.size(); i++) {
                        succ = ((ODataAnnotations)children.elementAt(i)).lookupValues(name, cscan);
                        if (succ != null) break;
                    }
                }
            }
        }
        
        searching = false;
        return succ;
    }
    
    /**
    * This returns the first value of the named attribute.
    * @return the first value, or null if there is none.
    */
    public String lookupFirstValue(String name, boolean cscan) {
        Vector succ = lookupValues(name, cscan);
        
        if ((succ == null) || (succ.size() < 1)) return null;
        return (String)succ.elementAt(0);
    }
    
    /**
    * This method returns the list of child items for the item. Applicable for both
    * models.
    */
    public Vector getChildList() {
        if (children == null) children = new Vector();
        return children;
    }
    
    /**
    * This method lists the attribute names matching the name, including those of the children.
    */
    public Vector findItems(String name) {
        return listMatches(name, true);
    }
    
    /**
    * This method collects attribute names matching the specified name.
    */
    private void collectAttributes(AnnotationName match, HashMap resultsuUnique, boolean checkChildren) {
        int i = 0;
        
        // Same guard as lookupValues: a cycle adds nothing for the revisited item. The HashMap
        // keys remove duplicate names across the tree.
        if (searching) return;
        searching = true;
        
        if (vectorBased) {
            vectorItem.collectAttributes(match, resultsuUnique, checkChildren);
        } else {
            hashItem.collectMatching(match, resultsuUnique, checkChildren);
        }
        if (checkChildren) {
            if (children != null) {
                for (i = 0; i < children.size(); i++) {
                    ((ODataAnnotations)children.elementAt(i)).collectAttributes(match, resultsuUnique, checkChildren);
                }
            }
        }
        
        searching = false;
    }
    
    /**
    * This method lists attribute names matching the specified name.
    */
    public Vector listMatches(String requestId, boolean checkChildren) {
        Vector results = null;
        // A null request means every attribute in every namespace.
        if (requestId == null) requestId = "*:*";
        HashMap resultsUnique = new HashMap();
        
        AnnotationName amd = AnnotationName.parse(requestId, vectorBased ? vectorItem.isEnabled() : hashItem.isCaseSensitive());
        if (amd == null) return new Vector();
        collectAttributes(amd, resultsUnique, checkChildren);
        results = new Vector();
        // The result order follows the HashMap key order, so it is not stable.
        Enumeration v = StringUtil.keys(resultsUnique);
        while (v.hasMoreElements()) {
            results.add(v.nextElement());
        }
        return results;
    }
    
    /**
    * This sets the value of the attribute identified by the name, returning false on failure.
    * @param name Name of the attribute.
    * @param attributeValue Value to write to the attribute.
    */
    public boolean trySetValue(String name, String attributeValue) {
        try {
            // Index -1 means no specific position; onlyIfExists=true makes the store refuse names
            // that are not already present.
            return storeValue(name, attributeValue, -1, true);
        } catch (FunctionException se) {
        }
        return false;
    }
    
    /**
    * This sets the value of the named attribute.
    * @param name Name of the attribute.
    * @param attributeValue Value to write to the attribute.
    */
    public void setValue(String name, String attributeValue) throws FunctionException {
        storeValue(name, attributeValue, -1, false);
    }
    
    /**
    * This resets the value of the named attribute at the specified occurance position.
    * @param name Name of the attribute.
    * @param attributeValue Value to write to the attribute.
    * @param index The position of the attribute.
    */
    public void setIndexedValue(String name, String attributeValue, int index) throws FunctionException {
        storeValue(name, attributeValue, index, false);
    }
    
    /**
    * This sets the value of multiple attributes.
    * @param name Name of the attribute.
    * @param values Vector containing values for the attribute.
    */
    public void setValuesByName(String name, Vector values) throws FunctionException {
        AnnotationName amd = null;
        if (vectorBased) {
            amd = AnnotationName.parse(name, vectorItem.isEnabled());
            if ((amd == null) || (amd.retryable || amd.complete)) throw new FunctionException("rsb:item", "Invalid attribute name: '" + name + "'.");
            // The parsed errorMessage field is passed on as the target name, not the raw input.
            setValuesFor(amd.errorMessage, values);
        } else {
            setValuesFor(name, values);
        }
    }
    
    private boolean storeValue(String name, String attributeValue, int index, boolean onlyIfExists) throws FunctionException {
        if (vectorBased) {
            return vectorItem.storeValue(name, attributeValue, onlyIfExists);
        } else {
            return hashItem.setValueAtFlagged(name, attributeValue, index, onlyIfExists);
        }
    }
    
    /**
    * This sets the value of the attribute at the specified index.
    */
    public void setValueAt(int index, String newValue) throws FunctionException {
        if (vectorBased) {
            throw new FunctionException("rsbHashItem", "Using an index is not applicable for a hashtable based item.");
        }
        
        // A slot holding several values must be written through setArrayValue instead.
        if (hashItem.getValue(index) instanceof Vector) {
            throw new FunctionException("rsb:item", "More than one value is available for the attribute at index '" + index + "'. Please be explicit by using the getAttr(index, arrayIndex, aval) method.");
        } else {
            hashItem.storeAt(newValue, index);
        }
    }
    
    /**
    * This sets the value at the array index of the attribute at the specified index.
    */
    public void setArrayValue(int index, String newValue, int vindex) throws FunctionException {
        if (vectorBased) {
            throw new FunctionException("rsbHashItem", "Using an index is not applicable for a hashtable based item.");
        }
        
        hashItem.setIndexed(newValue, index, vindex);
    }
    
    /**
    * Sets the list of child items
    */
    public void setChildrenList(Vector children) {
        this.children = children;
    }
    
    /**
    * This sets the value of the attribute identified by the name.
    * @param name Name of the attribute.
    * @param attributeValue Value to write to the attribute.
    */
    public void putValue(String name, String attributeValue) {
        if (vectorBased) {
            vectorItem.setValue(name, attributeValue);
        } else {
            hashItem.setValueAt(name, attributeValue, -1);
        }
    }
    
    public void put(String name, String attributeValue) { putValue(name, attributeValue); }

    public void putAttribute(String name, String attributeValue) { putValue(name, attributeValue); }

    /**
     * Does nothing on hash based items.
     */
    public void putVectorValue(String name, String attributeValue) {
        if (vectorBased) {
            vectorItem.setValue(name, attributeValue);
        }
    }
    
    /**
    * This sets the list of values of the attribute identified by the name.
    * @param name Name of the attribute.
    * @param attrList Values to write to the attribute.
    */
    public void setValuesFor(String name, Vector attrList) {
        if (vectorBased) {
            vectorItem.setValuesFor(name, attrList);
        } else {
            hashItem.setObject(name, attrList);
        }
    }
    
    /**
    * This method replaces the current attribute hashtable with a new one. Only used in the
    * vector based model.
    */
    public void setAttributeMap(HashMap attrMap) throws FunctionException {
        if (vectorBased) {
            vectorItem.setAttributeMap(attrMap);
        } else {
            throw new FunctionException("rsbVectorItem", "Hashes are not supported in vector based items.");
        }
    }
    
    public String getValue(String name) throws FunctionException { return getAttribute(name); }

    public String getItemValue(String name) throws FunctionException { return getAttribute(name); }

    public String getValue(String name, boolean includeTree) throws FunctionException { return resolveAttribute(name, includeTree); }

    public int getCount(String name) throws FunctionException { return getAttributeCount(name); }

    public int countValues(String name, boolean includeTree) throws FunctionException { return countAttribute(name, includeTree); }

    public String getValueAt(String name, boolean includeTree, int index) throws FunctionException { return getAttributeValueAt(name, includeTree, index); }

    public String getValueIndexed(int index, int vindex) throws FunctionException { return getArrayValue(index, vindex); }

    public int getSizeAt(int index) throws FunctionException { return countValues(index); }

    public void set(String name, String attributeValue) throws FunctionException { setValue(name, attributeValue); }

    public void setValueAt(String name, String attributeValue, int index) throws FunctionException { setIndexedValue(name, attributeValue, index); }

    public void setValueByIndex(int index, String newValue) throws FunctionException { setValueAt(index, newValue); }

    public void setValueIndexed(int index, String newValue, int vindex) throws FunctionException { setArrayValue(index, newValue, vindex); }

    public void setValues(String name, Vector values) throws FunctionException { setValuesByName(name, values); }

    public void addValue(String name, String attributeValue) throws FunctionException { setAttribute(name, attributeValue); }

    public void addAttribute(String name, String attributeValue) throws FunctionException { setAttribute(name, attributeValue); }

    public String findAttribute(String name, boolean includeTree) throws FunctionException { return resolveAttribute(name, includeTree); }

    public String getAttribute(String name, boolean includeTree) throws FunctionException { return resolveAttribute(name, includeTree); }

    public String getString(String name, boolean includeTree) throws FunctionException { return resolveAttribute(name, includeTree); }

    public String getString(String name) throws FunctionException { return getAttribute(name); }

    public String getAnnotation(String name) throws FunctionException { return getAttribute(name); }

    public Vector getValues(String name, boolean includeTree) { return lookupValues(name, includeTree); }

    public Vector getAnnotationValues(String name, boolean includeTree) { return lookupValues(name, includeTree); }

    public String getFirstValue(String name) { return lookupFirstValue(name, true); }

    public int countValues(String name) throws FunctionException { return getAttributeCount(name); }

    /**
    * Takes the attributes and values of the given item in place of this item's own.
    */
    public void setSource(ODataAnnotations it) throws FunctionException { copyFrom(it, false); }

    /**
    * Clears the attributes, values and children, keeping the storage kind and the case setting.
    */
    public void reset() {
        if (vectorBased) {
            vectorItem = new VectorStore(vectorItem.isEnabled());
        } else {
            hashItem = new ItemRecord(hashItem.isCaseSensitive());
        }
        clearChildren();
    }

    /**
    * This returns the name of the attribute at the specified index, or null when no attribute has it.
    */
    public String getNameAt(int index) throws FunctionException {
        if (vectorBased) {
            throw new FunctionException("rsbHashItem", "Using an index is not applicable for a hashtable based item.");
        }
        HashMap indexMap = hashItem.getIndexMap();
        Enumeration e = StringUtil.keysOf(indexMap);
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            if (((Integer)indexMap.get(key)).intValue() == index) return key;
        }
        return null;
    }

    /**
    * Removes the attribute identified by the name, with all its values.
    */
    public void remove(String name) throws FunctionException {
        if (vectorBased) {
            vectorItem.getAttributeMap().remove(vectorItem.isEnabled() ? name : StringUtil.toUpperCase(name));
        } else {
            Vector keys = new Vector();
            keys.add(name);
            hashItem.removeKeys(keys);
        }
    }

    /**
    * This lists the attribute names that start with the prefix; a null prefix lists them all.
    */
    public Vector getNames(String prefix, boolean includeTree) { return listMatches(prefix == null ? null : prefix + "*", includeTree); }

    public Vector getAttributeNames(String prefix, boolean includeTree) { return getNames(prefix, includeTree); }

    @Override
    public String toString() {
        if (vectorBased) {
            return vectorItem.toString();
        } else {
            return hashItem.toString();
        }
    }
    
    /**
     * The argument means "hash based": true selects ItemRecord. Switching models discards all
     * stored data and resets case sensitivity to false; asking for the current model changes
     * nothing.
     */
    public void setVectorBased(boolean v) {
        if (vectorBased == !v) return;
        
        vectorBased =  !v;
        if (vectorBased) {
            vectorItem = new VectorStore(false);
            hashItem = null;
        } else {
            vectorItem = null;
            hashItem = new ItemRecord(false);
        }
    }
    
    /**
    * Return the index of the key value. Applicable on hashtable based ODataAnnotations. Throws
    * FunctionException if the ODataAnnotations is in vector mode.
    */
    public HashMap getKeyIndexMap() throws FunctionException {
        if (vectorBased) throw new FunctionException("rsbHashItem", "Getting key index is not applicable for a hashtable based item.");
        
        return hashItem.getIndexMap();
    }
    
    public void setKeyIndexMap(HashMap indexKeys) throws FunctionException {
        if (vectorBased) throw new FunctionException("rsbHashItem", "Setting key index is not applicable for a hashtable based item.");
        
        hashItem.setIndexMap(indexKeys);
    }
    
    public boolean isHashBased() {
        return !vectorBased;
    }
    
    public Vector getValueList() throws FunctionException {
        if (vectorBased) throw new FunctionException("rsbHashItem", "Getting values is not applicable for a hashtable based item.");
        
        return hashItem.getValues();
    }
    
    public void setValueList(Vector values) throws FunctionException {
        if (vectorBased) throw new FunctionException("rsbHashItem", "Setting values is not applicable for a hashtable based item.");
        
        hashItem.setValues(values);
    }
    
    public boolean isVectorBased() {
        return vectorBased;
    }
    
    public String getProperty(String name) {
        String key = null;
        
        
        if ((key = StringUtil.normalizeName(name)) == null) return null;
        if (attributes == null) return null;
        return (String)attributes.get(key);
    }
    
    public HashMap getProperties() {
        if (attributes == null) attributes = new HashMap();
        return attributes;
    }
    
    public void setProperty(String name, String value) {
        String key = null;
        
        
        // Empty names or values are ignored, so a property can never be stored as empty.
        if (StringUtil.isEmpty(name) || StringUtil.isEmpty(value)) return;
        if ((key = StringUtil.normalizeName(name)) == null) return;
        if (attributes == null)attributes = new HashMap();
        attributes.put(key, value);
    }
    
    /**
     * Removes only when the stored value equals the given one exactly.
     */
    public void removeProperty(String name, String value) throws FunctionException {
        String key = null;
        String s = null;
        
        
        if (attributes == null) return;
        if (StringUtil.isEmpty(name) || StringUtil.isEmpty(value)) return;
        if ((key = StringUtil.normalizeName(name)) == null) return;
        if ((s = (String)attributes.get(key)) != null) {
            if (s.equals(value)) attributes.remove(key);
        }
    }

    /**
     * Removes the property of that name whatever its value; "*" removes every property.
     */
    public void removeProperties(String name) {
        String key = null;
        
        if (attributes == null) return;
        if ("*".equals(name)) {
            attributes.clear();
            return;
        }
        if ((key = StringUtil.normalizeName(name)) == null) return;
        attributes.remove(key);
    }

    public Vector getAll(String name) { return findItems(name); }

    public String get(String name) throws FunctionException { return getAttribute(name); }

    public void setAttr(String name, String attributeValue) throws FunctionException { setValue(name, attributeValue); }

    public void appendValue(String name, String attributeValue) throws FunctionException { setAttribute(name, attributeValue); }

    public void setRawValue(String name, String attributeValue) { putValue(name, attributeValue); }

    public void setContent(String name, String attributeValue) { putValue(name, attributeValue); }

    public void setDefault(String name, String attributeValue) { putValue(name, attributeValue); }

    public boolean add(String name, String attributeValue) { return trySetValue(name, attributeValue); }

    public boolean hasValue(String name, String attributeValue) { return trySetValue(name, attributeValue); }

    public String findValue(String name, boolean cscan) { return lookupFirstValue(name, cscan); }

    public String findString(String name, boolean cscan) { return lookupFirstValue(name, cscan); }

    public String getStringAt(String name, boolean inTree, int vlen) throws FunctionException { return getAttributeValueAt(name, inTree, vlen); }

    public String getAttrValue(String attrName, int attrIndex) throws FunctionException { return getAttributeValue(attrName, attrIndex); }

    public String getAt(String attrName, int attrIndex) throws FunctionException { return getAttributeValue(attrName, attrIndex); }

    public int getAttrCount(String name) throws FunctionException { return getAttributeCount(name); }

    public int count(String name) throws FunctionException { return getAttributeCount(name); }

    public int countOf(String name) throws FunctionException { return getAttributeCount(name); }

    public int getLevel(String name) throws FunctionException { return getAttributeCount(name); }

    public int getInt(String name, boolean includeTree) throws FunctionException { return countAttribute(name, includeTree); }

    public Vector getAttrs(String name, boolean cscan) { return lookupValues(name, cscan); }

    public Vector getAttrNames(String name) { return findItems(name); }

    public Vector listNames(String name) { return findItems(name); }

    public Vector findNames(String name) { return findItems(name); }

    public Vector getRowValues(String name) { return findItems(name); }

    public Vector getNodes(String requestId, boolean checkChildren) { return listMatches(requestId, checkChildren); }

    public Vector getKeys() { return getChildList(); }

    /**
    * Setting the filter to null or "*" lets every attribute through again.
    */
    public void setName(String ExpressionList) throws FunctionException { setFilter(ExpressionList); }

    public void setNameFilter(String ExpressionList) throws FunctionException { setFilter(ExpressionList); }

    public void include(String ExpressionList) throws FunctionException { setFilter(ExpressionList); }

    public void removeKey(String ExpressionList) throws FunctionException { setFilter(ExpressionList); }

    public void removeKeys(String ExpressionList) throws FunctionException { setFilter(ExpressionList); }

    public void clearMatching(String ExpressionList) throws FunctionException { setFilter(ExpressionList); }

    public void removeMatching(String ExpressionList) throws FunctionException { setFilter(ExpressionList); }

    public ODataAnnotations findChild(String ExpressionList, boolean IncludeTree) throws FunctionException { return filter(ExpressionList, IncludeTree); }

    public void merge(ODataAnnotations ri, boolean opt) throws FunctionException { mergeFrom(ri, opt); }

    public void mergeChild(ODataAnnotations ri, boolean opt) throws FunctionException { mergeFrom(ri, opt); }

    public void assign(ODataAnnotations ri, boolean opt) throws FunctionException { mergeFrom(ri, opt); }

    public void setAttrs(ODataAnnotations ri, boolean opt) throws FunctionException { mergeFrom(ri, opt); }

    public void copyAttributes(ODataAnnotations ri, boolean opt) throws FunctionException { mergeFrom(ri, opt); }

    public void appendItem(ODataAnnotations ri, boolean opt) throws FunctionException { mergeFrom(ri, opt); }

    public void putAll(ODataAnnotations ri) throws FunctionException { mergeFrom(ri, false); }

    public void addAll(ODataAnnotations ri) throws FunctionException { mergeFrom(ri, false); }

    public void addItem(ODataAnnotations c) { addChild(c); }

    public void setParent(ODataAnnotations c) { addChild(c); }

    public void clear() { clearChildren(); }

    public void clearValues() { reset(); }

    public void setParameters(Vector children) { setChildrenList(children); }

    /**
    * A namespace declaration is a property named by its prefix.
    */
    public void declareNamespace(String prefix, String uri) throws FunctionException { setProperty(prefix, uri); }

    public void setDefaultPrefix(String prefix) throws FunctionException { addValue(prefix); }

    /**
    * Prefixes and their namespace URIs are kept as properties.
    */
    public void setParameter(String name, String value) { setProperty(name, value); }

    public void addTag(String name, String value) { setProperty(name, value); }

    public String getParameter(String name) { return getProperty(name); }

    public String getNamespaceUri(String name) { return getProperty(name); }

    public HashMap getNamespaces() { return getProperties(); }

    public HashMap toMap() { return getProperties(); }

    public boolean isMarked() { return isHashBased(); }

    public void setMarked(boolean hashBased) { setVectorBased(hashBased); }

    public static ODataAnnotations copy(ODataAnnotations it, boolean isNamedTempl) throws FunctionException { return copyItem(it, isNamedTempl); }

    public static ODataAnnotations copyOf(ODataAnnotations it, boolean isNamedTempl) throws FunctionException { return copyItem(it, isNamedTempl); }

    public static ODataAnnotations snapshot(ODataAnnotations it, boolean isNamedTempl) throws FunctionException { return copyItem(it, isNamedTempl); }

    /**
    * The copy shares the attribute hash of the given item, where copyItem copies it.
    */
    public static ODataAnnotations shallowCopy(ODataAnnotations it, boolean isNamedTempl) throws FunctionException { return duplicate(it, isNamedTempl); }

    public String getAttr(String name, boolean includeTree) throws FunctionException { return resolveAttribute(name, includeTree); }

    public String getAttrAt(String name, boolean inTree, int vlen) throws FunctionException { return getAttributeValueAt(name, inTree, vlen); }

    public int getAttrCount(String name, boolean includeTree) throws FunctionException { return countAttribute(name, includeTree); }

    public Vector getAttrValues(String name, boolean cscan) { return lookupValues(name, cscan); }

    public void setAttrValues(String name, Vector attrList) { setValuesFor(name, attrList); }

    public void setAttrQuietly(String name, String attributeValue) { putValue(name, attributeValue); }

    public boolean setAttrIfPossible(String name, String attributeValue) { return trySetValue(name, attributeValue); }

    public Vector getAttrList(String requestId, boolean checkChildren) { return listMatches(requestId, checkChildren); }

    public Vector matchAttributes(String requestId, boolean checkChildren) { return listMatches(requestId, checkChildren); }

    public void removeAttr(String ExpressionList) throws FunctionException { setFilter(ExpressionList); }

    public String getAttr(String name) { return getProperty(name); }

    public void addAttrValue(String name, String value) { setProperty(name, value); }

    public void reserveAttr(String name, String value) { setProperty(name, value); }

    public void removeAttrValue(String name, String value) throws FunctionException { removeProperty(name, value); }

    public void releaseAttr(String name, String value) throws FunctionException { removeProperty(name, value); }

    public HashMap getAttributes() { return getProperties(); }

}
