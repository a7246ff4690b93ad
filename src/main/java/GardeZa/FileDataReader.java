/*
 * Reads tabular rows from files named by the connection's uri setting. initialize must run first:
 * it loads the settings, opens a cached stream for placeholder uris of the form {...}, and reads
 * the limit, page size, charset and delimiter. expandUris turns the uri into a file list by
 * walking local folders or listing cloud storage. executeIterator then streams all rows, or opens
 * a cursor that fetchPage reads one page at a time. Streams and cursors live in static tables
 * keyed by connection id and iterator id, shared by every instance.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class FileDataReader {
    /**
     * One stream per connection id, filled by openStream under lock.
     */
    protected static final Hashtable<String, StreamWrapper> rowCache;
    protected Vector columns;
    protected String charset;
    protected TableAccessor context;
    protected ConnectionSettings4 config;
    protected AbstractCsvConnection connection;
    protected ParsedStatement query;
    protected ExecutionContext parameters;
    protected String delimiter;
    /**
     * Open cursors keyed by the iteratorid setting, so a later caller can look one up and fetch
     * further pages.
     */
    protected static Hashtable<String, RowCursor> iterators;
    protected static Object iteratorLock;
    protected RowCursor iterator;
    protected boolean hasFileUri;
    protected boolean isDirectory;
    protected boolean includeSubdirectories;
    protected boolean isPlaceholderUri;
    protected boolean isStreaming = false;
    protected String lastUri;
    protected String uri;
    protected static final Object lock;
    /**
     * Rows per fetchPage call: 5000 unless the pagesize setting overrides it.
     */
    private int pageSize;
    /**
     * Row limit taken from the query's row source, or -1 when there is no query.
     */
    private int limit;
    private int directoryDepth;
    
    protected String[] expandUris() throws ApiException2 {
        this.uri = this.config.get("uri");
        this.isDirectory = true;
        this.hasFileUri = true;
        if (!StringUtil.isNullOrEmpty(this.uri)) {
            // A uri wrapped in braces is a placeholder, treated as a single file and not resolved
            // further.
            if (this.uri.startsWith("{") && this.uri.endsWith("}")) {
                this.isDirectory = false;
                this.isPlaceholderUri = true;
            }
            else {
                // The last '/' or '\' marks the start of the final segment, and a dot after it
                // means the uri names a file. Example: '/data/a.csv' is a file, while '/data.d/x'
                // is a folder and becomes '/data.d/x/'.
                int n = this.uri.lastIndexOf("/");
                int n2 = this.uri.lastIndexOf("\\");
                if (n2 > n) {
                    n = n2;
                }
                final int lastIndex = this.uri.lastIndexOf(".");
                if (lastIndex > n) {
                    this.isDirectory = false;
                }
                else if (n != this.uri.length() - 1) {
                    this.uri = this.uri + "/";
                }
            }
        }
        this.includeSubdirectories = StringUtil.toBoolean(this.config.get("includesubdirectories"), false);
        this.directoryDepth = StringUtil.toInt(this.config.get("directoryretrievaldepth"), this.directoryDepth);
        // includefiles must be set, since toLowerCase is called on it directly.
        final String lowerCase = this.config.get("includefiles").toLowerCase();
        String[] array = null;
        if (this.isDirectory) {
            // Cloud folders are listed remotely, clear hasFileUri, and skip the extension check
            // below.
            if (ConnectionHelper2.isCloudUri(this.uri.toLowerCase())) {
                this.hasFileUri = false;
                array = ConnectionHelper2.listFiles(this.uri, this.config, false);
            }
            else {
                final ArrayList list = new ArrayList();
                try {
                    this.collectFiles(this.uri, list, this.includeSubdirectories, this.directoryDepth);
                }
                catch (Exception ex) {
                    throw new ApiException2("", ex.getMessage());
                }
                array = new String[list.size()];
                for (int i = 0; i < array.length; ++i) {
                    array[i] = (String)list.get(i);
                }
                // Blank out files whose extension is not in the "includefiles" list
                for (int j = 0; j < array.length; ++j) {
                    final String lowerCase2 = array[j].toLowerCase();
                    String s = "";
                    if (lowerCase2.contains(".") && StringUtil.getExtension(lowerCase2).length() > 0) {
                        s = StringUtil.getExtension(lowerCase2).substring(1);
                    }
                    // The match is a substring test on the includefiles text. With 'csv,txt', a
                    // file 'a.csv' (extension 'csv') is kept, while files with no extension are
                    // blanked. Blanked entries stay in the array, so its length equals the number
                    // of files collected.
                    if (!lowerCase.contains(s) || StringUtil.isNullOrEmpty(s)) {
                        array[j] = "";
                    }
                }
            }
        }
        else {
            // A single file or a placeholder yields a one-element array holding the uri.
            array = new String[1];
            array[0] = this.uri;
        }
        return array;
    }
    
    protected String stripScheme(String substring) {
        // Prefixes are tested in sequence on the progressively shortened string, and each test
        // removes only the scheme text.
        String s = substring;
        if (s.startsWith("gdrive://")) {
            s = s.substring(9);
        }
        if (s.startsWith("box://")) {
            s = s.substring(6);
        }
        if (s.startsWith("s3://")) {
            s = s.substring(5);
        }
        if (s.startsWith("sp://")) {
            s = s.substring(5);
        }
        if (s.startsWith("box://")) {
            s = s.substring(6);
        }
        if (s.startsWith("ftp://")) {
            s = s.substring(6);
        }
        return s;
    }
    
    protected String resolveFileName(final String s) throws Exception {
        String fileName = StringUtil.getFileName(this.stripScheme(s));
        // With subfolders included, the name is the path after the base uri, with separators
        // turned into '_'. Example: base '/data/' and file '/data/east/a.csv' give 'east_a.csv',
        // so same-named files in different folders stay distinct.
        if (this.includeSubdirectories) {
            fileName = this.stripScheme(s).substring(this.stripScheme(this.uri).length()).replace("\\", "_").replace("/", "_");
        }
        return fileName;
    }
    
    private void collectFiles(final String s, final ArrayList<String> list, final boolean b, final int n) throws Exception {
        this.collectFilesRecursive(s, list, b, n, 0);
    }
    
    private void collectFilesRecursive(final String path, final ArrayList<String> list, final boolean b, final int n, final int n2) throws Exception {
        // Files at this level are added before recursing, so a folder's own files come before
        // those of its subfolders.
        final String[] files = StringUtil.listFiles(path, "*");
        for (int j = 0; j < files.length; ++j) {
            list.add(files[j]);
        }
        // A depth of -1 means no depth limit
        if (b && (n2 < n || n == -1)) {
            // Example: with depth 1, recursion happens only from level 0, so the list holds the
            // root's files and those one folder down.
            final String[] directories = StringUtil.listDirectories(path, "*");
            for (int k = 0; k < directories.length; ++k) {
                // Subfolders always recurse with the flag set, one level deeper.
                this.collectFilesRecursive(directories[k], list, true, n, n2 + 1);
            }
        }
    }
    
    protected void initialize(final TableAccessor context) throws ApiException2 {
        this.context = context;
        this.connection = (AbstractCsvConnection)context.getObject("connection");
        this.query = (ParsedStatement)context.getObject("query");
        this.parameters = (ExecutionContext)context.getObject("parameters");
        this.config = context.getSettings();
        // Options are merged into the settings first, so loadUriStream reads the uri after they
        // apply.
        StringUtil.applyOptions(context.getOptions(), this.config, false);
        ConnectionSettings3.apply(context, this.config, FileDataReader.lock);
        // Needs connection and config from the lines above, since openStream uses the connection.
        this.loadUriStream();
        if (this.query != null && this.query.getRowSource() != null) {
            this.limit = this.query.getRowSource().limitValue();
        }
        // Defaults: 5000 rows per page, utf-8, and ','.
        this.pageSize = StringUtil.toInt(this.config.get("pagesize"), this.pageSize);
        this.charset = StringUtil.defaultIfEmpty(this.config.get("charset"), "utf-8");
        this.delimiter = StringUtil.defaultIfEmpty(context.getProperty("delimiter"), ",");
    }
    
    protected StreamWrapper openStream() throws ApiException2 {
        synchronized (FileDataReader.lock) {
            // The cache check sits inside the loop, so a connection with no uris gets null even
            // when a stream is cached.
            final String connectionId = this.connection.getConnectionId();
            // The first stream that opens is cached per connection
            for (final String s : this.connection.getFileUris()) {
                if (FileDataReader.rowCache.containsKey(connectionId)) {
                    return FileDataReader.rowCache.get(connectionId);
                }
                final StreamWrapper stream;
                try {
                    // The buffer size is RowScanDepth times 2048, which is 2,048,000 with the
                    // default of 1000.
                    stream = StreamFactory.open(this.connection.openFile(s), false, StringUtil.toInt(this.context.getProperty("RowScanDepth"), 1000) * 2048);
                } catch (java.io.FileNotFoundException e) {
                    // A URI whose file does not open yields no stream; the next one is tried.
                    continue;
                }
                // A null stream is not cached, and the next uri is tried.
                if (stream != null) {
                    FileDataReader.rowCache.put(connectionId, stream);
                    return stream;
                }
            }
        }
        return null;
    }
    
    private void loadUriStream() throws ApiException2 {
        this.uri = this.config.get("uri");
        // Only a placeholder uri opens a stream here; the stream is stored in the context as
        // 'file'.
        if (this.uri.startsWith("{") && this.uri.endsWith("}")) {
            this.context.setObject("file", this.openStream());
        }
    }
    
    public void executeIterator(final TableAccessor accessor, final ConnectionSettings4 connectionSettings, final RowConsumer rowConsumer) throws ApiException2 {
        // The limit is passed on as text, '-1' when no limit was found.
        connectionSettings.set("limit", this.limit + "");
        if (this.isStreaming) {
            accessor.streamRows(new CsvRowSource(), connectionSettings, rowConsumer);
        }
        else {
            // The id is read before the cursor starts: its operation fills and empties this item
            // with every row it reads.
            final String iteratorId = connectionSettings.get("iteratorid");
            this.iterator = accessor.openCursor(new CsvRowSource(), connectionSettings);
            this.iterator.setStartRow(1);
            // Registered by id so later fetchPage calls can continue this cursor; the first page
            // is fetched at once.
            FileDataReader.iterators.put(iteratorId, this.iterator);
            this.fetchPage(connectionSettings);
        }
    }
    
    /**
     * Needs the iterator set by executeIterator. Example: with a page size of 5000 and 12000 rows,
     * three calls fetch 5000, 5000 and 2000 rows.
     */
    public void fetchPage(final ConnectionSettings4 connectionSettings) throws ApiException2 {
        int n = 0;
        while (n < this.pageSize && this.iterator.hasNext()) {
            ++n;
            this.iterator.fetch(this.context);
        }
    }
    
    public static StatementBackend createFileSource(final String s, final ConnectionSettings4 connectionSettings) throws ApiException2 {
        StatementBackend statementBackend = null;
        // Cloud schemes get a storage connection, ftp gets its own backend, and anything else,
        // including plain paths, gets a FileResource.
        if (s.startsWith("gdrive://") || s.startsWith("box://") || s.startsWith("s3://") || s.startsWith("sp://") || s.startsWith("box://")) {
            statementBackend = new CloudStorageConnection2(s, connectionSettings);
        }
        else if (s.startsWith("ftp://")) {
            statementBackend = new NullCallbackHandler(s);
        }
        else {
            statementBackend = new FileResource(s);
        }
        return statementBackend;
    }
    
    public FileDataReader() {
        this.columns = new Vector();
        this.context = null;
        this.config = null;
        this.connection = null;
        this.pageSize = 5000;
        this.limit = -1;
        this.directoryDepth = -1;
    }
    
    static {
        rowCache = new Hashtable();
        FileDataReader.iterators = new Hashtable();
        FileDataReader.iteratorLock = new Object();
        lock = new Object();
    }
}
