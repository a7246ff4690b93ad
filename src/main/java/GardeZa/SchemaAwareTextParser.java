/*
 * Extends PathTrackingHandler so that a mapped column whose node opens an array or object is
 * collected as one structured value. openNode starts a ColumnTracker for the matching key,
 * onCharacters buffers text while a column is tracked, and closeNode adds scalar values. When a
 * closing bracket or brace leaves the tracker complete, closeNode passes the collected values to
 * tracker.addFieldValue. pendingColumns holds mapped keys not yet seen; recordValue crosses them
 * off and turns tracking off once none remain. Each callback stores exceptions in error instead of
 * throwing them, and does nothing once an error is stored.
 */
package GardeZa;

import java.util.Enumeration;
import java.util.Hashtable;

/*
 * Parser that tracks the configured column paths and records the values found for them.
 */
public class SchemaAwareTextParser extends PathTrackingHandler
{
	/**
	 * Cleared when no mappings are set, or after every mapped key has been seen as a plain value;
	 * while it is false, openNode starts no columns.
	 */
	private boolean tracking = true;
	/**
	 * The columnMap keys not yet seen, each mapped to an empty string; it becomes null once a
	 * structured column starts or all keys have been found.
	 */
	private Hashtable pendingColumns = null;
	private ColumnTracker columnTracker = new ColumnTracker();
	private StringBuffer valueBuffer2 = new StringBuffer(); // text of the node currently being read
	
	boolean textSeen = false; // True when a text node is found/recorded
	
	public SchemaAwareTextParser(TableAccessor pAcessor) throws ApiException2
	{
		super(pAcessor);
	}
	
	public void setHeaderMode(boolean header)
	{
		columnTracker.setHeaderMode(header);
	}
	
	@Override
	public void setMappings(Hashtable mappings) throws ApiException2
	{
		super.setMappings(mappings);
		if (hasMappings)
		{
			pendingColumns = new Hashtable(columnMap.size());
			Enumeration enumer = columnMap.keys();
			while (enumer.hasMoreElements())
				pendingColumns.put((String)enumer.nextElement(), "");
			tracking = true;
		}
		else
			tracking = false;
	}
	
	@Override
	public void onCharacters(String text)
	{
		if (error != null) return;
		super.onCharacters(text);
		try
		{
			if (!columnTracker.isIdle())
				valueBuffer2.append(text);
		}
		catch (Exception ex)
		{
			error = ex;
		}
	}
	
	@Override
	public void openNode(String name)
	{
		if (error != null) return;
		super.openNode(name);
		// Nothing is tracked while tracker reports no parent.
		if (!tracker.hasParent()) return;
		try
		{
			if (tracking)
			{
				if (startArray || startObject)
				{
					// The sibling path is checked, and the full path too when indexed keys exist.
					// A key that is already being tracked is not restarted, so nested opens inside
					// the column keep its collected values.
					String siblingKey = currentPath.toString();
					if (columnMap.containsKey(siblingKey))
					{
						if (!columnTracker.isIdle() && columnTracker.getColumnKey().equals(siblingKey))
						{
							// Already tracking a column...
						}
						else
						{
							columnTracker.startColumn(siblingKey);
							pendingColumns = null;
						}
					}
					if (hasIndexedKeys)
					{
						String indexKey = path.toString();
						if (columnMap.containsKey(indexKey))
						{
							if (!columnTracker.isIdle() && columnTracker.getColumnKey().equals(indexKey))
							{
								// Already tracking a column...
							}
							else
							{
								columnTracker.startColumn(indexKey);
								pendingColumns = null;
							}
						}
					}
				}
				if (!columnTracker.isIdle())
				{
					if (startArray)
						columnTracker.beginArray(parser.getName(parser.getDepth() - 2));
					else if (startObject)
						columnTracker.beginObject(parser.getName(parser.getDepth() - 2));
				}
			}
		}
		catch (Exception ex)
		{
			error = ex;
		}
	}
	
	@Override
	public void closeNode(String name)
	{
		if (error != null) return;
		try
		{
			if (!columnTracker.isIdle())
			{
				// A closing bracket or brace ends one nesting level; only when that leaves the
				// tracker complete are the values handed over and the tracker reset.
				if (name.equals("]"))
				{
					columnTracker.endArray();
					if (columnTracker.isComplete())
					{
						// hand the collected values of the column over
						tracker.addFieldValue(columnTracker.getColumnKey(), (String)columnMap.get(columnTracker.getColumnKey()), columnTracker.getValues());
						columnTracker.reset();
					}
				}
				else if (name.equals("}"))
				{
					columnTracker.endObject();
					if (columnTracker.isComplete())
					{
						// hand the collected values of the column over
						tracker.addFieldValue(columnTracker.getColumnKey(), (String)columnMap.get(columnTracker.getColumnKey()), columnTracker.getValues());
						columnTracker.reset();
					}
				}
				else if (StringUtil2.isEmpty(name) || parser.getEventType() != 0 && parser.getEventType() != 1)
				{
					if (!columnTracker.isComplete())
					{
						columnTracker.addValue(name, valueBuffer2.toString());
						textSeen = true;
					}
				}
			}

			super.closeNode(name);
		}
		catch (Exception ex)
		{
			error = ex;
		}
		finally
		{
			// Cleared after every close, even after an error, so each value holds only the text of
			// its own node.
			valueBuffer2.setLength(0);
		}
	}

	@Override
	protected void recordValue(String val) throws ApiException2
	{
		// If text was seen and the value is empty, the value is not passed on. With array keys,
		// the path text plus the current index, such as "[2]", is recorded directly if mapped, and
		// as null when nullValue is set.
		if (textSeen && StringUtil2.isEmpty(val))
		{
			if (hasArrayKeys)
			{
				int index = parser.getDepth() - 1;
				String indexKey = path.toString() + "[" + parser.getIndex(index) + "]";
				if (columnMap.containsKey(indexKey))
					tracker.addFieldValue(indexKey, (String)columnMap.get(indexKey), nullValue ? null : valueBuffer.toString());
			}
		}
		else
		{
			// Otherwise the sibling and indexed keys are removed from pendingColumns before the
			// value goes to the base class.
			if (tracking && pendingColumns != null)
			{
				String siblingKey = currentPath.toString();
				if (pendingColumns.containsKey(siblingKey))
					pendingColumns.remove(siblingKey);
				if (hasIndexedKeys)
				{
					String indexKey = path.toString();
					if (pendingColumns.containsKey(indexKey))
						pendingColumns.remove(indexKey);
				}
				if (pendingColumns.size() == 0)
				{
					pendingColumns = null;
					tracking = false;
				}
			}
			super.recordValue(val);
		}
	}
}
