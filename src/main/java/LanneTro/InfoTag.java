/*
 * Compiles an rsb:info tag at construction into an OperationInfo document. The constructor reads
 * every attribute of the tag node into fixed fields or an "other:" map, and rejects any other
 * attribute. It then writes an escaped <rsb:info ...> element, appends the rendered text of the
 * tag's print-statement children, and parses the result into output. At run time, visiting a
 * RequestContext only flushes pending output and sets the level. Visiting a code writer emits a
 * location and a call when the writer is a CodeBuilder, and reports the tag as unsupported
 * otherwise.
 */
package LanneTro;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>The Info tag is used to provide information about a file
 * containing rsb source.</p>
 */
public class InfoTag implements ProfileVisitor
{
    private OperationInfo output = null;

    private XmlNode2 tagNode;

    /**
     * The constructor takes the element context and pulls out
     * all of the necessary attributes.
     * @param sTagNode The Element Context
     * @throws RsbCompileException When an unknown attribute is
     * encountered.
     */
    public InfoTag(XmlNode2 sTagNode) throws SourceError
    {
        this.tagNode = sTagNode;
        String desc = "";
        String keywords = "";
        String title = "";
        
        // Defaults that appear in the output when an attribute is absent: treatas is "list" and
        // the others are empty.
        String treatAs = "list";
        String url = "";
        String properties = "";
        // Three states: -1 means validate was not given and is left out of the output, 1 means
        // "true" in any case, and 0 means any other value.
        int validate = -1;
        String compileOptions = "";
        String connection = "";
        String restrictUser = "";
        String restrictRole = "";
        
        // Collects attributes with the "other" prefix. A repeated name overwrites the earlier
        // value.
        Hashtable otherProp = new Hashtable();
        
		TagHandlerFactory.createHandler(
				tagNode.getParent());
        
        // Loop through the attributes and fill out the
        // output fields.
        Enumeration keys = tagNode.extras.elements();
        String attrName = null;
        while (keys.hasMoreElements())
        {

        	Attribute4 att = (Attribute4) keys.nextElement();
        	attrName = att.getName();
            String val = att.getValue();

            // The first three checks are case-sensitive prefix matches, so "description" sets desc
            // but "Desc" does not. Because branches are tried in order, a name matched here never
            // reaches the later checks.
            if (attrName.startsWith("desc"))
            {
                desc = val;
            }
            else if (attrName.startsWith("title"))
            {
                title = val;
            }
        	else if (attrName.startsWith("url"))
        	{
        		url = val;
        	}
        	else if (attrName.toLowerCase().equals("treatas")) {
        		treatAs = val;
        	}
        	else if (attrName.toLowerCase().equals("keywords"))
        	{
        		keywords = val;
        	}
        	else if (attrName.toLowerCase().startsWith("prop")) {
        		properties = val;
        	}
          else if (attrName.toLowerCase().equals("validate")) {
            validate = ((val.toLowerCase().equals("true")) ? 1 : 0);
          }
          else if (attrName.toLowerCase().equals("compileoptions")) {
            compileOptions = val;
          }
          else if (attrName.toLowerCase().equals("connection"))
          {
            connection = val;
          }
          else if (attrName.toLowerCase().equals("restrictuser"))
          {
            restrictUser = val;
          }
          else if (attrName.toLowerCase().equals("restrictrole"))
          {
            restrictRole = val;
          }
            else if (att.getPrefix().equals("other"))
            {
                //There could be many property values with this prefix, so we store them separately for later
                otherProp.put("other:" + attrName, val);
            }
        	else
          {
                // Any attribute not handled above stops compilation of the whole tag.
                throw new RsbCompileException("rsb:info", "Attribute "
                        + attrName + " is not recognized by Info keyword.", tagNode);
          }
        }

        try
        {
            StringBuilder builder = new StringBuilder();
            // Each append writes the closing quote of the previous attribute before the next name.
            // For example, a desc of a"b becomes description="a&quot;b.
            builder.append("<rsb:info description=\"").append(escapeAttr(desc));
            builder.append("\" keywords=\"").append(escapeAttr(keywords));
            builder.append("\" title=\"").append(escapeAttr(title));
            builder.append("\" treatas=\"").append(escapeAttr(treatAs));
            builder.append("\" url=\"").append(escapeAttr(url));
            builder.append("\" properties=\"").append(escapeAttr(properties));
            builder.append("\" compileoptions=\"").append(escapeAttr(compileOptions));
            builder.append("\" connection=\"").append(escapeAttr(connection));
            builder.append("\" restrictuser=\"").append(escapeAttr(restrictUser));
            builder.append("\" restrictrole=\"").append(escapeAttr(restrictRole));

            //And now the catchall at the end...
            Enumeration propsKeys = otherProp.keys();
            String key = null;
            while (propsKeys.hasMoreElements()) {
              key = (String) propsKeys.nextElement();
              builder.append("\" ").append(key).append("=\"").append(escapeAttr((String) otherProp.get(key)));
            }

            // Closes the quote left open by the last attribute.
            builder.append("\" ");
            if (validate != -1) {
              builder.append("validate=\"").append((validate == 1) ? "true" : "false").append("\" ");
            }
            builder.append(">");

      // Only children whose userData is a PrintStatement add content; other children are skipped.
      // Each one is marked literal before it is rendered, which changes that statement object
      // itself.
      Enumeration infoKids = tagNode.getChildren().elements();
      while (infoKids.hasMoreElements())
      {
        XmlNode2 info = (XmlNode2)infoKids.nextElement();
        if (info.userData instanceof PrintStatement)
        {
            // Walk over the prints and mark them as raw text strings.
          PrintStatement prev = (PrintStatement) info.userData;
          prev.literal = true;
          builder.append(PrintStatement.renderString(prev, null));
        }

      }

      builder.append("</rsb:info>");

            // The document is named after the normalized template name of the tag's handler and
            // loaded from the markup built above.
            this.output = new OperationInfo(StringUtil.normalize(tagNode.handler.templateName));
            this.output.loadFromString(builder.toString());

        }
        catch (FunctionException e)
        {
            // Converts a failure from loading or rendering into a compile error tied to this tag
            // node.
            throw new RsbCompileException("rsb:info", e.getMessage(), tagNode);
        }
    }

    /**
     * Flushes the pending output and sets the level to the depth of the tag node.
     * 
     * @exception FunctionException
     */
    @Override
    public void visit(RequestContext ctx) throws FunctionException
    {
        // Pending output is flushed before the level changes, so it is written at the previous
        // level.
        ctx.flushPending();
        
        ctx.setLevel(this.tagNode.depth);
    }

    /**
     * Fetch the output document.
     * 
     * @return An Info xml document.
     * 
     */
    public OperationInfo getOutput()
    {
        return output;
    }

    /**
     * Set the output document.
     * @param output  The new information document.
     * 
     */
    public void setOutput(OperationInfo output)
    {
        this.output = output;
    }

    @Override
    public void visit(CodeWriter writer) throws FunctionException
    {
        // Only a CodeBuilder gets code; any other writer is told the tag is unsupported.
        if (writer instanceof CodeBuilder)
        {
            executeInfo((CodeBuilder) writer);
        }
        else
        {
            writer.unsupported("rsb:info");
        }
    }

    private void executeInfo(CodeBuilder ctx) throws FunctionException
    {
        // The location statement is written only when there is a tag node; the call statement is
        // always written.
        if (tagNode != null)
            ctx.writeLocation(tagNode).endStatement();
        ctx.appendCall("There is nothing to be done when Info Executes").endStatement();
    }

    private static String escapeAttr(String s) {
        // "&" is replaced first so the entities added by later replacements are not escaped again.
        // For example, <a&b> becomes &lt;a&amp;b&gt;.
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
                .replace(">", "&gt;");
    }

}
