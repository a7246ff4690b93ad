/*
 * An RsbItem that holds no data of its own. Each overridden method calls the same method on the
 * item that context.getCurrentItem() returns at the moment of the call, and passes back that
 * item's result. Changing the context's current item therefore redirects all later reads and
 * writes without rebuilding this object.
 */
package GardeZa;

import java.util.HashMap;
import java.util.Vector;

public class DelegatingConnectionProperties extends RsbItem
{
	/**
	 * Consulted on every call; the constructor stores it without checking, so a null context fails
	 * at the first forwarded call.
	 */
	private RequestContext context = null;
	String separator = "_";

	public DelegatingConnectionProperties(RequestContext context)
	{
		this.context = context;
	}

	@Override
	public void setProperty(String name, String value)
	{
		// The current item is looked up anew each time, so consecutive calls can reach different
		// items.
		context.getCurrentItem().setProperty(name, value);
	}

	@Override
	public void addChild(RsbItem item)
	{
		// Children go to the current item, not to this wrapper, so getChildList here sees them
		// only while that item stays current.
		context.getCurrentItem().addChild(item);
	}

	@Override
	public void setAttribute(String name, String value)
	throws ApiException2
	{
		context.getCurrentItem().setAttribute(name, value);
	}

	@Override
	public void setFilter(String filter)
	throws ApiException2
	{
		context.getCurrentItem().setFilter(filter);
	}

	@Override
	public void clearChildren()
	{
		context.getCurrentItem().clearChildren();
	}

	@Override
	public RsbItem filter(String name, boolean writable)
	throws ApiException2
	{
		// The result comes straight from the current item; nothing is wrapped or cached here.
		return context.getCurrentItem().filter(name, writable);
	}

	@Override
	public void mergeFrom(RsbItem other, boolean includeAttrs)
	throws ApiException2
	{
		context.getCurrentItem().mergeFrom(other, includeAttrs);
	}

	@Override
	public String resolveAttribute(String name, boolean global)
	throws ApiException2
	{
		return context.getCurrentItem().resolveAttribute(name, global);
	}

	@Override
	public String getAttributeValueAt(String name, boolean global, int index)
	throws ApiException2
	{
		return context.getCurrentItem().getAttributeValueAt(name, global, index);
	}

	@Override
	public int countAttribute(String name, boolean global)
	throws ApiException2
	{
		return context.getCurrentItem().countAttribute(name, global);
	}

	@Override
	public Vector lookupValues(String name, boolean global)
	{
		// Vectors and maps returned here are whatever the current item returns.
		return context.getCurrentItem().lookupValues(name, global);
	}

	@Override
	public String lookupFirstValue(String name, boolean global)
	{
		return context.getCurrentItem().lookupFirstValue(name, global);
	}

	@Override
	public Vector getChildList()
	{
		return context.getCurrentItem().getChildList();
	}

	@Override
	public String getProperty(String name)
	{
		return context.getCurrentItem().getProperty(name);
	}

	@Override
	public HashMap getProperties()
	{
		return context.getCurrentItem().getProperties();
	}

	@Override
	public Vector listMatches(String key, boolean global)
	{
		return context.getCurrentItem().listMatches(key, global);
	}

	@Override
	public void removeProperty(String name, String field)
	throws ApiException2
	{
		context.getCurrentItem().removeProperty(name, field);
	}

	@Override
	public boolean trySetValue(String name, String value)
	{
		// Returns the current item's own success flag unchanged.
		return this.context.getCurrentItem().trySetValue(name, value);
	}

	@Override
	public void setValue(String name, String value)
	throws ApiException2
	{
		context.getCurrentItem().setValue(name, value);
	}

	@Override
	public void putValue(String name, String value)
	{
		context.getCurrentItem().putValue(name, value);
	}

	@Override
	public void setValuesFor(String path, Vector values)
	{
		context.getCurrentItem().setValuesFor(path, values);
	}

	@Override
	public void setChildren(Vector children)
	{
		context.getCurrentItem().setChildren(children);
	}
}
