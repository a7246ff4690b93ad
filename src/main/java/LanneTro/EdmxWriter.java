/*
 * Builds an OData EDMX metadata document in stages: each process call writes an EntityType,
 * Singleton or action definition into the inherited buffer and queues its container entry in
 * entityContainerBody. handleRequest then wraps those queued entries in an EntityContainer and
 * closes the Schema, DataServices and Edmx elements. Whichever of the two runs first writes the
 * XML prologue and opening elements once, with namespaces chosen by version. Because only
 * handleRequest writes the closing tags, it has to come after every process call for the document
 * to be well formed.
 */
package LanneTro;

import java.io.OutputStream;
import java.util.Vector;

/**
 * Responsible for outputting EDMX (Entity Data Model) for a data source.
 */
public class EdmxWriter extends AtomResponseWriter {

    /**
     * Guards the prologue so it is written once per instance; it is set before the header is
     * built, so a failed attempt is not retried.
     */
    private boolean headerWritten = false;
    public OutputStream outputStream = null;
    private ODataAnnotations metadataContext = null;
    /**
     * Accumulates EntitySet, Singleton and import elements across process calls; they are emitted
     * only inside the EntityContainer written by handleRequest.
     */
    private String entityContainerBody = "";

    FunctionException lastException;

    @Override
    public void handleRequest(RequestContext requestContext) throws FunctionException {

        if (!headerWritten)
            writeHeader(requestContext);

        buffer.append(INDENT_3 + "<EntityContainer" + " Name=\"" + containerName + "\"");

        // Only the pre-4.0 headers declare the m prefix, so this attribute is limited to those
        // versions.
        if (version < 4.0) {
            buffer.append(" m:IsDefaultEntityContainer=\"true\"");
        }

        buffer.append(">\r\n");
        buffer.append(entityContainerBody);
        buffer.append(INDENT_3 + "</EntityContainer>\r\n");
        buffer.append(INDENT_2 + "</Schema>\r\n");
        buffer.append(INDENT_1 + "</edmx:DataServices>\r\n" + "</edmx:Edmx>\r\n");
        flushOutput(requestContext);
    }

    @Override
    public void process(RequestContext requestContext, ODataAnnotations annotations) throws FunctionException {

        if (!headerWritten)
            writeHeader(requestContext);

        String odataType = annotations.getAnnotation("odata:type");

        if (odataType != null && odataType.equals("action")) {
            writeAction(requestContext, annotations);
        } else if (odataType != null && odataType.equals("singleton") && version > 3.0) {
            writeEntitySet(requestContext, annotations, true);
        } else {
            writeEntitySet(requestContext, annotations, false);
        }
    }

    @Override
    protected void writeError(RequestContext requestContext, FunctionException error) {
        // Flushes the response obtained from RequestContext2.get(); the error details themselves
        // are not written here.
        RequestContext2.get().getResponse().flush();
    }

    private void writeHeader(RequestContext requestContext) throws FunctionException {
        headerWritten = true;
        try {
            if (metadataContext == null) {
                metadataContext = requestContext.getRootItem();
            }

            // The Content-Type is set only when the context carries an _httpheaders item.
            if (requestContext.getItem("_httpheaders") != null) {
                requestContext.getItem("_httpheaders").setValue("Content-Type", "application/xml;charset=utf-8");
            }

            // The fallback name also qualifies every type reference, e.g. DataServiceDB.Orders for
            // a table named Orders.
            if (containerName == null || containerName.length() <= 0) {
                containerName = "DataServiceDB";
            }

            // There are three header shapes: 4.0 and above uses the OASIS edm namespaces, exactly
            // 3.0 gets the v3 DataServiceVersion attributes, and every other value, including ones
            // between 3.0 and 4.0, gets the 2.0 form.
            if (version >= 4.0) {
                buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
                        + "<edmx:Edmx Version=\"4.0\" xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\">\r\n"
                        + "  <edmx:DataServices>\r\n"
                        + "    <Schema Namespace=\"" + containerName + "\" xmlns=\"http://docs.oasis-open.org/odata/ns/edm\">\r\n");
            } else if (version == 3.0) {
                buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
                        + "<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">\r\n"
                        + "  <edmx:DataServices m:DataServiceVersion=\"3.0\" m:MaxDataServiceVersion=\"3.0\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">\r\n"
                        + "    <Schema Namespace=\"" + containerName + "\" xmlns=\"http://schemas.microsoft.com/ado/2009/11/edm\">\r\n");
            } else {
                buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n"
                        + "<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">\r\n"
                        + "    <edmx:DataServices xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\" m:DataServiceVersion=\"2.0\">\r\n"
                        + "        <Schema Namespace=\"" + containerName + "\" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\" xmlns=\"http://schemas.microsoft.com/ado/2007/05/edm\">\r\n");
            }

        } catch (FunctionException e) {
            // Header failures go to handleRequestError instead of propagating, so the caller
            // carries on with whatever the buffer already holds.
            handleRequestError(requestContext, e);
        }
    }

    /**
     * Maps one column description to a Property element. The datatype is lowercased and trimmed,
     * then matched by prefix or suffix in a fixed order; int64 is tested before int because
     * startsWith("int") would also match it. For example, " DateTime " becomes Edm.DateTimeOffset
     * from version 4.0 and Edm.DateTime below it, while a plain "date" becomes Edm.Date only from
     * 4.0. Anything unmatched is written as an Edm.String with a MaxLength.
     */
    private String buildPropertyXml(String cname, String cdatatype, String csize, String iskey, String isnullable) {

        // When NameUtils.isEmpty reports the size as empty, MaxLength is written as Max for
        // strings and binaries.
        String maxLength = NameUtils.isEmpty(csize) ? "Max" : csize;
        String nullable = isnullable.toLowerCase();
        // Key columns are always written as non-nullable, whatever isnullable says; both iskey and
        // isnullable must be non-null because toLowerCase is called on them.
        if (iskey.toLowerCase().equals("true")) {
            nullable = "false";
        }

        String propertyXml = "\t<Property Name=\"" + cname + "\" " + "Type=\"";

        String datatype = cdatatype.toLowerCase().trim();

        if (version >= 4.0 && datatype.equals("date")) {
            propertyXml += "Edm.Date" + "\" Nullable=\"" + nullable + "\"";
        } else if (datatype.startsWith("date") || datatype.startsWith("datetime")) {
            propertyXml += "Edm.DateTime";
            if (version >= 4.0) {
                propertyXml += "Offset";
            }
            propertyXml += "\" Nullable=\"" + nullable + "\"";
        } else if (datatype.equals("time")) {
            propertyXml += "Edm.Time";
            if (version >= 4.0) {
                propertyXml += "OfDay";
            }
            propertyXml += "\" Nullable=\"" + nullable + "\"";
        } else if (datatype.startsWith("int64") || datatype.startsWith("long")) {
            propertyXml += "Edm.Int64" + "\" Nullable=\"" + nullable + "\"";
        } else if (datatype.startsWith("int") || datatype.startsWith("integer")) {
            propertyXml += "Edm.Int32" + "\" Nullable=\"" + nullable + "\"";
        } else if (datatype.startsWith("double")) {
            propertyXml += "Edm.Double" + "\" Nullable=\"" + nullable + "\"";
        } else if (datatype.startsWith("bool") || datatype.startsWith("boolean")) {
            propertyXml += "Edm.Boolean" + "\" Nullable=\"" + nullable + "\"";
        } else if (datatype.startsWith("decimal")) {
            propertyXml += "Edm.Decimal" + "\" Nullable=\"" + nullable + "\"";
        } else if (datatype.endsWith("binary")) {
            propertyXml += "Edm.Binary" + "\" Nullable=\"" + nullable + "\" MaxLength=\"" + maxLength + "\" ";
            // FixedLength is emitted only for pre-4.0 documents.
            if (version < 4.0) {
                propertyXml += "FixedLength=\"false\" ";
            }
        } else if (datatype.endsWith("guid")) {
            propertyXml += "Edm.Guid\" Nullable=\"" + nullable + "\"";
        } else {
            propertyXml += "Edm.String" + "\" Nullable=\"" + nullable + "\" MaxLength=\"" + maxLength + "\" ";
            if (version < 4.0) {
                propertyXml += "FixedLength=\"false\" ";
            }
        }

        propertyXml += "/>\r\n";

        return propertyXml;
    }

    /**
     * Writes one EntityType with its Key into the buffer and flushes it, while the matching
     * EntitySet or Singleton entry is only queued in entityContainerBody. The iskey, isnullable,
     * cdatatype and csize lists are read by index alongside odata:cname, so each needs at least as
     * many entries as the name list.
     */
    private void writeEntitySet(RequestContext requestContext, ODataAnnotations annotations, boolean singleton) throws FunctionException {

        Vector cname_list = annotations.getAnnotationValues("odata:cname", false);
        String table = annotations.getAnnotation("odata:table");
        String temp = "", keyref = "", propertyXml = "";

        // Without column names nothing is written, not even the container entry.
        if (cname_list == null)
            return;

        // A Singleton uses a Type attribute and an EntitySet uses an EntityType attribute; both
        // are qualified with the container name.
        entityContainerBody += INDENT_4 + "<" + (singleton ? "Singleton" : "EntitySet") + " Name=\""
                + table + "\" "
                + (singleton ? "Type" : "EntityType") + "=\"" + containerName + "." + table + "\" />\r\n";

        for (int i = 0; i < cname_list.size(); i++) {
            String cname = NameUtils.escapeXml((String) cname_list.get(i));
            String iskey = (String) annotations.getAnnotationValues("odata:iskey", false).elementAt(i);
            String isnullable = (String) annotations.getAnnotationValues("odata:isnullable", false).elementAt(i);
            String cdatatype = (String) annotations.getAnnotationValues("odata:cdatatype", false).elementAt(i);
            String csize = (String) annotations.getAnnotationValues("odata:csize", false).elementAt(i);

            // Every key column contributes a PropertyRef; a table with no key columns gets an
            // empty Key element.
            if (iskey.toLowerCase().equals("true")) {
                keyref += INDENT_5 + "<PropertyRef Name=\"" + cname + "\" />\r\n";
            }
            propertyXml += buildPropertyXml(cname, cdatatype, csize, iskey, isnullable);
        }

        temp = INDENT_3 + "<EntityType Name=\"" + table + "\">\r\n";
        temp += INDENT_4 + "<Key>\r\n";
        temp += keyref;
        temp += INDENT_4 + "</Key>\r\n";
        temp += propertyXml;
        temp += INDENT_3 + "</EntityType>\r\n";

        buffer.append(temp);

        flushOutput(requestContext);
    }

    /**
     * Input parameters become Edm.String Parameter elements, and output parameters are gathered
     * into a ComplexType named after the action plus Output, which becomes the collection return
     * type. Parameters in any other mode are ignored. Unlike writeEntitySet, this method does not
     * call flushOutput, so its buffer text goes out with the next flush.
     */
    private void writeAction(RequestContext requestContext, ODataAnnotations annotations) throws FunctionException {

        Vector pnames = annotations.getAnnotationValues("odata:pname", false);
        String action = annotations.getAnnotation("odata:action");

        if (pnames == null)
            return;

        Vector notNullParams = new Vector();
        StringBuilder importParamXml = new StringBuilder();

        for (int i = 0; i < pnames.size(); i++) {

            String pname = (String) pnames.get(i);
            String prequired = (String) annotations.getAnnotationValues("odata:prequired", false).elementAt(i);
            // pmode must be non-null, unlike prequired, which is checked before use.
            String pmode = (String) annotations.getAnnotationValues("odata:pmode", false).elementAt(i);

            if (pmode.equalsIgnoreCase("input")) {
                importParamXml.append(INDENT_5 + "<Parameter Name=\"" + pname + "\"" + " Type=\"Edm.String\" ");
                if (version < 4.0) {
                    importParamXml.append("Mode=\"In\" ");
                }
                if (prequired != null && prequired.equalsIgnoreCase("true")) {
                    importParamXml.append("Nullable=\"false\" ");
                }
                importParamXml.append("/>\r\n");
            } else if (pmode.equalsIgnoreCase("output")) {
                notNullParams.add(pname);
            }
        }

        if (notNullParams.size() > 0) {
            StringBuilder complexTypeXml = new StringBuilder(INDENT_4 + "<ComplexType Name=\"" + action + "Output" + "\">\r\n");
            for (int i = 0; i < notNullParams.size(); i++) {
                complexTypeXml.append(INDENT_5 + "<Property Name=\"" + ((String) notNullParams.get(i)) + "\" Type=\"Edm.String\"/>\r\n");
            }
            complexTypeXml.append(INDENT_4 + "</ComplexType>\r\n");
            buffer.append(complexTypeXml.toString());
        }

        // Below 4.0 the parameters sit inside the element named by getImportElementName. From 4.0
        // the container holds only a reference to the action, and an unbound Action element
        // carrying the parameters and return type goes into the schema buffer.
        if (version < 4.0) {
            entityContainerBody += INDENT_4 + "<" + getImportElementName() + " Name=\"" + action + "\" ";
            if (notNullParams.size() > 0) {
                entityContainerBody += "ReturnType=\"Collection(" + containerName + "." + action + "Output" + ")\"";
            }
            entityContainerBody += ">\r\n";
            entityContainerBody += INDENT_5 + importParamXml.toString();
            entityContainerBody += INDENT_4 + "</" + getImportElementName() + ">\r\n";
        } else {
            entityContainerBody += INDENT_4 + "<" + getImportElementName() + " Name=\"" + action + "\" Action=\"" + containerName + "." + action + "\" />\r\n";
            StringBuilder actionXml = new StringBuilder();
            actionXml.append(INDENT_4 + "<Action Name=\"" + action + "\" IsBound=\"false\">\r\n");
            actionXml.append(importParamXml.toString());
            if (notNullParams.size() > 0) {
                actionXml.append(INDENT_5 + "<ReturnType Type=\"Collection(" + containerName + "." + action + "Output" + ")\" />\r\n");
            }
            actionXml.append(INDENT_4 + "</Action>\r\n");
            buffer.append(actionXml.toString());
        }
    }
}
