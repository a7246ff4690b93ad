package GardeZa;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An item that holds no attributes. Reads and writes throw, and the lenient wrappers turn those
 * failures into null, false or a no-op.
 */
class TempAttributeItem extends RsbItem {

    public String itemName = "_dyntemp";

    public void copyFrom2(RsbItem item, boolean deep) throws ApiException2 {
    	throw new ApiException2("rsb:item", "CopyFrom operation is not supported by " + itemName);
    }
        
    /**
     * Returns the attribute value; only index 1 is valid.
     */
    @Override
    public String getAttributeValueAt(String valuename, boolean useIndex, int valueIndex) throws ApiException2 {
    	// Only index 1 is accepted. It delegates to resolveAttribute, which always throws here.
    	if (valueIndex == 1) {
    		return resolveAttribute(valuename, useIndex);
    	}
    	
    	//---- everything else is invalid
    	throw new ApiException2("rsb:item", "Invalid index, there is only a single value for the attribute " + valuename + " in item " + itemName);    	
    }

    /**
     * Returns the count of an attribute (0 or 1)
     */
    @Override
    public int countAttribute(String atrname, boolean indexAttrName) throws ApiException2 {
    	// resolveAttribute always throws, so the exception propagates instead of a count of 0.
    	String val = resolveAttribute(atrname, indexAttrName); 
        int count = 1;

        if (val == null) {
        	count = 0;
        } 
        return count;
    }

    /**
     * Not supported by this item; always throws.
     */
    @Override
    public String resolveAttribute(String valueIndex, boolean namedIndex) throws ApiException2 {
    	throw new ApiException2("rsb:item", "getAttr operation is not supported by " + itemName);
    }

    /**
     * Returns the values associated with the specified attribute name,
     * or null if there are none.
     */
    @Override
    public Vector lookupValues(String name, boolean rooted) {
    	// Returns null when the value is absent. Since resolveAttribute always throws here, the
    	// result is always null.
    	Vector<String> rv = new Vector<String>();
    	String val = null;
    	//---- standard interface semantics are to return null if not found
    	try {
    		val = resolveAttribute(name, rooted);
    	} catch (Exception ex) {
    	}    	
    	if (val != null) {
    		rv.add(val);
    	} else {
    		rv = null;
    	}
    	return rv;
    }

    /**
     * Sets the attribute to the first value of the vector, if any.
     *
     * @param attr the attribute to set
     * @param items the vector to take the value from
     */
    @Override
    public void setValuesFor(String attr, Vector items) {
    	// Only the first element is used; an empty or null vector and any failure leave the item
    	// unchanged.
    	if (items != null && items.size() > 0) {
            try {
                setValue( attr, (String)items.elementAt(0));
            }
            catch (Exception ignore) {
            }
    	}
    }    
    
	@Override
	public void putValue(String name, String data) {
		try {
			setValue(name, data);
		} catch (Exception ignore) {
		}
	}

    @Override
    public Vector listMatches(String pattern, boolean contextIsRoot) {        return new Vector<String>();    }
    @Override
    public void setProperty(String name, String value) {        
    }
    @Override
    public void removeProperty(String name, String value) {        
    }
 

	@Override
	public boolean trySetValue(String name, String data) {
		try {
			setValue(name, data);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void setValue(String name, String data) throws ApiException2 {
		throw new ApiException2("rsb:item", "setAttr operation is not supported by " + itemName);
	}
	
	public void appendAttr(String name, String data) throws ApiException2 {
		throw new ApiException2("rsb:item", "AppendAttr operation is not supported by " + itemName);
	}

	public String getRawAttr(String name) {
		return null;
	}

	public void clearAttr(String name) throws ApiException2 {
		throw new ApiException2("rsb:item", "ClearAttr operation is not supported by " + itemName);
	}
	public Hashtable getAttributeMap2() {
		return new Hashtable();
	}
}
