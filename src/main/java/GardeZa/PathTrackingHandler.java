/*
 * Extends the base XML handler to keep a slash-separated path to the current element in a shared
 * builder, with bracketed array indexes. openNode appends a segment and closeNode trims it back
 * using a stack of saved lengths. recordValue looks that path up in the column map to store mapped
 * values through the tracker. setMappings scans the map keys once to turn on the indexed or
 * array-suffixed lookups. Once error holds an exception, both node methods do nothing.
 */
package GardeZa;

import java.util.Enumeration;
import java.util.Hashtable;

public class PathTrackingHandler extends XmlHandlerBase
{
    /**
     * Set by setMappings when a key has [ after its first character; turns on the exact-path
     * lookup in recordValue.
     */
    protected boolean hasIndexedKeys = false;
    protected boolean hasArrayKeys = false;
    protected StringBuilder path = new StringBuilder();
    /**
     * Saved path lengths, one slot per pushed level; depth2 indexes the top slot, is -1 when
     * empty, and 64 slots bound the nesting.
     */
    private int[] pathLengths = new int[64];
    private int depth2 = -1;

    public PathTrackingHandler(TableAccessor settings) throws ApiException2
    {
        super(settings);
    }

    /* (non-Javadoc)
     * @see GardeZa.XmlHandlerBase#setMappings(java.util.Hashtable)
     */
    @Override
    public void setMappings(Hashtable mappings) throws ApiException2
    {
        super.setMappings(mappings);
        if (hasMappings)
        {
            Enumeration i = columnMap.keys();
            while (i.hasMoreElements())
            {
                String key = (String) i.nextElement();
                if (!hasArrayKeys && key.endsWith("]")) {
                    hasArrayKeys = true;
                }
                if (!hasIndexedKeys && key.indexOf('[') > 0) {
                    hasIndexedKeys = true;
                }
            }
        }

    }

    @Override
    public void onStartElement(String element) { openNode(element); }

    @Override
    public void onEndElement(String name) { closeNode(name); }

    /**
     * Handles the beginning of an XML node.
     */
    public void openNode(String element)
    {
        if (error != null) return;
        super.onStartElement(element);
        if(!tracker.hasParent()){
        	return;
        }
        try
        {
            // A path longer than the tracker's current path means the element is nested below it;
            // otherwise the path is rebuilt from currentPath.
            if (path.length() > tracker.getCurrentPath().length()) 
            { // New level
                if (! startArray && !startObject ){
                    pushPath2("/" + element);
                } 
                else
                {
                    // The parent container is two levels above the parser's depth; inside an array
                    // the segment is the element index, for example [2], and inside an object it
                    // adds nothing.
                    int index = parser.getDepth() - 2;
                    if (parser.getContainerType(index).equals("[")){
                        pushPath2("[" + parser.getIndex(index) + "]");
                    }
                    else{
                        pushPath2("");
                    }
                }
                
            }
            else
            {
                depth2 = -1;
                path.setLength(0);
                pushPath2(currentPath.toString());
            }
        }
        catch (Exception ex) { error = ex; }
    }

    public void closeNode(String name)
    {
        if (error != null) return;
        try
        {
            super.onEndElement(name);
            // A null or empty name trims no segment, so the path stays as it is.
            if(!StringUtil.isNullOrEmpty(name))
            	emitPending();
        }
        catch (Exception ex) { error = ex; }
    }

    @Override
    protected void recordValue(String value) throws ApiException2
    {
        if (hasArrayKeys)
        {
            int index = parser.getDepth() - 1;
            // For array keys, the index at the value's own level is appended, so /a/b is looked up
            // as /a/b[0].
            String fullPath = path.toString() + "[" + parser.getIndex(index) + "]";
            if (columnMap.containsKey(fullPath)) {
                tracker.addFieldValue(fullPath, (String) columnMap.get(fullPath), nullValue ? null : valueBuffer.toString());
                
            }
        }
        if (hasIndexedKeys)
        {
            String fullPath = path.toString();
            if (columnMap.containsKey(fullPath)) {
                tracker.addFieldValue(fullPath, (String) columnMap.get(fullPath), nullValue ? null : valueBuffer.toString());
                
                if(fullPath.indexOf("[")>0){
                	super.addValue(value, true);
                }
                // A mapped exact path skips the generic simple-field capture below.
                return;
            }
        }
        if (collectValues && tracker.hasParent())
            tracker.addSimpleField(path.toString(), (nullValue ? null : valueBuffer.toString()));
        
        super.addValue(value, true);
    }

    
	
    // Appends a path segment, remembering the path length before it.
    private void pushPath2(String name)
    {
        ++depth2;
        // For example, with path /a (length 2), pushing /b saves 2, so the next trim returns the
        // path to /a.
        pathLengths[depth2] = path.length();
        path.append(name);
    }

    // Cuts the path back to its length before the last pushed segment.
    private void emitPending()
    {
        if (depth2 < 0)
            return;

        path.setLength(pathLengths[depth2]);
        --depth2;
    }
}
