package LanneTro;

import java.util.Vector;

/**
 * Writes the description of the service's feeds as a Swagger 2.0 (OpenAPI) JSON document, from
 * the same items EdmxWriter reads for $metadata: each entity set becomes a path that gets its rows
 * and a definition of its columns, each action a path that posts its input parameters and returns
 * its output parameters. The document is written whole at the end, since its paths and
 * definitions are separate sections.
 */
public class SwaggerGenerator extends AtomResponseWriter
{
    private StringBuffer paths = new StringBuffer();
    private StringBuffer definitions = new StringBuffer();
    private boolean failed = false;

    @Override
    protected boolean isJson()
    {
        return true;
    }

    @Override
    public void process(RequestContext requestContext, ODataAnnotations annotations) throws FunctionException
    {
        String odataType = annotations.getAnnotation("odata:type");
        if (odataType != null && odataType.equals("action"))
            writeAction(annotations);
        else
            writeEntitySet(annotations, odataType != null && odataType.equals("singleton") && version > 3.0);
    }

    @Override
    public void handleRequest(RequestContext requestContext) throws FunctionException
    {
        if (failed)
            return;
        if (containerName == null || containerName.length() <= 0)
            containerName = "DataServiceDB";

        buffer.append("{\r\n");
        buffer.append("\"swagger\": \"2.0\",\r\n");
        buffer.append("\"info\": {\"title\": \"").append(StringUtil.jsonEscape(containerName)).append("\", ");
        buffer.append("\"version\": \"").append(StringUtil.jsonEscape(versionString)).append("\"},\r\n");
        buffer.append("\"consumes\": [\"application/json\"],\r\n");
        buffer.append("\"produces\": [\"application/json\"],\r\n");
        buffer.append("\"paths\": {\r\n").append(paths).append("\r\n},\r\n");
        buffer.append("\"definitions\": {\r\n").append(definitions).append("\r\n}\r\n");
        buffer.append("}\r\n");
        flushOutput(requestContext);
    }

    @Override
    protected void writeError(RequestContext requestContext, FunctionException e) throws FunctionException
    {
        failed = true;
        super.writeError(requestContext, e);
    }

    /**
     * An entity set (or a singleton, which is one object) with its columns; without a column list
     * nothing is written, as in EdmxWriter.
     */
    private void writeEntitySet(ODataAnnotations annotations, boolean singleton) throws FunctionException
    {
        Vector cnames = annotations.getAnnotationValues("odata:cname", false);
        String table = annotations.getAnnotation("odata:table");
        if (cnames == null)
            return;

        String ref = "{\"$ref\": \"#/definitions/" + StringUtil.jsonEscape(table) + "\"}";
        appendSeparator(paths);
        paths.append("\"/").append(StringUtil.jsonEscape(table)).append("\": {\"get\": {");
        paths.append("\"operationId\": \"get").append(StringUtil.jsonEscape(table)).append("\", ");
        paths.append("\"responses\": {\"200\": {\"description\": \"").append(StringUtil.jsonEscape(table)).append("\", \"schema\": ");
        if (singleton)
            paths.append(ref);
        else
            paths.append("{\"type\": \"array\", \"items\": ").append(ref).append("}");
        paths.append("}}}}");

        StringBuffer properties = new StringBuffer();
        StringBuffer required = new StringBuffer();
        Vector keys = annotations.getAnnotationValues("odata:iskey", false);
        Vector types = annotations.getAnnotationValues("odata:cdatatype", false);
        for (int i = 0; i < cnames.size(); i++)
        {
            String cname = StringUtil.jsonEscape((String) cnames.get(i));
            if (i > 0)
                properties.append(", ");
            properties.append("\"").append(cname).append("\": ").append(schemaOf((String) types.elementAt(i)));
            if (((String) keys.elementAt(i)).equalsIgnoreCase("true"))
            {
                if (required.length() > 0)
                    required.append(", ");
                required.append("\"").append(cname).append("\"");
            }
        }
        appendDefinition(table, properties, required);
    }

    /**
     * An action: its input parameters go in the posted body, its output parameters make the
     * items of the result (the "Output" type EdmxWriter declares).
     */
    private void writeAction(ODataAnnotations annotations) throws FunctionException
    {
        Vector pnames = annotations.getAnnotationValues("odata:pname", false);
        String action = annotations.getAnnotation("odata:action");
        if (pnames == null)
            return;

        StringBuffer inputs = new StringBuffer();
        StringBuffer required = new StringBuffer();
        StringBuffer outputs = new StringBuffer();
        Vector modes = annotations.getAnnotationValues("odata:pmode", false);
        Vector requireds = annotations.getAnnotationValues("odata:prequired", false);
        for (int i = 0; i < pnames.size(); i++)
        {
            String pname = StringUtil.jsonEscape((String) pnames.get(i));
            String pmode = (String) modes.elementAt(i);
            String prequired = (String) requireds.elementAt(i);
            if (pmode.equalsIgnoreCase("input"))
            {
                if (inputs.length() > 0)
                    inputs.append(", ");
                inputs.append("\"").append(pname).append("\": {\"type\": \"string\"}");
                if (prequired != null && prequired.equalsIgnoreCase("true"))
                {
                    if (required.length() > 0)
                        required.append(", ");
                    required.append("\"").append(pname).append("\"");
                }
            }
            else if (pmode.equalsIgnoreCase("output"))
            {
                if (outputs.length() > 0)
                    outputs.append(", ");
                outputs.append("\"").append(pname).append("\": {\"type\": \"string\"}");
            }
        }

        appendSeparator(paths);
        paths.append("\"/").append(StringUtil.jsonEscape(action)).append("\": {\"post\": {");
        paths.append("\"operationId\": \"").append(StringUtil.jsonEscape(action)).append("\", ");
        paths.append("\"parameters\": [{\"name\": \"parameters\", \"in\": \"body\", \"schema\": {\"type\": \"object\", \"properties\": {")
                .append(inputs).append("}");
        if (required.length() > 0)
            paths.append(", \"required\": [").append(required).append("]");
        paths.append("}}], ");
        paths.append("\"responses\": {\"200\": {\"description\": \"").append(StringUtil.jsonEscape(action)).append("\"");
        if (outputs.length() > 0)
        {
            paths.append(", \"schema\": {\"type\": \"array\", \"items\": {\"$ref\": \"#/definitions/")
                    .append(StringUtil.jsonEscape(action)).append("Output\"}}");
            appendDefinition(action + "Output", outputs, new StringBuffer());
        }
        paths.append("}}}}");
    }

    private void appendDefinition(String name, StringBuffer properties, StringBuffer required)
    {
        appendSeparator(definitions);
        definitions.append("\"").append(StringUtil.jsonEscape(name)).append("\": {\"type\": \"object\", \"properties\": {")
                .append(properties).append("}");
        if (required.length() > 0)
            definitions.append(", \"required\": [").append(required).append("]");
        definitions.append("}");
    }

    private static void appendSeparator(StringBuffer section)
    {
        if (section.length() > 0)
            section.append(",\r\n");
    }

    /**
     * The JSON schema type of a column's data type, by the same reading of the type names as
     * EdmxWriter's property types.
     */
    private String schemaOf(String cdatatype)
    {
        String datatype = cdatatype.toLowerCase().trim();
        if (datatype.equals("date"))
            return "{\"type\": \"string\", \"format\": \"date\"}";
        if (datatype.startsWith("date"))
            return "{\"type\": \"string\", \"format\": \"date-time\"}";
        if (datatype.startsWith("int64") || datatype.startsWith("long"))
            return "{\"type\": \"integer\", \"format\": \"int64\"}";
        if (datatype.startsWith("int"))
            return "{\"type\": \"integer\", \"format\": \"int32\"}";
        if (datatype.startsWith("double"))
            return "{\"type\": \"number\", \"format\": \"double\"}";
        if (datatype.startsWith("bool"))
            return "{\"type\": \"boolean\"}";
        if (datatype.startsWith("decimal"))
            return "{\"type\": \"number\"}";
        if (datatype.endsWith("binary"))
            return "{\"type\": \"string\", \"format\": \"byte\"}";
        if (datatype.endsWith("guid"))
            return "{\"type\": \"string\", \"format\": \"uuid\"}";
        return "{\"type\": \"string\"}";
    }
}
