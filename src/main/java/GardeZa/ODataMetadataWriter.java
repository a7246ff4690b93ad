/*
 * Builds an OData metadata EDMX document, picking namespaces and element forms by maxVersion. Each
 * process call handles one item: entity types, complex types and v4 actions are written straight
 * into the shared sb buffer, while the EntitySet, Singleton and import entries for the
 * EntityContainer build up in odparts. beforeCall then writes the container from odparts and
 * closes Schema, DataServices and Edmx, so it has to run after every process call or later items
 * fall outside the document. The header is written once, by whichever method runs first.
 */
package GardeZa;

import java.io.OutputStream;
import java.util.Vector;

public class ODataMetadataWriter extends ODataResponseWriter {

    /**
     * Keeps the XML prolog and Schema opening from being written more than once across process and
     * beforeCall.
     */
    private boolean headerWritten = false;

    public OutputStream outputStream = null;

    private RsbItem ds = null;

    /**
     * Collects the EntityContainer children, one entry per entity set, singleton or action. It can
     * only be emitted once all items are processed, because the container comes after every type
     * definition.
     */
    private String odparts = "";

    /**
     * {@inheritDoc}
     */
    @Override
    public void beforeCall(RequestContext context) throws ApiException2
    {
        // Writes the header if no item was processed, so even an empty document has its prolog.
        if (!headerWritten)
            writeHeader(context);

        sb.append((TRIPLE_INDENT + "<EntityContainer Name=\"" + containerName + "\""));
        // The m prefix is declared only in the v2 and v3 headers, so the attribute is left out for
        // v4.
        if (maxVersion < 4)
        	sb.append(" m:IsDefaultEntityContainer=\"true\"");
        sb.append(">\r\n");
        // At this point odparts holds every entry added by the earlier process calls.
        sb.append(odparts); //  schema container data
        sb.append(TRIPLE_INDENT + "</EntityContainer>\r\n");
        sb.append(DOUBLE_INDENT + "</Schema>\r\n");
        sb.append(INDENT + "</edmx:DataServices>\r\n</edmx:Edmx>\r\n");

        // The whole closing section goes out in one flush, after the remaining text is appended to
        // sb.
        flushBuffer(context);
    }

    ApiException2 error;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void process(RequestContext context, RsbItem api2) throws ApiException2
    {
        if (!headerWritten)
            writeHeader(context);

        // Dispatch goes by odata:type. "action" goes to writeAction, and "singleton" becomes a
        // Singleton only when maxVersion is above 3. Every other value, including a missing
        // attribute or "singleton" on v2 or v3, is written as an ordinary EntitySet.
        String type = api2.getAttribute("odata:type");
        if (type != null && type.equals("action")) {
             writeAction(context, api2);
        } else if (type != null && type.equals("singleton") && maxVersion > 3) {
            
        	writeEntitySet(context, api2, true);
        } else {
    
        	writeEntitySet(context, api2, false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeErrorBody(RequestContext context, ApiException2 ee)
    {
        
        // Only the current response is flushed; the ee argument is not written into the body.
        ResponseOutput ci = RequestContext2.current().getResponse();

        ci.flush();
    }

    /// <summary>Writes the XML file header.</summary>
    private void writeHeader(RequestContext context) throws ApiException2
    {
        // Set before the try, so a header that fails partway is not written again on the next
        // call.
        headerWritten = true;

        try {
            // fetch the control data if unknown
            if (ds == null)
               ds = context.getItem();

            // The Content-Type is set only when the context has an _httpheaders item.
            if (context.getItem("_httpheaders") != null)
            	context.getItem("_httpheaders").set("Content-Type", "application/xml;charset=utf-8");

            if (containerName == null || containerName.length() <= 0) {

                // A null or empty containerName becomes "DataStore", and that value is used for
                // the Schema namespace and every qualified type name later on.
                containerName = "DataStore";
            }
            
            // For 4 and above the OASIS edmx/edm namespaces are used. Version 3 uses the older
            // EDMX 1.0 envelope with DataServiceVersion 3.0, and every other value falls to the
            // 2.0 form.
            if (maxVersion >= 4) {
            	// version 4.0
            	sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<edmx:Edmx Version=\"4.0\" xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\">\r\n"
            	    + "  <edmx:DataServices>\r\n"
            	    + "    <Schema Namespace=\"" + containerName + "\" xmlns=\"http://docs.oasis-open.org/odata/ns/edm\">\r\n");
            } else if (maxVersion == 3) {
                // version 3.0
                sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">\r\n"
                    + "  <edmx:DataServices m:DataServiceVersion=\"3.0\" m:MaxDataServiceVersion=\"3.0\" xmlns:m=\"http://schemas.microsoft." +
                        "com/ado/2007/08/dataservices/metadata\">\r\n"
                    + "    <Schema Namespace=\"" + containerName + "\" " +
                    "xmlns=\"http://schemas.microsoft.com/ado/2009/11/edm\">\r\n");
            } else {
          
                sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas." +
                    "microsoft.com/ado/2007/06/edmx\">\r\n"
                    + "    <edmx:DataServices xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\" " +
                    "m:DataServiceVersion=\"2.0\">\r\n"
                    + "        <Schema Namespace=\"" + containerName + "\" xmlns:d=\"http://schemas.microsoft.com/ado/" +
                    "2007/08/dataservices\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\" xmlns=\"" +
                    "http://schemas.microsoft.com/ado/2007/05/edm\">\r\n");
            }
        }
        catch (ApiException2 aex) {

            // The ApiException2 is passed to onError rather than thrown to the caller.
            onError(context, aex);
        }
    }

    /**
     * Returns one Property element line. A key column is always written Nullable="false" whatever
     * isnullable says. Both flags are lowercased, so they must not be null. MaxLength falls back
     * to "Max" when length is null or empty.
     */
    private String buildProperty(String name, String datatype, String length, String iskey, String isnullable)
    {
        String len;
        if (StringUtil3.isEmpty(length))
            len = "Max";
        else
            len = length;

        String nul = isnullable.toLowerCase();
        String key = iskey.toLowerCase();
        if (key.equals("true"))
            nul = "false";

        String s = "\t<Property Name=\"" + name + "\" " + "Type=\"";
        String dt = datatype.toLowerCase().trim();
        
        // Order matters, because the tests use prefixes and suffixes. With v4, "date" alone
        // becomes Edm.Date, and any other type starting with "date" (such as "datetime") becomes
        // DateTimeOffset. Before v4, plain "date" also becomes Edm.DateTime.
        if (maxVersion >= 4 && dt.equals("date")) {
            s += "Edm.Date\" Nullable=\"" + nul + "\"";
        } else if (dt.startsWith("date") || dt.startsWith("datetime")) {
            s += "Edm.DateTime";
            if (maxVersion >= 4)
            	s += "Offset";
            s += "\" Nullable=\"" + nul + "\"";
        } else if (dt.equals("time")) {
            // "time" must match exactly; names such as "timestamp" fall through to Edm.String.
            s += "Edm.Time";
            if (maxVersion >= 4)
            	s += "OfDay";
            s += "\" Nullable=\"" + nul + "\"";
        }
        else if (dt.startsWith("int64") || dt.startsWith("long")) {
            // This test comes before the int test, because "int64" also starts with "int".
            s += "Edm.Int64\" Nullable=\"" + nul + "\"";
        }
        else if (dt.startsWith("int") || dt.startsWith("integer")) {
            // For example, "int32" and "integer" become Edm.Int32, while "int64" was caught above.
            s += "Edm.Int32\" Nullable=\"" + nul + "\"";
        }
        else if (dt.startsWith("double")) {
            s += "Edm.Double\" Nullable=\"" + nul + "\"";
        }
        else if (dt.startsWith("bool") || dt.startsWith("boolean")) {
            s += "Edm.Boolean\" Nullable=\"" + nul + "\"";
        }
        else if (dt.startsWith("decimal")) {
            s += "Edm.Decimal\" Nullable=\"" + nul + "\"";
        }
        else if (dt.endsWith("binary")) {
            // Any type ending in "binary", such as "varbinary", gets a MaxLength. FixedLength is
            // emitted only before v4.
            s += "Edm.Binary\" Nullable=\"" + nul + "\" MaxLength=\"" + len + "\" ";
            if (maxVersion < 4)
                s += "FixedLength=\"false\" ";
        } else if (dt.endsWith("guid")) {
            s += "Edm.Guid\" Nullable=\"" + nul + "\"";
        }
        else { // (default to string otherwise)
            // Unmatched types such as "varchar" or "nvarchar" become strings with MaxLength, "Max"
            // when no size was given.
            s += "Edm.String\" Nullable=\"" + nul + "\" MaxLength=\"" + len + "\" ";
            if (maxVersion < 4)
                s += "FixedLength=\"false\" ";
        }

        s += "/>\r\n";
        return s;
    }

    
    /// <summary>Write xml to define an entity set (or singleton) and its entity type.</summary>
    private void writeEntitySet(RequestContext context, RsbItem api, boolean singleton) throws ApiException2
     {
         // Column metadata comes as parallel lists keyed by position: odata:cname, iskey,
         // isnullable, cdatatype and csize. Each of the other lists must have at least as many
         // entries as cname.
         Vector cname = api.lookupValues("odata:cname", false);
         String tbl = api.getAttribute("odata:table");
    	 String icol = "";
         String ccol = "";

         // An item without column names adds nothing, not even a container entry.
         if (cname == null)
             return;

        // The container entry is queued in odparts, and the EntityType it references is written to
        // sb below.
        odparts += QUADRUPLE_INDENT + "<" + (singleton ? "Singleton" : "EntitySet") + " Name=\"" + tbl + "\" " + (singleton ? "Type" : "EntityType") + "=\"" + containerName + "." + tbl + "\""
            		+  " />\r\n";
        String nxt = "";
        String nam;
        for (int i = 0; i < cname.size(); i++) {

            nam = (String)cname.get(i);
            nam = StringUtil3.normalizeName(nam);
            // The lists are looked up again for every column. Each value must be non-null, because
            // iskey and isnullable are lowercased.
            String iskey = (String)api.lookupValues("odata:iskey", false).elementAt(i);
            String isnu = (String)api.lookupValues("odata:isnullable", false).elementAt(i);
            String cdt = (String)api.lookupValues("odata:cdatatype", false).elementAt(i);
            String csz = (String)api.lookupValues("odata:csize", false).elementAt(i);

            // Example: for columns id (iskey "true") and name, Key holds only PropertyRef id, and
            // id's Property is forced to Nullable="false".
            if (iskey.toLowerCase().equals("true"))
                ccol += QUINTUPLE_INDENT + "<PropertyRef Name=\"" + nam + "\" />\r\n";
            nxt += buildProperty(nam, cdt, csz, iskey, isnu);
        }
        
        String ki = TRIPLE_INDENT + "<EntityType Name=\"" + tbl + "\">\r\n";

        ki += QUADRUPLE_INDENT + "<Key>\r\n";
        ki += ccol;
        ki += QUADRUPLE_INDENT + "</Key>\r\n";
        // The Key block has to come before the Property elements inside EntityType, so it is put
        // in front of the properties collected in the loop.
        nxt = ki + nxt;
        nxt += TRIPLE_INDENT + "</EntityType>\r\n";
        sb.append(nxt);
        // Each entity type is flushed as soon as it is complete.
        flushBuffer(context);
    }

	 /// <summary>Write xml to define an action (stored procedure).</summary>
    private void writeAction(RequestContext context, RsbItem api) throws ApiException2
    {
        // Parameters come as parallel lists odata:pname, prequired and pmode, matched by index.
        // The pmode value must be non-null for every parameter.
        Vector parameters = api.lookupValues("odata:pname", false);
        String aname = api.getAttribute("odata:action");

        // An action without parameters writes nothing, neither an import nor a definition.
        if (parameters == null)
            return;
        String params = "";

        // Names of output parameters, which become properties of the "<action>Output" complex
        // type.
        Vector outputColumns = new Vector();
        
        for (int i = 0; i < parameters.size(); i++) {

            String pram = (String)parameters.get(i);
            String prequ = (String)api.lookupValues("odata:prequired", false).elementAt(i);
            String pmode = (String)api.lookupValues("odata:pmode", false).elementAt(i);

            // Only "input" and "output" modes are matched, ignoring case; parameters with any
            // other mode are skipped. Every input parameter is typed Edm.String.
            if (pmode.equalsIgnoreCase("input")) {
                params += QUINTUPLE_INDENT + "<Parameter Name=\"" + pram + "\""
                    + " Type=\"Edm.String\" ";
                if (maxVersion < 4)
                    params += "Mode=\"In\" ";
                
                // A missing prequired value leaves the parameter nullable.
                if (prequ != null && prequ.equalsIgnoreCase("true"))
                    params += "Nullable=\"false\" ";
                
                params += "/>\r\n";
            }
            
            else if (pmode.equalsIgnoreCase("output"))
                outputColumns.add(pram);

        }

        // output parameters are exposed as a collection of a complex type
        String outparams = "";
        // The complex type goes to sb at once and is not flushed here, unlike in writeEntitySet.
        if (outputColumns.size() > 0) {
            outparams = QUADRUPLE_INDENT + "<ComplexType Name=\"" + aname + "Output" + "\">\r\n";
            for (int i = 0; i < outputColumns.size(); i++) {
                outparams += QUINTUPLE_INDENT + "<Property Name=\"" + (String)outputColumns.get(i)
                    + "\" Type=\"Edm.String\"/>\r\n";
            }
            outparams += QUADRUPLE_INDENT + "</ComplexType>\r\n";
            sb.append(outparams);
        }

        // Before v4 the parameters and return type sit inside the import element in odparts. From
        // v4 on, odparts gets only a reference, and the parameters go into an unbound Action
        // definition in sb.
        if (maxVersion < 4) {
        	
            odparts += QUADRUPLE_INDENT + "<" + getImportElementName() + " Name=\"" + aname + "\" ";
            if (outputColumns.size() > 0)
                odparts += "ReturnType=\"Collection(" + containerName + "." + aname + "Output" + ")\"";
            odparts += ">\r\n";
            odparts += QUINTUPLE_INDENT + params;
            odparts += QUADRUPLE_INDENT + "</" + getImportElementName() + ">\r\n";
        } else {
            // new (v4.0-style)
            odparts += QUADRUPLE_INDENT + "<" + getImportElementName() + " Name=\"" + aname + "\" Action=\"" + containerName + "." + aname + "\" " + "/>" + "\r\n";
            // Example: action GetOrders with output column total in container DataStore yields
            // ReturnType Collection(DataStore.GetOrdersOutput).
            StringBuilder sb3 = new StringBuilder();
            sb3.append(QUADRUPLE_INDENT + "<Action Name=\"" + aname + "\" IsBound=\"false\">\r\n");
            sb3.append(params);
            if (outputColumns.size() > 0)
                sb3.append(QUINTUPLE_INDENT + "<ReturnType Type=\"Collection(" + containerName + "." + aname + "Output" + ")\" />\r\n");
            sb3.append(QUADRUPLE_INDENT + "</Action>\r\n");
            sb.append(sb3.toString());
        }
    }

}
