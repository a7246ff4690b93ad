/*
 * Builds a BDC model XML document describing one table of an OData service and streams it to the
 * client as an .ect download. afterCall collects the table title, the operation whose attrs list
 * the columns, the service version, the service link and the comma-separated odata:sharepoint
 * settings. It then writes the model header and the entity element, and records the key columns in
 * identifiers. It calls five writers in a fixed order: create opens the Identifiers and Methods
 * elements and delete closes every element still open, so that order must hold. All writers append
 * to the shared xml buffer. An ApiException2 raised anywhere in that sequence is routed to
 * onError, which replaces the buffer with an error pair before sending.
 */
package GardeZa;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The handler's output is built entirely in afterCall; beforeCall and process do nothing.
 */
public class ODataSchemaWriter implements RequestHandler {

	/**
	 * Filled from context.getParams on the first afterCall only when nothing has been assigned
	 * yet; every writer reads odata:* attributes from it.
	 */
	private RsbItem requestParams = null;
	/**
	 * Output buffer shared by every writer; sendResponse and onError replace it with a fresh
	 * buffer, so each response starts from an empty buffer.
	 */
	private StringBuffer xml = new StringBuffer();
	/**
	 * Settings parsed from odata:sharepoint, keyed by lower-cased name; later entries with the
	 * same key overwrite earlier ones.
	 */
	private Hashtable<String,String> sharePointSettings = new Hashtable<String, String>();
	/**
	 * Operation whose attrs vector supplies the column list used for identifiers, parameters and
	 * type descriptors.
	 */
	private OperationInfo entity = null;
	/**
	 * Maps each key column name to its ParamInfo; because it is keyed by name, two key attrs with
	 * the same name collapse to one entry.
	 */
	private Hashtable identifiers = new Hashtable();
	/**
	 * Holds the XML-escaped table title, used in method names, display names and entity URLs by
	 * every writer.
	 */
	private String entityName = "";
	
	/**
	 * Nothing needs preparing before the call.
	 */
	@Override
	public void beforeCall(RequestContext context) throws ApiException2 {}

	@Override
	public void onError(RequestContext context, ApiException2 e) throws ApiException2 {
		// Starting a new buffer discards any half-written schema, so the body holds only the error
		// pair, e.g. rsb:ecode::GetSharePointSchema,rsb:emessage::ComparisonOperation is required.
		xml = new StringBuffer();
		xml.append("rsb:ecode::"+e.getSource()).append(",");
		xml.append("rsb:emessage::"+e.getMessage());
		sendResponse(context);
	}

	@Override
	public void afterCall(RequestContext context) throws ApiException2 {
		
		// Parameters already held by the instance win over the context's parameters.
		if (requestParams == null)
			requestParams = context.getParams();
		//Get the table name
		if (StringUtil.isEmpty(requestParams.getAttribute("odata:title")))
			throw new ApiException2("GetSharePointSchema","The table must have a table name.");
		// The raw title is kept for the file name, while the escaped form feeds the XML.
		String tableName = requestParams.getAttribute("odata:title");
		entityName = escapeXml(tableName);
		// Fallback file name, replaced below by the title plus the .ect extension.
		String filename = "CData.ect";
		
		// For a title of Orders the download is named Orders.ect.
		if (!StringUtil.isEmpty(tableName))
			filename = tableName+".ect";
		
		// The header is only set when the context carries a _httpheaders item; the attachment
		// disposition makes the response a file download.
		if (context.getItem("_httpheaders")!=null)
			context.getItem("_httpheaders").setValue("Content-Disposition","attachment; filename="+filename);
			
		//Get the table operations
		if (context.options.tagStack.size()>0) {
			// An operation on the top of the script tag stack takes precedence over one named by
			// the _opname attribute.
			ScriptTag op = (ScriptTag)context.options.tagStack.peek();
			if (op!=null)
				entity = op.getOperation();
		}
		else {
			// Looked up in the options' operations table; an unknown name leaves entity as it was.
			String opName = requestParams.findAttribute("_opname",false); 
			if (opName!=null)
				entity = (OperationInfo)context.options.operations.get(opName);
		}
		
		String title = "";
		String oDataUrl = "";
		String oDataName = "";
		// These keys are lower case because parseSharePointSettings lower-cases every key before
		// storing it.
		String cId = "odataconnectionsettingsid";
		String tApp = "targetapplicationid";
		String aMode = "authmode";
		RequestScope scope = RequestContext2.current();
		// The version is searched in order: a query parameter, a request header, the same
		// parameter name prefixed with @, and finally an @ segment in the URL path. The first
		// non-null value found wins.
		String oDataVersion =  scope.getRequest().getParameter(ParamNames.VERSION_PARAM);
		if (oDataVersion==null) oDataVersion = scope.getRequest().getHeader(ParamNames.VERSION_HEADER);
		if (oDataVersion==null) oDataVersion = scope.getRequest().getParameter("@"+ParamNames.VERSION);
		// Only reached when none of the three explicit sources supplied a version.
		if (oDataVersion==null) oDataVersion = getVersionSegment(scope.getRequest());
		
		if (requestParams != null) {
			// Title and app name are escaped once here because they are concatenated straight into
			// attribute values and element text below.
			title = escapeXml(requestParams.getAttribute("odata:title"));
			oDataName = escapeXml(requestParams.getAttribute("odata:appname"));
			// Settings are only parsed when the attribute is non-empty, so without it every
			// optional property below takes its default branch.
			if (!StringUtil.isEmpty(requestParams.getAttribute("odata:sharepoint")))
				parseSharePointSettings(requestParams.getAttribute("odata:sharepoint"));
			
			if (!StringUtil.isEmpty(requestParams.getAttribute("odata:link"))) {
				// The link is kept raw here and escaped at each point where it is written into the
				// XML.
				oDataUrl = requestParams.getAttribute("odata:link");
				//If they passed in a link to a table url, strip off the table name.
				int apiIndex = oDataUrl.lastIndexOf("api.rsc/");
				// Everything after the last api.rsc/ is cut off, e.g. /svc/api.rsc/Orders becomes
				// /svc/api.rsc/. A link without api.rsc/ is kept whole.
				if (apiIndex > -1)
					oDataUrl = oDataUrl.substring(0,apiIndex)+"api.rsc/";
				
				// With version v4 the base above becomes /svc/api.rsc/@v4/, so the metadata and
				// service URLs address that version.
				if (!StringUtil.isEmpty(oDataVersion))
					oDataUrl += "@"+oDataVersion+"/";

			}
		}
		
		//Write out the Schema
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		// The model name and the entity namespace below both use the pattern "<app name> OData
		// Schema", so they stay in step.
		xml.append("<Model xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ")
		   .append("Name=\""+oDataName+" OData Schema\" xmlns=\"http://schemas.microsoft.com/windows/2007/BusinessDataCatalog\">\r\n");
		xml.append("  <LobSystems>\r\n");
		xml.append("    <LobSystem Name=\"").append(oDataName).append("\" Type=\"OData\">\r\n");
		xml.append("      <Properties>\r\n");
		// The connection settings id property is written only when odataconnectionsettingsid
		// appears in the settings.
		if (sharePointSettings.containsKey(cId))
		      xml.append("              <Property Name=\"ODataConnectionSettingsId\" Type=\"System.String\">"+escapeXml(sharePointSettings.get(cId))+"</Property>\r\n");
		// With an empty link this is just $metadata; otherwise it is the trimmed, versioned base
		// followed by $metadata.
		xml.append("        <Property Name=\"ODataServiceMetadataUrl\" Type=\"System.String\">").append(escapeXml(oDataUrl+"$metadata")).append("</Property>\r\n");
		// The authmode setting, when present, drives both this metadata mode and the service mode
		// at the instance level; the default for both is PassThrough.
		if (sharePointSettings.containsKey(aMode))
			xml.append("       <Property Name=\"ODataServiceMetadataAuthenticationMode\" Type=\"System.String\">"+escapeXml(sharePointSettings.get(aMode))+"</Property>\r\n");
		else
			xml.append("       <Property Name=\"ODataServiceMetadataAuthenticationMode\" Type=\"System.String\">PassThrough</Property>\r\n");
		// Service version, insecure token exchange and the rights below are fixed values, not
		// taken from the request.
		xml.append("        <Property Name=\"ODataServicesVersion\" Type=\"System.String\">2.0</Property>\r\n");
		xml.append("        <Property Name=\"AllowInsecureTokenExchange\" Type=\"System.Boolean\">true</Property>\r\n");
		xml.append("      </Properties>\r\n");
		xml.append("      <AccessControlList>\r\n");
		// Grants Edit, Execute, SelectableInClients and SetPermissions to the authenticated-users
		// claim principal. The same entry is repeated on the entity, on each method and on each
		// method instance.
		xml.append("        <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		xml.append("          <Right BdcRight=\"Edit\" />\r\n");
		xml.append("          <Right BdcRight=\"Execute\" />\r\n");
		xml.append("          <Right BdcRight=\"SelectableInClients\" />\r\n");
		xml.append("          <Right BdcRight=\"SetPermissions\" />\r\n");
		xml.append("        </AccessControlEntry>\r\n");
		xml.append("      </AccessControlList>\r\n");
		xml.append("      <LobSystemInstances>\r\n");
		// The instance name joins app name and title with a space, e.g. App Orders.
		xml.append("        <LobSystemInstance Name=\""+oDataName+" "+title+"\"> \r\n");
		xml.append("         <Properties>\r\n");
		// The two single sign-on properties are written together, and only when
		// targetapplicationid is set.
		if (sharePointSettings.containsKey(tApp)) {
			xml.append("          <Property Name=\"SsoApplicationId\" Type=\"System.String\">"+escapeXml(sharePointSettings.get(tApp))+"</Property>\r\n");
			xml.append("          <Property Name=\"SsoProviderImplementation\" Type=\"System.String\">Microsoft.Office.SecureStoreService.Server.SecureStoreProvider, Microsoft.Office.SecureStoreService, Version=15.0.0.0, Culture=neutral, PublicKeyToken=71e9bce111e9429c</Property>\r\n");
		}
		xml.append("          <Property Name=\"ODataServiceUrl\" Type=\"System.String\">"+escapeXml(oDataUrl)+"</Property>\r\n");
		if (sharePointSettings.containsKey(aMode))
			xml.append("          <Property Name=\"ODataServiceAuthenticationMode\" Type=\"System.String\">"+escapeXml(sharePointSettings.get(aMode))+"</Property>\r\n");
		else
			xml.append("          <Property Name=\"ODataServiceAuthenticationMode\" Type=\"System.String\">PassThrough</Property>\r\n");
		xml.append("          <Property Name=\"ODataFormat\" Type=\"System.String\">application/atom+xml</Property>\r\n");
		xml.append("          <Property Name=\"HttpHeaderSetAcceptLanguage\" Type=\"System.Boolean\">true</Property>\r\n");
		xml.append("          <Property Name=\"AllowInsecureTokenExchange\" Type=\"System.Boolean\">true</Property>\r\n");
		xml.append("         </Properties>\r\n");
		xml.append("        </LobSystemInstance>\r\n");
		xml.append("      </LobSystemInstances>\r\n");
		xml.append("      <Entities>\r\n");
		// The Entity element stays open here; writeCreateMethod adds Identifiers and Methods
		// inside it, and writeDeleteMethod closes it.
		xml.append("        <Entity Name=\""+title+"\" DefaultDisplayName=\""+title+"\" Namespace=\""+oDataName+" OData Schema\" Version=\"1.0.0.0\" EstimatedInstanceCount=\"2000\">\r\n");
		xml.append("          <Properties>\r\n");
		xml.append("            <Property Name=\"ExcludeFromOfflineClientForList\" Type=\"System.String\">false</Property>\r\n");
		xml.append("          </Properties>\r\n");
		xml.append("          <AccessControlList>\r\n");
		xml.append("            <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		xml.append("              <Right BdcRight=\"Edit\" />\r\n");
		xml.append("              <Right BdcRight=\"Execute\" />\r\n");
		xml.append("              <Right BdcRight=\"SelectableInClients\" />\r\n");
		xml.append("              <Right BdcRight=\"SetPermissions\" />\r\n");
		xml.append("            </AccessControlEntry>\r\n");
		xml.append("          </AccessControlList>\r\n");
		
		// Only ApiException2 is caught, so a missing comparison operation or a failed write goes
		// through onError.
		try {
			//determine the identifier columns
			for (int i=0;i<entity.attrs.size();i++) {
				// Only attrs flagged as key become identifiers; they drive the entity URLs and the
				// In parameters of read-one and delete.
				ParamInfo p = (ParamInfo)entity.attrs.elementAt(i);
				if (p.key)
					identifiers.put(p.name, p);
			}
			
			// Create must come first because it writes the Identifiers block and opens Methods;
			// delete must come last because it closes Methods and all outer elements.
			writeCreateMethod();
			writeReadSpecificMethod();
			writeReadAllMethod();
			writeUpdateMethod();
			writeDeleteMethod();
			// Sent only after all five writers finish, so a failure part-way never sends a partial
			// schema.
			sendResponse(context);
		}
		catch (ApiException2 e) {
			// An ApiException2 thrown by sendResponse itself also lands here, and onError then
			// tries to send the error text.
			onError(context,e);
		}
	}
	
	/**
	 * Returns the text after @ from the first path segment below the base path that starts with @
	 * and has more than one character, or null if none does.
	 */
	private String getVersionSegment(RequestInfo item) {
		String version = null;
		String url = item.getUrl();
		String apiPath = item.getBasePath();
		// Assumes the request URL begins with the base path; the part after it is scanned.
		String remainder = url.substring(apiPath.length());
		// A remainder of length 0 or 1 (such as a bare slash) has no room for a version segment.
		// For base /api.rsc and URL /api.rsc/@v4/Orders the remainder /@v4/Orders splits into "",
		// "@v4" and "Orders", giving v4.
		if (remainder.length()>1) {
			String[] parts = remainder.split("/");
			for (int i=0;i<parts.length;i++)
				if (parts[i].startsWith("@") && parts[i].length()>1) {
					version = parts[i].substring(1);
					break;
				}
		}
		return version;
	}
	
	/**
	 * Parses comma-separated name:value pairs into sharePointSettings.
	 */
	private void parseSharePointSettings(String ps) {
		String[] prms = StringUtil.split(ps,true,",");
		for (int i=0;i<prms.length;i++) {
			// Splitting at the last colon lets a key contain colons but not a value, e.g.
			// AuthMode:PassThrough gives key authmode and value PassThrough.
			int idx = prms[i].lastIndexOf(":");
			String key = prms[i].substring(0, idx);
			String val = prms[i].substring(idx+1);
			// Pairs with an empty name or an empty value are ignored, so an entry such as
			// "authmode:" leaves the default in place.
			if (!StringUtil.isEmpty(key) && !StringUtil.isEmpty(val))
				sharePointSettings.put(key.toLowerCase(), val);
		}
	}

	/**
	 * Per-item processing is not used; the schema is produced once in afterCall.
	 */
	@Override
	public void process(RequestContext context, RsbItem params) throws ApiException2 {}
	
	private void writeReadAllMethod() throws ApiException2 {
		String rskeyword = "ReadAll";
		// For entity Order: plural Orders, limit LimitOrders, and URL Order?$top=@LimitOrders.
		String plural = entityName+"s";
		String limit = "Limit"+plural;
		String url = entityName+"?$top=@"+limit;
		// Row limit used when odata:limit is not supplied.
		String defaultLimitValue = "500";
		String cCol = "comparisoncolumn";
		String cOp = "comparisonoperation";
		String cVal = "comparisonvalue";
		String defaultComparisonOperator = "";
		String defaultComparisonColumn = "";
		String defaultComparisonValue = "";
		boolean hasComparison = false;
	
		// The limit is copied into element text unchecked, so any non-empty odata:limit string is
		// written as the default value.
		if (!StringUtil.isEmpty(requestParams.getAttribute("odata:limit")))
			defaultLimitValue =  escapeXml(requestParams.getAttribute("odata:limit"));
		
		// The comparison value only reaches the output when a comparison column is also
		// configured.
		if (sharePointSettings.containsKey(cVal))
			defaultComparisonValue =  escapeXml(sharePointSettings.get(cVal));
		
		if (sharePointSettings.containsKey(cCol)) {
			// A comparison column without an operation aborts the whole schema through onError.
			if (!sharePointSettings.containsKey(cOp)) throw new ApiException2("GetSharePointSchema","ComparisonOperation is required.");
			defaultComparisonOperator = sharePointSettings.get(cOp);
			defaultComparisonColumn = escapeXml(sharePointSettings.get(cCol));
			// The ampersand is written as an entity because the URL is appended without escaping,
			// e.g. Order?$top=@LimitOrders&amp;$filter=@Comparison.
			url += "&amp;$filter=@Comparison";
			hasComparison = true;
		}
		
		xml.append("            <Method Name=\"").append(rskeyword).append(entityName).append("\" DefaultDisplayName=\"Read All ").append(entityName).append("\" IsStatic=\"false\">\r\n");
		xml.append("              <Properties>\r\n");
		xml.append("                <Property Name=\"ODataEntityUrl\" Type=\"System.String\">/").append(url).append("</Property>\r\n");
		xml.append("              </Properties>\r\n");
		xml.append("              <AccessControlList>\r\n");
		xml.append("                <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		xml.append("                  <Right BdcRight=\"Edit\" />\r\n");
		xml.append("                  <Right BdcRight=\"Execute\" />\r\n");
		xml.append("                  <Right BdcRight=\"SelectableInClients\" />\r\n");
		xml.append("                  <Right BdcRight=\"SetPermissions\" />\r\n");
		xml.append("                </AccessControlEntry>\r\n");
		xml.append("              </AccessControlList>\r\n");
		xml.append("              <FilterDescriptors>\r\n");
		xml.append("                <FilterDescriptor Name=\"LimitFilter\" DefaultDisplayName=\"LimitFilter\" Type=\"Limit\"/>\r\n");
		// The comparison filter descriptor always declares the Equals comparator; the actual OData
		// operator is chosen further down.
		if (hasComparison) {
			xml.append("                <FilterDescriptor Name=\"ComparisonFilter\" DefaultDisplayName=\"ComparisonFilter\" Type=\"Comparison\" FilterField=\""+defaultComparisonColumn+"\">\r\n");
			xml.append("                  <Properties>\r\n");
			xml.append("                    <Property Name=\"Comparator\" Type=\"System.String\">Equals</Property>\r\n");
			xml.append("                  </Properties>\r\n");
			xml.append("                </FilterDescriptor>\r\n");
		}
		xml.append("              </FilterDescriptors>\r\n");
		xml.append("              <Parameters>\r\n");
		// The @LimitOrders name here matches the placeholder in the entity URL, which links the
		// limit parameter to $top.
		xml.append("                <Parameter Name=\"@"+limit+"\" Direction=\"In\">\r\n");
		xml.append("                  <TypeDescriptor Name=\""+limit+"\" DefaultDisplayName=\""+limit+"\" TypeName=\"System.Int32\" AssociatedFilter=\"LimitFilter\">\r\n");
		xml.append("                    <Properties>\r\n");
		xml.append("                      <Property Name=\"LogicalOperatorWithPrevious\" Type=\"System.String\">None</Property>\r\n");
		xml.append("                      <Property Name=\"Order\" Type=\"System.String\">0</Property>\r\n");
		xml.append("                    </Properties>\r\n");
		xml.append("                    <DefaultValues>\r\n");
		// The default value is tied to the method instance name, e.g. ReadAllOrder.
		xml.append("                      <DefaultValue MethodInstanceName=\""+rskeyword+entityName+"\" Type=\"System.Int32\">"+defaultLimitValue+"</DefaultValue>\r\n");
		xml.append("                    </DefaultValues>\r\n");
		xml.append("                  </TypeDescriptor>\r\n");
		xml.append("                </Parameter>\r\n");
		
		if (hasComparison) {
			xml.append("                <Parameter Name=\"@Comparison\" Direction=\"In\">\r\n");
			xml.append("                  <TypeDescriptor Name=\"Comparison\" DefaultDisplayName=\"Comparison\" TypeName=\"System.String\" AssociatedFilter=\"ComparisonFilter\">\r\n");
			xml.append("                    <Properties>\r\n");
			// Maps the configured operator to its OData keyword: = to eq, != to ne, > to gt, >= to
			// ge, < to lt, and <= to le. Any other operator falls back to eq. For column Region
			// with operator != the filter is Region ne '@Comparison'.
			if (defaultComparisonOperator.equals("="))
				xml.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">"+defaultComparisonColumn+" eq '@Comparison'</Property>\r\n");
			else if (defaultComparisonOperator.equals("!="))
				xml.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">"+defaultComparisonColumn+" ne '@Comparison'</Property>\r\n");
			else if (defaultComparisonOperator.equals(">"))
				xml.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">"+defaultComparisonColumn+" gt '@Comparison'</Property>\r\n");
			else if (defaultComparisonOperator.equals(">="))
				xml.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">"+defaultComparisonColumn+" ge '@Comparison'</Property>\r\n");
			else if (defaultComparisonOperator.equals("<"))
				xml.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">"+defaultComparisonColumn+" lt '@Comparison'</Property>\r\n");
			else if (defaultComparisonOperator.equals("<="))
				xml.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">"+defaultComparisonColumn+" le '@Comparison'</Property>\r\n");
			else
				xml.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">"+defaultComparisonColumn+" eq '@Comparison'</Property>\r\n");  
			// Marks the comparison as combined with the limit by And; both filters carry order 0.
			xml.append("                      <Property Name=\"LogicalOperatorWithPrevious\" Type=\"System.String\">And</Property>\r\n");
			xml.append("                      <Property Name=\"Order\" Type=\"System.String\">0</Property>\r\n");
			xml.append("                    </Properties>\r\n");
			xml.append("                    <DefaultValues>\r\n");
			xml.append("                      <DefaultValue MethodInstanceName=\""+rskeyword+entityName+"\" Type=\"System.String\">"+defaultComparisonValue+"</DefaultValue>\r\n");
			xml.append("                    </DefaultValues>\r\n");
			xml.append("                  </TypeDescriptor>\r\n");
			xml.append("                </Parameter>\r\n");
		}
		// The return parameter is a collection of DynamicType rows whose fields come from
		// writeTypeDescriptors.
		xml.append("                <Parameter Name=\"@"+entityName+"s\" Direction=\"Return\">\r\n");
		xml.append("                  <TypeDescriptor Name=\""+entityName+"s\" DefaultDisplayName=\""+entityName+"s\" TypeName=\"Microsoft.BusinessData.Runtime.IDynamicTypeEnumerator\"  IsCollection=\"true\">\r\n");
		xml.append("                    <TypeDescriptors>\r\n");
		xml.append("                      <TypeDescriptor Name=\""+entityName+"\" DefaultDisplayName=\""+entityName+"\" TypeName=\"Microsoft.BusinessData.Runtime.DynamicType\">\r\n");
		xml.append("                        <TypeDescriptors>\r\n");
		writeTypeDescriptors();
		xml.append("                        </TypeDescriptors>\r\n");
		xml.append("                      </TypeDescriptor>\r\n");
		xml.append("                    </TypeDescriptors>\r\n");
		xml.append("                  </TypeDescriptor>\r\n");
		xml.append("                </Parameter>\r\n");
		xml.append("              </Parameters>\r\n");
		xml.append("              <MethodInstances>\r\n");
		// As the default Finder, its return path points at the plural collection descriptor, e.g.
		// Orders.
		xml.append("                <MethodInstance Name=\""+rskeyword+entityName+"\" Type=\"Finder\" Default=\"true\" ReturnParameterName=\"@"+entityName+"s\" ReturnTypeDescriptorPath=\""+entityName+"s\">\r\n");
		xml.append("                  <AccessControlList>\r\n");
		xml.append("                    <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		xml.append("                      <Right BdcRight=\"Edit\" />\r\n");
		xml.append("                      <Right BdcRight=\"Execute\" />\r\n");
		xml.append("                      <Right BdcRight=\"SelectableInClients\" />\r\n");
		xml.append("                      <Right BdcRight=\"SetPermissions\" />\r\n");
		xml.append("                    </AccessControlEntry>\r\n");
		xml.append("                  </AccessControlList>\r\n");
		xml.append("                </MethodInstance>\r\n");
		xml.append("              </MethodInstances>\r\n");
		xml.append("            </Method>\r\n");
	}

	/**
	 * Writes the Deleter method and then closes Methods, Entity, Entities, LobSystem, LobSystems
	 * and Model, so it must run last.
	 */
	private void writeDeleteMethod() throws ApiException2 {
		String rskeyword = "Delete";
		xml.append("            <Method Name=\"").append(rskeyword).append(entityName).append("\" DefaultDisplayName=\"Delete ").append(entityName).append("\" IsStatic=\"false\">\r\n");
		xml.append("              <Properties>\r\n");
		String url = "";
		// Builds the key predicate as name='@name' pairs joined by ", ", e.g. Order(Id='@Id',
		// Region='@Region'). With no key columns it becomes Order().
		Enumeration keys = identifiers.keys();
		while (keys.hasMoreElements()) {
			String k = (String)keys.nextElement();
			if (url.length()>0)
				url+=", ";
			url+=k+"='@"+k+"'";
		}
		xml.append("                <Property Name=\"ODataEntityUrl\" Type=\"System.String\">/").append(entityName).append("("+url+")</Property>\r\n");
		xml.append("              </Properties>\r\n");
		xml.append("              <AccessControlList>\r\n");
		xml.append("                <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		xml.append("                  <Right BdcRight=\"Edit\" />\r\n");
		xml.append("                  <Right BdcRight=\"Execute\" />\r\n");
		xml.append("                  <Right BdcRight=\"SelectableInClients\" />\r\n");
		xml.append("                  <Right BdcRight=\"SetPermissions\" />\r\n");
		xml.append("                </AccessControlEntry>\r\n");
		xml.append("              </AccessControlList>\r\n");
		xml.append("              <Parameters>\r\n");
		// The parameters follow the Hashtable's enumeration order, the same order used to build
		// the URL above, since the table is not changed between the two loops.
		Enumeration allkeys = identifiers.keys();
		while (allkeys.hasMoreElements()) {
			String k = (String)allkeys.nextElement();
			xml.append("                <Parameter Name=\"@"+k+"\" Direction=\"In\">\r\n");
			xml.append("                  <TypeDescriptor Name=\""+k+"\" DefaultDisplayName=\""+k+"\" TypeName=\""+toBdcTypeName((ParamInfo)identifiers.get(k))+"\" IdentifierName=\""+k+"\" />\r\n");
			xml.append("                </Parameter>\r\n");
		}
		xml.append("              </Parameters>\r\n");
		xml.append("              <MethodInstances>\r\n");
		xml.append("                <MethodInstance Name=\""+rskeyword+entityName+"\" Type=\"Deleter\">\r\n");
		xml.append("                  <AccessControlList>\r\n");
		xml.append("                    <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		xml.append("                      <Right BdcRight=\"Edit\" />\r\n");
		xml.append("                      <Right BdcRight=\"Execute\" />\r\n");
		xml.append("                      <Right BdcRight=\"SelectableInClients\" />\r\n");
		xml.append("                      <Right BdcRight=\"SetPermissions\" />\r\n");
		xml.append("                    </AccessControlEntry>\r\n");
		xml.append("                  </AccessControlList>\r\n");
		xml.append("                </MethodInstance>\r\n");
		xml.append("              </MethodInstances>\r\n");
		xml.append("            </Method>\r\n");
		// These closing tags match elements opened in afterCall and in writeCreateMethod.
		xml.append("          </Methods>\r\n");
		xml.append("        </Entity>\r\n");
		xml.append("      </Entities>\r\n");
		xml.append("    </LobSystem>\r\n");
		xml.append("  </LobSystems>\r\n");
		xml.append("</Model>\r\n");
	}
	
	/**
	 * Writes the Updater method: the same key-predicate URL as read-one and delete, every column
	 * as an In parameter flagged UpdaterField, and no return parameter.
	 */
	private void writeUpdateMethod() throws ApiException2 {
		String rskeyword = "Update";
		String updaterField = "UpdaterField";
		xml.append("            <Method Name=\"").append(rskeyword).append(entityName).append("\" DefaultDisplayName=\"Update ").append(entityName).append("\" IsStatic=\"false\">\r\n");
		xml.append("              <Properties>\r\n");
		String url = "";
		// Key predicate built the same way as in writeDeleteMethod, e.g. Order(Id='@Id').
		Enumeration keys = identifiers.keys();
		while (keys.hasMoreElements()) {
			String k = (String)keys.nextElement();
			if (url.length()>0)
				url+=", ";
			url+=k+"='@"+k+"'";
		}
		xml.append("                <Property Name=\"ODataEntityUrl\" Type=\"System.String\">/").append(entityName).append("("+url+")</Property>\r\n");
		xml.append("              </Properties>\r\n");
		xml.append("              <AccessControlList>\r\n");
		xml.append("                <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		xml.append("                  <Right BdcRight=\"Edit\" />\r\n");
		xml.append("                  <Right BdcRight=\"Execute\" />\r\n");
		xml.append("                  <Right BdcRight=\"SelectableInClients\" />\r\n");
		xml.append("                  <Right BdcRight=\"SetPermissions\" />\r\n");
		xml.append("                </AccessControlEntry>\r\n");
		xml.append("              </AccessControlList>\r\n");
		xml.append("              <Parameters>\r\n");
		// Unlike read-one and delete, every column is passed in, not just the keys; key columns
		// also carry IdentifierName.
		writeParameters(updaterField);
		xml.append("              </Parameters>\r\n");
		xml.append("              <MethodInstances>\r\n");
		xml.append("                <MethodInstance Name=\""+rskeyword+entityName+"\" Type=\"Updater\">\r\n");
		xml.append("                  <AccessControlList>\r\n");
		xml.append("                    <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		xml.append("                      <Right BdcRight=\"Edit\" />\r\n");
		xml.append("                      <Right BdcRight=\"Execute\" />\r\n");
		xml.append("                      <Right BdcRight=\"SelectableInClients\" />\r\n");
		xml.append("                      <Right BdcRight=\"SetPermissions\" />\r\n");
		xml.append("                    </AccessControlEntry>\r\n");
		xml.append("                  </AccessControlList>\r\n");
		xml.append("                </MethodInstance>\r\n");
		xml.append("              </MethodInstances>\r\n");
		xml.append("            </Method>\r\n");
	}

	/**
	 * Writes the SpecificFinder method that fetches one row by its key predicate and returns a
	 * single DynamicType.
	 */
	private void writeReadSpecificMethod() throws ApiException2 {
		String rskeyword = "ReadSpecific";
		xml.append("            <Method Name=\"").append(rskeyword).append(entityName).append("\" DefaultDisplayName=\"Read Specific ").append(entityName).append("\" IsStatic=\"false\">\r\n");
		String url = "";
		// Same predicate construction as update and delete, so all three address a row
		// identically.
		Enumeration keys = identifiers.keys();
		while (keys.hasMoreElements()) {
			String k = (String)keys.nextElement();
			if (url.length()>0)
				url+=", ";
			url+=k+"='@"+k+"'";
		}
		xml.append("              <Properties>\r\n");
		xml.append("                <Property Name=\"ODataEntityUrl\" Type=\"System.String\">/").append(entityName).append("("+url+")</Property>\r\n");
		xml.append("              </Properties>\r\n");
		xml.append("              <AccessControlList>\r\n");
		xml.append("                <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		xml.append("                  <Right BdcRight=\"Edit\" />\r\n");
		xml.append("                  <Right BdcRight=\"Execute\" />\r\n");
		xml.append("                  <Right BdcRight=\"SelectableInClients\" />\r\n");
		xml.append("                  <Right BdcRight=\"SetPermissions\" />\r\n");
		xml.append("                </AccessControlEntry>\r\n");
		xml.append("              </AccessControlList>\r\n");
		xml.append("              <Parameters>\r\n");
		Enumeration allkeys = identifiers.keys();
		while (allkeys.hasMoreElements()) {
			String k = (String)allkeys.nextElement();
			xml.append("                <Parameter Name=\"@"+k+"\" Direction=\"In\">\r\n");
			xml.append("                  <TypeDescriptor Name=\""+k+"\" DefaultDisplayName=\""+k+"\" TypeName=\""+toBdcTypeName((ParamInfo)identifiers.get(k))+"\" IdentifierName=\""+k+"\"/>\r\n");
			xml.append("                </Parameter>\r\n");
		}
		// The return descriptor is named after the entity itself, e.g. Order, while the Finder
		// uses the plural.
		xml.append("                <Parameter Name=\"@"+entityName+"\" Direction=\"Return\">\r\n");
		xml.append("                  <TypeDescriptor Name=\""+entityName+"\" DefaultDisplayName=\""+entityName+"\" TypeName=\"Microsoft.BusinessData.Runtime.DynamicType\">\r\n");
		xml.append("                    <TypeDescriptors>\r\n");
		writeTypeDescriptors();
		xml.append("                    </TypeDescriptors>\r\n");
		xml.append("                  </TypeDescriptor>\r\n");
		xml.append("                </Parameter>\r\n");
		xml.append("              </Parameters>\r\n");
		xml.append("              <MethodInstances>\r\n");
		// The return path is the singular descriptor, matching the return parameter written above.
		xml.append("                <MethodInstance Name=\""+rskeyword+entityName+"\" Type=\"SpecificFinder\" Default=\"true\" ReturnParameterName=\"@"+entityName+"\" ReturnTypeDescriptorPath=\""+entityName+"\">\r\n");
		xml.append("                  <AccessControlList>\r\n");
		xml.append("                    <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		xml.append("                      <Right BdcRight=\"Edit\" />\r\n");
		xml.append("                      <Right BdcRight=\"Execute\" />\r\n");
		xml.append("                      <Right BdcRight=\"SelectableInClients\" />\r\n");
		xml.append("                      <Right BdcRight=\"SetPermissions\" />\r\n");
		xml.append("                    </AccessControlEntry>\r\n");
		xml.append("                  </AccessControlList>\r\n");
		xml.append("                </MethodInstance>\r\n");
		xml.append("              </MethodInstances>\r\n");
		xml.append("            </Method>\r\n");
	}
	
	/**
	 * Writes the entity's Identifiers list and opens Methods before writing the Creator method, so
	 * it must be the first writer called.
	 */
	private void writeCreateMethod() throws ApiException2 {
		String rskeyword = "Create";
		String createName = rskeyword+entityName;
		String creatorField = "CreatorField";
		// One Identifier per key column, typed by toBdcTypeName; key columns are never wrapped as
		// nullable.
		xml.append("          <Identifiers>\r\n");
		Enumeration keys = identifiers.keys();
		while (keys.hasMoreElements()) {
			String name = (String)keys.nextElement();
			xml.append("            <Identifier Name=\""+name+"\" TypeName=\""+toBdcTypeName((ParamInfo)identifiers.get(name))+"\" />\r\n");
		}
		xml.append("          </Identifiers>\r\n");
		// Opened here and closed in writeDeleteMethod; the writers in between append their Method
		// elements inside it.
		xml.append("          <Methods>\r\n");
		xml.append("            <Method Name=\"").append(rskeyword).append(entityName).append("\" DefaultDisplayName=\"Create ").append(entityName).append("\" IsStatic=\"false\">\r\n");
		xml.append("              <Properties>\r\n");
		// Creation posts to the bare entity set, e.g. /Order, with no key predicate.
		xml.append("                <Property Name=\"ODataEntityUrl\" Type=\"System.String\">/").append(entityName).append("</Property>\r\n");
		xml.append("              </Properties>\r\n");
		xml.append("              <AccessControlList>\r\n");
		xml.append("                <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		xml.append("                  <Right BdcRight=\"Edit\" />\r\n");
		xml.append("                  <Right BdcRight=\"Execute\" />\r\n");
		xml.append("                  <Right BdcRight=\"SelectableInClients\" />\r\n");
		xml.append("                  <Right BdcRight=\"SetPermissions\" />\r\n");
		xml.append("                </AccessControlEntry>\r\n");
		xml.append("              </AccessControlList>\r\n");
		xml.append("              <Parameters>\r\n");
		// Every column is an In parameter flagged CreatorField=true.
		writeParameters(creatorField);
		// The return parameter and descriptor share the name CreateOrder, which the method
		// instance below references.
		xml.append("                <Parameter Name=\"@").append(createName).append("\" Direction=\"Return\">\r\n");
		xml.append("                  <TypeDescriptor Name=\"").append(createName).append("\" DefaultDisplayName=\"").append(createName).append("\" TypeName=\"Microsoft.BusinessData.Runtime.DynamicType\">\r\n");
		xml.append("                    <TypeDescriptors>\r\n");
		writeTypeDescriptors();
		xml.append("                    </TypeDescriptors>\r\n");
		xml.append("                  </TypeDescriptor>\r\n");
		xml.append("                </Parameter>\r\n");
		xml.append("              </Parameters>\r\n");
		xml.append("              <MethodInstances>\r\n");
		xml.append("                <MethodInstance Name=\"").append(createName).append("\" Type=\"Creator\" ReturnParameterName=\"@").append(createName).append("\" ReturnTypeDescriptorPath=\"").append(createName).append("\">\r\n");
		xml.append("                  <AccessControlList>\r\n");
		xml.append("                    <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		xml.append("                      <Right BdcRight=\"Edit\" />\r\n");
		xml.append("                      <Right BdcRight=\"Execute\" />\r\n");
		xml.append("                      <Right BdcRight=\"SelectableInClients\" />\r\n");
		xml.append("                      <Right BdcRight=\"SetPermissions\" />\r\n");
		xml.append("                    </AccessControlEntry>\r\n");
		xml.append("                  </AccessControlList>\r\n");
		xml.append("                </MethodInstance>\r\n");
		xml.append("              </MethodInstances>\r\n");
		xml.append("            </Method>\r\n");
	}
	
	/**
	 * Writes one In parameter per column, tagging each with the given flag name, e.g.
	 * UpdaterField="true". Key columns gain IdentifierName before the flag.
	 */
	private void writeParameters(String type) {
		for (int i=0;i<entity.attrs.size();i++) {
			ParamInfo p = (ParamInfo)entity.attrs.get(i);
			String bdcTypeName = toBdcTypeName(p);
			xml.append("                <Parameter Name=\"@").append(p.name).append("\" Direction=\"In\">\r\n");
			// For a key column Id of type int with flag CreatorField, this yields Name="Id" with
			// TypeName System.Int32, IdentifierName="Id" and CreatorField="true".
			xml.append("                  <TypeDescriptor Name=\"").append(p.name).append("\" DefaultDisplayName=\"").append(p.name)
			.append("\" TypeName=\"").append(bdcTypeName).append("\" ").append((p.key) ? "IdentifierName=\""+p.name+"\" ":"").append(type).append("=\"true\">\r\n");  
			// Lowercase date or datetime columns get a UTC NormalizeDateTime interpretation inside
			// the descriptor.
			if (p.dataType.equals("datetime") || p.dataType.equals("date")) {
				xml.append("                    <Interpretation>\r\n");
				xml.append("                      <NormalizeDateTime LobDateTimeMode=\"UTC\"/>\r\n");
				xml.append("                    </Interpretation>\r\n");
			}
			xml.append("                  </TypeDescriptor>\r\n");
			xml.append("                </Parameter>\r\n");
		}
	}
	
	/**
	 * Writes one field descriptor per column for the return types of create, read-one and
	 * read-all, so all three expose the same fields.
	 */
	private void writeTypeDescriptors() {
		for (int i=0;i<entity.attrs.size();i++) {
			ParamInfo p = (ParamInfo)entity.attrs.get(i);
			
			String bdcTypeName = toBdcTypeName(p);	
			// The date branch takes precedence, so a date key column is written with the UTC
			// interpretation but without IdentifierName or ReadOnly.
			if (p.dataType.equals("datetime") || p.dataType.equals("date")) {
				xml.append("                      <TypeDescriptor Name=\"").append(p.name).append("\"").append(" DefaultDisplayName=\"").append(p.name)
				.append("\" TypeName=\"").append(bdcTypeName).append("\">\r\n");
				xml.append("                        <Interpretation>\r\n");
				xml.append("                          <NormalizeDateTime LobDateTimeMode=\"UTC\"/>\r\n");
				xml.append("                        </Interpretation>\r\n");
				xml.append("                      </TypeDescriptor>\r\n");
			}
			else {
				// Non-date key columns are marked ReadOnly and carry IdentifierName; other columns
				// get just name, display name and type.
				if (p.key)
			    	xml.append("                      <TypeDescriptor Name=\"").append(p.name).append("\" DefaultDisplayName=\"").append(p.name)
			    	.append("\" TypeName=\"").append(bdcTypeName).append("\" IdentifierName=\"").append(p.name)
					.append("\" ReadOnly=\"true\"").append(" >").append("</TypeDescriptor>\r\n");
				else
					xml.append("                      <TypeDescriptor Name=\"").append(p.name).append("\" DefaultDisplayName=\"").append(p.name)
			    	.append("\" TypeName=\"").append(bdcTypeName).append("\">").append("</TypeDescriptor>\r\n");
			}
		}
	}

	/**
	 * Converts the buffer to bytes and writes and flushes them to the context output if one
	 * exists. The buffer is then replaced so later output starts empty.
	 */
	private void sendResponse(RequestContext context) throws ApiException2 {
		try {
			// Conversion happens before the null check, so the buffer is still reset when no
			// output stream is attached.
			byte[] b = ByteUtil.toBytes(xml.toString());
			if (context.output!=null) {
				context.output.write(b);
		 		context.output.flush();
			}
			// Skipped when the write throws, but onError replaces the buffer anyway.
			xml = new StringBuffer();
		}
		catch (Exception ex) {
			// Any failure is rethrown as ApiException2 with the described cause appended to the
			// message.
			throw new ApiException2("rsb:console_repsonse","Unable to write ect to the response.The write failed because of the following error."+ErrorUtil.describe(ex));
		}
	}
	
	/**
	 * Maps a column's dataType, case-insensitively, to a BDC type name. Unrecognised non-empty
	 * types become System.String.
	 */
	private String toBdcTypeName(ParamInfo p) {
		String type = p.dataType;
		if (!StringUtil.isEmpty(type)) {
			// Lowercasing makes Integer, INT and int all map to System.Int32, and Bool or boolean
			// to System.Boolean.
			type = type.toLowerCase();
			if (type.equals("int") || type.equals("integer"))
				type = "System.Int32";
			else if (type.equals("long"))
				type = "System.Int64";
			else if (type.equals("decimal"))
				type = "System.Decimal";
			else if (type.equals("boolean") || type.equals("bool"))
				type = "System.Boolean";
			else if (type.equals("double"))
				type = "System.Double";
			else if (type.equals("datetime") || type.equals("date"))
				type = "System.DateTime";
			
			else
				type = "System.String";
		}

		// Only non-key, nullable, non-string columns are wrapped, e.g. a nullable int becomes
		// System.Nullable`1[System.Int32]. Strings and keys keep their plain type.
		if (!p.key && p.nullable && !type.equals("System.String")) {
			type =  "System.Nullable`1["+type+"]";
		}
		return type;
	}

	/**
	 * Escapes the five XML special characters for use in both text and attribute values. For
	 * example, A&"B becomes A&amp;&quot;B. Null input returns null.
	 */
	private static String escapeXml(String s) {
		if (s == null)
			return null;
		// Capacity starts at the input length; the builder grows when entities lengthen the text.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i=0;i<s.length();i++) {
			char c = s.charAt(i);
			switch (c) {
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

}
