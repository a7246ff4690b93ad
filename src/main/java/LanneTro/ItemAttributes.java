/*
 * Presents a single CipherSpecBase item as an attribute collection in which each name holds at
 * most one value. Reads go to the item's getAttr and writes go to its setAttr. The void setters
 * drop setAttr failures, while trySetValue reports them as false. copyFrom and appendValue always
 * throw.
 */
package LanneTro;

import java.util.HashMap;
import java.util.Vector;

public class ItemAttributes extends ODataAnnotations
{
	CipherSpecBase source = null;
	/**
	 * Replaced in the constructor by the related item's name, and used in the error messages
	 * below.
	 */
	public String itemName = "_dyntemp";
											
	public ItemAttributes(CipherSpecBase relatedItem)
	{
		source = relatedItem;		
		itemName = relatedItem.getName();
	}
	
	public void copyFrom(ODataAnnotations from,boolean removeMissingAttrs) throws FunctionException
	{
		throw new FunctionException("rsb:item","CopyFrom operation is not supported by " + itemName);
	}
	
	@Override
	public String getValueAt(String name,boolean decode,int index) throws FunctionException
	{		
		// Indexes are 1-based here and only index 1 exists, so 0 or 2 throws.
		if(index!=1)
			throw new FunctionException("rsb:item","Invalid index, there is only a single value for the attribute " + name + " in item " + itemName);
		return source.getAttr(name);
	}
	
	@Override
	public int countValues(String name,boolean decode) throws FunctionException
	{
		int count = 0;
		
		String s = source.getAttr(name);
		
		// The count is 1 when getAttr returns non-null and 0 otherwise; a getAttr failure
		// propagates to the caller.
		if(s!=null) count=1;
						
		return count;
	}	
	
	@Override
	public String getValue(String name,boolean decode) throws FunctionException
	{
		String value=null;
		
		value = source.getAttr(name);
		
		return value;
	}
		
	@Override
	public Vector getValues(String name,boolean decode)
	{
		Vector values = new Vector();
		String value=null;
			
		// A getAttr failure is treated like a missing attribute and gives an empty vector.
		try
		{
			value = source.getAttr(name);
		}
		catch(FunctionException ex) {}					
		
		if (value!=null)
		{
				values.add(value);		
		}
		
		return values;
	}	

	@Override
	public void setValues(String name,Vector values)
	{		
		// Only the first element is stored, cast to String; a null or empty vector leaves the
		// attribute unchanged.
		if (values!=null && values.size()>0)
		{		
			try
			{
				source.setAttr(name,(String)(values.elementAt(0)));		
			}
			catch(FunctionException ex) {}
		}	
	}
	
	@Override
	public void setValue(String name,String value)
	{
		try
		{
			source.setAttr(name,value);	
		}
		catch(FunctionException ex)
		{
		}
	}
		
	@Override
	public Vector matchAttributes(String pattern,boolean caseSensitive)
	{
		// A null pattern is replaced with * before each attribute name of the item is tested
		// against it.
		if (pattern == null) pattern = "*";   
			  				
		String[] items = source.getAttrNames();
		Vector results = new Vector();

		for (int i=0;i<items.length;i++)
		{
			String item = items[i];
			if(PatternMatcher2.matches(item,pattern))        			
				results.add(item);
		}		
		        
        return results;
	}	
	
	@Override
	public void reserveAttr(String name,String value)
	{		
	}
	
	@Override
	public void releaseAttr(String name,String value)
	{	
	}
	
	@Override
	public boolean trySetValue(String name,String value)
	{
		try
		{
			source.setAttr(name,value);
		}
		catch (FunctionException ex)
		{
			return false;
		}
				
		return true;
	}	
	
	@Override
	public void setAttr(String name,String value) throws FunctionException
	{		
		source.setAttr(name,value);
	}
	
	@Override
	public void appendValue(String attrName,String value) throws FunctionException
	{
		throw new FunctionException("rsb:item","appendAttr operation is not supported by " + itemName);
	}
	
	@Override
	public String getAttr(String name) 
	{
		return null;
	}
	
	@Override
	public void removeAttr(String name) throws FunctionException
	{
		// Removal is done by setting the attribute to null through the item.
		source.setAttr(name,null);
	}
	
	@Override
	public HashMap getAttributes()
	{
		return new HashMap();
	}	


}
