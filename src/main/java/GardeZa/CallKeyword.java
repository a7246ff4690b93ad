/*
 * Runs one call step: it loads a named operation and passes each row the operation reports through
 * the step's child elements. Rows can also be written through a feed formatter, captured into an
 * in-memory feed cache, paged, or replaced by a diff against a cache file. Both constructors only
 * store unevaluated Expressions; execute evaluates them in initialize, then run drives the
 * operation, the first, last and else blocks and the error handlers, and restores the context in
 * its finally block. Rows reach process, which pages them, captures them or hands them to emitRow.
 * Input, output and meta items, the feed handler and request options are pushed onto the
 * RequestContext in initialize and popped at the end of the same run, so the per-run fields must
 * be reset by initialize each time. generate instead writes source code for three writer types.
 */
package GardeZa;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Serves as the step (execute), as the feed handler that receives rows (process), and as the
 * container that claims its error, else, first, last and finally children (registerChild).
 */
public class CallKeyword implements CallStep, CipherCallback, FeedHandler {
    protected static final int separatorKey = 10;
    /**
     * Key under which emitRow publishes the separator in magicAttrs: "" for the first emitted row,
     * the evaluated separator (default ",") for later ones.
     */
    private static final String SEPARATOR_KEY = "_separator";
    protected String metaKey = null;
    protected String outKey = null;
    protected Expression authType = null;
    protected Vector handlers;
    protected FinallyBlock finallyBlock = null;
    /**
     * When true, runChildren adds the current item to the context's results after the body of each
     * emitted row.
     */
    private boolean echoEnabled = false;
    /**
     * When set, rows are first only captured; afterwards run stores the feed's cache URI under
     * this name in magicAttrs and passes the output item once through process.
     */
    public String feedName = null;
    /**
     * Set by run once the captured feed is published; from then on process emits rows instead of
     * capturing them.
     */
    protected boolean feedSaved = false;
    protected Expression diffExpr;
    protected CipherCallback elseHandler = null;
    protected Expression pageExpr;
    protected Expression pageSizeExpr;
    /**
     * True once process has been called in the current run, even for null rows or rows off the
     * page; run uses it to choose between the last block and the else block.
     */
    protected boolean rowsProcessed;
    protected boolean headerWritten = false;
    /**
     * Feed attribute name parsed from cache or save; when non-null, rows are captured and
     * saveFeedMeta registers them.
     */
    protected String feedAttribute = null;
    protected FirstTag firstHandler = null;
    protected Formatter formatter = null;
    protected Expression formatExpr = null;
    protected boolean suppressed = false;
    protected RsbItem inputRef;
    protected Expression inExpr;
    /**
     * One-based row counter, incremented before the paging test, so the first row is 1.
     */
    protected int rowIndex = 0;
    protected LastNode lastHandler = null;
    /**
     * Taken from the tag's lineNumber and passed to setDepth in execute; the string constructor
     * leaves it at 1.
     */
    protected int nestingLevel = 1;
    /**
     * Per-call attributes attached as a child of the output item: _op, _index, the separator key
     * and, with feedName set, the cache URI.
     */
    protected RsbItem magicAttrs = new RsbItem("rsb:call magicattrs");
    public String metaParamName = "_meta";
    protected RsbItem metaOutput;
    protected Expression metaExpr;
    protected Expression httpMethodExpr;
    protected Element tag;
    /**
     * Item the meta name held before the call; run binds the name back to it in its finally block.
     */
    protected RsbItem metaReference;
    /**
     * Item created for the out name during initialize; run binds the out name to it when the call
     * ends.
     */
    protected RsbItem outputRef;
    protected RsbItem outputItem;
    protected Expression outExpr;
    public SessionHandler operation = null;
    protected String label = null;
    public Expression opExpr;
    protected Expression httpHeadersExpr;
    public String outParamName = "_out";
    /**
     * pageNumber and pageLength matter only while paged is true; initialize resets them to 1 and
     * -1 on every run.
     */
    protected int pageNumber = 1;
    protected int pageLength = -1;
    protected boolean paged = false;
    protected Expression passwordExpr;
    /**
     * Error to rethrow at the end of run or emitRow; handleError sets it when no handler catches
     * an exception.
     */
    protected ApiException2 pendingError = null;
    /**
     * These flags record which pushes initialize completed, so run's finally block pops only
     * those.
     */
    protected boolean contextPushed;
    protected boolean inputRefPushed;
    protected boolean metaPushed;
    protected boolean outputPushed;
    protected OutputStream outStream = null;
    protected Vector feedRows = null;
    protected String feedUri = null;
    protected Expression userExpr;
    protected Expression authTokenExpr;
    /**
     * Context auth token from before this call; run puts it back in its finally block.
     */
    private String savedAuthToken = null;
    /**
     * A single RequestOptions instance reused across runs; its operation field stays null until
     * the options are pushed, and run checks it before popping.
     */
    private RequestOptions requestOptions = new RequestOptions();
    private String ignorePrefix;
    private Expression separatorExpr = null;
    private String opPackage = null;
    private String loopPath = null;
    private Expression proxyHostExpr = null;
    private Expression proxyPortExpr = null;
    private Expression proxyUserExpr = null;
    private Expression proxyPasswordExpr = null;
    private Expression proxyAuthTypeExpr = null;
    private Expression proxySslTypeExpr = null;

    /**
     * Reads the element's attributes into Expressions and checks how they combine; an attribute
     * with an empty value is skipped as if absent.
     */
    public CallKeyword(Element xmlElement) throws LocatedException {
        this.rowsProcessed = false;
        this.tag = xmlElement;
        this.nestingLevel = this.tag.lineNumber;
        this.opPackage = this.tag.source.workingDirectory;
        this.loopPath = this.tag.source.file;
        int i = 0;
        this.handlers = new Vector();
        this.metaExpr = new Expression(this.metaParamName, this.tag);
        Enumeration props = xmlElement.attributes.elements();
        while (props.hasMoreElements()) {
            XmlAttribute attribute = (XmlAttribute)props.nextElement();
            String name = attribute.getLocalName();
            String expr = attribute.getValue();
            if (!StringUtil3.isEmpty(expr)) {
                // Any attribute whose lowercased name starts with op selects the operation, and
                // this test runs before all the others.
                if (name.toLowerCase().startsWith("op")) {
                    this.opExpr = new Expression(expr, this.tag);
                } else if (name.equalsIgnoreCase("in") || name.equalsIgnoreCase("input")) {
                    this.inExpr = new Expression(expr, this.tag);
                } else if (name.equalsIgnoreCase("out") || name.equalsIgnoreCase("output")) {
                    this.outExpr = new Expression(expr, this.tag);
                } else if (name.equalsIgnoreCase("meta")) {
                    this.metaExpr = new Expression(expr, this.tag);
                } else if (name.equalsIgnoreCase("return") || name.equalsIgnoreCase("diff")) {
                    this.diffExpr = new Expression(expr, this.tag);
                } else if (name.equalsIgnoreCase("format")) {
                    this.formatExpr = new Expression(expr, this.tag);
                } else if (name.equalsIgnoreCase("cache") || name.equalsIgnoreCase("save")) {
                    // A null parse result, or one flagged retryable or complete, is rejected;
                    // otherwise its errorMessage field becomes the feed attribute.
                    ErrorResponse feedInfo = StringUtil3.parseAttributeName(expr);
                    if (feedInfo == null || feedInfo.retryable || feedInfo.complete) {
                        throw new LocatedException("rsb:call", "Invalid attribute name in feed parameter of rsb:call. Name used :" + this.feedAttribute, this.tag);
                    }
                    this.feedAttribute = feedInfo.errorMessage;
                } else if (name.equalsIgnoreCase("page")) {
                    this.pageExpr = new Expression(expr, this.tag);
                } else if (name.equalsIgnoreCase("ignoreprefix")) {
                    this.ignorePrefix = expr;
                } else if (name.equalsIgnoreCase("user")) {
                    this.userExpr = new Expression(expr, this.tag);
                } else if (name.equalsIgnoreCase("authtoken")) {
                    this.authTokenExpr = new Expression(expr, this.tag);
                } else if (name.equalsIgnoreCase("httpMethod")) {
                    this.httpMethodExpr = new Expression(expr, this.tag);
                } else if (name.equalsIgnoreCase("password")) {
                    this.passwordExpr = new Expression(expr, this.tag);
                } else if (name.startsWith("sep")) {
                    this.separatorExpr = new Expression(expr, this.tag);
                } else if (name.equalsIgnoreCase("http_headers")) {
                    this.httpHeadersExpr = new Expression(expr, this.tag);
                } else if (name.equalsIgnoreCase("authtype")) {
                    this.authType = new Expression(expr, this.tag);
                    // Only literal scheme names are checked here; a dynamic value is checked when
                    // initialize evaluates it.
                    if (!this.authType.isDynamic() && !expr.equalsIgnoreCase("basic") && !expr.equalsIgnoreCase("digest")) {
                        throw new LocatedException("http:auth", "Only 'basic' and 'digest' authentication schemes are supported in this version.", this.tag);
                    }
                } else if (name.equalsIgnoreCase("pagesize")) {
                    this.pageSizeExpr = new Expression(expr, this.tag);
                } else if (name.equalsIgnoreCase("item")) {
                    // This check sees only in or out attributes that came earlier in attribute
                    // order; item sets both to the same expression.
                    if (this.inExpr != null || this.outExpr != null) {
                        throw new LocatedException("rsb:call", "Either parameters in & out or parameter item can be specified, not both.", this.tag);
                    }
                    this.inExpr = new Expression(expr, this.tag);
                    this.outExpr = new Expression(expr, this.tag);
                } else if (name.equalsIgnoreCase("proxyHost")) {
                    this.proxyHostExpr = new Expression(expr, this.tag);
                } else if (name.equalsIgnoreCase("proxyPort")) {
                    this.proxyPortExpr = new Expression(expr, this.tag);
                } else if (name.equalsIgnoreCase("proxyuser")) {
                    this.proxyUserExpr = new Expression(expr, this.tag);
                } else if (name.equalsIgnoreCase("proxyPassword")) {
                    this.proxyPasswordExpr = new Expression(expr, this.tag);
                } else if (name.equalsIgnoreCase("proxyAuthType")) {
                    this.proxyAuthTypeExpr = new Expression(expr, this.tag);
                    if (!this.proxyAuthTypeExpr.isDynamic() && !expr.equalsIgnoreCase("basic") && !expr.equalsIgnoreCase("digest")) {
                        throw new LocatedException("proxy:auth", "Only 'basic' and 'digest' authentication schemes are supported in this version.", this.tag);
                    }
                } else if (name.equalsIgnoreCase("proxySSLType")) {
                    this.proxySslTypeExpr = new Expression(expr, this.tag);
                    String type = expr.toLowerCase();
                    // The checks are prefix tests, so "automatic" passes through
                    // startsWith("auto").
                    if (!this.proxySslTypeExpr.isDynamic() && !type.startsWith("auto") && !type.startsWith("always") && !type.startsWith("never") && !type.startsWith("tunnel")) {
                        throw new LocatedException("proxy:ssl", "Only 'automatic', 'always', 'never' and 'tunnel' proxy types are supported in this version.", this.tag);
                    }
                } else {
                    throw new LocatedException("rsb:call", "Unknown keyword parameter " + name + ".", this.tag);
                }
            }
            ++i;
        }
        // operation is still null in a newly built object, so in practice the op attribute is
        // required.
        if (this.operation == null && this.opExpr == null) {
            throw new LocatedException("rsb:call", "The parameter op must be specified.", this.tag);
        }
        if (this.httpMethodExpr != null && this.inExpr == null) {
            throw new LocatedException("http:method", "Input item (parameter in) must be specified when HttpMethod parameter is used. ", this.tag);
        }
        // Credential parameters must be given all together or not at all.
        if (this.userExpr != null || this.passwordExpr != null || this.authType != null) {
            if (this.userExpr == null || this.passwordExpr == null || this.authType == null) {
                throw new LocatedException("http:auth", "All the parameters 'user', 'password' and 'auth' are required for http authentication.", this.tag);
            }
        }
        // Proxy credentials follow the same all-or-none rule.
        if (this.proxyUserExpr != null || this.proxyPasswordExpr != null || this.proxyAuthTypeExpr != null) {
            if (this.proxyUserExpr == null || this.proxyPasswordExpr == null || this.proxyAuthTypeExpr == null) {
                throw new LocatedException("proxy:auth", "All the parameters 'proxyuser', 'password' and 'proxyauth' are required for proxy authentication.", this.tag);
            }
        }
    }

    /**
     * While capture is on and the feed is not yet published, appends a copy of the current context
     * item to feedRows. The first call also inserts a copy of the meta item at index 0, so the
     * list holds the meta snapshot followed by one entry per captured row. feedRows must already
     * exist; initialize creates it whenever feedAttribute is set or paged is true, which covers
     * this condition. Exceptions while copying the row are swallowed.
     */
    protected void saveFeed(RequestContext context) throws ApiException2 {
        if ((this.feedAttribute != null || this.paged && !this.suppressed) && !this.feedSaved) {
            if (this.feedRows.size() == 0) {
                RsbItem metaItem = new RsbItem("rsb:call saved feed - meta");
                metaItem.mergeFrom(context.getMetaItem(), false);
                this.feedRows.add(0, metaItem);
            }
            try {
                RsbItem keywordItem = new RsbItem("rsb:call saved_feed");
                keywordItem.mergeFrom(context.getCurrentItem(), false);
                this.feedRows.add(keywordItem);
            }
            catch (Exception e) {
            }
        }
    }

    public void setEchoEnabled(boolean taginfo) {
        this.echoEnabled = taginfo;
    }

    public boolean getEchoEnabled() {
        return this.echoEnabled;
    }

    public void addChild(Element child) {
        this.tag.addChild(child);
    }

    /**
     * Writes the formatter header once, before any row. The operation name is put on the meta item
     * only for this header call and cleared again in the finally block, even when the write fails.
     */
    protected void writeOperationResult(RequestContext context) throws ApiException2 {
        if (this.formatter != null && this.outStream != null) {
            RsbItem metaItem = context.getMetaItem();
            metaItem.putValue("operation", this.magicAttrs.lookupFirstValue("_op", true));
            try {
                String str = this.formatter.formatHeader(new BusItemAdapter(context.getMetaItem()), null);
                if (!StringUtil3.isEmpty(str)) {
                    this.outStream.write(ByteUtil.toBytes(str));
                }
            }
            catch (IOException e) {
                throw new ApiException2("rsb:call", "Could not write the formatted output as RSBTemplate response. The write failed becasue of the following error. " + ErrorUtil.getMessage(e));
            }
            finally {
                metaItem.setValuesFor("operation", (Vector) null);
            }
        }
    }

    /**
     * Writes the formatter footer; run calls it after all rows and before the last and else
     * blocks.
     */
    protected void finishFormatter() throws ApiException2 {
        if (this.formatter != null && this.outStream != null) {
            try {
                String string = this.formatter.formatFooter();
                if (!StringUtil3.isEmpty(string)) {
                    this.outStream.write(ByteUtil.toBytes(string));
                }
            }
            catch (IOException e) {
                throw new ApiException2("rsb:call", "Unable to write feed formatter output to template stream.");
            }
        }
    }

    @Override
    public void execute(RequestContext context) throws ApiException2 {
        context.beginStep();
        context.setDepth(this.nestingLevel);
        CallKeyword.run(this, context);
    }

    /**
     * Drives one call in a fixed order: initialize, formatter header, rows (diff loop or
     * operation), footer, last or else block, feed registration and publication. The finally block
     * undoes each push initialize made, binds the out name to outputRef and the meta name back to
     * metaReference, restores the auth token and only then throws any pending error, so cleanup
     * also happens when initialize or the operation fails.
     */
    public static void run(CallKeyword _this, RequestContext context) throws ApiException2 {
        try {
            _this.initialize(context);
            _this.writeOperationResult(context);
            try {
                // A diff expression replaces the operation run entirely; rows then come from
                // iterateLoop.
                if (_this.diffExpr != null) {
                    _this.iterateLoop(context);
                } else {
                    if (_this.paged) {
                        _this.onStart(context);
                    }
                    if (!_this.suppressed) {
                        // By this point initialize has pushed this object as the context's feed
                        // handler, along with the input, output and meta items.
                        _this.operation.process(context, false);
                    }
                }
            }
            catch (BreakOutsideBlockException ignored) {
            }
            catch (ApiException2 ax) {
                if (!(ax instanceof BreakOutsideBlockException)) {
                    _this.handleError(ax, context);
                }
            }
            catch (Exception e) {
                String opname = _this.magicAttrs.lookupFirstValue("_op", true);
                String str = opname == null ? "" : opname + " ";
                throw new LocatedException("rsb:call", "Operation " + str + "failed with the error: " + ErrorUtil.getMessage(e), _this.tag);
            }
            _this.finishFormatter();
            try {
                // The last block runs only when at least one row came through process, and the else
                // block runs only when none did. Both are skipped when an error is already
                // pending.
                if (_this.pendingError == null) {
                    if (_this.rowsProcessed) {
                        _this.runLast(context);
                    }
                    if (!_this.rowsProcessed) {
                        _this.runElse(context);
                    }
                }
            }
            catch (ApiException2 ax) {
                _this.handleError(ax, context);
            }
            // Captured rows are registered in the feed cache only when the call ended without a
            // pending error.
            if ((_this.feedAttribute != null || _this.paged && !_this.suppressed) && _this.pendingError == null) {
                _this.saveFeedMeta(context);
            }
            // With feedName set, the cache URI is published on the magic attributes. feedSaved is
            // set, and the output item is then passed once more through process, this time to be
            // emitted.
            if (_this.feedName != null) {
                _this.magicAttrs.setValue(_this.feedName, _this.feedUri);
                _this.feedSaved = true;
                // This extra process call increments rowIndex like any row; because feedSaved is
                // now true it goes on to emitRow unless paging rejects its index.
                _this.process(context, _this.outputItem);
            }
        }
        finally {
            // Each pop is guarded by the flag set right after the matching push, so a failure
            // partway through initialize pops only what was pushed.
            if (_this.contextPushed) {
                context.popFeedHandler();
            }
            if (_this.inputRefPushed) {
                context.popInputItem();
            }
            if (_this.outputPushed) {
                context.popOutputItem();
            }
            // outKey and metaKey came from resolveItemName; removing them drops the working items
            // stored under those keys.
            if (_this.outKey != null) {
                context.getItems().remove(_this.outKey);
            }
            if (_this.metaKey != null) {
                context.getItems().remove(_this.metaKey);
            }
            if (_this.metaPushed) {
                context.popMetaItem();
            }
            // Restored unconditionally, undoing any authtoken override made in initialize.
            context.options.authToken = _this.savedAuthToken;
            // operation is non-null only once initialize has reached pushRequestOptions.
            if (_this.requestOptions.operation != null) {
                context.popRequestOptions(_this.requestOptions);
            }
            // During the call the out name pointed at outputItem; afterwards it points at
            // outputRef. The out expression is evaluated again here.
            if (_this.outExpr != null && _this.outputRef != null) {
                String name = StringUtil3.toItemName(_this.outExpr.evaluate(context));
                context.getItems().put(name, _this.outputRef);
            }
            // The meta name pointed at metaOutput during the call and is bound back to the item it
            // held before.
            if (_this.metaExpr != null && _this.metaReference != null) {
                String name = StringUtil3.toItemName(_this.metaExpr.evaluate(context));
                context.getItems().put(name, _this.metaReference);
            }
            // Thrown last, so every pop and rebinding above has already happened.
            if (_this.pendingError != null) {
                throw _this.pendingError;
            }
        }
    }

    protected void runFirst(RequestContext context) throws ApiException2 {
        if (this.firstHandler != null) {
            this.firstHandler.execute(context);
        }
    }

    protected void runLast(RequestContext context) throws ApiException2 {
        if (this.lastHandler != null) {
            this.lastHandler.execute(context);
        }
    }

    protected void runElse(RequestContext context) throws ApiException2 {
        if (this.elseHandler != null) {
            this.elseHandler.execute(context);
        }
    }

    /**
     * Executes each remaining child element's handler in document order; registerChild has already
     * removed error, else, first, last and finally children, so only the row body is left.
     * Children without a handler are skipped.
     */
    protected void runChildren(RequestContext context) throws ApiException2 {
        if (this.tag != null) {
            Enumeration children = this.tag.getChildren().elements();
            while (children.hasMoreElements()) {
                Element child = (Element)children.nextElement();
                CipherCallback c = child.handler;
                if (c == null) continue;
                c.execute(context);
            }
        }
        if (this.echoEnabled) {
            RsbItem response = context.getCurrentItem();
            context.addResult(response);
        }
    }

    @Override
    public void process(RequestContext context, RsbItem row) throws ApiException2 {
        ++this.rowIndex;
        this.rowsProcessed = true;
        // Rows outside the requested page are counted but not emitted.
        if (this.paged && (this.rowIndex <= (this.pageNumber - 1) * this.pageLength || this.rowIndex > this.pageNumber * this.pageLength)) {
            return;
        }
        // A null row has already been counted but is otherwise ignored.
        if (row == null) return;
        // While a feed is being captured under feedName, rows are stored by saveFeed instead of
        // being run through the child elements. Once feedSaved is set, process emits normally.
        if (this.feedName != null && !this.feedSaved) {
            this.saveFeed(context);
            return;
        }
        this.emitRow(context, row);
    }

    /**
     * Runs the child body for one row, with the row pushed as both input and output item. The
     * first emitted row also runs the first block and gets "" as its separator. The finally block
     * runs the finally child, resets the row's filter, pops both items and then rethrows any
     * pending error after clearing it, so the error goes to the caller of process and does not
     * carry over to the next row.
     */
    protected void emitRow(RequestContext context, RsbItem row) throws ApiException2 {
        // The index is written before the body runs, so children read the current row's number.
        this.magicAttrs.setValue("_index", "" + this.rowIndex);
        try {
            String separator = ",";
            if (this.separatorExpr != null) {
                // Evaluated for each row, so a dynamic separator can change from row to row.
                separator = this.separatorExpr.evaluate(context);
            }
            context.pushInputItem(row);
            context.pushOutputItem(row);
            if (!this.headerWritten) {
                this.runFirst(context);
                separator = "";
            }
            // Stays set for the rest of the run, so the first block runs at most once per run;
            // initialize clears it.
            this.headerWritten = true;
            this.magicAttrs.putValue(SEPARATOR_KEY, separator);
            this.runChildren(context);
            if (this.formatter != null && this.outStream != null) {
                this.writeRow(row);
            }
            // Runs after the children, so the captured copy reflects the current item as the body
            // left it.
            this.saveFeed(context);
            return;
        }
        catch (ContinueException cx) {
        }
        catch (ApiException2 ax) {
            // handleError records an uncaught error as pendingError; the finally block below
            // clears and throws it.
            this.handleError(ax, context);
            return;
        }
        finally {
            // The nested try makes sure the pops and the rethrow happen even when the finally
            // child throws.
            try {
                if (this.finallyBlock != null) {
                    this.finallyBlock.execute(context);
                }
            }
            finally {
                row.setFilter("*");
                context.popInputItem();
                context.popOutputItem();
                if (this.pendingError != null) {
                    ApiException2 pex = this.pendingError;
                    this.pendingError = null;
                    throw pex;
                }
            }
        }
    }

    /**
     * Formats the row through a BusItemAdapter and writes the text to the template stream; an
     * empty result writes nothing, and an IOException becomes an ApiException2.
     */
    protected void writeRow(RsbItem row) throws ApiException2 {
        if (this.formatter != null && this.outStream != null) {
            try {
                String str = this.formatter.formatItem(new BusItemAdapter(RsbItem.copyItem(row, false)));
                if (!StringUtil3.isEmpty(str)) {
                    this.outStream.write(ByteUtil.toBytes(str));
                }
            }
            catch (IOException e) {
                throw new ApiException2("rsb:call", "Could not write the formatted output as RSBTemplate response. The write failed becasue of the following error. " + ErrorUtil.getMessage(e));
            }
        }
    }

    /**
     * Offers the exception to each registered handler in registration order and stops at the first
     * that reports it caught. If none catches it, including when there are no handlers, the
     * original exception becomes pendingError for run or emitRow to throw later. Always returns
     * true.
     */
    protected boolean handleError(ApiException2 ex, RequestContext context) throws ApiException2 {
        boolean handled = false;
        try {
            for (int i = 0; i < this.handlers.size(); ++i) {
                ErrorHandler2 handler = (ErrorHandler2)this.handlers.elementAt(i);
                handler.setException(ex);
                handler.execute(context);
                if (handled = handler.isCaught()) {
                    break;
                }
            }
        }
        catch (ApiException2 rex) {
            this.pendingError = rex;
        }
        if (!handled) {
            this.pendingError = ex;
        }
        return true;
    }

    /**
     * Prepares one run: resets per-run state, loads the operation, builds and pushes the request
     * options, works out paging, binds the output, meta and input items, builds the feed cache URI
     * and pushes the items onto the context. Each push flag is set right after its push so run's
     * finally block undoes exactly those.
     */
    protected void initialize(RequestContext context) throws ApiException2 {
        // These resets are needed because fields left by a previous execute call would otherwise
        // carry into this run.
        this.headerWritten = false;
        this.rowsProcessed = false;
        this.pendingError = null;
        this.rowIndex = 0;
        this.outputPushed = false;
        this.inputRefPushed = false;
        this.metaPushed = false;
        this.contextPushed = false;
        this.savedAuthToken = context.options.authToken;
        this.requestOptions.operation = null;
        this.paged = false;
        this.pageNumber = 1;
        this.pageLength = -1;
        // The op expression is evaluated here; the constructor only checked that it was present.
        String op = this.opExpr.evaluate(context);
        try {
            this.magicAttrs.putValue("_op", op);
            this.operation = StringUtil3.loadOperation(context, this.opPackage, op);
        }
        catch (ApiException2 aex) {
            throw new LocatedException("rsb:call", "Unable to load the operation " + op + "." + aex.getMessage(), this.tag);
        }
        // A feedName without a cache attribute still captures, under the default attribute "feed".
        if (this.feedName != null && this.feedAttribute == null) {
            this.feedAttribute = "feed";
        }
        this.savedAuthToken = context.options.authToken;
        if (this.userExpr != null) {
            this.requestOptions.user = this.userExpr.evaluate(context);
        }
        if (this.passwordExpr != null) {
            this.requestOptions.password = this.passwordExpr.evaluate(context);
        }
        if (this.authTokenExpr != null) {
            this.requestOptions.authToken = this.authTokenExpr.evaluate(context);
            // An authtoken goes into the request options and also overrides the context's token
            // for the call; run's finally block restores the saved token.
            context.options.authToken = this.requestOptions.authToken;
        }
        if (this.httpMethodExpr != null) {
            this.requestOptions.httpMethod = this.httpMethodExpr.evaluate(context);
        }
        if (this.authType != null) {
            // Dynamic auth types are checked here: "basic" maps to scheme 0 and "digest" to 1,
            // ignoring case, and anything else aborts the call.
            String type = this.authType.evaluate(context);
            if (type.equalsIgnoreCase("basic")) {
                this.requestOptions.authScheme = 0;
            } else if (type.equalsIgnoreCase("digest")) {
                this.requestOptions.authScheme = 1;
            } else {
                throw new LocatedException("http:auth", "Only 'basic' and 'digest' authentication schemes are supported in this version.", this.tag);
            }
        }
        if (this.httpHeadersExpr != null) {
            this.requestOptions.httpHeaders = this.httpHeadersExpr.evaluate(context);
        }
        if (this.proxyHostExpr != null) {
            this.requestOptions.proxyHost = this.proxyHostExpr.evaluate(context);
        }
        if (this.proxyPortExpr != null) {
            // The port text is converted with StringUtil3.toInt before it is stored.
            this.requestOptions.proxyPort = StringUtil3.toInt(this.proxyPortExpr.evaluate(context));
        }
        if (this.proxyUserExpr != null) {
            this.requestOptions.proxyUser = this.proxyUserExpr.evaluate(context);
        }
        if (this.proxyPasswordExpr != null) {
            this.requestOptions.proxyPassword = this.proxyPasswordExpr.evaluate(context);
        }
        if (this.proxyAuthTypeExpr != null) {
            String type = this.proxyAuthTypeExpr.evaluate(context);
            if (type.equalsIgnoreCase("basic")) {
                this.requestOptions.proxyAuthScheme = 0;
            } else if (type.equalsIgnoreCase("digest")) {
                this.requestOptions.proxyAuthScheme = 1;
            } else {
                throw new LocatedException("proxy:auth", "Only 'basic' and 'digest' authentication schemes are supported in this version.", this.tag);
            }
        }
        if (this.proxySslTypeExpr != null) {
            // Lowercased prefixes map to codes: auto 0, always 1, never 2, tunnel 3; for example
            // "Tunnel-Mode" becomes "tunnel-mode" and yields 3.
            String type = this.proxySslTypeExpr.evaluate(context).toLowerCase();
            if (type.startsWith("auto")) {
                this.requestOptions.proxySslType = 0;
            } else if (type.startsWith("always")) {
                this.requestOptions.proxySslType = 1;
            } else if (type.startsWith("never")) {
                this.requestOptions.proxySslType = 2;
            } else if (type.startsWith("tunnel")) {
                this.requestOptions.proxySslType = 3;
            } else {
                throw new LocatedException("proxy:ssl", "Only 'automatic', 'always', 'never' and 'tunnel' proxy types are supported in this version.", this.tag);
            }
        }
        // Setting operation marks the options as pushed; run checks this before popping them.
        this.requestOptions.operation = this.opExpr.evaluate(context);
        context.pushRequestOptions(this.requestOptions);
        // page alone turns paging on with length 10, or with pagesize when that is positive; a
        // non-integer page leaves paging off, and a page of 0 or less leaves pageLength at -1.
        if (this.pageExpr != null) {
            String str = this.pageExpr.evaluate(context);
            if (StringUtil3.isInteger(str)) {
                this.pageNumber = StringUtil3.toInt(str);
                if (this.pageNumber > 0) {
                    int pgsize;
                    this.pageLength = 10;
                    if (this.pageSizeExpr != null && (pgsize = StringUtil3.toInt(this.pageSizeExpr.evaluate(context))) > 0) {
                        this.pageLength = pgsize;
                    }
                }
                this.paged = true;
            }
        }
        // A pagesize recomputes both values and always turns paging on: a missing or non-integer
        // page counts as page 1, and a size of 0 or less falls back to 10. Example: page "abc"
        // with pagesize "5" keeps rows 1 to 5; page "2" with pagesize "0" keeps rows 11 to 20.
        if (this.pageSizeExpr != null) {
            String str = this.pageExpr != null ? this.pageExpr.evaluate(context) : "1";
            if (StringUtil3.isInteger(str)) {
                this.pageNumber = StringUtil3.toInt(str);
            } else {
                this.pageNumber = 1;
            }
            int pgsize = StringUtil3.toInt(this.pageSizeExpr.evaluate(context));
            if (pgsize > 0) {
                this.pageLength = pgsize;
            } else {
                this.pageLength = 10;
            }
            this.paged = true;
        }
        if (this.formatExpr != null) {
            this.formatter = context.getFeedFormatter(this.formatExpr.evaluate(context));
        }
        // From here this object is the context's feed handler until run pops it.
        context.pushFeedHandler(this);
        this.contextPushed = true;
        this.outStream = context.getOutputStream();
        this.outKey = context.resolveItemName(this.outParamName);
        this.outputItem = context.getItem(this.outKey);
        // The prefix list is split on commas; an empty list leaves the output item as it is.
        if (this.ignorePrefix != null) {
            Vector prefixList = StringUtil3.splitList(this.ignorePrefix, ",");
            if (prefixList.size() > 0) {
                this.outputItem.setIgnorePrefixes(prefixList);
            }
        }
        // The output item is reset on each run and then gets magicAttrs as a child, so _op, _index
        // and the separator can be read through it.
        this.outputItem.reset();
        this.outputItem.addChild(this.magicAttrs);
        this.metaKey = context.resolveItemName(this.metaParamName);
        this.metaOutput = context.getItem(this.metaKey);
        // Input names are lowercased and split on commas, and items are merged from the last
        // listed to the first, so the first-listed item's values are applied last. A name that
        // does not resolve aborts the call.
        if (this.inExpr != null) {
            Vector inputItemList = StringUtil3.splitList(this.inExpr.evaluate(context).toLowerCase(), ",");
            this.inputRef = new RsbItem("rsb:call input_reference");
            for (int j = inputItemList.size() - 1; j >= 0; --j) {
                String name = (String)inputItemList.elementAt(j);
                RsbItem item = context.findItem(name);
                if (item == null) {
                    throw new LocatedException("rsb:call", "Item " + this.inExpr.evaluate(context) + " used as an input item does not exist.", this.tag);
                }
                Vector elements = item.getAttributeNames("*", true);
                for (int k = 0; k < elements.size(); ++k) {
                    String an = (String)elements.elementAt(k);
                    Vector vals = item.lookupValues(an, true);
                    this.inputRef.setValuesFor(an, vals);
                }
            }
        }
        // For the call, the out name is bound to outputItem with a fresh item for that name
        // attached as its child; run later binds the name to that fresh item.
        if (this.outExpr != null) {
            String s = StringUtil3.toItemName(this.outExpr.evaluate(context));
            this.outputRef = context.createItem(s);
            this.outputItem.addChild(this.outputRef);
            context.getItems().put(s, this.outputItem);
        }
        // The meta name likewise points at metaOutput during the call, with its previous item
        // attached as a child.
        if (this.metaExpr != null) {
            String s = StringUtil3.toItemName(this.metaExpr.evaluate(context));
            this.metaReference = context.getItem(s);
            this.metaOutput.addChild(this.metaReference);
            context.getItems().put(s, this.metaOutput);
        }
        // The feed URI is feedAttribute, a slash and the operation name, then the request
        // parameters as a query string joined with ? or &, depending on whether a ? (char 63) is
        // already present; the result is URL-encoded and given the in-memory cache prefix.
        // Example: attribute feed, op list and parameters a=1 give feed/list?a=1 before encoding.
        if (this.feedAttribute != null || this.paged) {
            this.feedRows = new Vector();
            this.feedUri = this.feedAttribute + "/" + this.opExpr.evaluate(context);
            String parms = StringUtil3.toQueryString(context.getParameters());
            if (!parms.equals("")) {
                int pidx = this.feedUri.indexOf(63);
                this.feedUri = this.feedUri + (pidx == -1 ? "?" : "&") + parms;
            }
            this.feedUri = "rsbcache://local/mem/" + StringUtil3.encodeUrl(this.feedUri);
        }
        if (this.inputRef != null) {
            context.pushInputItem(this.inputRef);
            this.inputRefPushed = true;
        }
        if (this.outputItem != null) {
            context.pushOutputItem(this.outputItem);
            this.outputPushed = true;
        }
        if (this.metaOutput != null) {
            context.pushMetaItem(this.metaOutput);
            this.metaPushed = true;
        }
        // The request parameters are attached to the output item last, after it has been pushed.
        this.outputItem.addChild(context.getParameters());
    }

    /**
     * Hook run calls before the operation when paging is on; empty here.
     */
    protected void onStart(RequestContext context) {
    }

    /**
     * Diff mode: a FeedCacheProcessor in MODE_DIFF processes the feed against the cache file named
     * by the diff expression, resolved through the context. Each item from index 1 on is merged
     * into the output item and added to the results, and item 0 is not emitted. These rows bypass
     * process, so rowsProcessed stays false and run afterwards takes the else branch.
     */
    protected void iterateLoop(RequestContext context) throws ApiException2 {
        FeedCacheProcessor cache = new FeedCacheProcessor(StringUtil3.getDirectoryName(this.loopPath), this.opExpr.evaluate(context));
        cache.mode = FeedCacheProcessor.MODE_DIFF;
        cache.cacheMode = FeedCacheProcessor.MODE_DEFAULT;
        cache.cacheFilePath = StringUtil3.resolvePath(context, this.diffExpr.evaluate(context));
        cache.appendParams = true;
        cache.processFeed(context);
        for (int i = 1; i < cache.getItemCount(); ++i) {
            this.outputItem.mergeFrom(cache.getItem(i), false);
            context.addResult(this.outputItem);
            this.outputItem.setFilter("*");
        }
    }

    @Override
    public void registerChild(Element child) throws LocatedException {
        if (child.handler instanceof ErrorHandler2) {
            this.tag.removeChild(child);
            this.handlers.addElement(child.handler);
        } else if (child.handler instanceof ElseBlock) {
            this.tag.removeChild(child);
            this.elseHandler = (ElseBlock)child.handler;
        } else if (child.handler instanceof FirstTag) {
            this.tag.removeChild(child);
            this.firstHandler = (FirstTag)child.handler;
        } else if (child.handler instanceof LastNode) {
            this.tag.removeChild(child);
            this.lastHandler = (LastNode)child.handler;
        } else if (child.handler instanceof FinallyBlock) {
            if (this.finallyBlock != null) {
                throw new LocatedException("rsb:script", "rsb:finally can not be repeated within a rsb:script section.", this.tag);
            }
            this.finallyBlock = (FinallyBlock)child.handler;
            this.tag.removeChild(child);
        }
    }

    /**
     * Publishes captured rows: the cache URI is stored in the _feeds item under the requestId
     * parsed from feedAttribute, and the row list is put in the context's feedCache under that
     * URI. Paging without a feed attribute stores nothing here.
     */
    protected void saveFeedMeta(RequestContext context) {
        if (this.feedAttribute != null) {
            ErrorResponse respInfo = StringUtil3.parseAttributeName(this.feedAttribute);
            RsbItem caches = context.getItem("_feeds");
            caches.trySetValue(respInfo.requestId, this.feedUri);
            context.feedCache.put(this.feedUri, this.feedRows);
        }
        if (this.paged && !this.suppressed) {
        }
    }

    /**
     * Builds the step from plain strings; the parameter order matches the arguments writeExecCode
     * emits. A null argument leaves the matching expression unset. No tag is attached, none of the
     * element constructor's combination checks run, and opPackage and loopPath are taken as given.
     */
    public CallKeyword(String op, String input, String output, String meta, String diff, String format, String feedAttribute, String page, String ignorePrefix, String user, String authToken, String httpMethod, String password, String separator, String http_headers, String authtype, String pageSize, String opPackage, String loopPath, String proxyHost, String proxyPort, String proxyUser, String proxyPassword, String proxyAuthType, String protocol, boolean echoEnabled) throws LocatedException {
        this.rowsProcessed = false;
        this.handlers = new Vector();
        // metaExpr still defaults to the _meta name here and changes only when a meta argument is
        // given.
        this.metaExpr = new Expression(this.metaParamName, this.tag);
        this.opPackage = opPackage;
        this.loopPath = loopPath;
        this.feedAttribute = feedAttribute;
        this.echoEnabled = echoEnabled;
        if (op != null) {
            this.opExpr = new Expression(op, null);
        }
        if (input != null) {
            this.inExpr = new Expression(input, null);
        }
        if (output != null) {
            this.outExpr = new Expression(output, null);
        }
        if (meta != null) {
            this.metaExpr = new Expression(meta, null);
        }
        if (diff != null) {
            this.diffExpr = new Expression(diff, null);
        }
        if (format != null) {
            this.formatExpr = new Expression(format, null);
        }
        if (page != null) {
            this.pageExpr = new Expression(page, null);
        }
        if (ignorePrefix != null) {
            this.ignorePrefix = ignorePrefix;
        }
        if (user != null) {
            this.userExpr = new Expression(user, null);
        }
        if (authToken != null) {
            this.authTokenExpr = new Expression(authToken, null);
        }
        if (httpMethod != null) {
            this.httpMethodExpr = new Expression(httpMethod, null);
        }
        if (password != null) {
            this.passwordExpr = new Expression(password, null);
        }
        if (separator != null) {
            this.separatorExpr = new Expression(separator, null);
        }
        if (http_headers != null) {
            this.httpHeadersExpr = new Expression(http_headers, null);
        }
        if (pageSize != null) {
            this.pageSizeExpr = new Expression(pageSize, null);
        }
        if (authtype != null) {
            this.authType = new Expression(authtype, null);
        }
        if (proxyHost != null) {
            this.proxyHostExpr = new Expression(proxyHost, null);
        }
        if (proxyPort != null) {
            this.proxyPortExpr = new Expression(proxyPort, null);
        }
        if (proxyUser != null) {
            this.proxyUserExpr = new Expression(proxyUser, null);
        }
        if (proxyPassword != null) {
            this.proxyPasswordExpr = new Expression(proxyPassword, null);
        }
        if (proxyAuthType != null) {
            this.proxyAuthTypeExpr = new Expression(proxyAuthType, null);
        }
        // The protocol argument sets the proxy SSL type expression.
        if (protocol != null) {
            this.proxySslTypeExpr = new Expression(protocol, null);
        }
    }

    @Override
    public void generate(Visitor2 v) throws ApiException2 {
        if (v instanceof CodeWriter) {
            this.writeExecCode((CodeWriter)v);
        } else if (v instanceof AspxCodeBuilder) {
            this.writeDotNetCall((AspxCodeBuilder)v);
        } else if (v instanceof JsWriter) {
            this.writeJsCall((JsWriter)v);
        } else {
            v.unsupported("rsb:call");
        }
    }

    /**
     * Emits a call to RSBCallKeyWord.Exec whose arguments follow the string constructor's order,
     * with the working directory and parsed file passed as code. If the step has a first block,
     * body children, a last or else block or error handlers, the last character is trimmed and an
     * anonymous body is written with five slots in a fixed order (first, children, last, else,
     * processException), each filled by a method or a null placeholder. Otherwise five null
     * placeholders are written.
     */
    private void writeExecCode(CodeWriter writer) throws ApiException2 {
        if (this.tag != null) {
            writer.writeLocation(this.tag).newLine();
        }
        writer.append("RSBCallKeyWord.Exec(");
        writer.writeArgs("RSBCallKeyWord", this.opExpr, this.inExpr, this.outExpr, this.metaExpr, this.diffExpr, this.formatExpr, this.feedAttribute, this.pageExpr, this.ignorePrefix, this.userExpr, this.authTokenExpr, this.httpMethodExpr, this.passwordExpr, this.separatorExpr, this.httpHeadersExpr, this.authType, this.pageSizeExpr, "getWorkingDirectory()", "getFileBeingParsed()", this.proxyHostExpr, this.proxyPortExpr, this.proxyUserExpr, this.proxyPasswordExpr, this.proxyAuthTypeExpr, this.proxySslTypeExpr, this.echoEnabled);
        Vector children = this.tag.getChildren();
        // Only row-body children remain here, since registerChild removed the special ones.
        if (this.firstHandler != null || children.size() > 0 || this.lastHandler != null || this.elseHandler != null || this.handlers.size() > 0) {
            writer.trimEnd(1).append("/*@*/) {/*@*/").newLine().indent();
            if (this.firstHandler != null) {
                writer.append("/*@*/" + "protected void execFirst" + "/*@*/" + "/*#, delegate#*/(RSBIntContext ").append(writer.contextVar()).append(") " + "throws RSBException {").newLine().indent();
                this.firstHandler.generate(writer);
                writer.outdent().append("}").newLine();
                writer.closeScope();
            } else {
                writer.append("/*#, null#*/");
            }
            if (children.size() > 0) {
                writer.append("/*@*/" + "protected void execChildren" + "/*@*/" + "/*#, delegate#*/(RSBIntContext ").append(writer.contextVar()).append(") " + "throws RSBException {").newLine().indent();
                Enumeration enumUpload = children.elements();
                while (enumUpload.hasMoreElements()) {
                    Element child = (Element)enumUpload.nextElement();
                    CipherCallback c = child.handler;
                    if (c == null) continue;
                    c.generate(writer);
                }
                writer.outdent().append("}").newLine();
                writer.closeScope();
            } else {
                writer.append("/*#, null#*/");
            }
            if (this.lastHandler != null) {
                writer.append("/*@*/" + "protected void execLast" + "/*@*/" + "/*#, delegate#*/(RSBIntContext ").append(writer.contextVar()).append(") " + "throws RSBException {").newLine().indent();
                this.lastHandler.generate(writer);
                writer.outdent().append("}").newLine();
                writer.closeScope();
            } else {
                writer.append("/*#, null#*/");
            }
            if (this.elseHandler != null) {
                writer.append("/*@*/" + "protected void execElse" + "/*@*/" + "/*#, delegate#*/(RSBIntContext ").append(writer.contextVar()).append(") " + "throws RSBException {").newLine().indent();
                this.elseHandler.generate(writer);
                writer.outdent().append("}").newLine();
                writer.closeScope();
            } else {
                writer.append("/*#, null#*/");
            }
            if (this.handlers.size() > 0) {
                // The generated method runs each handler's code with caughtEx starting false and
                // rethrows exr unless caughtEx became true; both variables are released afterwards
                // so later scopes can reuse the names.
                writer.append("/*@*/" + "protected boolean processException" + "/*@*/" + "/*#, delegate#*/" + "(RSBException " + writer.declareVar("exr") + ", RSBIntContext ").append(writer.contextVar()).append(") " + "throws RSBException {").newLine().indent();
                writer.append("boolean ").append(writer.declareVar("caughtEx")).append(" = false").endStatement();
                writer.append("/*##if !OFFICE365#*/").newLine();
                for (int i = 0; i < this.handlers.size(); ++i) {
                    ErrorHandler2 handler = (ErrorHandler2)this.handlers.elementAt(i);
                    handler.generate(writer);
                }
                writer.append("/*##endif#*/").newLine();
                writer.append("if(!").append(writer.varName("caughtEx")).append(") throw ").append(writer.varName("exr")).endStatement();
                writer.append("return true").endStatement();
                writer.outdent().append("}").newLine().newLine();
                writer.releaseVar("caughtEx");
                writer.releaseVar("exr");
                writer.closeScope();
            } else {
                writer.append("/*#, null#*/");
            }
            writer.outdent().append("/*@*/" + "}" + "/*@*/" + "/*#)#*/");
        } else {
            writer.trimEnd(1).append("/*#, null, null, null, null, null#*/)");
        }
        writer.append(", ").append(writer.hostVar()).append(")").endStatement();
    }

    /**
     * A static op is written as a quoted literal, a dynamic one through the host's Eval of the
     * expression source; echoEnabled is written as lowercase true or false.
     */
    private void writeDotNetCall(AspxCodeBuilder writer) throws ApiException2 {
        if (!this.opExpr.isDynamic()) {
            writer.append(writer.hostVar()).append(".Call(\"").append(this.opExpr.evaluate(null)).append(("\", " + this.echoEnabled).toLowerCase()).append(")").endStatement();
        } else {
            writer.append(writer.hostVar()).append(".Call(").append(writer.hostVar()).append("Eval(").append(this.opExpr.toString()).append(("), " + this.echoEnabled).toLowerCase()).append(")").endStatement();
        }
    }

    /**
     * Same as the .NET form, using the host's lowercase call and eval.
     */
    private void writeJsCall(JsWriter writer) throws ApiException2 {
        if (!this.opExpr.isDynamic()) {
            writer.append(writer.hostVar()).append(".call(\"").append(this.opExpr.evaluate(null)).append(("\", " + this.echoEnabled).toLowerCase()).append(")").endStatement();
        } else {
            writer.append(writer.hostVar()).append(".call(").append(writer.hostVar()).append("eval(").append(this.opExpr.toString()).append(("), " + this.echoEnabled).toLowerCase()).append(")").endStatement();
        }
    }
}
