/*
 * Routes output either to a record consumer or to a response writer chosen from
 * ctx.options.format. With no consumer, the first call to either process overload or handleError
 * picks the writer and calls its handleResponse once. Later items and the request end go to that
 * writer. A name matching no writer and no plugin type falls back to RSS, and the recorded error
 * is reported by process(RequestContext). Items can also be copied into an optional buffer.
 */
package LanneTro;

import java.util.Vector;

/**
 * Handler that takes the format name and calls the appropriate formatter.
 */
public class FormatSelector implements Handler
{
    /**
     * Target consumer for non-formatted output
     */
    private RecordConsumer sink = null;

    /**
     * True only after formatter.handleResponse has run; while no formatter exists it stays false,
     * so selection is retried on the next call.
     */
    private boolean started = false;
    /**
     * Set when the format name matches no built-in writer and no resolvable plugin type; reported
     * through handleError once the fallback writer exists.
     */
    private FunctionException formatError = null;
    /**
     * Assigned only in selectFormatter, which runs only when sink is null, so with a consumer this
     * stays null and handleError rethrows.
     */
    private RequestHandler formatter = null;

    /**
     * Vector for buffering the output
     */
    private Vector buffer = null;
    private OperationInfo operation = null;

    /**
     * A null sink makes output go through a writer selected from the request format.
     */
    public FormatSelector(RecordConsumer sink)
    {
        this.sink = sink;
    }

    /**
     * True installs a new empty vector, dropping earlier entries; false leaves an existing buffer
     * in place.
     */
    public void setBuffering(boolean value)
    {
        if (value)
            buffer = new Vector();
    }

    /**
     * Null until setBuffering(true); in UX mode it holds ODataAnnotations copies, otherwise
     * ItemView wrappers.
     */
    public Vector getBuffer()
    {
        return buffer;
    }

    @Override
    public void process(RequestContext ctx, ODataAnnotations item) throws FunctionException
    {
        if (!this.started)
        {
            if (this.sink == null)
                selectFormatter(ctx);

            ODataAnnotations iv = ctx.currentOutput();

            // process any operation information

            String opname = iv.getValue("_opname", false);
            // With no _opname value, operation keeps its previous value.
            if (opname != null)
                this.operation = (OperationInfo) ctx.options.operations.get(opname);

            if (this.operation != null)
                this.operation.writeOperationInfo(iv);

            if (this.formatter != null)
            {
                this.started = true;
                this.formatter.handleResponse(ctx);
            }
        }

        // In UX mode a copy of the item is kept before its properties are removed.

        ODataAnnotations xi = null;
        if (ctx.options.uxMode)
        {
            xi = ODataAnnotations.copyOf(item, false);
            // The formatter at the end of this method receives this stripped item; the buffer and
            // sink get the copy.
            item.removeProperties("*");
        }

        // Without a copy, a new item without properties is buffered.

        if (this.buffer != null)
        {
            if (xi == null)
            {
                ODataAnnotations noProps = new ODataAnnotations();

                if (item.isMarked())
                    noProps.setMarked(true);

                noProps.copyFrom(item, false);
                ItemView iff = new ItemView(noProps);

                this.buffer.add(iff);
            }
            else
            {
                this.buffer.add(xi);
            }
        }

        // Formatter is null whenever a sink is set, so the two branches never both apply.
        if (this.sink != null)
        {
            ItemView iff = null;
            if (xi == null)
            {
                iff = new ItemView(item);
            }
            else
            {
                iff = new ItemView(xi);
            }
            sink.accept(iff);
        }
        else if (this.formatter != null)
            this.formatter.process(ctx, item);
    }

    /**
     * Same lazy start as the item overload, then a recorded format error is written before
     * handleRequest. With a sink this does nothing.
     */
    public void process(RequestContext ctx) throws FunctionException
    {
        if (!this.started)
        {
            if (this.sink == null)
                selectFormatter(ctx);

            if (this.formatter != null)
            {
                this.started = true;
                this.formatter.handleResponse(ctx);
            }
        }

        if ((this.formatError != null) && (this.formatter != null))
            handleError(ctx, this.formatError);

        if (this.formatter != null)
            this.formatter.handleRequest(ctx);
    }

    private void selectFormatter(RequestContext ctx) throws FunctionException
    {
        // Without a response stream nothing is chosen and the callers retry on their next call.
        if ((this.formatter == null) && (ctx.responseStream != null))
        {
            String formatName = ctx.options.format;

            // Null or empty names skip the table and reach the RSS default without recording an
            // error.
            if ((formatName != null) && (!formatName.equals("")))
            {
                // Matching is case-sensitive, so "JSON" misses every branch and goes to the plugin
                // lookup.
                if (formatName.equals("html"))
                {
                    this.formatter = new PluginFormatter(new HtmlTableFormatter());
                }
                else if (formatName.equals("json"))
                {
                    this.formatter = new JsonResponseWriter();
                }
                else if (formatName.equals("jsonp"))
                {
                    this.formatter = new BaseOutputWriter();
                }
                else if (formatName.equals("atom"))
                {
                    this.formatter = new AtomFeedWriter();
                }
                else if (formatName.equals("rss"))
                {
                    this.formatter = new RssWriter();
                }
                else if (formatName.equals("iqy"))
                {
                    // iqy, infoxml, info-j, raw_response_bytes, wsdl, googlegadgetinfo, phoneinfo
                    // and null all get a plain ResponseWriter.
                    this.formatter = new ResponseWriter();
                }
                else if (formatName.equals("infoxml"))
                {
                    this.formatter = new ResponseWriter();
                }
                else if (formatName.equals("info-j"))
                {
                    this.formatter = new ResponseWriter();
                }
                else if (formatName.equals("raw_response_bytes"))
                {
                    this.formatter = new ResponseWriter();
                }
                else if (formatName.equals("console"))
                {
                    this.formatter = new ResponseRenderer();
                }
                else if (formatName.equals("dsmetadata"))
                {
                    this.formatter = new EdmxWriter();
                }
                else if (formatName.equals("wsdl"))
                {
                    this.formatter = new ResponseWriter();
                }
                else if (formatName.equals("googlegadgetinfo"))
                {
                    this.formatter = new ResponseWriter();
                }
                else if (formatName.equals("csv"))
                {
                    this.formatter = new DelimitedTextWriter();
                }
                else if (formatName.equals("tsv"))
                {
                    this.formatter = new DelimitedTextWriter();
                }
                else if (formatName.equals("soap"))
                {
                    this.formatter = new SoapWriter();
                }
                else if (formatName.equals("odata"))
                {
                    this.formatter = new ODataFeedWriter();
                }
                else if (formatName.equals("odata_json"))
                {
                    this.formatter = new ODataJsonFeedWriter();
                }
                else if (formatName.equals("dsdefault"))
                {
                    this.formatter = new AtomServiceWriter();
                }
                else if (formatName.equals("dsdefault_json"))
                {
                    this.formatter = new ODataJsonServiceWriter();
                }
                else if (formatName.equals("odata_action"))
                {
                    this.formatter = new ODataActionWriter();
                }
                else if (formatName.equals("odata_action_json"))
                {
                    this.formatter = new CollectionOutput();
                }
                else if (formatName.equals("phone"))
                {
                    this.formatter = new HtmlPage();
                }
                else if (formatName.equals("phoneinfo"))
                {
                    this.formatter = new ResponseWriter();
                }
                else if (formatName.equals("null"))
                {
                    this.formatter = new ResponseWriter();
                }
                else if (formatName.equals("sharepoint"))
                {
                    this.formatter = new SharePointWriter();
                }
                else if (formatName.equals("swagger"))
                {
                    this.formatter = new SwaggerGenerator();
                }
                else
                {
                    // check for a plugin formatter before reporting the error
                    ItemFormatter ft = null;

                    try
                    {
                        // Any exception from resolveType is swallowed, so a failing lookup counts
                        // as not found.
                        ft = ctx.resolveType(formatName);
                    }
                    catch (Exception ex)
                    {
                    }

                    if (ft != null)
                    {
                        this.formatter = new PluginFormatter(ft);
                    }
                    else
                    {
                        // Kept rather than thrown so it can be written through the RSS fallback
                        // below.
                        this.formatError = new FunctionException("format", "Feed formatter " + formatName + " could not be found. Using rss to report error.");
                    }
                }
            }

            if (this.formatter == null)
            {
                this.formatter = new RssWriter();
                // Keeps the option in line with the writer actually used, for later readers of it.
                ctx.options.format = "rss";
            }

            NameUtils.prepare(ctx);
        }
    }

    /**
     * Errors get the same lazy start, so handleResponse precedes handleRequestError; with no
     * formatter, from a sink or no stream, the error is rethrown.
     */
    public void handleError(RequestContext ctx, FunctionException error) throws FunctionException
    {
        if (!this.started)
        {
            if (this.sink == null)
                selectFormatter(ctx);


            if (this.formatter != null)
            {
                this.started = true;
                this.formatter.handleResponse(ctx);
            }
        }

        if (this.formatter != null)
            this.formatter.handleRequestError(ctx, error);
        else
            throw error;
    }
}
