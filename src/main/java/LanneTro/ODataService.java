/*
 * Handles one OData request as a procedure call. It reads the path, query and body inputs, chooses
 * JSON or Atom output, and then serves one of these: the service document, metadata, a GET read, a
 * write, or an action. handle is the entry point. It fills the request context's root item with
 * odata:* attributes, which the chosen template and the delegated operation later read, and it
 * sets a template name only when none is set yet. Operations come from the paired
 * ds:operation/ds:name series and are grouped by extension: .rsd for tables, .rsb for actions,
 * .rse for events. Every call builds an access-log item and submits it in a finally block.
 */
package LanneTro;

import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Holds no fields, so all per-request state lives in the request context and in the token store
 * passed to handle.
 */
@SuppressWarnings("unchecked")
public class ODataService implements ProcedureCall
{
	/**
	 * Returns an info block instead of a plain name: one input element per parameter, with its
	 * description and default. Inputs ending in # are series such as ds:operation# and ds:name#,
	 * which the helpers read by count and index.
	 */
	@Override
	public String getName()
	{
		return "<rsb:info desc='Sets the data model for the entities as EDM enabling ADO.NET data services operations (ODATA).'>" +
			   "<ns prefix='rsb' name='http://www.corvid.example/ns?RsbOps/v2/'/>" +
			   "<input name=odata:path desc='The request path info which is available from the Corvid engine automatically when used within a web-server. e.g. db.rsd/Customers(&apos;John&apos;). It is used to interpret the operation requested.' default=''/>" +
			   "<input name=odata:query desc='The request query info which is available from the Corvid engine when used within a web-server.' default=''/>" +
			   "<input name=odata:postdata desc='The request postdata info which is available from the Corvid engine when used within a web-server.' default=''/>" +
			   "<input name=odata:select desc='The OData select parameter.' />" +
			   "<input name=odata:filter desc='The OData filter parameter.'/>" +
			   "<input name=odata:top desc='The OData top parameter.' />" +
			   "<input name=odata:skip desc='The OData skip parameter.' />" +
			   "<input name=ds:operation# desc='The name of a script or operation that should be modelled as a table.  If no operations are specified, all the scripts in the current folder will be exposed as tables.' default='' />" +
			   "<input name=ds:name# desc='The name given to the table modelled by the operation specfified in operation. The names are required if operation is specified.' default='' />" +
			   "<input name=ds:serverpagingsize desc='The number of results to return per page of data retrieved from OData server.' default='0'/>" +
			   "<input name=ds:defaultformat desc='The default OData format.' default='JSON' values='JSON,Atom'/>" +
			   "<input name=ds:defaultversion desc='The default OData version.' default='4.0' values='2.0,3.0,4.0'/>" +
			   "<input name=ds:primarykeyfrombody desc='Get the primary key from post body' default='false'/>" +
			   "<input name=ds:username desc=''/>" +
			   "</rsb:info>";
	}
          
	/**
	 * Steps run in a fixed order: log setup, format choice, container naming, path and query
	 * parsing, body capture, then dispatch. Each earlier step writes attributes on the root item
	 * that the later steps and templates read.
	 */
	@Override
	public void handle(TokenStore store) throws FunctionException
	{
		// The store must be a ConnectionHandle, or this cast throws before any logging is set up.
		RequestContext ctx = ((ConnectionHandle)store).getContext();
		
		// Declare a token store variable to hold log context
		ODataAnnotations accessLog = ctx.newItem();
		// Status starts as FAILED and is switched to SUCCESS only just before each normal exit, so
		// any exception leaves the log marked failed.
		accessLog.setAttribute("status", "FAILED");
		
		// Append the time to track how long time a request takes
		long requestStartTime = System.currentTimeMillis();
		// Declared outside the try so it stays null if applyRequestOptions throws; the action
		// check below treats a null method as passing.
		String method = null;
		try 
		{
			ODataAnnotations info = applyRequestOptions(ctx, store);
			// The method is normalized once here, and the later case-insensitive comparisons rely
			// on this value.
			method = StringUtil.normalize(info.getAttribute("data:httpmethod", true));
			
			accessLog.setAttribute("method", StringUtil.toUpper(method));
			
			// Request configuration is null when no web request is bound to this thread. In that
			// case the URL, IP and byte fields are not logged and the Accept header is never
			// checked.
			RequestInfo parameters = (RequestContext2.get() == null ? null : RequestContext2.get().getConfig());
			if(parameters != null)
			{
				accessLog.setAttribute("table", parameters.getTable());
				accessLog.setAttribute("url", parameters.getUrl());
				accessLog.setAttribute("remoteip", parameters.getRemoteIp());
				accessLog.setAttribute("bytes", parameters.getBytes() + "");
			}
						
			// Set default format			
			boolean useJson = StringUtil.equalsIgnoreCase(store.getStringValue("ds:defaultformat"), "json");
			
			// Check the HTTP "Accept" header and override as needed.
			// The $format query option below takes precedence over the Accept header.
			if(parameters != null)
			{
				String acceptHeader = StringUtil.normalize(parameters.getHeader("accept"));
				
				if(!StringUtil.isEmpty(acceptHeader))
				{
					// Atom is tested first, so a header listing both, such as
					// "application/atom+xml, application/json", selects Atom.
					if(acceptHeader.contains("application/atom+xml"))
					{
						useJson = false;
					}
					else if(acceptHeader.contains("application/json"))
					{
						useJson = true;
					}
				}
			}			
			
			// Reads odata:format as it already stands on the root item. The $-options from the
			// odata:query input are copied onto the root item only further down.
			String format = info.getAttribute("odata:format", true);		
			if(NameUtils.isBlank(format) == false)
			{
				format = format.toLowerCase();
		    
				if(StringUtil.equalsIgnoreCase(format, "atom") == true)
				{
					useJson = false;
				}					
				else if(StringUtil.equalsIgnoreCase(format, "json") == true)
				{
					useJson = true;
				}
				else
				{
					// Only json and atom are accepted; a value such as "xml" ends the request here
					// with an error.
					throw new FunctionException("dataservices", "Invalid $format query option - the only acceptable values are \"json\" and \"atom\".");
				}
			}
			
		  // Fixed default container name, used unless the script at the top of the options'
		  // scripts collection declares its own.
		  String containerName = "CorvidDB";
			
			// Try to get the container name from the current script
			if(ctx.getOptions().scripts.size() > 0)
			{
				ScriptElement element = (ScriptElement)ctx.getOptions().scripts.peek();
				
				if(StringUtil.isEmpty(element.getInfo().containerName) == false)
				{
					containerName = element.getInfo().containerName;
				}
			}
						
			// An explicit odata:path input overrides any path already held on the root item.
			if(NameUtils.isBlank(store.getStringValue("odata:path")) == false)
			{
				info.setAttribute("odata:path", store.getStringValue("odata:path"));
			}
		    
			String filePath = info.getAttribute("odata:path", true);
			// Falls back to the request's path info only when both the input and the root item
			// give no path.
			if(NameUtils.isBlank(filePath))
			{
				if(parameters != null)
				{
					filePath = parameters.getPathInfo();
				}
			}
			
			info.setAttribute("odata:container", containerName);
			// The schema name is derived from the container, so a container named Sales gives
			// SalesSchema.
			info.setAttribute("odata:schema", containerName + "Schema");
					
			// strip the first segment starting with '@' out of the path
			if(NameUtils.isBlank(filePath) == false)
			{
				String segment = null;
				// Only the first segment that starts with '@' and has at least one more character
				// is removed. For example, "/@acct/Orders(1)" yields segment "/@acct" and becomes
				// "/Orders(1)". A bare "@" segment is skipped.
				String[] parts = splitPath(filePath);
				
				for(String part : parts)      
				{
					if(part.startsWith("@"))
					{
						if(part.length()> 1)
						{
							segment = "/" + part;
							break;
						}
					}
				}
				
				if(segment != null)
				{
					// String.replace removes every occurrence of the segment text, not only the
					// first.
					filePath = filePath.replace(segment, "");
				}
			}
	        
	    if(NameUtils.isBlank(store.getStringValue("odata:query")) == false)
	    {
	    	String queryString = store.getStringValue("odata:query");
		    info.setAttribute("odata:query", queryString);

		    // Splits the query on '&'. Each name=value pair whose name starts with '$' becomes
		    // odata:<name> with a decoded value. For example, "$top=10&foo=1" sets odata:top to
		    // "10" and ignores foo. A "$count" with no '=' is also ignored.
		    String[] urlQueryParts = StringUtil.split(queryString, true, "&", true);
	    	
		    for(int counter = 0; counter < urlQueryParts.length; counter++)
	    	{
	    		String[] nameAndValue = StringUtil.split(urlQueryParts[counter], false, "=", true);
	    		
	    		if((nameAndValue != null) && (nameAndValue.length >= 2))
	    		{	
	    			if((StringUtil.isEmpty(nameAndValue[0]) == false) && nameAndValue[0].startsWith("$"))
		    		{
	    				info.setAttribute("odata:" + nameAndValue[0].substring(1), NameUtils.decodeValue(nameAndValue[1]));
		    		}
	    		}
	    	}
	    }										 
			
		if(NameUtils.isBlank(store.getStringValue("odata:postdata")) == false)
		{
			// Stores the raw body under the _postdata item, which executeOperation later merges
			// into the operation's arguments.
			NameUtils.setStreamLocation(ctx, ctx.getOrCreateItemRaw("_postdata"), store.getStringValue("odata:postdata"), false);
		}
	    
	    // An empty path or a bare "/" is a service-document request. It lists tables, actions (as
	    // FunctionImport) and events, then returns without resolving any single resource.
	    if(StringUtil.isEmpty(filePath) || filePath.equals("/"))
	    {
	    	if(ctx.getOptions().templateName == null)
	    	{
	    		ctx.getOptions().templateName = (useJson ? "dsdefault_json" : "dsdefault");	   	
	    	}
	    	
	    	TreeMap<String, String> tables = getTableOperations(store);
	    	TreeMap<String, String> rsbs = getRsbOperations(store);
	    	TreeMap<String, String> rses = getEventOperations(store);
	    	
	    	addOperationEntries(store, tables, rsbs, rses);
	    	accessLog.setAttribute("status", "SUCCESS");
		    return;
	    }
	    
		 // Extract the object/container name being requested
		 String container = getResourceName(filePath);
		 
		 // Normalize the incoming path -- strip off arguments and such.
		 String normalizedPath = NameUtils.normalizePath(filePath);
		  
		 // If the request is for metadata, then we expect it is for a dsd that is being
		 // consumed by the application.		  
		 String metadataRequested = null;
		 // $metadata is checked before $swagger, so a path containing both is served as metadata.
		 metadataRequested = (normalizedPath.indexOf("$metadata") > -1 ? "dsmetadata"  : (normalizedPath.indexOf("$swagger") > -1 ? "swagger" : null));
		 if(metadataRequested != null)
		 {
			if(ctx.getOptions().templateName == null)
			{
				ctx.getOptions().templateName = metadataRequested;
			}
								
			TreeMap<String, String> tables = new TreeMap<String, String>();
			
			// The full table list is used when the first segment is $metadata itself or for
			// swagger. For "Orders/$metadata", only Orders is resolved and described. Actions are
			// listed in every case.
			if(container.equals("$metadata") || (metadataRequested.equals("swagger")))
			{
				tables = getTableOperations(store);
			}
			else
			{
				tables.put(container, resolveOperationName(store, container));
			}			
			
			TreeMap<String, String> rsbs = getRsbOperations(store);					 			 
			writeMetadataEntries(store, containerName, tables, rsbs);
			
			accessLog.setAttribute("status", "SUCCESS");
			return;
		 }

		 // Resolve the operation behind the requested resource
		 String tableOperation = resolveOperationName(store, container);
		 
		 accessLog.setAttribute("table", container); 
			
		 MetadataParser describeResult =describeTable(store, tableOperation);
		 
		 // An .rsb operation is an action. Its title is the resource name, while tables take the
		 // title reported by describeTable.
		 boolean isRsb = StringUtil.equalsIgnoreCase(".rsb", StringUtil.extension(tableOperation));		    
		 String title = isRsb ? container : describeResult.title;
         
		 info.setAttribute("odata:title", container); 
		 info.setAttribute("odata:connection", describeResult.connection);
		 info.setAttribute("odata:table", title); 
		 info.setAttribute("odata:tablepath", tableOperation);
		 info.setAttribute("odata:navigation", filePath);   
		 
			// check here if the navigation has single entry (for example, (10248))		 
		 ODataAnnotations attr = new ODataAnnotations("pathinfo_item");
		 
		 // A match means the path addresses a single entry, such as Orders(10248). The
		 // parenthesized arguments are collected into attr.
		 if(NameUtils.matchesPath(filePath, attr) == true)
		 {
			 info.setAttribute("odata:itemquery", "true");
				 
			 if(describeResult.columns.size() > 0)
			 {
			  	Vector<String> itemArgs = attr.getValues("*");
				 			    	
			    // If the parenthesized value is not specified explicitly then it must be set
				// to use the first key field for the container.  The first key field's name
				// is used as the argument name.			    						
						
			    for(int i = 0; i < itemArgs.size(); i++)
			    {
			       String argName = itemArgs.get(i);
			       
				   // An unnamed key, as in Orders(10248), stops the loop after adding the first
				   // column marked isKey "true" that the enumeration yields. Any later arguments
				   // are never looked at.
				   if(argName.equals("_defaultVALUE"))
				   {
					   Enumeration<String> fields = StringUtil.keysOf(describeResult.columns);
					   while(fields.hasMoreElements())
					   {
						   ConfigSource2 field = (ConfigSource2)describeResult.columns.get(fields.nextElement());
						   
						   if((field != null) && StringUtil.equals(field.isKey, "true"))
						   {
							   info.addAttribute("odata:key#", field.columnName);
							   break;
						   }
					   }
					   
					   break;
				   }
			       
				   // A named key, as in Orders(OrderID=1), adds the column's stored name only when
				   // the normalized argument names a described column; other names are skipped
				   // silently.
				   if(describeResult.columns.containsKey(StringUtil.normalize(argName)) == true)			       
			    	 info.addAttribute("odata:key#", ((ConfigSource2)describeResult.columns.get(StringUtil.normalize(argName))).columnName);											
			    }
			 }
		 }
		 else
		 {					   			    		
			 info.setAttribute("odata:itemquery", "false");
		 }
		 
		 // A template chosen earlier, by the caller or by another step, is kept; otherwise one of
		 // four is picked from the output format and the action flag.
		 if(ctx.getOptions().templateName == null)
		 {
			 if(useJson)
			 	ctx.getOptions().templateName = isRsb ? "odata_action_json" : "odata_json";
			 else
			 	ctx.getOptions().templateName = isRsb ? "odata_action"      : "odata";		    	
		 }
		    
		 // Negative $top or $skip is replaced with "0". Non-numeric values parse to the default 0
		 // and are left as given.
		 if(StringUtil.parseIntOrDefault(info.getValue("odata:top"), 0) < 0)
		 	info.addAttribute("odata:top", "0");
		    
		 if(StringUtil.parseIntOrDefault(info.getValue("odata:skip"), 0) < 0)
			 info.addAttribute("odata:skip", "0");
		 
		 info.setAttribute("odata:username", store.getStringValue("ds:username"));
		 
		 // Check if operation is an rsb. If so, it is an action
		 if(isRsb)
		 {
			 // Actions must be POSTed unless a wsdl request is flagged. For example, a GET on an
			 // .rsb with no odata:wsdl is rejected.
			 if(method != null && !method.equalsIgnoreCase("post") && StringUtil.isEmpty(info.getAttribute("odata:wsdl", true)))
			 {
				throw new FunctionException("Wrong HTTP method", "To invoke an action, you must make a POST request.");
			 }

		   	executeOperation(ctx, info, tableOperation, null);
		 }
		 else if(StringUtil.isEmpty(info.getAttribute("odata:sharepoint", true)) == false)
		 {
			 // SharePoint requests are run with their own template
			 executeSharePoint(ctx, info, tableOperation);
		 }
		 else if(StringUtil.equalsIgnoreCase(method, "get"))
		 {
			 // The server paging size is passed on only for GET reads.
			 info.setAttribute("odata:serverpagingsize", store.getStringValue("ds:serverpagingsize"));
			 
			 //execute the table Get action passed in from tableOperation
			 writeResponse(ctx, info, tableOperation, filePath, describeResult, useJson);
		 }
		 else if(StringUtil.equalsIgnoreCase(method, "post") || StringUtil.equalsIgnoreCase(method, "delete") || 
				 StringUtil.equalsIgnoreCase(method, "put") || StringUtil.equalsIgnoreCase(method, "merge") || StringUtil.equalsIgnoreCase(method, "patch") )
		 {
			 // Writes go straight to the operation, which gets the captured body through the
			 // merged argument list.
			 executeOperation(ctx, info, tableOperation, null);
		 }
		 else
		 {
			// Any other method, including one not supplied, ends the request with an error.
			throw new FunctionException("dataservices", "This http method is not supported or allowed.");	    	 
		 }    
				
		 accessLog.setAttribute("status", "SUCCESS");
	}
	catch(Exception err)
	{
		// Records the message before rethrowing, so the finally block logs it with the FAILED
		// status.
		accessLog.setAttribute("error", ServiceException.messageOf(err));
		// A FunctionException keeps its identity; any other exception is wrapped with its message
		// and cause.
		throw err instanceof FunctionException ? (FunctionException)err : new FunctionException("DataService", ServiceException.messageOf(err), err);
	}
	finally
	{
		long requestEndTime = System.currentTimeMillis();
		// Elapsed wall-clock milliseconds, covering failed requests as well.
		long duration = requestEndTime - requestStartTime;
		
		try
		{						
			accessLog.setAttribute("time", duration + "");
			accessLog.setAttribute("timestamp", ProviderLogger.currentTimestamp());
			
			String user = store.getStringValue("ds:username");
			String portId = store.getStringValue("ds:portid");
			if(StringUtil.isEmpty(portId) == false)
				user = portId + "\\" + user;
						
			accessLog.setAttribute("user", user);				
			// Submits the log item through the appSetAPIRequestLogs operation.
			store.getValues("appSetAPIRequestLogs", new ItemView(accessLog));
		}
		catch(FunctionException err)
		{
			// An exception thrown here replaces any exception already propagating from the try
			// block.
			throw new FunctionException("LogAccessRequest", ServiceException.messageOf(err), err);
		}				
	}
}

	private static void executeSharePoint(RequestContext ctx, ODataAnnotations info, String operationName)
		throws FunctionException
	{
		// Use the sharepoint template for this request
		ctx.getOptions().templateName = "sharepoint";
	
		ODataAnnotations inputs = ctx.getItem("_input");    
		ODataAnnotations argList = new ODataAnnotations(false);
	
		if(inputs != null)
		{
			argList.copyAttributes(inputs, true);
			argList.include("ds:*");
		}
	
		// Set the @info option on the arguments passed to the operation
		argList.setAttribute("@info", "true");						
	
		ctx.runNamed(operationName, argList, (SelectColumn)null, (ODataAnnotations)null, info);
	}
	
	// Operations are selected by their file extension
	private static TreeMap<String, String> getTableOperations(TokenStore store) throws FunctionException
    {
	   return getOperationsByExtension(store, "rsd");    
    }

    private static TreeMap<String, String> getRsbOperations(TokenStore store) throws FunctionException
    {
	   return getOperationsByExtension(store, "rsb");
    }

    private static TreeMap<String, String> getEventOperations(TokenStore store) throws FunctionException
    {
	   return getOperationsByExtension(store, "rse");
    }

    /**
     * Builds a name-to-file map of the configured operations with the given extension. For
     * example, operations [a.rsd, b.rsb] named [A, B] with "rsd" give {A: a.rsd}. The TreeMap
     * sorts by name, and a repeated name keeps the last file.
     */
    private static TreeMap<String, String> getOperationsByExtension(TokenStore store, String extension)	throws FunctionException
    {
    	  TreeMap<String, String> operations = new TreeMap<String, String>();

		  int operationCount = store.getIntValue("ds:operation");
		  int nameCount = store.getIntValue("ds:name");
		  
		  // The count check covers every extension lookup, so mismatched series fail even for a
		  // service-document or metadata request.
		  if((operationCount != 0) && (operationCount != nameCount))
			 throw new FunctionException("rsb:dataservice", "If you choose to select operations to be modelled as tables or functions, you must also provide names for them.");
		    
		  // With no operations configured, the result is an empty map.
		  if(operationCount > 0)
		  {
			 //identify selected entries with the given extension to be exposed on the endpoint
			 for(int counter = 0; counter < operationCount; counter++)
			 {
		     	  String operationName = store.getFormatted("ds:operation", counter);
				  if(StringUtil.extension(operationName).equalsIgnoreCase("." + extension))
				  {
				  	operations.put(store.getFormatted("ds:name", counter), operationName);
				  }
			 }
		  }
		  
		  return operations;
    }
    
    /**
     * Returns the first path segment without its key part. For example, "Orders(10248)/ShipName"
     * gives "Orders". Both parentheses must be present, so "Orders(" is returned unchanged.
     */
    private static String getResourceName(String filePath) throws FunctionException
    {
		// Get the resource (entity or entity set) being requested.
		String[] pathSegments = splitPath(filePath);
		
		// No path that could be associated with a resource
		if((pathSegments != null) && (pathSegments.length > 0))
			filePath = pathSegments[0];
		
		String container = filePath;

		// Strip off the key portion if present
		int startIndex = container.indexOf('(');
		int endIndex = container.indexOf(')');
		if((startIndex >= 0) && (endIndex >= 0))
			container = container.substring(0, startIndex);
		
		return container;
    }
    	
    /**
     * Each flush emits one row of the service document. For tables, describeTable adds odata:type
     * and odata:kind to the row before the flush.
     */
    private static void addOperationEntries(TokenStore store, TreeMap<String, String> operations, TreeMap<String, String> rsbs, TreeMap<String, String> rses) throws FunctionException 
    {
		// Creates the result list for the root URL.
	    for(String key : operations.keySet())
	    {   	
		  String operationName = operations.get(key);
	    
		  try
		  {   
		     store.getSecondary().addProperty("odata:name", key);
		     store.getSecondary().addProperty("odata:url", key);
		    
		  	describeTable(store, operationName);
		  	
		    store.flush();
		  }
		  catch(FunctionException err)
		  {
			 // Errors are rethrown with only the message of the original.
			 throw new FunctionException("rsb:dataservices", err.getMessage());
		  }
	    }
	
	    //add exposed rsb entries (Functions)
	    for(String key : rsbs.keySet())
	    {   
	   	  try
		  {
	     	store.getSecondary().addProperty("odata:name", key);
	     	store.getSecondary().addProperty("odata:kind", "FunctionImport");
	     	store.getSecondary().addProperty("odata:url", key);        	
	    	store.flush();
		  }
		  catch(FunctionException err)
		  {
	   	    throw new FunctionException("rsb:dataservices", err.getMessage());
		  }
	    }
	
	    //add exposed rse entries (events) 
	    for(String key : rses.keySet())
		{   
	   	    try
	   	    {
		    	// Events are named with a ".rse" suffix while their URL keeps the bare name.
		    	store.getSecondary().addProperty("odata:name", key + ".rse");
		    	store.getSecondary().addProperty("odata:kind", "Event");
		    	store.getSecondary().addProperty("odata:url", key);        	
		    	store.flush();
	   	    }
	   	    catch(FunctionException err)
	   	    {
		   	    throw new FunctionException("rsb:dataservices", err.getMessage());
	   	    }
		}
    }
    
    /**
     * Writes one metadata row per table, with each described column as an indexed # series, and
     * then one row per action with its parameters.
     */
    private static void writeMetadataEntries(TokenStore store, String folderName, TreeMap<String, String> operations, TreeMap<String, String> rsbs)
   		throws FunctionException
   	{
   		//writes all the details of the schema entry
   		for(String key : operations.keySet())
   	    {   	
   		  String operationName = operations.get(key);
   		  
   		  MetadataParser describeResult = describeTable(store, operationName);
   		    
   		  //write out container details for each table or action		  
   		  store.getTertiary().addProperty("odata:container", folderName);
   		  store.putString("odata:table", key);
   		  
   		  store.putString("odata:methods", describeResult.methods);
   		    
   		  Enumeration<String> keys = StringUtil.keysOf(describeResult.columns);
   		  while(keys.hasMoreElements())
   		  {
   		     ConfigSource2 col = (ConfigSource2)describeResult.columns.get(keys.nextElement());
   		     // The display name is preferred, and the stored column name is used only when no
   		     // display name is set.
   		     store.putString("odata:cname#", StringUtil.isEmpty(col.displayName) ? col.columnName : col.displayName);
   		     store.putString("odata:cdescription#", col.description);
   		     store.putString("odata:cdatatype#", col.dataType);
   		     store.putString("odata:csize#", col.size);
   		     store.putString("odata:iskey#", col.isKey);
   		     store.putString("odata:isnullable#", col.nullable);
   		  }	   	
   		  store.flush();
   	    }
   	
   	    //add exposed rsb entries (actions) 
   	    for(String key : rsbs.keySet())
   	    {   
   	   	    String operationName = rsbs.get(key);
   	    	  
   	   	    SettingsStore2 input = store.getDefault();
   	   	    input.addProperty("name", operationName);   	   	
   	   	    MetadataParser describeResult = new MetadataParser();
   	   	    // Actions are described through putValueOptioned instead of describeTable, so no table
   	   	    // or singleton kind is written for them.
   	   	    store.putValueOptioned("rsbGetInfo", input, describeResult);
   	   	        
   	   	    //write out container details for each table or action		  	   	    
   	   	    store.getTertiary().addProperty("odata:container", folderName);
   	     	store.putString("odata:action", key);
   	     	store.putString("odata:description", describeResult.description);
   	     	    

	     	for(int i = 0; i < describeResult.parameters.size(); i++)
			{
			   ParamInfo param = (ParamInfo)describeResult.parameters.elementAt(i);
			   store.putString("odata:pname#", param.name);
			   store.putString("odata:pdescription#", param.description);
			   store.putString("odata:prequired#", param.required);
			   store.putString("odata:pmode#", param.mode);
			   store.putString("odata:pdefault#", param.defaultValue);
			}
   	   	 
   	   	    // The type is written after the parameters, so every action row ends marked as an
   	   	    // action.
   	   	    store.putString("odata:type", "action");	

   	   	    store.flush();
   	    }
   	}

       /**
        * Calls rsbGetInfo with the operation name and fills a MetadataParser with the result. It
        * also writes the entry's type and kind into the current output row.
        */
       private static MetadataParser describeTable(TokenStore store, String operationName) throws FunctionException
       {
   	    SettingsStore2 input = store.getDefault();
   	    input.addProperty("name", operationName);   	   	
   	    MetadataParser describeResult = new MetadataParser();
   	    store.putValueWithPair("rsbGetInfo", input, describeResult, store.getDefault());
   	    
   	    // Mark the entry as a singleton when the operation's properties say so
		if((describeResult.properties != null) && describeResult.properties.toLowerCase().contains("singleton"))
		{
			store.putString("odata:type", "singleton");		   	    						
			store.putString("odata:kind", "Singleton"); 
			
            NameUtils.logStep("FormatAsEntry", ((ConnectionHandle)store).getContext().options);			
		}
		else
		{
			store.putString("odata:type", "table");		   	    						
			store.putString("odata:kind", "EntitySet");   
		}

   	    return describeResult;
       }
    
       private static void executeOperation(RequestContext ctx, ODataAnnotations info, String operationName, RecordConsumer csWriter)
	   	   	throws FunctionException
	   {
	   	   	// Next get the body (used for updates)
	   	  	ODataAnnotations postData = ctx.getItem("_postdata");
	   	  	// Starts from the request inputs, applying include with the ds:* pattern, and then
	   	  	// merges in the attributes from the captured request body.
	   	  	ODataAnnotations inputs = ctx.getItem("_input");
	   	  	
	   	  	// Argument list that is sent to the scripts.
	   	  	ODataAnnotations argList = new ODataAnnotations(false);
	   	 
	   	  	if(inputs != null)
	   	  	{
	   	  		argList.copyAttributes(inputs, true);
	   	  		argList.include("ds:*");
	   	  	}
	   	 
	   	  	// Copy data passed on HTTP request body to argList
	   	  	if(postData != null)
		  	{
		        ODataAnnotations argList2 = new ODataAnnotations(false);
				argList2.copyAttributes(postData, true);
	
				argList.mergeFrom(argList2); 
		     }
		  	
		  	// Passes a wsdl request on to the operation as @wsdl.
		  	if(!StringUtil.isEmpty(info.getAttribute("odata:wsdl", true)))
		  	{
		  		// pass the wsdl request along to the operation
	   			argList.setAttribute("@wsdl", "true");
		  	}
		    
		    // A service object registered under "op:" plus the operation name is run in place of
		    // the named operation. In both branches a non-null writer is wrapped as the response.
		    if(ctx.getServiceObject("op:" + operationName) != null)
		    {
		    	// Run the registered operation object directly
		    	ctx.runItem((ProcedureCall)ctx.getServiceObject("op:" + operationName), 
		    			    argList, 
		    			    csWriter != null ? new ResponseWrapper(csWriter) : null, 
		    			    null, 
		    			    info);
		    }
		    else
		    {
		    	ctx.delegateRun(operationName, 
		    				    argList, 
		    				    csWriter != null ? new ResponseWrapper(csWriter) : null, 
		    				    null, 
		    				    info);
		    }
	   }
	   
	   /**
	    * Serves a GET. A second path segment selects $count or a single property, which is
	    * captured and written directly instead of through a template.
	    */
	   private static void writeResponse(RequestContext ctx, ODataAnnotations info, String operationName, String filePath, MetadataParser describeResult, boolean useJson) throws FunctionException
	   {
	   	   // Runs a GET request and writes the response to the call.
	   	   boolean returnRawValue = false;
	   	   PropertyCapture responseSegment = null;
	   	   
	   	   //strip out trailing slash, if any
	   	   while(StringUtil.isEmpty(filePath) == false && filePath.endsWith("/"))
	   	   	   filePath = filePath.substring(0, filePath.length() - 1);
	   	   
	   	   // With trailing slashes stripped, "Orders(1)/Name/$value/" gives segments [Orders(1),
	   	   // Name, $value].
	   	   String[] pathSegments = splitPath(filePath);			   	   
	   	   if((pathSegments != null) && (pathSegments.length > 1))
	   	   {
	   	   		//if so, determine which attribute is being called for
	   	   	  if(StringUtil.equalsIgnoreCase(pathSegments[1], "$count"))
	   	   	  {
	   		   	// The template name is the literal string "null", not a null reference, so the
	   		   	// template check in handle sees it as already chosen.
	   		   	ctx.getOptions().templateName = "null"; //determine content template, in this case no content is written out
	   		  	info.setAttribute("odata:countonly", "true");
	   		   	 
	   	   		responseSegment = new PropertyCapture();
	   	   		responseSegment.name = "count";
	   		   	
	   		   	// the count is returned as a raw value
	   		   	returnRawValue = true;
	   	   	}
	   	   	else 
	   	   	{
	   	   		ctx.getOptions().templateName = "null"; //no template for property requests
			    info.setAttribute("odata:select", pathSegments[1]);
	   		   	    	 
			    responseSegment = new PropertyCapture();
			    responseSegment.name = pathSegments[1];   	    		  	    	  
			    	 
			    //if the $value is provided, then return only the value
			    if(pathSegments.length > 2)
			    if(StringUtil.equalsIgnoreCase(pathSegments[2], "$value"))
			   		returnRawValue = true;
	   	   	}
	   	   }  	   	 	
			    
		   try
		   {
			   executeOperation(ctx, info, operationName, responseSegment);
		   }
		   finally
		   {
			   // Runs even when the operation throws, setting 404 whenever a captured property was
			   // given no value.
			   if((responseSegment != null) && (responseSegment.value == null))
			   {
			  	   RequestContext2.get().getResponse().setStatusCode(404);
			   }
		   }
		  
		  try
		  {
			  // Write the selected property value to the response.
			  if((responseSegment != null) && (ctx.responseStream != null) && (NameUtils.isBlank(responseSegment.value) == false))
			  {
			      if(returnRawValue)
			      {
			    	  //return the raw value for $count and $value requests
			          ctx.responseStream.write(StringUtil.toUtf8Bytes(responseSegment.value));
			          ctx.responseStream.flush();
			      }
				  else
				  {
					  //Validate that an entity key is present; if not, raise a 404
					  if(StringUtil.isEmpty(ctx.getRootItem().getAttribute("odata:key", true)))
					  {
						  RequestContext2.get().getResponse().setStatusCode(404);
						 
						 		String msg = StringUtil.formatMessage("The request URI is not valid. Since the segment '{0}' refers to a collection, this must be the last segment in the request URI or it must be followed by an function or action that can be bound to it otherwise all intermediate segments must refer to a single resource.", new String[]{ctx.getRootItem().getAttribute("odata:table", true)});
						 		throw new FunctionException("rsb:dataservices", msg);
					  }
					  
					  String edm = "string";								  
					  String name = responseSegment.name;								  
					  String value = responseSegment.value;
					  
					  //get the Edm Type for that column
					  if(describeResult.columns.containsKey(StringUtil.normalize(name)) == true)			       
					  	 edm = ((ConfigSource2)describeResult.columns.get(StringUtil.normalize(name))).dataType;								 
					  	 
					  String edmType = toEdmType(edm);
					  
					  // Set from ds:defaultversion by applyRequestOptions on this same root item.
					  String version = ctx.getRootItem().getAttribute("odata:defaultversion", true);
					  String metadataUrl = getMetadataUrl(version);
					  
					  StringBuilder builder = new StringBuilder();
								  
					  if(useJson)
					  {								  
						// Version 4.0 gives a context URL plus value, version 3.0 appends the Edm
						// type to the metadata URL, and any other version gives a bare
						// name-to-value object.
						if (version.equals("4.0"))
						{
							builder.append("{\"@odata.context\":\"").append(metadataUrl).append("\",");
							builder.append("\"value\":\"").append(value).append("\"}");
						}
						else if (version.equals("3.0"))
						{
							builder.append("{\"odata.metadata\":\"").append(metadataUrl).append(edmType).append("\",");
							builder.append("\"value\":\"").append(value).append("\"}");
						}
						else
						{							
							builder.append("{\"").append(name).append("\":\"").append(value).append("\"}");								
						}								  
					  }
					  else
					  {
		   				// Atom bodies are built only for 2.0 and 3.0. Any other version except 4.0
		   				// leaves the builder empty, so zero bytes are written.
		   				if (version.equals("3.0") || version.equals("2.0"))
		   				{
		   					builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		   					builder.append("<d:").append(name).append(" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"");
		   					builder.append(" m:type=\"").append(edmType).append("\">").append(value).append("</d:").append(name).append(">");
		   				}
		   				else if(version.equals("4.0"))
		   				{
		   					RequestContext2.get().getResponse().setStatusCode(415);
		   					throw new FunctionException("UnsupportedMediaType", "A supported MIME type could not be found that matches the acceptable MIME types for the request.");
		   				}										  										  
					  }
									
					  ctx.responseStream.write(StringUtil.toUtf8Bytes(builder.toString()));
					  ctx.responseStream.flush();
				  }
			  }
		   }
		   catch(Exception err)
		   {
			  // Every failure, including the 415 above, is rethrown with only its message.
			  throw new FunctionException("rsb:dataservices", ServiceException.messageOf(err));
		   }
		}
	    
	    /**
	     * Builds a metadata URL. For example, "base/api.rsc/Orders" becomes
	     * "base/api.rsc/$metadata#". A URL without ".rsc" is kept whole before "$metadata#" is
	     * appended.
	     */
	    private static String getMetadataUrl(String version)
	    {
	    	StringBuilder builder = new StringBuilder();

	    	RequestInfo parameters = (RequestContext2.get() == null ? null : RequestContext2.get().getConfig());
	    	String url = parameters.getUrl();
	    			
			//if the URL contains the .rsc segment, cut it right after that segment
			int index = url.indexOf(".rsc");
			
			if(index > -1)
				url = url.substring(0, index + 4) + "/";
	    	
			builder.append(url).append("$metadata").append("#");

			//For V4 responses the path info is appended to the context URL.	    	
			if(version != null && version.equals("4.0"))
			{
				// Only 4.0 appends the path info, without its leading slash, so "/Orders(1)/Name"
				// adds "Orders(1)/Name".
				String pathInfo = parameters.getPathInfo();
				if (pathInfo !=null)
				{
					if (pathInfo.startsWith("/"))
						builder.append(pathInfo.substring(1));
					else
						builder.append(pathInfo);
				}
			}
			
			return builder.toString();
		}
	    
	    /**
	     * Maps a resource name to its operation file. Brackets are removed first, and the result
	     * is compared case-insensitively to each ds:name. An empty name returns an empty string.
	     */
	    private static String resolveOperationName(TokenStore store, String operationName) throws FunctionException
	    {
	    	  if(StringUtil.isEmpty(operationName))
	    		  return "";
	    	
	    	  //remove token markers for the series/token names
	    	  String cleanName = operationName.replace("[", "");
	    	  cleanName = cleanName.replace("]", "");
	    	  
		  	  int operationCount = store.getIntValue("ds:operation");
		  
			  if(operationCount > 0)
			  {
			     //identify selected rsd and rsb entries to be exposed on the endpoint
			     for(int counter = 0; counter < operationCount; counter++)
			     {
			    	String modelledName = store.getFormatted("ds:name", counter);
					if(StringUtil.isEmpty(modelledName) == false)
					{
				     	if(cleanName.equalsIgnoreCase(modelledName))
						{
						   //get the full name of the operation
						   return store.getFormatted("ds:operation", counter);
						}
					}
			     }
			    
			     // Operations were entered but an object was not found that matched the name provided
			     throw new FunctionException("DataServices", "Resource not found for the segment '" + operationName + "'");
			  }
			    
			  // Without configured operations, the resource maps to an rsd of the same base name.
			  return StringUtil.baseName(operationName) + ".rsd";    
	    }
	    
	    /**
	     * Maps a column type to its Edm name case-insensitively; for example, "Integer" gives
	     * Edm.Int32. Null and unknown types become Edm.String.
	     */
	    private static String toEdmType(String edm)
	    {
	    	if(edm == null)
	    		return "Edm.String";
	    	
	    	edm = edm.toLowerCase();
	    	
	    	if(edm.equals("string"))
	    		return "Edm.String";
	    	else if(edm.equals("datetime") || edm.equals("date"))
	    		return "Edm.DateTime";
	    	else if(edm.equals("int") || edm.equals("integer"))
	    		return "Edm.Int32";
	    	else if(edm.equals("bool") || edm.equals("boolean"))
	    		return "Edm.Boolean";
	    	else if(edm.equals("double"))
	    		return "Edm.Double";
	    	else if(edm.equals("decimal"))
	    		return "Edm.Decimal";
	    	else if(edm.equals("binary") || edm.equals("base64binary") || edm.equals("hexbinary"))
	    		return "Edm.Binary";
	    	else
	    		return "Edm.String";	    	
	    }
	    			
		/**
		 * Copies three optional inputs onto the root item, each only when non-empty, and returns
		 * that root item. The root item is the same shared object that writeResponse later reads
		 * through ctx.getRootItem.
		 */
		private static ODataAnnotations applyRequestOptions(RequestContext ctx, TokenStore store) throws FunctionException
		{
		    ODataAnnotations info = ctx.getRootItem();
		    if(StringUtil.isEmpty(store.getStringValue("ds:defaultversion")) == false)
		    	info.setAttribute("odata:defaultversion", store.getStringValue("ds:defaultversion"));
		    
		    if(StringUtil.isEmpty(store.getStringValue("ds:appname")) == false)
		    	info.setAttribute("odata:appname", store.getStringValue("ds:appname"));
		  
		    if(StringUtil.isEmpty(store.getStringValue("ds:serverbaseurl")) == false)
		    	info.setAttribute("odata:link", store.getStringValue("ds:serverbaseurl"));

		    return info;
		}
		
		// Splits a path on '/' while keeping quoted parts together
		private static String[] splitPath(String patternStr)
		{
			if(!StringUtil.isEmpty(patternStr))
			{
				Vector<String> pieces = new Vector<String>();
			
			    StringBuilder buffer = new StringBuilder();
			    
				int state = 0;
			    char pattern = 0;
			    
				for(int i = 0; i < patternStr.length(); i++)
				{
					char ch = patternStr.charAt(i);
	
					// State 1 means inside a quote opened by the character held in pattern; only
					// that same character closes it.
					if(state == 1)
					{
						if(ch == pattern)
						{
							state = 0;
							pattern = 0;
						}
						else
						{
							buffer.append(ch);
						}
					}
					else if(ch == '\'' || ch == '"')
					{
						state = 1;
						pattern = ch;
					}
					else if(ch == '/')
					{
						String part = buffer.toString().trim();
						buffer = new StringBuilder();
						if(!StringUtil.isEmpty(part))
							pieces.add(part);
					}
					else
					{
						buffer.append(ch);
					}
				}
				
				if(buffer.length() > 0)
				{
					String part = buffer.toString().trim();
					if(!StringUtil.isEmpty(part))
						pieces.add(part);
				}
				return (String[]) pieces.toArray(new String[pieces.size()]);
			}			
		    return new String[0];
		}

    
}
