/*
 * Reads an OPML file through an XmlReader and reports its contents to an optional callback.
 * writeHeader resets the reader, parses the file into a DOM and walks it: every child of head is
 * reported as a name and text pair, then each outline under body is reported depth-first with its
 * nesting level, a parent before its children. The walk moves one shared XPath cursor on the
 * reader, stepping into a child with "[i]" and back out with "..", so each step down must be
 * matched by a step up.
 */
package GardeZa;

import java.util.Vector;

public class OpmlParser extends ComponentBase {
    private XmlReader          opmlWriter=null;
    private OpmlCallback callback=null;
    
    /**
     * A callback object of any other type is ignored, and every event is then dropped.
     */
    public OpmlParser (Object pIobjCallbackObj, Object m_pStatusEvt){
        super(m_pStatusEvt);
        
        if (pIobjCallbackObj instanceof OpmlCallback){
            callback = (OpmlCallback)pIobjCallbackObj;
        }
    
        opmlWriter = new XmlReader(null, m_pStatusEvt);

    }

    @Override
    public void dispose(boolean force){
        // The reader is cleaned up before the base class is disposed.
        if (opmlWriter != null) {
            opmlWriter.cleanup();
        }
        
        super.dispose(force);
    }

    public void dispose() { dispose(false); }

    public void writeHeader (String tmpXmlFile)
    throws ProtocolException
    {
        open ();
        // The file is parsed and walked in this one call, so every callback event arrives before
        // it returns.
        opmlWriter.setBuildDom(true);
        opmlWriter.parseFile(tmpXmlFile);
        parseBody ();
    }
    
    public String readValue (String tagName)
    throws ProtocolException
    {
        // Reads from whatever node the cursor sits on when called.
        return opmlWriter.getAttribute (tagName);
    }
    
    public void begin() throws ProtocolException {
       open ();
    }

    /** Starts over: the reader drops what it has parsed. */
    public void reset() throws ProtocolException { begin(); }

    /** Reads ("name") or sets ("name=value") one setting of this component. */
    public String get(String setting) { return config(setting); }

    public void set(String setting) { config(setting); }
    
    private void open ()
    throws ProtocolException
    {
        // Resets the reader and turns on DOM building and content collection before the next
        // parse.
        opmlWriter.resetParser();
        opmlWriter.setBuildDom(true);
        opmlWriter.setCollectContent(true);
    }
    
    
    private void parseBody ()
    throws ProtocolException
    {

        // Navigation starts at the document root; a root not named opml fails with code 800 before
        // any event is sent.
        opmlWriter.requireXPath("/");
            
        if (!isElement("opml")) {
            throw new ProtocolException(800, "Missing OPML root element.");
        }
            
        // head and body are both optional, and a missing one is skipped.
        if(opmlWriter.pathExists("head")) {
           opmlWriter.requireXPath("head");        	
	        // Each child of head is reported as a pair of element name and text.
	        Vector childNodes = opmlWriter.getChildNodes ();
	
		    for (int i=0; i < childNodes.size(); i++){
		        XmlElement xNode = (XmlElement)childNodes.get(i);
		    	onHeadAttribute (xNode.getName(), xNode.getText());		    
		    }
		    // Stepping back up returns the cursor to the root so the body lookup is relative to
		    // it.
		    opmlWriter.requireXPath("..");
        }
            
        if (opmlWriter.pathExists ("body")){
            opmlWriter.requireXPath ("body");
            
            // Children are addressed by 1-based position; the size is re-read from the current
            // node each pass, which holds only because the ".." below returns the cursor to body
            // first. Non-outline children are stepped into and out of without an event.
            for (int i=1; i<=opmlWriter.getChildNodes().size(); i++) {
                opmlWriter.requireXPath ("["+i+"]");
                if (isElement ("outline")) {
                    writeOutline (0);
                }
                opmlWriter.requireXPath ("..");
            }
            
            opmlWriter.requireXPath ("..");
        }
    }
    
    private void writeOutline (int level)
    throws ProtocolException
    {
        StringBuffer       tmpCustom   = new StringBuffer();
        String             text        = "";
        String             type        = "";
        String             title       = "";
        String             url         = "";
        String             xmlUrl      = "";
        String             htmlUrl     = "";
        String             created     = "";
        String             description = "";
        XmlAttribute2 attrib      = null;
        
        // Known attribute names are matched case-sensitively; every other attribute adds only its
        // name to a comma-separated list, e.g. category and isOpen give "category,isOpen", and its
        // value is not passed on.
        for (int i=0; i<opmlWriter.attributes.size(); i++){
            attrib = (XmlAttribute2)opmlWriter.attributes.elementAt(i);
            if (attrib.getName().equals("text")){
                text = attrib.getValue();
            } else if (attrib.getName().equals("type")){
                type = attrib.getValue();
            } else if (attrib.getName().equals("title")){
                title = attrib.getValue();
            } else if (attrib.getName().equals("url")){
                url = attrib.getValue();
            } else if (attrib.getName().equals("xmlUrl")){
                xmlUrl = attrib.getValue();
            } else if (attrib.getName().equals("htmlUrl")){
                htmlUrl = attrib.getValue();
            } else if (attrib.getName().equals("created")){
                created = attrib.getValue();
            } else if (attrib.getName().equals("description")){
                description = attrib.getValue();
            } else {
                if (tmpCustom.length() > 0) {
                    tmpCustom.append(",");
                }
                tmpCustom.append(attrib.getName());
            }
        }
        
        // Reported before recursing, so the callback sees a parent outline before its nested ones.
        onOutline (level, text, type, title, url, xmlUrl, htmlUrl, created, description, tmpCustom.toString());
        
        for (int i=1; i<=opmlWriter.getChildNodes().size(); i++) {
            opmlWriter.requireXPath ("["+i+"]");
            if (isElement ("outline")){
                // Nested outlines get level+1, so outlines directly under body are 0, their
                // children 1, and so on.
                writeOutline (level+1);
            }
            opmlWriter.requireXPath ("..");
        }
    }
    
    
    private boolean isElement (String pstrArg)
    throws ProtocolException
    {
        return opmlWriter.getNodeName().equals (pstrArg);
    }

    /**
     * Protected so a subclass can take the events; this version forwards to the callback only when
     * one was supplied.
     */
    protected void onHeadAttribute(String writeValue, String pIstrValue){
        if (callback != null){
            callback.onHeadAttribute (writeValue,pIstrValue);
        }
    }
    
    protected void onOutline(int nLevel, String strText, String strType, String strTitle, String strUrl, String strXmlUrl, String strHtmlUrl, String strCreated, String strDescription, String strOtherAttributes){
        if (callback != null){
            callback.onOutline (nLevel, strText, strType, strTitle, strUrl, strXmlUrl, strHtmlUrl, strCreated, strDescription, strOtherAttributes);
        }
    }
}
