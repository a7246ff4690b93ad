package GardeZa;

import java.util.Vector;

/**
 * Session object that invokes operations and gives access to the input, result and output items.
 */
public class DataSessionImpl implements TableAccessor
{

	// Operation call callback.
	private FeedHandler callback = null;

	// The call session listener.
	private RequestContext session = null;

	// The result item.
	private BusItemAdapter resultItem = null;
	
	// The output item.
	private BusItemAdapter outputItem = null;

	// The input item.
	private BusItemAdapter inputItem = null;

	// Error text used when the operation is invoked without a name or sink.
	private static final String MISSING_OPERATION_MESSAGE = "The operation must be specified.";

/**
 * Constructor for an invocation with a session listener.
 * 
 * @param sessionListener The session listener.
 */
public DataSessionImpl(RequestContext sessionListener)
{
	// Record the listener.
	this.session = sessionListener;
	
	// Get the input data.
	RsbItem p = sessionListener.getCurrentItem();
	
	// Did we get an input item?
	if (p != null)
	{
		// Create an adapter for the input item.
		this.inputItem = new BusItemAdapter(p);
		// The input item is writable so setProperty, putValue and push can fill it before each
		// push.
		this.inputItem.setWritable(true);
	}
	
	// Get the result data.
	RsbItem n = sessionListener.getParameters();
	
	// Did we get a result item?
	if (n != null)
	{
		// Create an adapter for the result item.
		this.resultItem = new BusItemAdapter(n);
	}
	
	// Get the output data and create an adapter.
	RsbItem o = sessionListener.getRequestItem();

	if (o != null)
	{
		this.outputItem = new BusItemAdapter(o);
		// The output item is writable so it can be passed on as an output of a nested call.
		this.outputItem.setWritable(true);
	}
	
	// Get the callback.
	this.callback = sessionListener.getCallback();
}

/**
 * Constructor for use with a callback.
 * 
 * @param sessionListener The session listener.
 * @param resultItem The result item to use.
 * @param inputItem The input item to use.
 * @param outputItem The output item to use.
 * @param callback The callback to use.
 */
public DataSessionImpl(RequestContext sessionListener, BusItemAdapter resultItem, BusItemAdapter inputItem, BusItemAdapter outputItem, FeedHandler callback)
{
  // Unlike the other constructor, this one requires non-null input and output items, since
  // setWritable is called on both.
  this.session = sessionListener;
  
	// Use the input item given.
  this.inputItem = inputItem;
  this.inputItem.setWritable(true);

	// The result item given.
  this.resultItem = resultItem;
  
  // The output item.
  this.outputItem = outputItem;
  this.outputItem.setWritable(true);

	// The result callback.
  this.callback = callback;
}

/**
 * Sets a property in the input item.
 * 
 * @param key The property key.
 * @param value The property value.
 * @throws ApiException2
 */
public void setProperty(String key, String value) throws ApiException2
{
  // Needs an input item; with the first constructor this is null when the listener gave no input
  // data.
  this.inputItem.setValue(key, value);
}

/**
 * Invokes an operation without an input item.
 *
 * @param operationName The name of the operation to invoke.
 * @throws ApiException2
 */
@Override
public void invoke(String operationName) throws ApiException2
{
  // Pass null as all other arguments.
  if (operationName == null) 
  {
    // Throw API error.
		throw new ApiException2("rsb:call", MISSING_OPERATION_MESSAGE);
	}
  // The synchronous call with only a name passes no input, handler or outputs, and the session
  // receives nulls for all of them.
  this.session.invoke(operationName, (RsbItem) null, (FeedHandler) null, (RsbItem) null, (RsbItem) null);
}

/**
 * Invokes a sink without an input item.
 * 
 * @param sink The sink to invoke.
 * @throws ApiException2
 */
@Override
public void invoke(ExpressionSource sink) throws ApiException2
{
  // Pass null as all other arguments.
	if (sink == null)
	{
    // Throw API error.
		throw new ApiException2("rsb:call", MISSING_OPERATION_MESSAGE);
	}
	this.session.invoke(sink, null, null, null, null);
}

/**
 * Invokes an operation asynchronously without an input item.
 * 
 * @param operationName The name of the operation to invoke.
 * @throws ApiException2
 */
@Override
public void invokeAsync(String operationName) throws ApiException2
{
  // Pass null as all others.
  invokeAsync(operationName, null, null, null, null);
}

/**
 * Invokes a sink with the given input item.
 *
 * @param sink The sink to invoke.
 * @param ci The input item.
 * @throws ApiException2
 */
@Override
public void invoke(ExpressionSource sink, ConnectionSettings4 ci) throws ApiException2
{
  // Pass through.
  invoke(null, sink, ci);
}

/**
 * Invokes an operation with the given input item.
 *
 * @param operationName The name of the operation to invoke.
 * @param ci The input item.
 * @throws ApiException2
 */
@Override
public void invoke(String operationName, ConnectionSettings4 ci) throws ApiException2
{
  // Pass through.
  invoke(operationName, (ExpressionSource) null, ci);
}

/**
 * Invokes an operation or a sink with the given input item.
 *
 * @param operationName The name of the operation to invoke.
 * @param sink The sink to call.
 * @param ci The input item.
 * @throws ApiException2
 */
public void invoke(String operationName, ExpressionSource sink, ConnectionSettings4 ci) throws ApiException2
{
	// Shared body for the name and sink overloads: a non-null name wins, and the sink is used only
	// when the name is null.
	RsbItem input = null;
	
	// Keep the operation name.
	String op = operationName;

	if ((operationName == null) && (sink == null))
	{
    // Throw API error.
		throw new ApiException2("rsb:call", MISSING_OPERATION_MESSAGE);
	}

	// A null input is replaced by an empty item, so the session always receives a non-null input
	// here.
	if (ci == null)
	{
		// No input item.
		ci = new BusItemAdapter(new RsbItem());
	}
	
	// Only BusItemAdapter wraps an RsbItem; any other ConnectionSettings4 is rejected rather than
	// converted.
	if (ci instanceof BusItemAdapter)
	{
		// Get the item based on the operation specified.
		input = ((BusItemAdapter)ci).getBus();
		
		if (op != null)
		{
			// Use the operation name.
			this.session.invoke(op, input, (FeedHandler) null, (RsbItem) null, (RsbItem) null);
		}
		else
		{
			// Use the sink.
			this.session.invoke(sink, input, null, null, null);
		}
	}
	else
	{
    // Throw API error.
		throw new ApiException2("rsb:call", "The input item used with the call is not a valid RSSBus item.");
	}
}

/**
 * Invokes an operation asynchronously with the given input item.
 *
 * @param operationName The name of the operation to invoke.
 * @param ci The input item.
 * @throws ApiException2
 */
@Override
public void invokeAsync(String operationName, ConnectionSettings4 ci) throws ApiException2
{
  // Pass though.
  invokeAsync(operationName, ci, null, null, null);
}

/**
 * Invokes an operation with the given input item and event handler.
 *
 * @param operationName The name of the operation to invoke.
 * @param ci The input item.
 * @param handler The event handler.
 * @throws ApiException2
 */
@Override
public void invoke(String operationName, ConnectionSettings4 ci, RowConsumer handler) throws ApiException2
{
  // Pass though.
  invoke(operationName, null, ci, handler);
}

/**
 * Invokes a sink with the given input item and event handler.
 *
 * @param sink The sink to call.
 * @param ci The input item.
 * @param handler The event handler.
 * @throws ApiException2
 */
@Override
public void invoke(ExpressionSource sink, ConnectionSettings4 ci, RowConsumer handler) throws ApiException2
{
  // Pass though.
  invoke(null, sink, ci, handler);
}

/**
 * Invokes an operation or a sink with the given input item and event handler.
 *
 * @param operationName The name of the operation to invoke.
 * @param sink The sink to call.
 * @param ci The input item.
 * @param handler The event handler.
 * @throws ApiException2
 */
public void invoke(String operationName, ExpressionSource sink, ConnectionSettings4 ci, RowConsumer handler) throws ApiException2
{
	// Same rules as the three-argument form, plus the handler is wrapped so the session sees a
	// FeedHandler.
	RsbItem input = null;
	FeedHandler cb = null;
	
	// Keep the operation name.
	String op = operationName;

	if ((operationName == null) && (sink == null))
	{
    // Throw API error.
		throw new ApiException2("rsb:call", MISSING_OPERATION_MESSAGE);
	}

	// Did the user specify an input item?
	if (ci == null)
	{
		// No input item.
		ci = new BusItemAdapter(new RsbItem());
	}
	
	// Is the input item valid?
	if (ci instanceof BusItemAdapter)
	{
		// Get the input item.
		input = ((BusItemAdapter)ci).getBus();
		
		// Create an adapter for the handler.
		EventForwarder2 ea = new EventForwarder2(handler);
  	// The wrapper is created even when the handler is null, so the session always receives a
  	// callback object.
  	cb = ea;
		
		// Did we get the operation?
	  if (op != null)
	  {
	  	// Yes, invoke the operation and return to the caller.
  	  this.session.invoke(op, input, cb, null, null);
	  }
	  else
	  {
	  	// No, invoke the sink instead and return to the caller.
  	  this.session.invoke(sink, input, cb, null, null);
	  }
	}
	else
	{
    // Throw API error.
		throw new ApiException2("rsb:call", "The input item used with the call is not a valid RSSBus item.");
	}
}

/**
 * Invokes an operation asynchronously with the given input item and event handler.
 *
 * @param operationName The name of the operation to invoke.
 * @param ci The input item.
 * @param handler The event handler.
 * @throws ApiException2
 */
@Override
public void invokeAsync(String operationName, ConnectionSettings4 ci, RowConsumer handler) throws ApiException2
{
  // Pass through.
  invokeAsync(operationName, ci, handler, null, null);
}

/**
 * Invokes an operation with the given input item, event handler and output item.
 *
 * @param operationName The name of the operation to invoke.
 * @param ci The input item.
 * @param handler The event handler.
 * @param co The output item.
 * @throws ApiException2
 */
@Override
public void invoke(String operationName, ConnectionSettings4 ci, RowConsumer handler, ConnectionSettings4 co) throws ApiException2
{
  // Pass through.
  invoke(operationName, null, ci, handler, co);
}

/**
 * Invokes a sink with the given input item, event handler and output item.
 *
 * @param sink The sink to call.
 * @param ci The input item.
 * @param handler The event handler.
 * @param co The output item.
 * @throws ApiException2
 */
@Override
public void invoke(ExpressionSource sink, ConnectionSettings4 ci, RowConsumer handler, ConnectionSettings4 co) throws ApiException2
{
  // Pass through.
  invoke(null, sink, ci, handler, co);
}

/**
 * Invokes an operation or a sink with the given input item, event handler and output item.
 *
 * @param operationName The name of the operation to invoke.
 * @param sink The sink to call.
 * @param ci The input item.
 * @param handler The event handler.
 * @param co The output item.
 * @throws ApiException2
 */
public void invoke(String operationName, ExpressionSource sink, ConnectionSettings4 ci, RowConsumer handler, ConnectionSettings4 co) throws ApiException2
{
	// Same rules as above, and the output item must be a writable BusItemAdapter; a missing output
	// becomes a fresh writable item.
	RsbItem input = null;
	FeedHandler cb = null;
	RsbItem output = null;
	
	// Keep the operation name.
	String op = operationName;

	if ((operationName == null) && (sink == null))
	{
    // Throw API error.
		throw new ApiException2("rsb:call", MISSING_OPERATION_MESSAGE);
	}

	// Did the user specify an input item?
	if (ci == null)
	{
		// No input item.
		ci = new BusItemAdapter(new RsbItem());
	}
	
	if (co == null)
	{
		// No output item.  Create one and set the writeable flag.
	  co = new BusItemAdapter(new RsbItem());
	  ((BusItemAdapter)co).setWritable(true);
	}
	
	// Is the input item valid?
	if (ci instanceof BusItemAdapter)
	{
		// Get the input item.
		input = ((BusItemAdapter)ci).getBus();

		// This message names the input item even though it is the output item that failed the
		// check.
		if (! (co instanceof BusItemAdapter))
		{
			// The output item is not valid.
	    // Throw API error.
			throw new ApiException2("rsb:call", "The input item used with the call is not a valid RSSBus item.");
		}
		
		// Get the output item.
		BusItemAdapter o = (BusItemAdapter)co;
		
		// A read-only adapter cannot be passed as an output; the session's own input and result
		// items are read-only unless marked writable.
		if (o.isWritable() == false)
		{
			// We can't use the output to fill in for the input.
	    // Throw API error.
			throw new ApiException2("rsb:call", "Input item cannot be used as an output item for another operation.");
		}
		
		output = o.getBus();
		
		// Create an adapter for the handler.
		EventForwarder2 ea = new EventForwarder2(handler);
  	cb = ea;
  	
		// Did we get the operation?
	  if (op != null)
	  {
	  	// Yes, invoke the operation and return to the caller.
  	  this.session.invoke(op, input, cb, output, null);
	  }
	  else
	  {
	  	// No, invoke the sink instead and return to the caller.
  	  this.session.invoke(sink, input, cb, output, null);
	  }
	}
	else
	{
		// Input item is not valid.
    // Throw API error.
		throw new ApiException2("rsb:call", "The input item used with the call is not a valid RSSBus item.");
	}
}

/**
 * Invokes an operation asynchronously with the given input item, event handler and output item.
 *
 * @param operationName The name of the operation to invoke.
 * @param ci The input item.
 * @param handler The event handler.
 * @param co The output item.
 * @throws ApiException2
 */
@Override
public void invokeAsync(String operationName, ConnectionSettings4 ci, RowConsumer handler, ConnectionSettings4 co) throws ApiException2
{
  // Pass through.
  invokeAsync(operationName, ci, handler, co, null);
};

/**
 * Invokes an operation with the given input item, event handler and two output items.
 *
 * @param operationName The name of the operation to invoke.
 * @param ci The input item.
 * @param handler The event handler.
 * @param co The output item.
 * @param co2 The second output item.
 * @throws ApiException2
 */
@Override
public void invoke(String operationName, ConnectionSettings4 ci, RowConsumer handler, ConnectionSettings4 co, ConnectionSettings4 co2) throws ApiException2
{
  // Pass through.
  invoke(operationName, null, ci, handler, co, co2);
}

/**
 * Invokes a sink with the given input item, event handler and two output items.
 *
 * @param sink The sink to call.
 * @param ci The input item.
 * @param handler The event handler.
 * @param co The output item.
 * @param co2 The second output item.
 * @throws ApiException2
 */
public void invoke(ExpressionSource sink, ConnectionSettings4 ci, RowConsumer handler, ConnectionSettings4 co, ConnectionSettings4 co2) throws ApiException2
{
  // Pass through.
  invoke(null, sink, ci, handler, co, co2);
}

/**
 * Invokes an operation or a sink with the given input item, event handler and two output items.
 *
 * @param operationName The name of the operation to invoke.
 * @param sink The sink to call.
 * @param ci The input item.
 * @param handler The event handler.
 * @param co The output item.
 * @param co2 The second output item.
 * @throws ApiException2
 */
public void invoke(String operationName, ExpressionSource sink, ConnectionSettings4 ci, RowConsumer handler, ConnectionSettings4 co, ConnectionSettings4 co2) throws ApiException2
{
	// Same rules as the single-output form, applied to both outputs; every check runs before the
	// session is called.
	RsbItem input = null;
	FeedHandler cb = null;
	RsbItem output = null;
	RsbItem output2 = null;
	
	// Keep the operation name.
	String op = operationName;

	if ((op == null) && (sink == null))
	{
    // Throw API error.
		throw new ApiException2("rsb:call", MISSING_OPERATION_MESSAGE);
	}

	// Did the user specify an input item?
	if (ci == null)
	{
		// No input item.
		ci = new BusItemAdapter(new RsbItem());
	}
	
	if (co == null)
	{
		// No output item.  Create one and set the writeable flag.
	  co = new BusItemAdapter(new RsbItem());
	  ((BusItemAdapter)co).setWritable(true);
	}
	
	if (co2 == null)
	{
		// No second output item.  Create one and set the writeable flag.
	  co2 = new BusItemAdapter(new RsbItem());
	  ((BusItemAdapter)co2).setWritable(true);
	}
	
	// Is the input item valid?
	if (ci instanceof BusItemAdapter)
	{
		// Get the input item.
		input = ((BusItemAdapter)ci).getBus();

		if (! (co instanceof BusItemAdapter))
		{
			// The output item is not valid.
	    // Throw API error.
			throw new ApiException2("rsb:call", "The input item used with the call is not a valid RSSBus item.");
		}
		
		// Get the output item.
		BusItemAdapter o = (BusItemAdapter)co;

		if (! (co2 instanceof BusItemAdapter))
		{
			// The second output item is not valid.
		  // Throw API error.
			throw new ApiException2("rsb:call", "The input item used with the call is not a valid RSSBus item.");
		}

		// Get the second output item.
		BusItemAdapter o2 = (BusItemAdapter)co2;
		
		// Both writability checks run before either output is unwrapped, so a failure leaves
		// nothing half-passed.
		if (o.isWritable() == false)
		{
			// We can't use the output to fill in for the input.
      // Throw API error.
			throw new ApiException2("rsb:call", "Input item cannot be used as an output item for another operation.");
		}
		
		if (o2.isWritable() == false)
		{
			// We can't use the output to fill in for the input.
      // Throw API error.
			throw new ApiException2("rsb:call", "Input item cannot be used as an output item for another operation.");
		}
		
		output = o.getBus();
		output2 = o2.getBus();
		
		// Create an adapter for the handler.
		EventForwarder2 ea = new EventForwarder2(handler);
  	cb = ea;
  	
		// Did we get the operation?
	  if (op != null)
	  {
	  	// Yes, invoke the operation and return to the caller.
  	  this.session.invoke(op, input, cb, output, output2);
	  }
	  else
	  {
	  	// No, invoke the sink instead and return to the caller.
  	  this.session.invoke(sink, input, cb, output, output2);
	  }
	}
	else
	{
		// Input item is not valid.
    // Throw API error.
		throw new ApiException2("rsb:call", "The input item used with the call is not a valid RSSBus item.");
	}
}

/**
 * Invokes an operation asynchronously.
 * 
 * @param operationName The name of the operation to invoke.
 * @param ci The input item.
 * @param handler The event handler for the events raised from the outputs.
 * @param co The first output item.
 * @param co2 The second output item.
 * @throws ApiException2
 */
@Override
public void invokeAsync(String operationName, ConnectionSettings4 ci, RowConsumer handler, ConnectionSettings4 co, ConnectionSettings4 co2) throws ApiException2
{
	// Keep the operation name.
	String op = operationName;

	// Unlike the synchronous forms, only an operation name is accepted, and null arguments stay
	// null instead of being replaced with empty items.
	if (op == null)
	{
    // Throw API error.
		throw new ApiException2("rsb:callasync", MISSING_OPERATION_MESSAGE);
	}

	// Non-null items are cast directly, so an argument that is not a BusItemAdapter raises
	// ClassCastException rather than ApiException2.
	RsbItem i = null;
	RsbItem o = null;
	RsbItem o2 = null;
	
	// Did the user specify a null input item?
	if (ci != null)
	{
		// No, get the item.
		i = ((BusItemAdapter)ci).getBus();
	}

	// Did the user specify a null output item?
	if (co != null)
	{
		// No, get the item.
		o = ((BusItemAdapter)co).getBus();
	}

	// Did the user specify a null output item?
	if (co2 != null)
	{
		// No, get the item.
		o2 = ((BusItemAdapter)co2).getBus();
	}

	// Is there an output item and is it protected?
	if ((co != null) && (((BusItemAdapter)co).isWritable() == false))
	{
		// Yes, throw an error.
		throw new ApiException2("rsb:call", "Input item cannot be used as an output item for another operation.");
	}

	// Are there two output items and the second output item protected?
	if ((co2 != null) && (((BusItemAdapter)co2).isWritable() == false))
	{
		// Yes, throw an error.
		throw new ApiException2("rsb:call", "Input item cannot be used as an output item for another operation.");
	}
	
	// Invoke the operation back to the session.
	this.session.invoke(operationName, i, handler == null ? null : new EventForwarder2(handler), o, o2);
}

/**
 * Removes a property from the input item.
 * 
 * @param key The property key to remove.
 * @throws ApiException2
 */
@Override
public void removeValue(String key) throws ApiException2
{
  // Remove the value.
  this.inputItem.remove(key);
}

/**
 * Creates a new updatable item.
 *
 * @return The new item.
 */
@Override
public ConnectionSettings4 createItem()
{
	// Create the bus item.
	RsbItem bi = new RsbItem();
	
	// Wrap it with an adapter.
	BusItemAdapter ia = new BusItemAdapter(bi);
	// Items made here are writable, so they may be used as output items in invoke.
	ia.setWritable(true);
	
	// Return the result.
	return ia;
}

/**
 * Creates a new updatable item. The non-null items given are collected,
 * but their values are not copied into the new item.
 *
 * @param items The items to pack.
 * @return The new item.
 * @throws ApiException2
 */
public ConnectionSettings4 packItems(ConnectionSettings4[] items) throws ApiException2
{
	// Create the new bus item.
	RsbItem bi = new RsbItem();
	
	// Did the user give us items?
	if (items != null)
	{
		// Walk the item array.
	  Vector i = new Vector();
		
		// The collected items are never copied into the returned item, so it always comes back
		// empty.
		for (int n=0; n < items.length; n++)
		{
			// Did the user give us a null item?
			if (items[n] != null)
			{
				// No, add the item to the array.
				i.add(items[n]);
			}
		}
	}
  
	// Create the wrapper item.
	BusItemAdapter ia = new BusItemAdapter(bi);
	ia.setWritable(true);
	
	return ia;
}

/**
 * The request listener associated with this session.
 * 
 * @return The session listener.
 */
public RequestContext getSession()
{
  // Gives callers such as cursors the session needed to issue their own calls.
  return this.session;
}

/**
 * Queries the sink with the given name.
 * 
 * @param sinkName The name of the sink that will be queried.
 * @param ci The input item used in the query.
 * @return The resulting record set.
 * @throws ApiException2
 */
@Override
public ConnectionSettings4[] query(String sinkName, ConnectionSettings4 ci) throws ApiException2
{
	// Pass through.
	return queryItems(new FeedCacheProcessor(this.session, (String)this.session.scriptStack.peek(), sinkName), ci, null);
}

/**
 * Queries the sink with the given name using an output item.
 * 
 * @param sinkName The name of the sink that will be queried.
 * @param ci The input item used in the query.
 * @param co The output item used in the query.
 * @return The resulting record set.
 * @throws ApiException2
 */
@Override
public ConnectionSettings4[] query(String sinkName, ConnectionSettings4 ci, ConnectionSettings4 co) throws ApiException2
{
	// Pass through.
	return queryItems(new FeedCacheProcessor(this.session, (String)this.session.scriptStack.peek(), sinkName), ci, co);
}

/**
 * Gets a scalar value from the result item.
 * 
 * @param key The property key to query.
 * @return The property value.
 * @throws ApiException2
 */
@Override
public String getResultValue(String key) throws ApiException2
{
	// Pass along the value from the result item.
	return this.resultItem.getValue(key);
}

/**
 * Gets a value at a suffix location from the result item.
 * 
 * @param key The key to get.
 * @param index The suffix index to get.
 * @return The value of the item.
 * @throws ApiException2
 */
@Override
public String getResultValue(String key,int index) throws ApiException2
{
  // Pass through to the adapter.
  return this.resultItem.getValueAt(key, index);
}

/**
 * Counts the number of values for a key in the result item.
 * 
 * @param key The name of the key to count.
 * @return The number of items.
 * @throws ApiException2
 */
@Override
public int countResultValues(String key) throws ApiException2
{
  // Pass through to the adapted item.
  return this.resultItem.countValues(key);
}

/**
 * Returns the result item.
 *
 * @return The result item.
 */
@Override
public ConnectionSettings4 getResultItem()
{
	// Return the result item.
	return this.resultItem;
}

/**
 * Returns the output item.
 *
 * @return The output item.
 */
@Override
public ConnectionSettings4 getOutputItem()
{
  // Return the output item.
  return this.outputItem;
}

/**
 * Returns the input item.
 *
 * @return The input item.
 */
@Override
public ConnectionSettings4 getInputItem()
{
	// Return the input item.
	return this.inputItem;
}

/**
 * Resolves a string against the session.
 * 
 * @param key The string to resolve.
 * @return The string value, or null if the key is null.
 * @throws ApiException2
 */
@Override
public String resolve(String key) throws ApiException2
{
  // Create a null string to start.
  String payload = null;
  
	// Did the user give us a non-null key?
	if (key == null)
	{
		// No, return this to the caller.
		return payload;
	}
	
	// Resolve the value.
	payload = StringUtil3.resolve(this.session, key);
	
	// Return the result to the caller.
	return payload;
}

/**
 * Calls the current callback with the input item.
 * 
 * @throws ApiException2
 */
@Override
public void push() throws ApiException2
{
	// The callback is checked before the try block, so a missing callback leaves the input item's
	// values in place.
	RsbItem ci;
	
	// Is the call back set?
	if (callback == null)
	{
		// No, can't write data.
    // Throw API error.
		throw new ApiException2("rsb:push", "Callback can't be null.");
	}
	
	// The finally block clears the input item even if the callback throws, so the next push starts
	// empty.
	try
	{
		// Get the item.
		ci = this.inputItem.getBus();

		// Should pushed items be copied?
		if (this.session.options.copyItems)
		{
			// Yes, make a copy of the original.
			ci = RsbItem.duplicate(ci, true);
		}
		
		// Push the item to the callback.
		this.callback.handle(this.session, ci);
	}
	finally
	{
		// Delete all the values from the input item.
		removeValue("*");
	}
}

/**
 * Sets the title and description of the input item and calls the current callback.
 *
 * @param title The value to use as the title.
 * @param description The value to use as the description.
 * @throws ApiException2
 */
@Override
public void push(String title, String description) throws ApiException2
{
  // Set the title and description fields.
  this.inputItem.putValue("rss:title", title);
  // These keys are set after the caller's values, so they replace any title or description already
  // present.
  this.inputItem.putValue("rss:description", description);
  
  // Push the item to the callback.
  push();
}

/**
 * Adds a value to the input item.
 * 
 * @param key The item name.
 * @param value The value to write.
 * @throws ApiException2
 */
@Override
public void putValue(String key, String value) throws ApiException2
{
  // Set the value into the item.
  this.inputItem.putValue(key, value);
}

/**
 * Sets a value at the given position in the input item.
 * 
 * @param key The key to match.
 * @param value The value to update.
 * @param pos The position to write.
 * @throws ApiException2
 */
@Override
public void setValueAt(String key, String value, int pos) throws ApiException2
{
  // Pass through to the adapter.
  this.inputItem.setValueAt(key, value, pos);
}

/**
 * Gets the object instance registered under the given moniker.
 *
 * @param moniker The moniker of the object instance.
 * @return The object found.
 */
@Override
public Object getObject(String moniker)
{
	// Lookup is delegated to the session; unlike findObject, this one declares no ApiException2.
	return this.session.getObject(moniker);
}

/**
 * Looks up the object instance for the given moniker.
 *
 * @param moniker The moniker of the object instance.
 * @return The object found.
 */
@Override
public Object findObject(String moniker) throws ApiException2
{
	return this.session.findObject(moniker);
}

/**
 * Sets the object instance for a moniker registered with the session listener.
 * 
 * @param moniker The moniker of the object instance to set.
 * @param value The instance.
 * @throws ApiException2
 */
@Override
public void setObject(String moniker, Object value) throws ApiException2
{
  // Pass through to the session object.
  this.session.setObject(moniker, value);
}

/**
 * Queries the given sink.
 * 
 * @param sink The sink that will be queried.
 * @param ci The input item used in the query.
 * @return The resulting record set.
 * @throws ApiException2
 */
@Override
public ConnectionSettings4[] query(ExpressionSource sink, ConnectionSettings4 ci) throws ApiException2
{
	// Pass through.
	return queryItems(new FeedCacheProcessor(this.session, (String)this.session.scriptStack.peek(), sink), ci, null);
}

/**
 * Queries the given sink using an output item.
 * 
 * @param sink The sink that will be queried.
 * @param ci The input item used in the query.
 * @param co The output item used in the query.
 * @return The resulting record set.
 * @throws ApiException2
 */
@Override
public ConnectionSettings4[] query(ExpressionSource sink, ConnectionSettings4 ci, ConnectionSettings4 co) throws ApiException2
{
	// Pass through.
	return queryItems(new FeedCacheProcessor(this.session, (String)this.session.scriptStack.peek(), sink), ci, co);
}

/**
 * Runs the query through the session and wraps each resulting item.
 *
 * @param dca The query processor to use.
 * @param ci The input item to use.
 * @param co The output item to use.
 * @return The record set.
 * @throws ApiException2
 */
private ConnectionSettings4[] queryItems(FeedCacheProcessor dca, ConnectionSettings4 ci, ConnectionSettings4 co) throws ApiException2
{
	// Initialize values.
	RsbItem i = null;
	// When the session has an output item, its bus item is passed as the envelope for every query.
	RsbItem o = null;
	RsbItem envelope = null;
	
	// Did the user give us an item?
	if (ci != null)
	{
		// Yes, return the bus item associated with it.
		i = ((BusItemAdapter)ci).getBus();
	}

	// Did the user give us an item?
	if (co != null)
	{
		// Yes, return the bus item associated with it.
		o = ((BusItemAdapter)co).getBus();
	}

	// Is there an output item associated with the session?
	if (this.outputItem != null)
	{
		// Yes, return the bus item.
    envelope = this.outputItem.getBus();
	}
	
	// Run the query.
	Vector r = this.session.query(dca, i, o, envelope);
	
	// Create the result array.
	ConnectionSettings4[] a = new ConnectionSettings4[r.size()];
	
	// Walk the array.
	for (int n=0; n < r.size(); n++)
	{
		// Each result row is wrapped without setWritable, so it cannot be used as an output item.
		a[n] = new BusItemAdapter((RsbItem)r.get(n));
	}
	
	// Return the array of objects to the caller.
	return a;
}

/**
 * Returns a cursor that can be used to iterate over all of the objects for a 
 * collection.
 * 
 * @param sink The sink that will be queried.
 * @param ci The input parameters used in the query.
 * @return The cursor object to use.
 * @throws ApiException2
 */
@Override
public RowCursor openCursor(ExpressionSource sink, ConnectionSettings4 ci) throws ApiException2
{
	// Create a new cursor and pass all of the parameters to it.
	ResultCursor2 dc = new ResultCursor2((RsbContext) this, sink, ci);
	
	// Return the result to the caller.
	return dc;
}

/**
 * Returns a cursor that can be used to iterate over all of the objects for a 
 * collection.
 * 
 * @param operationName The name of the operation that will be queried.
 * @param ci The input parameters used in the query.
 * @return The cursor object to use.
 * @throws ApiException2
 */
@Override
public RowCursor openCursor(String operationName, ConnectionSettings4 ci) throws ApiException2
{
	// Create a new cursor and pass all of the parameters to it.
	ResultCursor2 dc = new ResultCursor2((RsbContext) this, operationName, ci);
	
	// Return the result to the caller.
	return dc;
}

/**
 * Returns the live list of names selected from the input item, its value list.
 * 
 * @return The selection of the input item.
 */
@Override
public Vector getSelection()
{
	return this.inputItem.getBus().getValues();
}

}
