/*
 * Lists the operations the engine can load, optionally filtered by name and connector, and writes
 * one set of output fields per match into the caller's TokenStore. execute reads the inputs, loads
 * plugins from the request context, walks the returned type descriptors once per distinct class
 * name and hands each match to addOperationInfo. addOperationInfo creates an instance of the
 * operation, parses that instance's own description markup into an OperationInfo and copies name,
 * alias, description, connector and library into rsb: keys. getDescription supplies the same kind
 * of markup for this lister.
 */
package LanneTro;

import java.util.Hashtable;

public class OperationsLister implements OperationDefinition {
	
    @Override
    public String getDescription() {
    	return "<rsb:info desc='Lists the operations available to the engine or in the specified assembly.' treatas='list'>"
            +"<ns prefix='rsb' name='http://www.rssbus.com/ns?RsbOps/v2/'/>"
    	    +"<input name=mask desc='To select the operations listed based on name.' default='*' />"
    	    +"<input name=connector desc='To select the operations listed based on connector.' default='*' />"
    	    +"<input name=assembly desc='The name of the assembly to probe for operations.'/>"
            +"<input name=connector_info desc='The complete info of a connector.' style='multi-line'/>"
    	    +"<input name=listinfo desc='To optionally list the entire info of the operation.' default='false' value='false, true'/>"
            +"<output name=rsb:name desc='The name of the operation.'/>"
            +"<output name=rsb:description desc='Brief description of what the operation does.'/>"
    	    +"<output name=rsb:shortName desc='The alias of the operation.'/>"
            +"<output name=rsb:connector desc='The name of the connector.'/>"
            +"<output name=rsb:library desc='The library that contains this operation.'/>"
            +"<output name=rsb:info desc='Info of the operation.'/>"
	    +"</rsb:info>";
    }
    
        
    @Override
    public void execute(TokenStore p) throws FunctionException {
    	// The cast assumes the TokenStore passed in is also a ConnectionHandle; any other type fails
    	// with a ClassCastException.
    	RequestContext ctx=((ConnectionHandle)p).getContext();
    	
    	String mask = p.getStringValue("mask");
    	String connector = p.getStringValue("connector");
    	p.getStringValue("assembly");
    	p.getStringValue("connector_info");
    	// listsource is true whenever the key has any value at all; listinfo, by contrast, is
    	// parsed as a boolean.
    	boolean listsource = (p.getStringValue("listsource") != null);
        boolean listinfo =ValueParser.parseBoolean(p.getStringValue("listinfo"));
        

    	TypeDescriptor[] dnss;
    	
    	// Used only as a set of class names already seen; the stored values are empty strings.
    	Hashtable names=new Hashtable();
    	
    	PluginLoader il=new PluginLoader();
    	// Plugins must be loaded here before getOperations can return anything.
    	il.loadFromContext(ctx,true);
    	
    	dnss=il.getOperations();
    	
        for (int i=0;i<dnss.length;i++){
        	String shortname=dnss[i].getShortName();
        	
        	String key=dnss[i].getClassName();
            //skip classes that have already been listed
            if (names.containsKey(key)) continue; else names.put(key,"");
             
        	// A descriptor matches when its class name or type name fits mask, and its short name
        	// fits connector or equals, ignoring case, the prefix literal plus connector, or that
        	// plus "ops". For example, connector "file" also accepts a short name equal to the
        	// prefix followed by "fileops".
        	if ((PatternMatcher2.matches(dnss[i].getClassName(), mask)  ||
                 PatternMatcher2.matches(dnss[i].getTypeName(), mask))
             &&  (PatternMatcher2.matches(shortname, connector)
                 || shortname.toLowerCase().equals("rssbus." +connector.toLowerCase())
                 || shortname.toLowerCase().equals("rssbus." +connector.toLowerCase()+"ops"))
        	){
        	   addOperationInfo(p,dnss[i],listsource,listinfo);
        	}
        	
        }
    }
    
    private void addOperationInfo(TokenStore p,TypeDescriptor dns,boolean listsource,boolean listinfo) throws FunctionException 
    {
    	// The rsb key is removed before this operation's rsb: values are written.
    	p.removeKey("rsb");
    	
    	Object o = null;
    	OperationDefinition ic;
    	try {
    		// Any failure to find or construct the class becomes a FunctionException with code
    		// cannot_instantiate; the original exception is not passed on.
    		ic=(OperationDefinition)ThreadUtils.createInstance(Class.forName(dns.getClassName()));
    	} catch (Exception e) {
    		throw new FunctionException("cannot_instantiate", "Unable to instantiate " + dns.getClassName());
    	}
    		
    	
    	OperationInfo info=new OperationInfo(dns.getClassName());
    	info.loadFromFile(ic.getDescription());
    	
    	p.putString("rsb:name",dns.getClassName());
        p.putString("rsb:shortname",dns.getTypeName());
        p.putString("rsb:description",info.getDescription());
    	// Connector and library are both filled from the descriptor's short name.
    	p.putString("rsb:connector",dns.getShortName());
        p.putString("rsb:library",dns.getShortName());
        
        if (listinfo) p.putString("rsb:info",FormatterUtil.getName(info));
        if (listsource) p.putString("rsb:source", info.getSources());
        
        // The key is built from the type name: a type "fileRead" gives the key "Operation:
        // fileRead".
        p.setString("Operation: "+dns.getTypeName(),info.getDescription());
        
    }
    

}
