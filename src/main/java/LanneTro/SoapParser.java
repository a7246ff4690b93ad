/*
 * Parses a request body as XML and stores element text in the request's _input record. execute
 * clears that record, adds an @soap marker, reads the body and hands it to an event-driven parser.
 * The parser's handler, the inner collector, gathers character data and stores the text buffered
 * so far each time an element starts. Each value is keyed by element name plus a 1-based
 * occurrence number, and a prefixed name is stored a second time without its prefix. Read failures
 * and parse failures become FunctionExceptions that carry the message and the stack trace.
 */
package LanneTro;

import java.io.IOException;

/**
 * Parses a SOAP packet into the request's input record.
 */
class SoapParser implements Executable
{   
    /**
     * Builds the exception detail from the fault message, a CRLF and the stack trace text.
     */
    private String describeFailure(Throwable fault) 
    {
        return "Failure parsing SOAP: " +
                fault.getMessage() + "\r\n" + 
                PatternMatcher2.getStackTrace(fault);
    }
    
    /**
     * Handler that fills the target record; only character data, element starts and empty elements
     * have effects.
     */
    private class ElementCollector implements DocumentHandler
    {    
        private ODataAnnotations target;
        /**
         * Character data collected between element events; cleared after each store and on empty
         * elements.
         */
        private StringBuffer textBuffer = new StringBuffer(16);

    	public ElementCollector(ODataAnnotations target) 
        {
            this.target = target;
        }
    
        @Override
        public void onCdata(String text) 
        {
            textBuffer.append(text);
        }
        
        @Override
    	public void onDoctype(String text) 
    	{
    	}

        @Override
    	public void onElementStart(String uri, String name, String alias, boolean clear) 
    	{
            // An element with no name stores nothing and keeps the buffered text.
            if(PatternMatcher2.isEmpty(name)) return;                

            try {
                // Occurrence key example: if count returns 2 for item, this value is stored as
                // item#3.
                int nameOcurr   = target.count(name);
                String nameKey = name+'#'+(nameOcurr+1);
                target.put(nameKey, textBuffer.toString());

                // also store the value under the name without its prefix
                int i=name.indexOf(":");
                // The part after the first colon is stored as well; e.g. soap:Body is also stored
                // under Body with its own occurrence number, so lookups work with or without the
                // prefix.
                if(i!=-1) {
                    name        = name.substring(i+1);
                    nameOcurr   = target.count(name);
                    nameKey     = name+'#'+(nameOcurr+1);
                    target.put(nameKey, textBuffer.toString());
                }

                // Clearing here makes each stored value cover only the text since the previous
                // store.
                textBuffer.setLength(0);
            }
            catch(Throwable th) {}               
    	}

        @Override
    	public void onElementEnd(String parent) 
    	{
    	}

        @Override
    	public void onError(int lineNumber, String error) 
    	{
    	}

        @Override
    	public void onAttributes(String element, String[] keys) 
    	{
    	}

        @Override
    	public void onEntity(String element) 
    	{
    	}

        @Override
    	public void onNotation(String name) 
    	{
    	}

        @Override
    	public void onNamespace(String name) 
    	{
    	}

        @Override
    	public void onPair(String key, String value) 
    	{
    	}

        @Override
    	public void onEmptyElement(String element, String xmlns, String namespace, boolean clear) 
    	{
            // An empty element drops any buffered text without storing it.
            textBuffer.setLength(0);
    	}

        @Override
    	public void onPrefixMapping(String prefix, String namespaceURI)
    	{
    	}
    }
    
    /**
     * Any Throwable from creating or running the parser, runtime errors included, is wrapped under
     * one FunctionException code.
     */
    private void parseSoapPacket(String packet, ODataAnnotations datadict) throws FunctionException {
        try {        
            DocumentHandler target = new SoapParser.ElementCollector(datadict);  
            Document2 parser = new Document2(target, new java.lang.Object());
            parser.setValidating(false);               
            parser.parse(packet);            
        }
        catch (Throwable fault) {
            throw new FunctionException("rsb:parse_soap_packet", describeFailure(fault));
        }
    }
        
    @Override
    public ODataAnnotations execute(RequestContext context, RequestInfo parameters) throws FunctionException
    {    	
        // Gets or creates the shared _input record and removes all of its keys, so no values from
        // earlier use remain before the @soap marker is added.
        ODataAnnotations inputDataRecord = context.getOrCreateItemRaw("_input");
        inputDataRecord.removeKeys("*");
        inputDataRecord.put("@soap", "@soap");
        try {
            parseSoapPacket(parameters.readBody(), inputDataRecord);
        }
        catch (IOException fault) {
            // Only reading the body can throw this, because parse failures are already wrapped, so
            // it gets its own error code.
            throw new FunctionException("rsb:soap_input_check", describeFailure(fault));
        }

        return inputDataRecord;
    }

}
