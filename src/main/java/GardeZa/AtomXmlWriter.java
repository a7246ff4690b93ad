/*
 * Builds an Atom-namespaced XML response in the inherited buffer, with one element per row.
 * process writes the header the first time it runs, appends each row, and flushes after every 151
 * rows. beforeCall closes the root element if the header was written, sets status 204 when there
 * is no resource or the resource declares no outputs, and flushes what remains. headerWritten and
 * rowCount are per-instance state that these calls share.
 */
package GardeZa;

import java.util.Vector;

public class AtomXmlWriter extends ODataResponseWriter {

    @Override
    public void beforeCall(RequestContext context) throws ApiException2 {
        // The closing tag goes out only when a header did, so a writer that processed no rows adds
        // no stray footer.
        if(headerWritten) writeFooter();
        // 204 is No Content, and setHttpStatus leaves an existing status of 400 or more unchanged.
        if(currentResource == null || currentResource.outputs.size() <= 0)
            setHttpStatus(204);
        flushBuffer(context);
    }

    protected boolean headerWritten = false;
    protected int rowCount = 0;

    @Override
    public void process(RequestContext context, RsbItem bundle) throws ApiException2 {
        if(!headerWritten){
            writeHeader();
            headerWritten = true;
        }
        writeRow(bundle);
        rowCount++;
        // rowCount counts rows since the last flush; the check is strict, so the 151st row
        // triggers the flush and the count restarts at 0.
        if(rowCount > 150){
            flushBuffer(context);
            rowCount = 0;
        }
    }

    protected void writeHeader(){
        // XML prolog
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"); 
        buffer.append("<" + entityTitle + " xmlns=\"" + "http://www.w3.org/2005/Atom" + "\" ");
        buffer.append("xmlns:m=\"" + getMetadataNamespace() + "\" >\r\n");
    }

    protected void writeRow(RsbItem bundle) throws ApiException2 {
        // For containerName Svc and entityTitle Orders the type text is "Svc.OrdersOutput", with
        // the quote marks included.
        String type = "\"" + containerName + "." + entityTitle + "Output\"";
        
        buffer.append(INDENT + "<element m:type=" + type + ">\r\n");

        // a wildcard select writes every attribute of the row except type markers;
        // otherwise the resource's columns are written in order
        if(hasWildcardSelect(currentResource)){
            Vector atts = bundle.listMatches("*", false);
            int count = 0;
            for(int at = 0; at < atts.size(); at++){
                String att = (String) atts.get(at);
                if(att.endsWith("@type")) continue;
                String value = bundle.getAttribute(att);
                // A null attribute becomes an empty element flagged m:null="true", and a present
                // value is escaped before it is written.
                if(value != null){
                    buffer.append(DOUBLE_INDENT + "<" + att + ">");
                    buffer.append(escapeXml(value));
                    buffer.append("</" + att + ">\r\n");
                } else {
                    buffer.append(DOUBLE_INDENT + "<" + att + " m:null=\"true\"/>\r\n");
                }
                count++;
            } 
        } else {
            // Columns follow the order of the declared outputs, and a column absent from the row
            // is written as a null element.
            for(int i = 0; i < currentResource.outputs.size(); i++){
                ParamInfo pi = (ParamInfo) currentResource.outputs.get(i);
                String name = pi.name;
                String value = bundle.getAttribute(name);
                if(value != null){
                    buffer.append(DOUBLE_INDENT + "<" + name + ">");
                    buffer.append(escapeXml(value));
                    buffer.append("</" + name + ">\r\n");
                } else {
                    buffer.append(DOUBLE_INDENT + "<" + name + " m:null=\"true\"/>\r\n");
                }
            }
        }
        buffer.append(INDENT + "</element>\r\n");

    }
 
    protected void writeFooter(){
        buffer.append("</" + entityTitle + ">");
    }

    /**
     * Replaces the five XML special characters with entities, so a<b & 'c' becomes a&lt;b &amp;
     * &apos;c&apos;; the argument must be non-null, which both callers check first.
     */
    private static String escapeXml(String s){
        StringBuilder sb = new StringBuilder(s.length());
        for(int i = 0; i < s.length(); i++){
            char c = s.charAt(i);
            switch(c){
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    protected void setHttpStatus(int code){
        RequestScope scope = RequestContext2.current();
        if(scope == null) return;
        if(scope.getResponse().getStatus() < 400) {
            scope.getResponse().setStatus(code);
        }
    }

}
