/*
 * Loads an executable source named by a URL and runs it in a fresh context derived from the
 * caller's. The constructor strips a resource, jar, compiled, database or template prefix and lets
 * NameUtils.parseTarget fill the name, an optional fragment and URL parameters. It then picks a
 * CompiledProcessor, TemplateProcessor or FileExecution. respond pushes the source's output,
 * builds the child context with itself as handler, merges shared items and input, executes, then
 * restores the stack and streams in a finally block. process forwards each item to the captured
 * parent callback and records snapshots that respond writes out afterwards.
 */
package LanneTro;

import java.io.File;
import java.io.OutputStream;
import java.util.Vector;

public class ResourceLoader implements Handler, RequestHandler2 {

    /**
     * fields[0] is the source name or path and fields[1] an optional fragment, both filled by
     * NameUtils.parseTarget in the constructor.
     */
    private String[] fields = new String[2];
    /**
     * These are captured from the calling context at the start of respond, and process relies on
     * them, so process only works after respond has begun.
     */
    private Handler callback = null;
    private RequestContext sourceContext = null;
    private ODataAnnotations contextParams = null;
    private ODataAnnotations requestParams = null;
    private ODataAnnotations responseParams = null;
    private boolean needToPop = false;
    /**
     * The URL with its scheme prefix removed; onWarning parses it again with a suffix.
     */
    private String targetString = "";

    protected StreamProcessor source;
    /**
     * Snapshots added by process; respond replaces it before each run and writes it out when it is
     * not empty.
     */
    protected Vector results = new Vector();
    protected ODataAnnotations resources = new ODataAnnotations();

    public ResourceLoader(RequestContext ctx, String url, String cache) throws FunctionException {
        boolean isResource = false;
        boolean isJar = false;
        boolean isCompiled = false;
        boolean isDatabase = false;
        boolean isSmartViewForPOI = false;

        // Each prefix picks a loading route and is removed before parsing; a URL with no known
        // prefix is parsed as is and goes through the lookup chain at the end.
        if (url.startsWith("resource://")) {
            this.targetString = url.substring("resource://".length());
            isResource = true;
        } else if (url.startsWith("jar://")) {
            this.targetString = url.substring("jar://".length());
            isJar = true;
        } else if (url.startsWith("compiled://")) {
            this.targetString = url.substring("compiled://".length());
            isCompiled = true;
        } else if (url.startsWith("database://")) {
            this.targetString = url.substring("database://".length());
            isDatabase = true;
        } else if (url.startsWith("template://")) {
            this.targetString = url.substring("template://".length());
            isSmartViewForPOI = true;
        } else {
            this.targetString = url;
        }

        NameUtils.parseTarget(this.targetString, resources, fields);

        if (!isSmartViewForPOI && fields[0] != null && fields[0].endsWith(".xlsx")) {
            isSmartViewForPOI = true;
        }

        if (isCompiled) {
            this.source = new CompiledProcessor(fields[0], cache);
        } else if (isDatabase) {
            this.source = new FileExecution(null);
            ((FileExecution) this.source).loadSource(null, fields[0], NameUtils.loadFromDatabase(fields[0]), null, null);
        } else if (isSmartViewForPOI) {
            this.source = new TemplateProcessor(fields[0], cache);
            ((TemplateProcessor) this.source).load();
        } else if (isJar) {
            this.source = new FileExecution(null);
            ((FileExecution) this.source).reloadable = false;
            ((FileExecution) this.source).loadSource(null, fields[0], NameUtils.loadFromJar(fields[0]), null, null);
        } else if (isResource) {
            this.source = new FileExecution(null);
            ((FileExecution) this.source).loadSource(null, fields[0], NameUtils.loadResource(fields[0]), null, null);
        } else {
            // An unprefixed name tries, in order, a stream value from the context, an existing
            // file, and a class the formatter can find, and otherwise still loads it as a file.
            String str = ctx.readStreamValue(fields[0]);
            if (str != null) {
                this.source = new FileExecution(null);
                ((FileExecution) this.source).loadSource(cache, fields[0], str, null, null);
            } else {
                File file = new File(fields[0]);
                if (file.exists()) {
                    this.source = (NameUtils.isNullOrEmpty(cache)) ? new FileExecution(fields[0]) : new FileExecution(fields[0], cache);
                    ((FileExecution) this.source).loadFile();
                } else {
                    String type = NameUtils.templateKey(fields[0]);
                    // The class name joins the Java package and class-name forms of the template
                    // key.
                    if (ctx.getFormatter().findClass(CodeWriter.toJavaPackage(type) + "." + CodeWriter.toClassName(type), 5) != null) {
                        source = new CompiledProcessor(type, cache);
                    } else {
                        this.source = (NameUtils.isNullOrEmpty(cache)) ? new FileExecution(fields[0]) : new FileExecution(fields[0], cache);
                        ((FileExecution) this.source).loadFile();
                    }
                }
            }
        }
    }

    public ResourceLoader(RequestContext ctx, String url) throws FunctionException {
        this(ctx, url, null);
    }

    @Override
    public void onWarning(String suffix) {
        // Replaces the URL parameters instead of merging them: the original target is parsed again
        // with the suffix appended, and null leaves fields unchanged.
        this.resources = new ODataAnnotations();
        NameUtils.parseTarget(targetString + suffix, resources, null);
    }

    @Override
    public void respond(RequestContext ctx, boolean mergeWithParent) throws FunctionException {
        // Compiled sources are prepared only when not yet prepared.
        this.prepareSource(ctx);
        OutputStream used = null;
        OutputStream bound = null;

        RequestContext reused = null;
        this.responseParams = ctx.currentSession();
        this.contextParams = ctx.currentInput();
        this.callback = ctx.currentCallback();
        this.requestParams = ctx.currentOutput();
        this.sourceContext = ctx;
        // The source's output stays on the stack for the whole run and is popped in the finally
        // block.
        this.sourceContext.options.outputStack.push(source.getOutput());

        // Only when merging does the child receive the caller's response and bound streams;
        // otherwise it gets null for both.
        if (mergeWithParent) {
            used = ctx.responseStream;
            bound = ctx.getBoundStream();
        }

        reused = this.sourceContext.createCleanContext(this, used, bound);
        // The child shares the caller's options object, so the pushed output and any fragment set
        // below are also seen through the caller's context.
        reused.options = this.sourceContext.options;

        // Copies only the shared keys whose value in the caller's items is not null.
        for (int i = 0; i < reused.options.sharedKeys.size(); i++) {
            String key = (String) this.sourceContext.options.sharedKeys.get(i);
            if (sourceContext.items.get(key) != null) {
                reused.items.put(key, sourceContext.items.get(key));
            }
        }

        if (this.fields[1] != null) {
            reused.options.fragment = this.fields[1];
        }
        ODataAnnotations odataAnnotations = reused.getOrCreateItemRaw("_input");
        odataAnnotations.putAll(this.resources);
        // The caller's input is added after the URL parameters.
        odataAnnotations.putAll(this.contextParams);

        reused.applyFormatParams();
        // Carries the caller's abort flag into the child.
        reused.aborted = ctx.aborted;
        // A new vector for each run, so snapshots from an earlier call are not written again.
        this.results = new Vector();
        try {
            this.source.execute(reused);
            // After one process call the vector holds two snapshots, requestParams first and then
            // the item, so it is written only when process recorded something.
            if (this.results != null && this.results.size() > 0) {
                this.source.getOutput().getCache().writeResults(ctx, this.results);
            }
        } finally {
            // needToPop is set by process and cleared after the pop, so a later call pops only
            // when process ran during that call.
            if (needToPop) {
                sourceContext.popOutput();
                needToPop = false;
            }
            this.sourceContext.options.outputStack.pop();
            // Copies the child's response and bound streams back to the caller.
            if (mergeWithParent) {
                ctx.responseStream = reused.responseStream;
                ctx.bindOutputStream(reused.getBoundStream());
            }
        }
    }

    @Override
    public void process(RequestContext ctx, ODataAnnotations obj) throws FunctionException {
        // responseParams is reused for every item: its name is cleared and obj is assigned into
        // it, and the name is cleared again after the callback.
        this.responseParams.setName((String) null);
        this.responseParams.assign(obj, false);
        ODataAnnotations rootOutput = ctx.getRootItem();
        ODataAnnotations currentOutput = ctx.currentOutput();
        // When the current output is not the root, its entries are added to the root, which is
        // then pushed as the output for the callback.
        if (rootOutput != currentOutput) {
            rootOutput.putAll(currentOutput);
        }
        this.sourceContext.pushOutput(rootOutput);
        this.needToPop = true;
        this.callback.process(this.sourceContext, this.responseParams);
        this.responseParams.setName((String) null);
        if (this.source.getOutput() != null && this.source.getOutput().getCache() != null) {
            ScriptCache outputParameters = this.source.getOutput().getCache();
            // Snapshots are kept only when the cache is not suppressed and collects results, and
            // the first one in a run records requestParams ahead of the item.
            if (!outputParameters.isSuppressed() && outputParameters.collectResults) {
                if (this.results.size() == 0) {
                    this.results.add(ODataAnnotations.snapshot(this.requestParams, false));
                }
                this.results.add(ODataAnnotations.snapshot(obj, false));
            }
        }
    }

    @Override
    public OperationInfo createWriter(RequestContext ctx) throws FunctionException {
        // Prepares a compiled source first, as respond does, before reading its output info.
        this.prepareSource(ctx);
        return this.source.getOutput().getInfo();
    }

    private void prepareSource(RequestContext ctx) throws FunctionException {
        // Other source types need no preparation, and a CompiledProcessor that is already prepared
        // is left alone.
        if (this.source instanceof CompiledProcessor) {
            CompiledProcessor tmpSource = (CompiledProcessor) this.source;
            if (!tmpSource.isPrepared()) {
                tmpSource.prepare(ctx);
            }
        }
    }
}
