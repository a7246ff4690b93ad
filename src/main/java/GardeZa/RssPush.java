/*
 * Handles an rsb:push tag: the constructor turns the tag's attributes into expressions, generate
 * emits Java source for a call to RSBPushKeyWord.Exec when given a CodeWriter, and execute renders
 * at run time. At run time renderItem resolves the target item, temporarily replaces its title and
 * description, optionally pushes a meta item as output item, and notifies the root with the item.
 * Child elements are reached through their handlers both when generating code and when rendering
 * the description.
 */
package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class RssPush
    implements CipherCallback
{
    private Element element;

    private Expression encoding;
    private Expression item;

    private Expression title;
    private Expression description;
    private Expression meta;

    private RsbItem rssItem;

    /**
     * Any visitor other than a CodeWriter only gets the tag name.
     */
    @Override
    public void generate(Visitor2 visitor)
        throws ApiException2
    {
        if (visitor instanceof CodeWriter)
        {
            generateCode((CodeWriter)visitor);
        }
        else
            visitor.visitTag("rsb:push");
    }

    /**
     * With child elements the call gets an anonymous body whose execChildren method holds the code
     * each child handler writes; without children a null argument marker is written instead. The
     * marker comments are emitted verbatim, and the context argument always closes the call.
     */
    private void generateCode(CodeWriter code)
        throws ApiException2
    {
        if (element != null)
        {
            code.writeComment(element).newLine();
        }

        code.write("RSBPushKeyWord.Exec(");
        code.writeArguments("RSBPushKeyWord", item,
            title, description, meta, encoding);

        Vector children = element != null ? element.getChildren() : new Vector();
        if (children.size() > 0)
        {
            code.pad(1)
                .write("/*@*/) {/*@*/").newLine().indent();

            code.write("/*@*/protected void execChildren/*@*//*#, delegate#*/(RSBIntContext ")
                .write(code.contextVar())
                .write(") throws RSBException {")
                .newLine().indent();

            for (Enumeration e = children.elements();
                e.hasMoreElements();)
            {
                Element def =
                    (Element)e.nextElement();

                CipherCallback exporter = def.handler;
                if (exporter != null)
                    exporter.accept(code);
            }

            code.outdent().write("}").newLine();

            code.endMethod();
            code.outdent().write("/*@*/}/*@*//*#)#*/");
        }
        else
            code.pad(1).write("/*#, null#*/)");

        code.write(", ");
        code.writeContext().write(")")
            .endStatement();
    }

    /**
     * Attribute names are matched case-insensitively: item and title must match whole, while
     * description, meta and encoding accept any name starting with desc, meta or encod, so
     * "Description" and "encoding" both work. Any other attribute throws LocatedException.
     */
    public RssPush(Element element)
        throws LocatedException
    {
        this.element = element;

        for (int k = 0, imax = this.element.attributes.size();
            k < imax; k++)
        {
            XmlAttribute attribute =
                (XmlAttribute)this.element.attributes.elementAt(k);
            String name = attribute.getLocalName();
            String value = attribute.getValue();

            if (name.equalsIgnoreCase("item"))
            {
                item = new Expression(value, this.element);
            }
            else
            if (name.equalsIgnoreCase("title"))
            {
                title = new Expression(value, this.element);
            }
            else
            if (name.toLowerCase().startsWith("desc"))
            {
                description = new Expression(value, this.element);
            }
            else
            if (name.toLowerCase().startsWith("meta"))
            {
                meta = new Expression(value, this.element);
            }
            else
            if (name.toLowerCase().startsWith("encod"))
            {
                encoding = new Expression(value, this.element);
            }
            else
            {
                throw new LocatedException("rsb:push",
                    "Unknown attribute " + name + ".",
                        this.element);
            }
        }
    }

    /**
     * Builds a push without an element; a null argument leaves the matching expression unset, and
     * renderChildren then does nothing.
     */
    public RssPush(String item, String title,
               String description, String meta,
               String encoding)
        throws LocatedException
    {
        if (item != null)
            this.item = new Expression(item, null);
        if (title != null)
            this.title = new Expression(title, null);
        if (description != null)
            this.description = new Expression(description, null);
        if (meta != null)
            this.meta = new Expression(meta, null);
        if (encoding != null)
            this.encoding = new Expression(encoding, null);
    }

    @Override
    public void execute(RequestContext ec)
        throws ApiException2
    {
        ec.enter();
        // Reads element.lineNumber, so this needs the element-based constructor.
        ec.setLocation(element.lineNumber);

        renderItem(this, ec);
    }

    /**
     * Static and takes the push, storing the resolved item in push.rssItem.
     */
    public static void renderItem(RssPush push, RequestContext ec)
        throws ApiException2
    {
        boolean isCData = false;

        String desc = null;
        String title = null;

        Vector dBackup = null;
        Vector tBackup = null;

        // Only the encoding value cdata, in any case, sets the flag; other values have no effect.
        if (push.encoding != null)
        {
            String encoding = push.encoding.evaluate(ec);
            encoding = encoding.toLowerCase();

            isCData = encoding.equals("cdata");
        }

        // A named item missing from the context throws; without an item attribute the current item
        // is used.
        if (push.item != null)
        {
            String name = push.item.evaluate(ec);
            push.rssItem = ec.getItem(name);
            if (push.rssItem == null)
            {
                throw new LocatedException("rsb:push",
                    "No such item " + push.item.evaluate(ec),
                    push.element);
            }
        }
        else
        {
            push.rssItem = ec.getCurrentItem();
        }

        if (push.title != null)
        {
            title = push.title.evaluate(ec);
        }

        if (push.description != null)
        {
            desc = push.description.evaluate(ec);
        }
        else
        {
            // without a description attribute the rendered children become the description
            OutputStream stream = null;

            try
            {
                ByteArrayOutputStream baos =
                    new ByteArrayOutputStream();

                // Output is redirected to a buffer while the children render; the captured bytes
                // are then also written to the original stream, so the page output still contains
                // them.
                stream = ec.getOutputStream();
                ec.setOutputStream(baos);

                push.renderChildren(ec);

                byte[] content = baos.toByteArray();
                if (content.length > 0)
                {
                    if (stream != null)
                        stream.write(content);
                    desc = ByteUtil.bytesToString(content);
                }
            }
            catch (IOException ioe)
            {
                throw new LocatedException("rsb:push",
                        "Unable to write to the template stream.",
                        push.element);
            }
            finally
            {
                // Restores the original stream even on failure, and turns an empty description
                // into null so the item's description is left alone.
                ec.setOutputStream(stream);
                desc =
                    (desc != null && desc.equals("")) ? null : desc;
            }
        }

        // The current values are saved before overwriting, for the restore in the finally block
        // below.
        if (desc != null)
        {
            dBackup = push.rssItem.lookupValues("rss:description", false);
            push.rssItem.setValue("rss:description", desc);
        }

        if (title != null)
        {
            tBackup = push.rssItem.lookupValues("rss:title", false);
            push.rssItem.setValue("rss:title", title);
        }

        if (isCData)
        {
            push.rssItem.setValue("_cdata_description", "true");
        }

        RsbItem frame = null;
        // A meta name that resolves to no item leaves frame null, and no output item is pushed.
        if (push.meta != null)
        {
            String name = push.meta.evaluate(ec);
            frame = ec.getItem(name);
        }

        if (frame != null)
            ec.pushOutputItem(frame);

        try
        {
            ec.notifyRoot(push.rssItem);
        }
        finally
        {
            // restore the item's previous description and title
            if (desc != null)
            {
                push.rssItem.setValuesFor("rss:description", dBackup);
            }
            if (title != null)
            {
                push.rssItem.setValuesFor("rss:title", tBackup);
            }
            if (frame != null)
                ec.popOutputItem();
        }
    }

    /**
     * Children without a handler are skipped.
     */
    protected void renderChildren(RequestContext ec)
        throws ApiException2
    {
        if (element == null)
            return;

        for (Enumeration e = element.getChildren().elements();
            e.hasMoreElements();)
        {
            Element def = (Element)e.nextElement();
            CipherCallback exporter = def.handler;

            if (exporter != null)
                exporter.render(ec);
        }
    }
}
