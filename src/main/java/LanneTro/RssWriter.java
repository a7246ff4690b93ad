/*
 * Streams an RSS 2.0 document in pieces. Output accumulates in a StringBuffer, and flushOutput
 * sends it to outputStream, or else to the context's response stream, after every item, request
 * end or error. The rss and channel header is written once, lazily, by whichever of process,
 * handleRequest or handleRequestError runs first, and headerWritten guards later calls.
 * handleResponse should run before that point, because it sets the annotations and operation info
 * the header reads. namespacePrefixes, filled while writing the header, is handed to every
 * ElementRenderer and attribute renderer.
 */
package LanneTro;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * RssWriter writes request results as an RSS 2.0 feed, including
 * optional list information.
 */
public class RssWriter
    implements RequestHandler
{
    public static final int NOT_IMPLEMENTED_CODE = 501;
    public static final String GENERATOR_NAME = "FeedHub - http://feeds.example";
    public static final String XML_CONTENT_TYPE = "application/xml";
    
    
    private boolean headerWritten = false;
    /**
     * Root item whose attributes and namespaces go onto the rss element; while null it is taken
     * from the context's root item.
     */
    public ODataAnnotations annotations = null;
    public OutputStream outputStream = null;
    private StringBuffer buffer = new StringBuffer();
    private OperationInfo currentTable = null;
    private XmlNamespace2 namespaceRegistry = new XmlNamespace2();
    /**
     * Maps each declared prefix to its xmlns declaration text; a prefix already present is not
     * declared again.
     */
    private Hashtable namespacePrefixes = new Hashtable();
    

    /**
     * Emits list markup with one ls:sort entry for each attribute of nc whose prefix nc can
     * resolve to a namespace URI.
     */
    void writeListInfo(ODataAnnotations nc)
    {
        if (nc == null)
            return;
        
        buffer.append("<ls:treatAs>list</ls:treatAs>\n");
        buffer.append("<ls:listinfo>\n");
        
        Vector orderedNames = nc.getAttrNames("*");        
        for (int i=0;i<orderedNames.size();i++)
        {
            String fullAttName = (String)orderedNames.elementAt(i);
            int pos = fullAttName.indexOf(':');
            // Names without a colon, and prefixes with no URI, are skipped. For example,
            // "dc:title" with dc bound gives ns set to that URI, and label and CXMLElement both
            // set to "title".
            if (pos == -1)
                continue;
            
            String ns = fullAttName.substring(0,pos);
            String ns2 = nc.getNamespaceUri(ns);
            if (ns2 != null)
            {
                String fullAttName2 = fullAttName.substring(pos+1);
                buffer.append("<ls:sort ns=\"" + ns2 + "\" label=\"" + fullAttName2 + "\" CXMLElement=\"" + fullAttName2 + "\"/>\n");
            }
        }
        
        buffer.append("</ls:listinfo>\n");
    }
    

    /**
     * Writes the XML declaration, the rss start tag with its namespaces and attributes, the
     * channel start and its leading content. headerWritten is set first, so the flag holds even if
     * a later step throws.
     */
    private void writeHeader(RequestContext state, ODataAnnotations sub)
        throws FunctionException
    {
        headerWritten = true;
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        buffer.append("<rss version=\"2.0\" ");
        
        buffer.append("xmlns:rsb=\"http://feeds.example/ns?FeedOps/v2/\" ");        
        buffer.append("xmlns:ls=\"http://www.microsoft.com/schemas/rss/core/2005\" ");
        buffer.append("xmlns:dc=\"http://purl.org/dc/elements/1.1/\" ");
        
        this.namespacePrefixes.put("rsb", "xmlns:rsb=\"http://feeds.example/ns?FeedOps/v2/\"");
        buffer.append("xmlns:x=\"http://feeds.example/ns?FeedOps/v2/anonymous/\" ");
        this.namespacePrefixes.put("x", "xmlns:x=\"http://feeds.example/ns?FeedOps/v2/anonymous/\"");
        this.namespacePrefixes.put("ls", "xmlns:ls=\"http://www.microsoft.com/schemas/rss/core/2005");
        this.namespacePrefixes.put("dc", "xmlns:dc=\"http://purl.org/dc/elements/1.1/\"");
        
        // Annotations set by handleResponse or assigned directly take precedence over the
        // context's root item.
        if (state != null && annotations == null)
        {
        	annotations = state.getRootItem();
        }

        if (annotations != null)
        {
            // Added before any rendering, so the attribute and element renderers below see it.
            annotations.setAttribute("rss:generator", NameUtils.escape(GENERATOR_NAME));    
                                                        
            HashMap nsMap = annotations.getNamespaces();
            Enumeration nsNames = NameUtils.keys(nsMap);
            while (nsNames.hasMoreElements())
            {
                String nsName = (String)nsNames.nextElement();
                String nsURI = (String)nsMap.get(nsName);
                
                this.namespaceRegistry.define(nsName, nsURI);
                // Only prefixes not yet in the table are declared, so a data namespace cannot
                // redeclare rsb, x, ls or dc. namespaceRegistry.declaration holds the text
                // produced by the define call just above.
                if (this.namespacePrefixes.get(nsName) == null)
                {
                    this.namespacePrefixes.put(nsName, this.namespaceRegistry.declaration);
                    buffer.append(" " + this.namespaceRegistry.declaration);                    
                }
            }            
            
            buffer.append(NameUtils.renderAttributes(annotations, namespacePrefixes, false));
        }
        
        if (sub != null)
            buffer.append(NameUtils.renderAttributes(sub, namespacePrefixes, false));

        buffer.append(">");
        buffer.append("<channel>\n");
        
        // With rss:treatas present, list info is written only for the value list, and the
        // attribute is then set to null so it is not rendered again. Without it, list info depends
        // only on sub being non-null.
        if (annotations != null && annotations.findAttribute("rss:treatas", false) != null)
        {
            if (annotations.getAttribute("rss:treatas", false).equals("list"))
                writeListInfo(sub);
            
            annotations.putAttribute("rss:treatas", (String)null);
        }
        else
            writeListInfo(sub);
        
        // currentTable comes from handleResponse; while it is null no operation info is written.
        if (currentTable != null)
        	buffer.append(currentTable.toInfoXml());
        
        if (annotations != null)
        {
	        // Renders the root item's elements into the channel. Without a root item only a plain
	        // generator element is written.
	        ElementRenderer writer = new ElementRenderer(namespacePrefixes, true, annotations);
	        writer.verbose = false;
	        String text = writer.render();
	        buffer.append(text);
        }
        else
        {
        	buffer.append("<generator>" + NameUtils.escape(GENERATOR_NAME) + "</generator>");
        }
    	
    }
    
    
    @Override
    public void process(RequestContext context, ODataAnnotations item)
    	throws FunctionException
    {
    	// The first item doubles as sub for the header, so its attributes are also rendered onto
    	// the rss element and drive the list info.
    	if (headerWritten == false)
    	{
    		writeHeader(context, item);
    		headerWritten = true;
    	}
    	
    	ElementRenderer writer = new ElementRenderer(namespacePrefixes, false, item);
    	// With no context, or a verbose one, the renderer's own verbose setting is kept.
    	if (context != null && context.options.verbose == false)
    		writer.verbose = false;

        String txt = writer.render();
        
        buffer.append(txt);
        
        // Flushing after each item sends the document out as it is built instead of holding it all
        // in memory.
        flushOutput(context);
    }
    
    @Override
    public void handleRequest(RequestContext state)
    	throws FunctionException
    {
    	// With no items processed, the header is written here without sub, so the request still
    	// yields an opened and closed channel.
    	if (headerWritten == false)
    	{
    		writeHeader(state, null);
    		headerWritten = true;
    	}

        buffer.append("</channel>\n");
        buffer.append("</rss>\n");
        
        flushOutput(state);
    }    
    
    /**
     * Sends the whole buffer as one byte array and then starts a new buffer; with no stream
     * available, the text is dropped. If the write throws, the buffer is not reset and the error
     * is wrapped in a FunctionException.
     */
    private void flushOutput(RequestContext state)
    	throws FunctionException
    {
        try
        {
            byte[] bytes = null;
            
            String text = buffer.toString();
            OutputStream stream = this.outputStream;
            bytes = StringUtil4.toBytes(text);
            
            if (stream == null && state != null && state.responseStream != null)
            	stream = state.responseStream;
            
            if (stream != null)
            {
            	stream.write(bytes);
            	stream.flush();
            }
            
            buffer = new StringBuffer();
        }
        catch(Exception ee)
        {
        	String text = "Unable to write RSS to the response.";
            String msg = text + "The write failed because of the following error." + ServiceException.messageOf(ee);

        	throw new FunctionException("rsb:rss_repsonse", msg);
        }    	    	
    }
    

    /*
     * Handles error.
     */
    @Override
    public void handleRequestError(RequestContext state, FunctionException aex)
    	throws FunctionException
    {
        String msg = "" + aex.getMessage();
        
        // Before the header exists, the error text is put into the root item's title and
        // description so it shows in the channel header. Once the header is written, only the
        // error elements below are added.
        if (headerWritten == false)
        {
        	boolean includeInResponse = false;

        	ComponentDescriptor ctx = RequestContext2.get();
        	if (ctx != null && includeInResponse)
        	{
		        try
		        {
		        	ctx.getState().setStatus(501, msg);
		        }
		        catch(Exception ee)
		        {
		        }
		    }
        	
        	if (state != null && annotations == null)
        		annotations = state.getRootItem();
        	
        	annotations.addAttribute("rss:title", "Error: " + msg);
        	annotations.addAttribute("rss:description", "Error Code: " + aex.getCode() + " -- Error Description: " + msg);
        	
        	writeHeader(state, null);
        	headerWritten = true;
        }
    	
    	// Code and message are escaped before going into element text.
    	buffer.append("<rsb:ecode>" + NameUtils.escape(aex.getCode()) + "</rsb:ecode>");
    	buffer.append("<rsb:emessage>" + NameUtils.escape(msg) + "</rsb:emessage>");
    	
    	flushOutput(state);    		
    }
    
    
    @Override
    public void handleResponse(RequestContext state)
    	throws FunctionException
    {
    	// state must be non-null here, since its options are read directly.
    	if (annotations == null)
    		annotations = state.getRootItem();
    	
        // Just use the last invoked operation
    	if (state.options.operationStack.size() > 0)
    	{
    		// The top of the operation stack is the last operation invoked; its info replaces any
    		// earlier currentTable.
    		ScriptElement sv = (ScriptElement)state.options.operationStack.peek();
    		if (sv != null)
    			currentTable = sv.getInfo();    			
    	}
    	else
    	{
    		// Try through operation name
	        String _opname = annotations.getAttribute("_opname", false);
	        // Fallback: the root item's _opname attribute is looked up in the context's operation
	        // table. Without that attribute, currentTable stays as it was.
	        if (_opname != null)
	        	currentTable = (OperationInfo)state.options.operations.get(_opname);
    	}
    }
}
