/*
 * Keeps named, multi-valued string properties in a Hashtable that maps each lower-cased name to a
 * Vector of values in insertion order. All writes go through setPropertyAt: addProperty replaces
 * the first value and putProperty appends. Reads go through getPropertyIndexed. Child rows and map
 * or vector conversion throw FunctionException, while dirty tracking does nothing and reports
 * clean.
 */
package LanneTro;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class InMemoryDataItem  implements MetadataRow {

	
	/**
	 * Keys are always lower-cased by the writers, so name lookups are case-insensitive.
	 */
	private Hashtable<String, Vector<String>> values;
	public InMemoryDataItem() {
		values = new Hashtable<String, Vector<String>>();
	}



	/** {@inheritDoc}*/ 
    @Override
    public String getProperty(String name) {

       return null;
    }
 
	/** {@inheritDoc}*/ 
    @Override
    public void setProperty(String name, String rawValue) throws FunctionException {
    	throw new FunctionException("TDSDataItem", "Not supported.");
    }
 
	/** {@inheritDoc}*/ 
    @Override
    public String getStringProperty(String name) throws FunctionException {
    	// Returns the first value, or "" when the name has no values.
    	return getPropertyIndexed(name, 0);
    } 
 
	/** {@inheritDoc}*/ 
    @Override
    public String getPropertyIndexed(String name, int index) throws FunctionException {
    	// Returns "" for an unknown name or an empty list. For an existing list, index must be
    	// below its size.
    	String lcName = name.toLowerCase();
    	if (values.containsKey(lcName)) {
    		Vector<String> vals = values.get(lcName);
    		if (vals != null && vals.size() > 0) {
    			return vals.get(index);
    		}
    	}
    	return "";
    }
 
	/** {@inheritDoc}*/ 
    @Override
    public int getIntProperty(String name) throws FunctionException {
    	// The name is ignored; the result is the number of distinct property names.
    	return values.size();
    }
 
	/** {@inheritDoc}*/ 
    @Override
    public String[] getPropertyNames() {
    	return getValues("");
    }
 
 	/** {@inheritDoc}*/ 
    @Override
    public String[] getValues(String name) {
    	// The name argument is ignored. All keys are returned in the Hashtable's enumeration
    	// order, which is not insertion order.
    	Vector<String> values0 = new Vector<String>();
    	Enumeration<String> keys = values.keys();
    	while(keys.hasMoreElements()) {
	    	values0.add(keys.nextElement());
    	}
    	return values0.toArray(new String[0]);
    }
 
	/** {@inheritDoc}*/ 
    @Override
    public void addProperty(String name, String rawValue) throws FunctionException {
        // With index 0, an existing list has its first value replaced, and an empty one gets it
        // appended. So "a"=["x"] becomes ["y"] after addProperty("A","y").
        setPropertyAt(name, rawValue, 0);
    }
 
	/** {@inheritDoc}*/ 
    @Override
    public void putProperty(String name, String rawValue) throws FunctionException {
    	// With index -1, the value is always appended, so "a"=["x"] becomes ["x","y"].
    	setPropertyAt(name, rawValue, -1);
    }
 
	/** {@inheritDoc}*/ 
    @Override
    public void setPropertyAt(String name, String rawValue, int index) throws FunctionException {
    	String lcName = name.toLowerCase();
    	Vector<String> vals = null;
        if (values.containsKey(lcName)) {
    		vals = values.get(lcName);
    	}
    	// A list is created on first use, so a name always has a non-null list after any write.
    	if (vals == null) {
    		vals = new Vector<String>();
    		values.put(lcName, vals);
    	}
    	// An index at or past the end appends one value instead of padding the list up to that
    	// index.
    	if (index > -1 && index < vals.size()) {
    		vals.set(index, rawValue);
    	}
    	else {
    		vals.add(rawValue);
    	}
    }
 
	/** {@inheritDoc}*/ 
    @Override
    public void setPropertyByIndex(int index, String rawValue) throws FunctionException {
    	throw new FunctionException("MySqlDataItem", "Not supported.");
    }
 
	/** {@inheritDoc}*/ 
    @Override
    public void setPropertyByIndexAt(int index, String rawValue, int i) throws FunctionException {
    	throw new FunctionException("MySqlDataItem", "Not supported.");
    }
 
	/** {@inheritDoc}*/ 
    @Override
    public void removeProperty(String name) throws FunctionException {
        
    	// The name is ignored and every property is removed.
    	values.clear();
    }
 
	/** {@inheritDoc}*/ 
    @Override
    public void copyFrom(MetadataRow row) throws FunctionException {
    	// The row is emptied first. A null source leaves it empty, and a row of another class
    	// fails the cast.
    	removeProperty("");
        InMemoryDataItem row0 = (InMemoryDataItem) row;

        if (row0 != null) {
	        Enumeration<String> keys = row0.values.keys();
	        while(keys.hasMoreElements()) {
	        	String key = keys.nextElement();
	        	Vector<String> vals0 = row0.values.get(key);
	        	// Each value list is copied, so later changes to either row don't change the
	        	// other's lists.
	        	values.put(key, new Vector<String>(vals0));
	        }
        }
    }
 
 	/**
 	 * Dirty state is not tracked, and isDirty always reports false.
 	 */
 	@Override
 	public void setDirty(boolean value) {
    }
 
 	@Override
 	public boolean isDirty() {
		return false;
	}

 	@Override
 	public HashMap toMap() throws FunctionException {
		return null;
	}
 
	/** {@inheritDoc}*/ 
    @Override
    public void fromMap(HashMap map) throws FunctionException {
    	throw new FunctionException("TDSDataItem", "Not supported.");
    }
 
	/** {@inheritDoc}*/ 
    @Override
    public Vector toVector() throws FunctionException {
    	throw new FunctionException("TDSDataItem", "Not supported.");
    }
 
	/** {@inheritDoc}*/ 
    @Override
    public void fromVector(Vector data) throws FunctionException {
    	throw new FunctionException("TDSDataItem", "Not supported.");
    }
 
	/** {@inheritDoc}*/ 
    @Override
    public void putValues(String name, Vector val0) throws FunctionException {
    	throw new FunctionException("TDSDataItem", "Not supported.");
    }
 
	/** {@inheritDoc}*/ 
    @Override
    public int indexOf(String name) throws FunctionException {
    	throw new FunctionException("TDSDataItem", "Not supported.");
    }
 
	/** {@inheritDoc}*/ 
    @Override
    public String getNameAt(int index) throws FunctionException {
    	throw new FunctionException("TDSDataItem", "Not supported.");
    }
 
	/** {@inheritDoc}*/ 
    @Override
    public String getValueAt(int index, int i) throws FunctionException {
    	throw new FunctionException("TDSDataItem", "Not supported.");
    }
 
	/** {@inheritDoc}*/ 
    @Override
    public int lengthAt(int index) throws FunctionException {
    	throw new FunctionException("TDSDataItem", "Not supported.");
    }

	public String[] listNames() {
		return null;
	}

	public String[] listValues(String name) {
		return null;
	}

	public MetadataRow getChild(String name) throws FunctionException {
		throw new FunctionException("TDSDataItem", "Not supported.");
	}

	public MetadataRow getChildAt(String name, int i) throws FunctionException {
		throw new FunctionException("TDSDataItem", "Not supported.");
	}

	public int countChildren(String name) throws FunctionException {
		throw new FunctionException("TDSDataItem", "Not supported.");
	}

	public void setChild(String name, MetadataRow row) throws FunctionException {
		throw new FunctionException("TDSDataItem", "Not supported.");
	}

	public void setChildAt(String name, MetadataRow row, int i) throws FunctionException {
		throw new FunctionException("TDSDataItem", "Not supported.");
	}

	public void removeChild(String name) throws FunctionException {
		throw new FunctionException("TDSDataItem", "Not supported.");
	}
 
}
