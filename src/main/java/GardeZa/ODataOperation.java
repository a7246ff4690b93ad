/*
 * Serves OData requests. It turns the request path, query options, Accept header and settings into
 * values in the request bundle, then does one of three things: lists the service entries, writes
 * table and action metadata, or runs the operation behind one resource. apply is the entry point:
 * it picks JSON or Atom, the schema name and the path, then dispatches on the path and the HTTP
 * method. Its finally block records status, timing and user into the result info. Resource names
 * map to operation files through the indexed ds:operation/ds:name setting pairs. splitPath is the
 * shared tokenizer for every path decision.
 */
package GardeZa;

import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;

/**
 * OData data service operation.
 */
public class ODataOperation implements ExpressionSource {

	@Override
	public String getName() {
		// The returned text is a fixed info block listing each accepted input with its description
		// and default. The ds:operation# and ds:name# inputs are the indexed pairs that
		// getOperations and resolveSegment read position by position.
		return "<rsb:info desc='Sets the data model for the entities as EDM enabling ADO.NET data services operations (ODATA).'>" +
	 			"<ns prefix='rsb' name='http://www.hubline.example/ns?RsbOps/v2/'/>" +
				"<input name=odata:path desc='The request path info which is available from the Hubline engine automatically when used within a web-server. e.g. db.rsd/Customers(&apos;John&apos;). It is used to interpret the operation requested.' default=''/>" +
				"<input name=odata:query desc='The request query info which is available from the Hubline engine when used within a web-server.' default=''/>" +
				"<input name=odata:postdata desc='The request postdata info which is available from the Hubline engine when used within a web-server.' default=''/>" +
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
	 * Apply the operation.
	 * 
	 * @param ctx The incoming request context. 
	 */
	@Override
	public void apply(TableAccessor ctx) throws ApiException2 {
		// The accessor is cast to RsbContext before the try block, so apply requires ctx to be
		// that type.
		RequestContext c = ((RsbContext) ctx).getRequestContext();
		RsbItem resultInfo = c.getResultInfo();

		// Status starts as FAILED and becomes SUCCESS only at the end of a branch that completed,
		// so any exception leaves FAILED in the logged result.
		resultInfo.putValue("status", "FAILED");
		long t1 = System.currentTimeMillis();

		try
		{
			RsbItem req = null;
			try 
			{
				req = prepareRequest(c, ctx);

				// nullToEmpty keeps later comparisons off null. An absent method becomes the empty
				// string, which matches no verb and ends in a method error for both actions and
				// tables.
				String httpMethod = StringUtil.nullToEmpty(req.lookupFirstValue("data:httpmethod", true));
				resultInfo.putValue("method", StringUtil.normalizeMethod(httpMethod));

				// RequestInfo exists only while a web request is current; the uses of oi inside
				// apply are guarded by null checks.
				RequestInfo oi = RequestContext2.current() == null ? null : RequestContext2.current().getRequestInfo();
				if (oi != null)
				{
					resultInfo.putValue("table", oi.getTable());
					resultInfo.putValue("url", oi.getUrl());
					resultInfo.putValue("remoteip", oi.getRemoteIp());
					resultInfo.putValue("bytes", "" + oi.getBytes());
				}

				// Reading the setting
				boolean isJSON = StringUtil.equalsIgnoreCase(ctx.getSetting("ds:defaultformat"), "json");

				// Format precedence, lowest to highest: the ds:defaultformat setting, then the
				// Accept header, then odata:format. For example, setting JSON with Accept
				// application/atom+xml gives Atom, and odata:format=json then switches back to
				// JSON.
				if (oi != null)
				{
					String str = StringUtil.nullToEmpty(oi.getHeader("accept"));
					if (!StringUtil.isEmpty(str))
					{
						// Atom is tested first, so an Accept header naming both types selects
						// Atom; a header naming neither leaves the setting's choice.
						if (str.contains("application/atom+xml"))
							isJSON = false;
						else if (str.contains("application/json"))
							isJSON = true;
					}
				}

				// Any value other than atom or json, compared case-insensitively, aborts the
				// request with an error.
				String qpFormat = req.lookupFirstValue("odata:format", true);
				if (!StringUtil3.isBlank(qpFormat))
				{
					String format = qpFormat.toLowerCase();
					if (StringUtil.equalsIgnoreCase(format, "atom"))
						isJSON = false;
					else if (StringUtil.equalsIgnoreCase(format, "json"))
						isJSON = true;
					else
						throw new ApiException2("dataservices", "Invalid $format query option - the only acceptable values are \"json\" and \"atom\".");
				}

				// Default container name, replaced by the schema of the script tag on top of the
				// tag stack when that schema is non-empty. The schema value gets a Schema suffix,
				// e.g. HublineDB gives HublineDBSchema.
				String schemaName = "HublineDB";
				if (c.getScriptState().tagStack.size() > 0)
				{
					ScriptTag se = (ScriptTag) c.getScriptState().tagStack.peek();
					if (!StringUtil.isEmpty(se.getDefinition().schema))
					{
						schemaName = se.getDefinition().schema;
					}
				}

				// A non-blank odata:path setting overrides the bundle's path. When both are blank,
				// the request info path is used.
				if(!StringUtil3.isBlank(ctx.getSetting("odata:path")))
					req.putValue("odata:path", ctx.getSetting("odata:path"));
				
				String path = req.lookupFirstValue("odata:path", true);

				// fall back to oi.Path
				if (StringUtil3.isBlank(path) && oi != null)
					path = oi.getPath();

				// Set the container and schema names into the request bundle
				req.putValue("odata:container", schemaName);
				req.putValue("odata:schema", schemaName + "Schema");

				// Removes the first segment that starts with @ and has more than one character,
				// together with its leading slash, e.g. /@x/Customers(1) becomes /Customers(1).
				// String.replace removes every occurrence of that text, not only the first.
				if (!StringUtil3.isBlank(path))
				{
					String toRemove = null;
					for (String segment : splitPath(path))
					{
						if (segment.startsWith("@") && segment.length() > 1)
						{
							toRemove = "/" + segment;
							break;
						}
					}
					if (toRemove != null)
					{
						// Strip the first @-segment from the path.
						path = path.replace(toRemove, "");
					}
				}

				// Copy the $-prefixed query options into the request bundle.
				if (!StringUtil3.isBlank(ctx.getSetting("odata:query")))
				{
					// Each name=value pair whose name starts with $ is stored as odata: plus the
					// name without the $, with the value URL-decoded. For example,
					// $top=5&$filter=a%20eq%201 gives odata:top=5 and odata:filter=a eq 1. Pairs
					// without a $ name or without a value are skipped.
					String q1 = ctx.getSetting("odata:query");
					req.putValue("odata:query", q1);
					String[] qpnvps = StringUtil.split(q1, true, "&", true);
					for(int j= 0; j< qpnvps.length; j++)
					{
						String[] qparts = StringUtil.split(qpnvps[j], false,"=",true);
						if(qparts != null && qparts.length >= 2)
						{
							if (!StringUtil.isEmpty(qparts[0])
								&& qparts[0].startsWith("$"))
							{
								req.putValue("odata:" + qparts[0].substring(1),
									StringUtil3.urlDecode(qparts[1]));
							}
						}
					}
				}

				// Posted data given as a setting is stored into the _postdata bundle before any
				// operation runs.
				if(!StringUtil3.isBlank(ctx.getSetting("odata:postdata")))
					StringUtil3.storeBody(c, c.getStoredBundle("_postdata"), ctx.getSetting("odata:postdata"), false);


				// An empty path or a single slash lists the service document, with one record each
				// for every configured table, function and event. The template is set here only
				// when no earlier step chose one.
				if (StringUtil.isEmpty(path) || path.equals("/")) // No path was set, so list the service entries.
				{
					if (c.getScriptState().format == null)
						c.getScriptState().format = isJSON ? "dsdefault_json" : "dsdefault";

					// Add the tables to the bundle
					TreeMap<String, String> tables = getTables(ctx);
					TreeMap<String, String> functions = getFunctions(ctx);
					TreeMap<String, String> events = getEvents(ctx);

					writeEntries(ctx, tables, functions, events);
					resultInfo.putValue("status", "SUCCESS");
				}
				else
				{
					// resourcePath is the first segment cut before its key parentheses, e.g.
					// Customers('a')/Name gives Customers.
					String resourcePath = getResourcePath(path);
					String ps = StringUtil3.normalizePath(path);
					String metadata= null;
					// $metadata wins over $swagger when both appear. A bare $metadata, or any
					// $swagger request, describes every configured table. A request such as
					// Customers/$metadata describes only the operation that resolveSegment maps
					// Customers to. Configured actions are described in every case.
					if(ps.indexOf("$metadata") > -1)
						metadata = "dsmetadata";
					else if(ps.indexOf("$swagger") > -1)
						metadata = "swagger";

					if (metadata != null)
					{
						if (c.getScriptState().format == null)
						{
							c.getScriptState().format = metadata;
						}

						// Add the table info
						TreeMap<String, String> tables = new TreeMap<String,String>();
						if (resourcePath.equals("$metadata") || metadata.equals("swagger"))
							tables = getTables(ctx);
						else
							tables.put(resourcePath, resolveSegment(ctx, resourcePath));
						addTableMetadata(ctx, schemaName, tables, getFunctions(ctx));
						resultInfo.putValue("status", "SUCCESS");
						// Returning here still runs the finally block, which logs the SUCCESS
						// status set just above.
						return;
					}

					// resolveSegment throws when operations are configured and no ds:name matches
					// the segment.
					String action = resolveSegment(ctx, resourcePath);
					resultInfo.putValue("table", resourcePath);

					MetadataParser info = describeOperation(ctx, action);

					// An operation with the .rsb extension is an action: it keeps the segment as
					// its table name, while tables use the name reported by rsbGetInfo.
					boolean isScalar = StringUtil.equalsIgnoreCase(".rsb", StringUtil.getExtension(action));
					String tn = isScalar ? resourcePath : info.tableName;

					// Set the table values in the request bundle.
					req.putValue("odata:title", resourcePath);
					req.putValue("odata:connection", info.connectionName);
					req.putValue("odata:table", tn);
					req.putValue("odata:tablepath", action);
					req.putValue("odata:navigation", path);

					RsbItem pathInfoB = new RsbItem("pathinfo_item");
					// When matchPathItem succeeds, the request is marked as an item query, and the
					// key items it put into pathInfoB are mapped to column names as odata:key#
					// values.
					if (StringUtil3.matchPathItem(path, pathInfoB))
					{
						req.putValue("odata:itemquery", "true");

						if (info.columns.size() > 0)
						{
							Vector<String> items = pathInfoB.findItems("*");
							for (int i = 0; i < items.size(); i++)
							{
								String item =  items.get(i);

								// The _defaultVALUE item resolves to the first column whose isKey
								// is "true", in the order StringUtil.keys enumerates. The outer
								// break then ends the item loop, so no later items are examined.
								if (item.equals("_defaultVALUE"))
								{
									// use the primary key
									for (Enumeration<?> e1 = StringUtil.keys(info.columns); e1.hasMoreElements(); )
									{
										CryptoException5 ci = (CryptoException5) info.columns.get(e1.nextElement());
										if (ci != null && StringUtil.equals(ci.isKey, "true"))
										{
											req.setValue("odata:key#", ci.name);
											break;
										}
									}
									break;
								}

								// A named key item that matches a column sets odata:key# to that
								// column's name; items with no matching column are ignored.
								if (info.columns.containsKey(StringUtil.nullToEmpty(item)))
								{
									CryptoException5 ci = (CryptoException5) info.columns.get(StringUtil.nullToEmpty(item));
									req.setValue("odata:key#", ci.name);
								}
							}
						}
					}
					else
					{
						req.putValue("odata:itemquery", "false");
					}

					// set the template
					if (c.getScriptState().format == null)
						if(isJSON)
							c.getScriptState().format = isScalar ? "odata_action_json": "odata_json";
						else
							c.getScriptState().format = isScalar ? "odata_action" : "odata";

					// parseIntOrDefault with 0 resets only negative values, e.g. a top of -3 is
					// stored as 0; a non-numeric value parses to 0 and is left unchanged.
					if(StringUtil.parseIntOrDefault(req.getAttribute("odata:top"),0) < 0)
						req.setValue("odata:top", "0"); // Don't allow an invalid value.

					if(StringUtil.parseIntOrDefault(req.getAttribute("odata:skip"),0) < 0)
						req.setValue("odata:skip", "0"); // Don't allow an invalid value.

					req.putValue("odata:username", ctx.getSetting("ds:username"));

					// Actions require POST unless odata:wsdl is present. This check comes before
					// the sharepoint and GET branches, so a GET on an .rsb resource fails unless
					// WSDL is requested.
					if(isScalar) // Actions must be invoked with POST unless WSDL is requested.
					{
						if(httpMethod != null && !httpMethod.equalsIgnoreCase("post") && StringUtil.isEmpty(req.lookupFirstValue("odata:wsdl", true)))
							throw new ApiException2("Wrong HTTP method", "To invoke an action, you must make a POST request.");

						invokeOperation(c, req, action, null);
					}
					else if (!StringUtil.isEmpty(req.lookupFirstValue("odata:sharepoint", true)))
					{
						// Taken for tables whenever odata:sharepoint is present, whatever the HTTP
						// method.
						executeSharePoint(c, req, action);									
					}
					else if (StringUtil.equalsIgnoreCase(httpMethod, "get"))
					{
						// The server paging size reaches the operation only on GET.
						req.putValue("odata:serverpagingsize", ctx.getSetting("ds:serverpagingsize"));

						writeResponse(c, req, action, path, info, isJSON);
					}
					else if (StringUtil.equalsIgnoreCase(httpMethod, "post") ||
						StringUtil.equalsIgnoreCase(httpMethod, "delete") ||
						StringUtil.equalsIgnoreCase(httpMethod, "put") ||
						StringUtil.equalsIgnoreCase(httpMethod, "merge") ||
						StringUtil.equalsIgnoreCase(httpMethod, "patch")
						)
					{
						invokeOperation(c, req, action, null);
					}
					else
					{
						throw new ApiException2("dataservices", "This http method is not supported or allowed.");
					}
					resultInfo.putValue("status", "SUCCESS");
				}
			} 
			catch (ApiException2 ex) 
			{
				// ApiException2 is rethrown unchanged; other exceptions are wrapped with the
				// DataService code. In both cases the formatted message is first stored as the
				// error in the result info.
				resultInfo.putValue("error", ErrorUtil.format(ex));
				throw ex;
			} 
			catch (Exception ex) 
			{
				resultInfo.putValue("error", ErrorUtil.format(ex));
				throw new ApiException2("DataService", ErrorUtil.format(ex), ex);
			}
		}
		finally{
		
			try
			{
				resultInfo.putValue("time", "" + (System.currentTimeMillis() - t1));
				resultInfo.putValue("timestamp", DataProviderLogger.currentTimestamp());

				String userName = ctx.getSetting("ds:username");
				String portName = ctx.getSetting("ds:portid");
				if(!StringUtil.isEmpty(portName))
					userName = portName + "\\" + userName;
				resultInfo.putValue("user", userName);
				BusItemAdapter rk = new BusItemAdapter(resultInfo);
				ctx.putField("appSetAPIRequestLogs", rk);
			}
			catch (ApiException2 ex) {
				throw new ApiException2("LogAccessRequest", ErrorUtil.format(ex), ex);
			}					
		}
	}
	
	private static void executeSharePoint(RequestContext c, RsbItem req, String action) throws ApiException2
	{
		c.getScriptState().format = "sharepoint";

		final RsbItem apiCallInput = c.findItem("_input");
		RsbItem toBind = new RsbItem(false);
		if (apiCallInput != null)
		{
			toBind.mergeFrom(apiCallInput, true);
			toBind.setFilter("ds:*");
		}
		
		toBind.putValue("@info", "true");
		c.execute(action, toBind, (FeedHandler) null, (RsbItem) null, req);
	}

	/**
	 * Returns the configured operations that are *.rsd tables, keyed by name.
	 * 
	 * @param ctx The incoming request context. 
	 */
	private static TreeMap<String, String> getTables(TableAccessor ctx) throws ApiException2
	{
		return getOperations(ctx, "rsd");
	}

	/**
	 * Actions are the configured operations with the .rsb extension.
	 */
	private static TreeMap<String, String> getFunctions(TableAccessor ctx) throws ApiException2
	{
		return getOperations(ctx, "rsb");
	}

	/**
	 * Events are the configured operations with the .rse extension.
	 */
	private static TreeMap<String, String> getEvents(TableAccessor ctx) throws ApiException2
	{
		return getOperations(ctx, "rse");
	}

	/**
	 * Builds a name-to-operation map from the indexed ds:operation and ds:name settings. It keeps
	 * only operations whose extension equals a dot plus fileExt, ignoring case, e.g. rsd matches
	 * Orders.RSD. With no operations configured the map is empty. When the operation and name
	 * counts differ, it throws. A duplicate name keeps the later operation, and the TreeMap
	 * returns names in sorted order.
	 */
	private static TreeMap<String, String> getOperations(TableAccessor ctx, String fileExt) throws ApiException2
	{
		TreeMap<String, String> list = new TreeMap<String, String>();
		int count = ctx.countSettings("ds:operation");
		int namesCount = ctx.countSettings("ds:name");

		if(count == 0 || count == namesCount)
		{
			if (count > 0)
			{
				for (int i = 0; i < count; i++)
				{
					String operation = ctx.getSettingAt("ds:operation", i);
					if (StringUtil.getExtension(operation).equalsIgnoreCase("." + fileExt))
					{
						list.put(ctx.getSettingAt("ds:name", i), operation);
					}
				}
			}
		}
		else
		{
			throw new ApiException2("rsb:dataservice", "If you choose to select operations to be modelled as tables or functions, you must also provide names for them.");
		}
		return list;
	}

	/**
	 * Parses resource info out of the request URL.
	 * 
	 * @param path The request path. 
	 */
	private static String getResourcePath(String path) throws ApiException2
	{
		// With an empty path, parts is empty and the path is returned unchanged.
		String[] parts = splitPath(path);
		if (parts != null && parts.length > 0)
		{
			path = parts[0];
		}
		// The cut happens when both parentheses occur anywhere in the segment; their order is not
		// checked.
		int paramStart = path.indexOf('(');
		int paramEnd = path.indexOf(')');
		if(paramStart >= 0 && paramEnd >= 0)
			path = path.substring(0, paramStart);
		return path;
	}

	/**
	 * Writes one record per table, function and event of the service.
	 *
	 * @param ctx The incoming request context.
	 * @param tables The tables to list, keyed by name.
	 * @param functions The functions to list, keyed by name.
	 * @param events The events to list, keyed by name.
	 */
	private static void writeEntries(TableAccessor ctx, TreeMap<String, String> tables, TreeMap<String, String> functions, TreeMap<String, String> events) throws ApiException2
	{
		// Each table record gets its key as both name and url, plus type and kind written by
		// describeOperation, before flushRecord emits it. Event names get a .rse suffix while
		// their url stays bare. Any failure is rethrown with the message only.
		for (String tableName : tables.keySet())
		{
			String tableObject = (String)tables.get(tableName);

			try
			{
				ctx.getBundle().putValue("odata:name", tableName);
				ctx.getBundle().putValue("odata:url", tableName);
				describeOperation(ctx, tableObject);
				ctx.flushRecord();
			}
			catch (ApiException2 ex)
			{
				throw new ApiException2("rsb:dataservices", ex.getMessage());
			}
		}

		for (String fName : functions.keySet())
		{
			try
			{
				ctx.getBundle().putValue("odata:name", fName);
				ctx.getBundle().putValue("odata:kind", "FunctionImport");
				ctx.getBundle().putValue("odata:url", fName);
				ctx.flushRecord();
			}
			catch (ApiException2 ex)
			{
				throw new ApiException2("rsb:dataservices", ex.getMessage());
			}
		}

		for (String eName : events.keySet())
		{
			try
			{
				ctx.getBundle().putValue("odata:name", eName + ".rse");
				ctx.getBundle().putValue("odata:kind", "Event");
				ctx.getBundle().putValue("odata:url", eName);
				ctx.flushRecord();
			}
			catch (ApiException2 ex)
			{
				throw new ApiException2("rsb:dataservices", ex.getMessage());
			}
		}
	}

	/**
	 * Adds metadata for service description request into the current bundle.
	 *
	 * @param ctx The incoming request context.
	 * @param schemaName The model schema name that will be used for the reponse.
	 * @param tables The tables to describe, keyed by name.
	 * @param functions The actions to describe, keyed by name.
	 */
	private static void addTableMetadata(TableAccessor ctx, String schemaName, TreeMap<String, String> tables, TreeMap<String, String> functions) throws ApiException2
	{
		// Writes one record per table, with its columns as indexed # fields in enumeration order,
		// using the alias when one is set. describeOperation also writes type and kind into the
		// same record. Then it writes one record per action, with that action's parameters.
		for (String table : tables.keySet())
		{
			String operation = (String)tables.get(table);

			MetadataParser info = describeOperation(ctx, operation);

			ctx.getRecord().putValue("odata:container", schemaName);
			ctx.putField("odata:table", table);
			ctx.putField("odata:methods", info.methods);

			for (Enumeration<?> e = StringUtil.keys(info.columns); e.hasMoreElements(); )
			{
				CryptoException5 ci = (CryptoException5)info.columns.get(e.nextElement());
				ctx.putField("odata:cname#", StringUtil.isEmpty(ci.alias) ? ci.name : ci.alias);
				ctx.putField("odata:cdescription#", ci.description);
				ctx.putField("odata:cdatatype#", ci.dataType);
				ctx.putField("odata:csize#", ci.size);
				ctx.putField("odata:iskey#", ci.isKey);
				ctx.putField("odata:isnullable#", ci.nullable);
			}

			ctx.flushRecord();
		}

		for (String _action : functions.keySet())
		{
			String operation = functions.get(_action);

			ConnectionSettings4 cn = ctx.newRequest();
			cn.put("name", operation);

			MetadataParser actionInfo = new MetadataParser();
			ctx.invoke("rsbGetInfo", cn, actionInfo);

			ctx.getRecord().putValue("odata:container", schemaName);
			ctx.putField("odata:action", _action);
			ctx.putField("odata:description", actionInfo.description);

			// The five FieldSet values are read in order as the parameter's name, description,
			// required flag, mode and default.
			for (int i = 0; i < actionInfo.params.size(); i++)
			{
				FieldSet pro = (FieldSet)actionInfo.params.elementAt(i);
				ctx.putField("odata:pname#", pro.firstValue);
				ctx.putField("odata:pdescription#", pro.secondValue);
				ctx.putField("odata:prequired#", pro.thirdValue);
				ctx.putField("odata:pmode#", pro.fourthValue);
				ctx.putField("odata:pdefault#", pro.fifthValue);
			}

			ctx.putField("odata:type", "action");

			ctx.flushRecord();
		}
	}

	/**
	 * Returns column info and attributes for a script table.
	 * 
	 * @param ctx The incoming request context.
	 * @param action The name of the operation.
	 */
	private static MetadataParser describeOperation(TableAccessor ctx, String action) throws ApiException2
	{
		// Runs rsbGetInfo to fill the returned MetadataParser, and as a side effect writes
		// odata:type and odata:kind into the current record. Callers rely on both the returned
		// column info and these fields.
		ConnectionSettings4 cn = ctx.newRequest();
		cn.put("name", action);

		MetadataParser operationInfo = new MetadataParser();
		ctx.invoke("rsbGetInfo", cn, operationInfo, ctx.newRequest());

		// A reported kind containing "singleton" in any case gives singleton/Singleton and records
		// the FormatAsEntry event. That branch casts ctx to RsbContext. Every other kind,
		// including null, gives table/EntitySet.
		if(operationInfo.kind != null && operationInfo.kind.toLowerCase().contains("singleton"))
		{
			ctx.putField("odata:type", "singleton");
			ctx.putField("odata:kind", "Singleton");
			StringUtil3.recordEvent("FormatAsEntry", ((RsbContext)ctx).getRequestContext().options);
		}
		else
		{
			ctx.putField("odata:type", "table");
			ctx.putField("odata:kind", "EntitySet");
		}
		return operationInfo;
	}

	/**
	 * Executes the operation with the request input and the posted data.
	 *
	 * @param c The incoming request context.
	 * @param req The request bundle.
	 * @param action The operation to execute.
	 * @param rc An optional consumer of the result rows.
	 */
	private static void invokeOperation(RequestContext c, RsbItem req, String action, RowConsumer rc) throws ApiException2
	{
		// The binding holds a copy of the _input item with filter ds:*, a copy of the posted data
		// added as a child, and @wsdl=true when WSDL was requested.
		RsbItem data = c.findItem("_postdata");
		
		final RsbItem apiCallInput = c.findItem("_input");
		RsbItem toBind = new RsbItem(false);
		if (apiCallInput != null)
		{
			toBind.mergeFrom(apiCallInput, true);
			toBind.setFilter("ds:*");
		}
		
		if (data != null)
		{
			RsbItem bundle = new RsbItem(false);
			bundle.mergeFrom(data, true);
			toBind.addChild(bundle);
		}
		
		if (!StringUtil.isEmpty(req.lookupFirstValue("odata:wsdl", true)))
			toBind.putValue("@wsdl", "true");
		
		// An operation registered as op:<action> takes precedence over running the action by name.
		// A non-null RowConsumer is passed wrapped in EventForwarder2 as the result handler.
		if (c.findOperation("op:" + action) != null)
			c.execute((ExpressionSource) c.findOperation("op:" + action), toBind, rc != null ? new EventForwarder2(rc) : null, null, req);
		else
			c.execute(action, toBind, rc != null ? new EventForwarder2(rc) : null, null, req);
	}

	/**
	 * Executes a GET request and, for a $count or single property request, writes the value to the client.
	 * 
	 * @param c The incoming request context.
	 * @param req The request bundle.
	 * @param resourcePath The operation that serves the request.
	 * @param path The request path, such as /Customers(1)/Name.
	 * @param info The operation info with the column descriptions.
	 * @param isJSON A flag indicating whether the response will be JSON. Otherwise, it will be Atom.
	 */
	private static void writeResponse(RequestContext c,
		RsbItem req,
		String resourcePath,
		String path,
		MetadataParser info,
		boolean isJSON) throws ApiException2
	{
		// nb receives a single bound value. valueOnly means that value is written raw instead of
		// inside an OData envelope.
		NamedBinding nb = null;
		boolean valueOnly = false;

		// Trailing slashes are removed so that Customers(1)/Name/ splits the same way as
		// Customers(1)/Name.
		while (!StringUtil.isEmpty(path) && path.endsWith("/"))
			path = path.substring(0, path.length()-1);
		
		// For example, /Customers(1)/Name/$value gives [Customers(1), Name, $value], which selects
		// Name and writes its raw value. A second segment of $count binds the count instead. Both
		// cases set the null template so that only this method writes the body.
		String[] parts = splitPath(path);
		if (parts != null && parts.length > 1)
		{
			if (StringUtil.equalsIgnoreCase(parts[1], "$count"))
			{
				c.getScriptState().format = "null";
				req.putValue("odata:countonly", "true");
				
				nb = new NamedBinding();
				nb.name = "count";
				valueOnly = true;
			}
			else
			{
				c.getScriptState().format = "null";
				req.putValue("odata:select", parts[1]);

				nb = new NamedBinding();
				nb.name = parts[1];
				
				if (parts.length > 2 && StringUtil.equalsIgnoreCase(parts[2], "$value"))
					valueOnly = true;
			}
		}
		
		try {
			invokeOperation(c, req, resourcePath, nb);
		} 
		finally {
			// When a value was expected but none was bound, the status becomes 404; this runs even
			// if invokeOperation threw.
			if (nb != null && nb.value == null)
				RequestContext2.current().getResponse().setStatus(404);
		}


		try{
			// Only a non-blank bound value is written; with valueOnly it is sent as bytes
			// unchanged, e.g. a count of 12 writes 12.
			if (nb != null && c.output != null
				&& ! StringUtil3.isBlank(nb.value))
			{
				if (valueOnly)
				{
					c.output.write(StringUtil.toBytes(nb.value));
					c.output.flush();
				}
				else{

					// A single property needs a key that selects one resource.
					String ed = c.getRequestItem().lookupFirstValue("odata:key", true);
					// A property is valid only on a single resource, so a request item without
					// odata:key gets 404 and an error naming the table.
					if(StringUtil.isEmpty(ed))
					{
						String tn = c.getRequestItem().lookupFirstValue("odata:table", true);

						RequestContext2.current().getResponse().setStatus(404);
						throw new ApiException2("rsb:dataservices",
							StringUtil.format("The request URI is not valid. Since the segment '{0}' refers to a collection, this must be the last segment in the request URI or it must be followed by an function or action that can be bound to it otherwise all intermediate segments must refer to a single resource.",
							new String[]{tn}));
					}
					String scalarType= "string";
					String columnName = nb.name;
					String scalarValue = nb.value; // The value returned for the scalar column.

					// The column's declared type selects the EDM type; an unknown column stays
					// string, which maps to Edm.String.
					if(info.columns.containsKey(StringUtil.nullToEmpty(columnName)))
					{
						CryptoException5 ci = (CryptoException5)info.columns.get(StringUtil.nullToEmpty(columnName));
						scalarType = ci.dataType;
					}

					String edmType = toEdmType(scalarType);

					String version = c.getRequestItem().lookupFirstValue("odata:defaultversion", true);
					String md = getMetadataUrl(version);

					StringBuilder oi = new StringBuilder();
					// JSON bodies depend on the version. 4.0 uses @odata.context with the metadata
					// URL. 3.0 uses odata.metadata with the EDM type appended to that URL. Any
					// other version gives a bare column-name/value object. Atom XML is written for
					// 2.0 and 3.0; Atom with 4.0 sets 415 and throws.
					if(isJSON)
					{
						if(version.equals("4.0"))
							oi.append("{\"@odata.context\":\"").append(escapeJson(md)).append("\",").append("\"value\":\"").append(escapeJson(scalarValue)).append("\"}");
						else if(version.equals("3.0"))
							oi.append("{\"odata.metadata\":\"").append(escapeJson(md)).append(escapeJson(edmType)).append("\",").append("\"value\":\"").append(escapeJson(scalarValue)).append("\"}");
						else oi.append("{\"").append(escapeJson(columnName)).append("\":\"").append(escapeJson(scalarValue)).append("\"}");
					}
					else if(version.equals("3.0") || version.equals("2.0"))
					{
						oi.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
						oi.append("<d:").append(escapeXml(columnName)).append(" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"" +
							" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"");
						oi.append(" m:type=\"").append(escapeXml(edmType)).append("\">").append(escapeXml(scalarValue)).append("</d:").append(escapeXml(columnName)).append(">");
					}
					else if(version.equals("4.0"))
					{
						RequestContext2.current().getResponse().setStatus(415);
						throw new ApiException2("UnsupportedMediaType", "A supported MIME type could not be found that matches the acceptable MIME types for the request.");
					}

					c.output.write(StringUtil.toBytes(oi.toString()));
					c.output.flush();
				}
			}
		}catch(Exception ex){
			// Every exception here, including the 404 and 415 errors thrown above, is rethrown
			// with the rsb:dataservices code and its formatted message.
			throw new ApiException2("rsb:dataservices", ErrorUtil.format(ex));
		}
	}

	private static String escapeJson(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '<': sb.append("\\u003c"); break;
				case '>': sb.append("\\u003e"); break;
				case '&': sb.append("\\u0026"); break;
				default:
					if (ch < 0x20)
						sb.append(String.format("\\u%04x", (int) ch));
					else
						sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces the five XML special characters with entity references so a value can sit in
	 * element text or in an attribute; null returns null.
	 */
	private static String escapeXml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

  /**
   * Get the Url containing the $metadata link.
   *
   */
  private static String getMetadataUrl(String version) {
    // Keeps the request URL up to and including .rsc, then appends a slash and $metadata#; a URL
    // without .rsc is kept whole. For 4.0, the request path without its leading slash is appended,
    // e.g. .../api.rsc/Customers(1)/Name becomes .../api.rsc/$metadata#Customers(1)/Name.
    RequestInfo oi = RequestContext2.current() == null ? null : RequestContext2.current().getRequestInfo();
    String md = oi.getUrl();

    // keep the URL up to and including the .rsc resource.
    int rsbindex = md.indexOf(".rsc");
    if (rsbindex > -1) {
      md = md.substring(0, rsbindex+4) + "/";
    }

    md = md + "$metadata#";

    if (version != null && version.equals("4.0")) {
      String morepath = oi.getPath();
      if (morepath != null) {
        if (morepath.startsWith("/"))
          md = md + morepath.substring(1);
        else
          md = md + morepath;
      }
    }
    return md;
  }

	/**
	 * Returns the operation that serves an OData segment.
	 *
	 * @param ctx The incoming request context.
	 * @param resourcePath The resource segment of the request, such as Customers.
	 */
	private static String resolveSegment(TableAccessor ctx, String resourcePath) throws ApiException2 {
		// An empty segment resolves to the empty string.
		if (StringUtil.isEmpty(resourcePath))
		{
			return "";
		}

		// Square brackets are stripped before matching. The segment is then compared
		// case-insensitively with each non-empty ds:name, and the first match returns the
		// operation at the same index.
		String segment = resourcePath.replace("[", "");
		segment = segment.replace("]", "");

		// With operations configured but no match, a not-found error is thrown. With none
		// configured, the base name of the segment plus .rsd is returned, e.g. Customers gives
		// Customers.rsd.
		int count = ctx.countSettings("ds:operation");

		if(count > 0){
			for(int i = 0; i < count; i++){
				String name = ctx.getSettingAt("ds:name", i);
				if(StringUtil.isEmpty(name))
					continue;

				if(segment.equalsIgnoreCase(name))
					return ctx.getSettingAt("ds:operation", i);
			}

			// If a table was not found to match the resourcePath, throw an error.
			throw new ApiException2("DataServices", "Resource not found for the segment '" + resourcePath + "'");
		}
		else
			return StringUtil.baseName(resourcePath) + ".rsd"; // no operations configured
	}

	/**
	 * Returns the EDM type name for an internal data type.
	 * Unknown or null types map to Edm.String.
	 *
	 * @param type The internal data type as a string.
	 */
	private static String toEdmType(String type){
		if(type == null)
			return "Edm.String";

		// Lowercasing makes matching case-insensitive: Integer gives Edm.Int32, date gives
		// Edm.DateTime, and long falls through to Edm.String.
		type = type.toLowerCase();
		if(type.equals("string"))
		{
			return "Edm.String";
		}
		else if(type.equals("datetime")
			|| type.equals("date"))
		{
			return "Edm.DateTime";
		}
		else if(type.equals("int")
			|| type.equals("integer"))
		{
			return "Edm.Int32";
		}
		else if(type.equals("bool")
			|| type.equals("boolean"))
		{
			return "Edm.Boolean";
		}
		else if(type.equals("double"))
		{
			return "Edm.Double";
		}
		else if(type.equals("decimal"))
		{
			return "Edm.Decimal";
		}
		else if(type.equals("binary")
			|| type.equals("base64binary")
			|| type.equals("hexbinary"))
		{
			return "Edm.Binary";
		}
		else return "Edm.String";
	}

	/**
	 * Copies the version, application name and base URL settings into the request bundle.
	 * 
	 * @param c The incoming request context. 
	 * @param ctx The incoming request context that contains the access settings. 
	 */
	private static RsbItem prepareRequest(RequestContext c, TableAccessor ctx) throws ApiException2
	{		 
		// Only non-empty settings are copied, so values already in the request item survive when a
		// setting is absent. apply uses the returned request item as req for everything that
		// follows.
		RsbItem req = c.getRequestItem();

		if(!StringUtil.isEmpty(ctx.getSetting("ds:defaultversion")))
			req.putValue("odata:defaultversion", ctx.getSetting("ds:defaultversion"));

		if(!StringUtil.isEmpty(ctx.getSetting("ds:appname")))
			req.putValue("odata:appname", ctx.getSetting("ds:appname"));

		if(!StringUtil.isEmpty(ctx.getSetting("ds:serverbaseurl")))
			req.putValue("odata:link", ctx.getSetting("ds:serverbaseurl"));
		return req;
	}

	/**
	 * Splits up the URL path to parts to make decisions about the OData request.
	 * Slashes inside single or double quotes do not split.
	 * 
	 * @param path The URL path to split up. 
	 */
	private static String[] splitPath(String path)
	{
		// Splits on '/' outside quotes. A single or double quote opens a run that only the same
		// character closes, and the quote characters themselves are dropped. Segments are trimmed
		// and empty ones are skipped, e.g. /Customers('a/b')/Name gives [Customers(a/b), Name].
		if (!StringUtil.isEmpty(path))
		{
			boolean inQ = false;
			char qchar = '\0';

			Vector<String> v = new Vector<String>();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < path.length(); i++)
			{
				char ch = path.charAt(i);

				if (inQ)
				{
					if (ch == qchar)
					{
						inQ = false;
						qchar = '\0';
					}
					else
					{
						sb.append(ch);
					}
				}
				else
				{
					if (ch == '"' || ch == '\'')
					{
						inQ = true;
						qchar = ch;
					}
					else
					{
						if (ch == '/')
						{
							String item = sb.toString().trim();
							sb = new StringBuilder();
							if (!StringUtil.isEmpty(item))
								v.add(item);
						}
						else
						{
							sb.append(ch);
						}
					}
				}				
			}
			// The last segment has no trailing slash, so it is added here; an unclosed quote
			// extends it to the end of the path.
			if (sb.length() > 0)
			{
				String item = sb.toString().trim();
				if (!StringUtil.isEmpty(item))
					v.add(item);				
			}
			return (String[]) v.toArray(new String[v.size()]);
		}
		// Null or empty input gives an empty array, which callers check through its length.
		return new String[0];
	}
}
