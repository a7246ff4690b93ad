/*
 * Extends the parameter-filtered JSON handler so that a requested path naming an object or array
 * is gathered whole. Inside such a match, array and object frames and value text go into
 * pathStack; when the matched structure closes, its collected string is written as one field
 * through addFieldWithPrefix. pendingNames lists requested names not yet seen; once all have been
 * emitted, path tracking is switched off. An exception in an event handler is stored in error, and
 * later events are skipped.
 */
package LanneTro;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A parser handler used to simplify parsing JSON messages.
 */
public class JsonSinkParser extends JsonParamHandler
{
	// Stack to keep the structured names.

	private   boolean	trackingNames = true;
	/**
	 * Keys are requested names not yet seen; values are unused empty strings. Nulled once a
	 * structured match is pushed, which stops pruning and keeps tracking on.
	 */
	private	  Hashtable	pendingNames = null;
    /**
     * Stack of matched structured paths with their nested frames and collected values.
     */
    private   JsonState			pathStack = new JsonState();
    
    /**
     * Cleared in onObjectEnd's finally, so each value starts with empty text, even after a
     * failure.
     */
    private   StringBuffer	textBuffer = new StringBuffer();
    
    /**
     * Set when a value went into pathStack; emitValue then treats an empty name specially.
     */
    boolean		valueEmitted = false;

	/**
	 * Creates a handler to process JSON. 
	 * 
	 * @param	handler		Callback to receive the events
	 */

	public JsonSinkParser(TokenStore handler)	throws FunctionException
	{
		super(handler);
	}
	
	
	public void setTrackingEnabled(boolean value)
	{
		// Changes only the stack's flag; trackingNames is left as setParams set it.
		this.pathStack.setAutoFlag(value);
	}
	
	@Override
	public void setParams(Hashtable paramFilter) throws FunctionException
	{
		super.setParams(paramFilter);
		
		if (this.hasParams)
		{
			// Every requested name starts pending; with no parameters tracking is off and
			// onObjectBegin skips path work.
			this.pendingNames = new Hashtable(params.size());
			
			Enumeration fieldNamesEnum = params.keys();
			
			while (fieldNamesEnum.hasMoreElements())
			{
				String fieldName = (String)fieldNamesEnum.nextElement();
				this.pendingNames.put(fieldName, "");
			}
			
			this.trackingNames = true;
		}
		else
		{
			this.trackingNames = false;
		}
	}
	
	/**
	 * This function is called on character data.
	 */
	@Override
	public void onValue(String data)
	{
		// After the first error all events are ignored, so error keeps the first failure.
		if (this.error != null)
			return;
		
		super.onValue(data);
		
		try
		{
			// Text is captured only while inside a matched structure.
			if (!this.pathStack.isEmpty())
			{
				this.textBuffer.append(data);
			}
		}
		catch (Exception ex)
		{
			this.error = ex;
		}
	}

	/**
	 * This function is called at the start of an object.
	 */
	@Override
	public void onObjectBegin(String nsPrefix)
	{
		if (this.error != null)
			return;

		super.onObjectBegin(nsPrefix);
		
		if (!this.writer.hasParent())
			return;

		try
		{
			if (this.trackingNames)
			{
				if ((this.inArray) || (this.inObject))
				{
					String orPrefix = this.currentPath.toString();
                    
					if (this.params.containsKey(orPrefix))
					{
						// The top-of-stack check stops the same path being pushed twice in a row.
						if ((this.pathStack.isEmpty() == true) || (!this.pathStack.peekText().equals(orPrefix)))
						{
							this.pathStack.pushName(orPrefix);
							this.pendingNames = null;
						}
					}
                    
					if (this.hasAltPath)
					{
						orPrefix = this.altPath.toString();
                        
						if (this.params.containsKey(orPrefix))
						{
							if ((this.pathStack.isEmpty() == true) || (!this.pathStack.peekText().equals(orPrefix)))
							{
								this.pathStack.pushName(orPrefix);
								this.pendingNames = null;
							}
						}
					}
				}
    
				// Opens a frame named by the reader's name two levels up, which needs a reader
				// depth of at least 2.
				if (!this.pathStack.isEmpty()) 
				{
					if (this.inArray)
					{
						String foo = reader.getNameAt(reader.getDepth()-2);
						this.pathStack.beginArray(foo);
					}
					else if (this.inObject)
					{
						String foo = reader.getNameAt(reader.getDepth()-2);
						this.pathStack.beginObject(foo);
					}
				}
			}
		}
		catch (Exception ex)
		{
			this.error = ex;
		}
	}

	/**
	 * This function is called at the end of an object or value.
	 */
	@Override
	public void onObjectEnd(String qs)
	{
		if (this.error != null)
			return;
		
		try
		{
			// finish handling one of the field element types
	
			if (!this.pathStack.isEmpty())
			{
				// On "]" or "}", the frame is closed; if the top entry is flagged, its collected
				// string becomes one field and is popped.
				if (qs.equals("]"))
				{
					this.pathStack.executeAll();

					if (this.pathStack.peekFlag() == true)
					{
						writer.addFieldWithPrefix(this.pathStack.peekText(), (String)this.params.get(this.pathStack.peekText()), this.pathStack.peekString());
						this.pathStack.pop();
					}
				}
				else if (qs.equals("}"))
				{
					this.pathStack.closeAll();

					if (this.pathStack.peekFlag() == true)
					{
						writer.addFieldWithPrefix(this.pathStack.peekText(), (String)this.params.get(this.pathStack.peekText()), this.pathStack.peekString());
						this.pathStack.pop();
					}
				}
				else if ((StringUtil.isNullOrEmpty(qs)) || ((this.reader.getState() != 0) && (this.reader.getState() != 1)))
				{
					// A plain value is added under its name with the buffered text only when the
					// top entry is not flagged.
					if (this.pathStack.peekFlag() == false)
					{
						this.pathStack.addValue(qs, this.textBuffer.toString());
						this.valueEmitted = true;
					}
				}
			}
			
			super.onObjectEnd(qs);
		}
		catch (Exception ex)
		{
			this.error = ex;
		}
		finally
		{
			this.textBuffer.setLength(0);
		}
	}
	
	/**
	 * A specialized version to handle array defaulting.
	 */
	@Override
	protected void emitValue(String qs) throws FunctionException
	{
		// After a captured value, an empty name is not emitted normally; only a default such as
		// altPath "items" at index 2, giving "items[2]", is written if requested.
		if ((this.valueEmitted) && (StringUtil.isNullOrEmpty(qs)))
		{
			// There may be default[] notations
			if ((this.arrayDefaults))
			{
				int index = this.reader.getDepth() - 1;
				String s = this.altPath.toString() + "[" + reader.getIndex(index) + "]";
					
				if (params.containsKey(s))
					writer.addFieldWithPrefix(s, (String)params.get(s), this.noValue ? null : this.buffer.toString());
			}
			return;
		}
		else
		{
			if ((this.trackingNames) && (this.pendingNames != null))
			{
				String orPrefix = this.currentPath.toString();
				
				if (this.pendingNames.containsKey(orPrefix))
					this.pendingNames.remove(orPrefix);
				
				if ((this.hasAltPath))
				{
					orPrefix = this.altPath.toString();
					
					if ((this.pendingNames.containsKey(orPrefix)))
						this.pendingNames.remove(orPrefix);
				}
				
				// When every requested name has been seen, tracking stops so later objects skip
				// the lookups.
				if (this.pendingNames.size() == 0)
				{
					this.pendingNames = null;
					this.trackingNames = false;
				}
			}
			
			super.emitValue(qs);
		}
	}
}
