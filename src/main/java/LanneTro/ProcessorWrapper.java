package LanneTro;

/**
 * Wrapper around a processing engine.
 */
public class ProcessorWrapper {
    private ProcessorEngine engine = null;
    private StatusListener9 listener = null;

    /**
     * Creates a wrapper without a listener.
     */
    public ProcessorWrapper() {
	this(null);
    }

    /**
     * Creates a wrapper.
     *
     * @param handler listener for status events.
     */
    public ProcessorWrapper(StatusListener9 handler) {
		this.listener = handler;
	
		try {
		    engine = new ProcessorEngine(this, this);
		    // Initial defaults are applied while the initializing flag is set. A failure in them
		    // is ignored, and the flag is cleared afterwards in either case.
		    engine.initializing = true;
		    engine.setEnabled(false);
		    engine.setPosition(0L);
		    engine.setTag("");
		    engine.setName("");
		} catch (ConfigException ex) {
		    // initial settings are optional
		}
		engine.initializing = false;
    }
    
    /**
     * Sets listener for status events.
     * 
     * @param handler status event listener.
     */
    public void setListener(StatusListener9 handler) {
		this.listener = handler;
    }

    /**
     * Gets current position of the processed stream.
     * 
     * @return position of the processed stream.
     */
    public long getPosition() {
	return engine.getPosition();
    }

    /**
     * Sets current position of the processed stream.
     * 
     * @param value current position of the processed stream.
     */
    public void setPosition(long value) {
	try {
	    engine.setPosition(value);
	} catch (ConfigException ex) {
	    throw new CodedRuntimeException(ex);
	} 
    }

    /**
     * Gets the tag.
     * 
     * @return the tag.
     */
    public String getTag() {
	return engine.getTag();
    }
    
    /**
     * Sets the tag.
     * 
     * @param value the tag.
     */
    public void setTag(String value) {
	try {
	    engine.setTag(value);
	} catch (ConfigException ex) {
	    throw new CodedRuntimeException(ex);
	} 
    }

    /**
     * Gets component name.
     * 
     * @return component name.
     */
    public String getName() {
        return engine.getName();
    }

    /**
     * Sets component name.
     * 
     * @param value component name.
     */
    public void setName(String value) {
	try {
	    engine.setName(value);
	} catch (ConfigException ex) {
	    throw new CodedRuntimeException(ex);
	} 
    }
      	
    /**
     * Converts the given input.
     * 
     * @param input input text.
     * 
     * @return converted data.
     */
    public String convert(String input) {
	try {
	    return engine.convert(input);
	} catch (ConfigException ex) {
	    throw new CodedRuntimeException(ex);
	} 
    }
    
    /**
     * Begins processing.
     */
    public void begin() {    	
	try {
	    engine.begin();
	} catch (ConfigException ex) {
	    throw new CodedRuntimeException(ex);
	} 
    }

    /**
     *   Ends the conversion.
     */
    public void end() {
	try {
	    engine.end();
	} catch (ConfigException ex) {
	    throw new CodedRuntimeException(ex);
	} 
    }

    /**
     * Tests whether the component is ready.
     * 
     * @return True if ready, otherwise false.
     */
    public boolean isReady() {
	try {
	    return engine.isReady();
	} catch (ConfigException ex) {
	    throw new CodedRuntimeException(ex);
	} 
    }

    /**
     * Releases allocated resources.
     */
    public void release() {
	try {
	    // release() tolerates a missing engine. The other methods assume the engine exists.
	    if (engine != null) {
		engine.release();
	    }
	} catch (ConfigException ex) {
	    throw new CodedRuntimeException(ex);
	} 
    }

    /**
     * Notify this listener about status event.
     * 
     * @param id event identifier.
     * @param text event text.
     */
    public void notifyEvent(int id, String text) {
	if (this.listener != null) {
	    this.listener.notify(id, text);
	}
    }
}
