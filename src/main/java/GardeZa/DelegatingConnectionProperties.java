package GardeZa;

import java.util.HashMap;
import java.util.Vector;

/**
 * Item whose operations are all forwarded to the context's current item. The item is fetched again
 * on every call, so the target follows the context. The context must not be null.
 */
public class DelegatingConnectionProperties extends RsbItem
{
	private RequestContext context = null;
	/**
	 * The separator field is not used in the methods shown.
	 */
	String separator = "_";

	public DelegatingConnectionProperties(RequestContext context)
	{
		this.context = context;
	}

	@Override
	public void setProperty(String name, String value)
	{
		context.getItem().setProperty(name, value);
	}

	@Override
	public void addChild(RsbItem item)
	{
		context.getItem().addChild(item);
	}

	@Override
	public void setAttribute(String name, String value)
	throws ApiException2
	{
		context.getItem().setAttribute(name, value);
	}

	@Override
	public void setFilter(String filter)
	throws ApiException2
	{
		context.getItem().setFilter(filter);
	}

	@Override
	public void clearChildren()
	{
		context.getItem().clearChildren();
	}

	@Override
	public RsbItem filter(String name, boolean writable)
	throws ApiException2
	{
		return context.getItem().filter(name, writable);
	}

	@Override
	public void mergeFrom(RsbItem other, boolean includeAttrs)
	throws ApiException2
	{
		context.getItem().mergeFrom(other, includeAttrs);
	}

	@Override
	public String resolveAttribute(String name, boolean global)
	throws ApiException2
	{
		return context.getItem().resolveAttribute(name, global);
	}

	@Override
	public String getAttributeValueAt(String name, boolean global, int index)
	throws ApiException2
	{
		return context.getItem().getAttributeValueAt(name, global, index);
	}

	@Override
	public int countAttribute(String name, boolean global)
	throws ApiException2
	{
		return context.getItem().countAttribute(name, global);
	}

	@Override
	public Vector lookupValues(String name, boolean global)
	{
		return context.getItem().lookupValues(name, global);
	}

	@Override
	public String lookupFirstValue(String name, boolean global)
	{
		return context.getItem().lookupFirstValue(name, global);
	}

	@Override
	public Vector getChildList()
	{
		return context.getItem().getChildList();
	}

	@Override
	public String getProperty(String name)
	{
		return context.getItem().getProperty(name);
	}

	@Override
	public HashMap getProperties()
	{
		return context.getItem().getProperties();
	}

	@Override
	public Vector listMatches(String key, boolean global)
	{
		return context.getItem().listMatches(key, global);
	}

	@Override
	public void removeProperty(String name, String field)
	throws ApiException2
	{
		context.getItem().removeProperty(name, field);
	}

	@Override
	public boolean trySetValue(String name, String value)
	{
		return this.context.getItem().trySetValue(name, value);
	}

	@Override
	public void setValue(String name, String value)
	throws ApiException2
	{
		context.getItem().setValue(name, value);
	}

	@Override
	public void putValue(String name, String value)
	{
		context.getItem().putValue(name, value);
	}

	@Override
	public void setValuesFor(String path, Vector values)
	{
		context.getItem().setValuesFor(path, values);
	}

	@Override
	public void replaceChildren(Vector children)
	{
		context.getItem().replaceChildren(children);
	}
}
