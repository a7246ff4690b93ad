/*
 * Turns a streamed XML document into rows of named column values and hands them out as records
 * built by a TableAccessor. configure creates an XmlPathReader that calls back into this listener:
 * certificateChecked acts on each element start, certificateEvent on each element end, and info
 * and recordPair collect text. Those callbacks keep parallel path buffers, notice when a
 * configured root (base), include or wildcard path is entered, and route values through addValue
 * and addToRow into currentRow or attrRow, whose columns share one fieldIndex numbering. When a
 * base element closes, its row joins rows; finish or getResults then apply document-level values,
 * resolve output names and build records. Calls must run configure, readDocument, then finish
 * (parse does all three), and an exception caught in a callback is stored and rethrown by the next
 * checkError.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class XmlRecordReader implements SslLogListener
{
    /**
     * Format names that setFormat compares against the lower-cased argument.
     */
    public static String xmlFormat = "xml";
    public static String jsonFormat = "json";

    /**
     * Codes held in formatMode; they choose whether captured repeat-name subtrees are written by
     * XmlPathWriter or JsonXPathBuilder.
     */
    private static Integer xmlMode = 0;
    private static Integer jsonMode = 1;

    /**
     * Read only inside configure when the reader is set up, so setCharset must be called before
     * configure to take effect.
     */
    private String charset = "utf-8";
    /**
     * Normalized copy of the nameMap passed to configure: element or attribute path to output
     * column name. Keys whose last segment holds "[@" turn on hasAttrPaths.
     */
    private Hashtable outputNames;
    /**
     * Filled by setOutputNames; in certificateEvent its keys are matched against fullPathBuffer,
     * which never carries sibling indexes.
     */
    private Hashtable renameMap;
    /**
     * Values found outside any base path, keyed by their output name. applyMappings appends every
     * one of them to each row, so document-level data shows up in all rows.
     */
    protected Hashtable<String, Vector<String>> multiValues = new Hashtable<String, Vector<String>>();
    /**
     * Root paths; entering an element whose path is listed starts a base element whose close
     * produces a row. "/" or an empty list makes the whole document one base.
     */
    private ArrayList<String> includePaths = new ArrayList<String>();
    /**
     * Paths added by addInclude. Inside such an element values go to attrRow, which becomes a
     * pending row merged with the base row when the base closes.
     */
    private ArrayList<String> includeNames = new ArrayList<String>();
    private ArrayList<String> wildcardPaths = new ArrayList<String>();
    /**
     * Paths whose values are joined with listSeparator into one string instead of becoming
     * separate cells.
     */
    private Hashtable textNames;
    private String listSeparator = ",";
    /**
     * Path to output name; the whole subtree of a matching element is captured and stored as a
     * single XML or JSON string.
     */
    private Hashtable repeatNames;
    private int formatMode = xmlMode;
    private boolean flatten = false;
    private boolean useDefaults = true;
    /**
     * When true pathBuffer is kept with sibling indexes such as "[1]", and enterElement runs for
     * every element; when false the index-free fullPathBuffer is used for lookups.
     */
    private boolean keepFullPath = true;
    /**
     * Written by buildPath in place of every '/' and, unless keepIndexes is set, every '['.
     */
    private char replaceChar = '_';
    private String namespacePrefix = null;
    private boolean recordOrder = false;
    private boolean writeRepeatName = false;
    /**
     * Column name written with currentElement when writeRepeatName is set.
     */
    private String repeatElementName = "xml:repeatElementName";
    private boolean lowerCase = true;
    /**
     * Values of zero or below disable batching; a positive value makes the end handler flush each
     * time rows reaches exactly this count.
     */
    private int batchSize = -1;
    private boolean keepIndexes = false;
    private boolean emitEmpty = true;
    private boolean cachePaths = false;
    private boolean preserveWhitespace = true;
    private boolean keepFirstValue = false;

    /**
     * Column name to column position, numbered in first-seen order (first name 0, second 1).
     * Shared by currentRow, attrRow and every stored row, so rows are positional.
     */
    protected HashMap fieldIndex = new HashMap();
    /**
     * Completed rows, each a Vector whose cells are a String, null, or a Vector of values.
     */
    protected Vector rows = new Vector();
    /**
     * Rows built inside include paths, waiting to be merged with the base row when it closes.
     */
    protected Vector pendingRows = new Vector();
    protected Vector currentRow = new Vector();
    protected Vector attrRow = new Vector();
    protected StringBuffer textBuffer = new StringBuffer();
    /**
     * The three path buffers grow one "/name" segment per open element; the matching *Starts
     * arrays keep each buffer's length before that segment so the end handler can cut it off
     * again.
     */
    protected StringBuilder pathBuffer = new StringBuilder(1024);
    protected StringBuilder fullPathBuffer = new StringBuilder(1024);
    protected StringBuilder wildcardPathBuffer = new StringBuilder(1024);
    /**
     * Start with 64 depths and are doubled together by growPathArrays.
     */
    protected int[] pathStarts = new int[64];
    protected int[] fullPathStarts = new int[64];
    protected int[] wildcardPathStarts = new int[64];
    /**
     * Index of the innermost open element in the *Starts arrays; -1 before the root opens.
     */
    private int depthIndex = -1;
    /**
     * Filled by setTextNames with normalized key to original key for keys that contained "[0]";
     * such paths are excluded from the plain text-name match.
     */
    private Hashtable attrPaths = new Hashtable();
    /**
     * Prefix of the current element's qualified name when prefixElements is set; cleared at every
     * element end.
     */
    protected String namespace = "";
    /**
     * Path of the element whose text or attributes are being read, used as the primary text-name
     * key.
     */
    private String lastTextPath = "";
    protected String basePath;
    protected String attrBasePath;
    protected String wildcardBase;
    protected boolean inBasePath = false;
    protected boolean inAttrPath = false;
    /**
     * textValues gathers text-name values outside any base and is copied into all rows by
     * applyMappings; pendingTextValues gathers them inside a base until it closes; attrTextValues
     * inside an include path until that closes.
     */
    Hashtable<String, StringBuilder> textValues = new Hashtable<String, StringBuilder>();
    Hashtable<String, StringBuilder> pendingTextValues = new Hashtable<String, StringBuilder>();
    Hashtable<String, StringBuilder> attrTextValues = new Hashtable<String, StringBuilder>();
    private String attributeSuffix = "";
    /**
     * True while inside an element matched by repeatNames; its values go to the raw writer instead
     * of the row.
     */
    private boolean capturingRaw = false;
    private XmlPathWriter xmlWriter;
    private JsonXPathBuilder jsonWriter;
    /**
     * Raw path of the captured subtree with prefixes and indexes; rawStarts is a stack of its
     * lengths, one per open element.
     */
    private StringBuilder rawBuffer = new StringBuilder(1024);
    protected Vector<Integer> rawStarts = new Vector<Integer>();
    /**
     * One table per depth counting how often each child name has appeared, which enterElement
     * turns into the sibling index.
     */
    protected ArrayList<Hashtable> contextStack = new ArrayList<Hashtable>();
    /**
     * Depth paired with contextStack; raised in enterElement and lowered in the end handler when
     * keepFullPath or capturingRaw holds.
     */
    protected int level = 0;
    protected int attributeCount = 0;
    protected int repeatIndex = 0;
    protected boolean prefixElements = false;
    private String currentElement = "";
    private Hashtable cachedPaths = new Hashtable();

    /**
     * Flags set in configure (hasAttrPaths in normalizeKeys) so lookups skip empty tables; setters
     * that fill these tables must run before configure or the flags stay false.
     */
    private boolean hasIncludes = false;
    private boolean hasWildcards = false;
    private boolean hasOutputNames = false;
    private boolean hasRenames = false;
    private boolean hasRepeatNames = false;
    private boolean hasTextNames = false;
    private boolean hasAttrPaths = false;
    /**
     * Stops applyMappings from appending document-level values twice to the same rows; reset after
     * each batch flush.
     */
    private boolean built = false;
    /**
     * Output name to column position, kept across flushes; when two columns resolve to the same
     * name only the first one seen keeps it.
     */
    private HashMap uniqueNames = new HashMap();

    protected TableAccessor recordFactory;

    XmlPathReader xmlReader;
    protected RecordChannel listener;
    protected Exception error;

    /**
     * Records from the last batched flush or getResults; getResults returns this list as it is
     * when it is non-empty.
     */
    ArrayList<ConnectionSettings4> results = null;
    /**
     * Positions in the current row where a null was explicitly written; hasNullIndex is true while
     * the list is non-empty.
     */
    Vector<Integer> attrIndexes = new Vector<Integer>();
    boolean hasNullIndex = false;

    /**
     * The context creates, reuses and pushes every output record, so construction fails at once
     * without it.
     */
    public XmlRecordReader(TableAccessor context) throws ApiException2
    {
        if (context == null) {
            throw new ApiException2("RSBXmlBase", "The context must be specified for RSBXmlBase to create items.");
        }
        recordFactory = context;
    }

    /**
     * With root "/" the whole document is the base from the start, and because no element path
     * equals "/", no element end emits a row; finish adds the single collected row.
     */
    public void parse(String url) throws ApiException2
    {
        parse(url, (Hashtable)null, "/", true);
    }

    public void parse(String url, String rootPath) throws ApiException2
    {
        parse(url, (Hashtable)null, rootPath, true);
    }

    public void parse(String url, Hashtable nameMap, String rootPath, boolean useDefaults)
        throws ApiException2
    {
        ArrayList rootPaths = new ArrayList();
        rootPaths.add(rootPath);
        parse(url, nameMap, rootPaths, useDefaults);
    }

    /**
     * Runs the three required steps in order; any error stored during reading surfaces from
     * finish.
     */
    public void parse(String url, Hashtable nameMap, ArrayList<String> rootPaths, boolean useDefaults)
        throws ApiException2
    {
        configure(nameMap, rootPaths, useDefaults);
        readDocument(url);
        finish();
    }

    /**
     * An empty rootPath yields an empty list, which configure treats the same as "/".
     */
    public void configure(Hashtable nameMap, String rootPath, boolean useDefaults)
        throws ApiException2
    {
        ArrayList rootPaths = new ArrayList();
        if (rootPath.length() > 0) {
            rootPaths.add(rootPath);
        }
        configure(nameMap, rootPaths, useDefaults);
    }

    public void configure(Hashtable nameMap, ArrayList<String> rootPaths, boolean useDefaults)
        throws ApiException2
    {
        // Each configure builds a fresh reader that reports its events to this object, so it must
        // run before readDocument.
        xmlReader = new XmlPathReader(this);
        xmlReader.setValidate(false);
        xmlReader.setBuildDom(false);
        xmlReader.config("CacheContent=False");
        xmlReader.config("Charset=" + charset);
        xmlReader.config("StringProcessingOptions=1");
        xmlReader.config("DisableEvalEntityEvent=True");
        xmlReader.config("PreserveWhitespace="+preserveWhitespace);

        this.useDefaults = useDefaults;
        // hasFilters is true only here, so only output-name keys with an attribute filter such as
        // "/a/b[@type=x]" set hasAttrPaths.
        outputNames = normalizeKeys(nameMap, (Hashtable)null, true);

        // A whole-document base is already entered before any element starts, so
        // certificateChecked never searches for a base.
        if ((rootPaths.size() == 0) || (rootPaths.get(0).equals("/"))) {
            includePaths.add("/");
            basePath = "/";
            inBasePath = true;
        }
        else {
            Iterator i = rootPaths.iterator();
            while (i.hasNext()) {
                String next = (String) i.next();
                if (next.endsWith("/*")) {
                    wildcardPaths.add(next);
                }
                else {
                    // Other roots are normalized, e.g. "a\\ns:b[0]/" becomes "/a/b". Roots are
                    // appended to the existing lists.
                    includePaths.add(normalizePath(next));
                }
            }
        }

        // Clears rows left from an earlier run; column numbering in fieldIndex is kept.
        rows.clear();
        pendingRows.clear();
        results = null;

        built = false;
        hasIncludes = includeNames.size() > 0;
        hasWildcards = wildcardPaths.size() > 0;
        hasOutputNames = outputNames != null && outputNames.size() > 0;
        hasRenames = renameMap != null && renameMap.size() > 0;
        hasRepeatNames = repeatNames != null && repeatNames.size() > 0;
        hasTextNames = textNames != null && textNames.size() > 0;
    }

    public void readDocument(String url) throws ApiException2
    {
        // Stops before reading if an earlier step stored an error.
        checkError();
        xmlReader.setInputUri(url);
        // Drives the callbacks below synchronously; they store failures in error instead of
        // throwing.
        xmlReader.parse();
    }

    public void finish() throws ApiException2
    {
        checkError();

        // Data gathered in a base that never closed, such as the whole-document "/" case, is still
        // in currentRow; a copy becomes the final row.
        if (currentRow.size() > 0) {
            Vector row = new Vector();
            row.addAll(currentRow);
            rows.add(row);
            currentRow.clear();
        }

        flushRows();
    }

    public void setFlatten(boolean flatten)
    {
        this.flatten = flatten;
    }

    public boolean isFlatten()
    {
        return flatten;
    }

    public void setLowerCase(boolean lowerCase)
    {
        this.lowerCase = lowerCase;
    }

    /**
     * Pushes the setting to an existing reader at once; otherwise configure applies it.
     */
    public void setPreserveWhitespace(boolean preserve)
    {
        this.preserveWhitespace = preserve;
        if (xmlReader != null) {
            xmlReader.config("PreserveWhitespace="+preserveWhitespace);
        }
    }

    /**
     * When set, addToRow drops later values for a cell that already holds one value instead of
     * building a Vector.
     */
    public void setKeepFirstValue(boolean val)
    {
        this.keepFirstValue = val;
    }

    public void setNamespaceAware(boolean namespaceAware)
    {
        prefixElements = namespaceAware;
    }

    public void setKeepFullPath(boolean keepFullPath)
    {
        this.keepFullPath = keepFullPath;
    }

    public void setNamespacePrefix(String namespacePrefix)
    {
        this.namespacePrefix = namespacePrefix;
    }

    public void setKeepIndexes(boolean keepIndexes)
    {
        this.keepIndexes = keepIndexes;
    }

    public void setCachePaths(boolean value)
    {
        cachePaths = value;
    }

    /**
     * Must be called before configure, which computes hasIncludes.
     */
    public void addInclude(String path)
    {
        includeNames.add(normalizePath(path));
    }

    public void addIncludes(ArrayList<String> paths)
    {
        Iterator i = paths.iterator();
        while (i.hasNext()) {
            String path = (String)i.next();
            includeNames.add(normalizePath(path));
        }
    }

    /**
     * Keys are normalized, so "a/b" and "/a/b/" match the same element.
     */
    public void setOutputNames(Hashtable names)
    {
        renameMap = normalizeKeys(names);
    }

    /**
     * Keys are used as given and compared with fullPathBuffer or wildcardPathBuffer, so they need
     * a leading slash and no prefixes or indexes.
     */
    public void setRepeatNames(Hashtable names)
    {
        repeatNames = names;
    }

    /**
     * Keys written with "[0]" are also recorded in attrPaths, which keeps them out of the plain
     * path match in the callbacks.
     */
    public void setTextNames(Hashtable names)
    {
        textNames = normalizeKeys(names, attrPaths);
    }

    public void setFormat(String format)
    {
        // Matching ignores case; any other value leaves formatMode unchanged.
        String check = format.toLowerCase();
        if (check.equals(xmlFormat)) {
            formatMode = xmlMode;
        }
        else if (check.equals(jsonFormat)) {
            formatMode = jsonMode;
        }
    }

    /**
     * Placed between values joined for text-name paths, e.g. "a,b" with the default.
     */
    public void setListSeparator(String listSeparator)
    {
        this.listSeparator = listSeparator;
    }

    public void setReplaceChar(char replaceChar)
    {
        this.replaceChar = replaceChar;
    }

    public void setRecordOrder(boolean recordOrder)
    {
        this.recordOrder = recordOrder;
    }

    /**
     * If false and include paths are set, the base row is not emitted when the base element
     * closes. The default is true.
     * @param emitEmpty True to emit the base row, false not to.
     */
    public void setEmitEmpty(boolean emitEmpty)
    {
        this.emitEmpty = emitEmpty;
    }

    public void setCharset(String charset)
    {
        this.charset = charset;
    }

    public void setListener(RecordChannel listener)
    {
        this.listener = listener;
    }

    /**
     * A positive size makes the end handler flush rows in groups of that size.
     */
    public void setBatchSize(int batchSize)
    {
        this.batchSize = batchSize;
    }

    public void setWriteRepeatName(boolean write)
    {
        writeRepeatName = write;
    }

    /**
     * Example: "a\\ns:b[0]/" gets forward slashes, a leading slash and no trailing slash,
     * "/a/ns:b[0]"; the "[0]" goes and the prefix is dropped, giving "/a/b".
     */
    public String normalizePath(String path)
    {
        // An empty path normalizes to an empty string rather than "/".
        if (path.length() <= 0) {
            return "";
        }

        String normal = path.replaceAll("\\\\", "/");
        if (!normal.startsWith("/")) {
            normal = "/" + normal;
        }
        if (normal.endsWith("/")) {
            normal = normal.substring(0, normal.length() - 1);
        }

        // Index 0 means the first occurrence, and enterElement never appends "[0]", so "a[0]" and
        // "a" must normalize alike.
        normal = normal.replaceAll("\\[0\\]", "");
        String[] parts = StringUtil.split(normal, "/");
        String result = "";
        int colon;
        for (int i = 0; i < parts.length; i++) {
            if (!StringUtil.isEmpty(parts[i])) {
                colon = parts[i].indexOf(':');
                String segment = parts[i];

                // Only a bracket in the last segment keeps its condition, e.g. "p:item[@id=1]"
                // becomes "item[@id=1]".
                if (i == parts.length - 1 && parts[i].indexOf('[') > 0) {
                    int bracket = parts[i].indexOf('[');
                    String localRoot = segment.substring(colon + 1, bracket);
                    String condition = segment.substring(bracket);

                    // Clean up whitespace and quotes
                    condition = StringUtil.replaceAll(condition, "\\s+|&quot;", "");

                    // Reassemble the path, removing namespace prefixes
                    result += "/" + localRoot + condition;
                }
                else {
                    result += "/" + segment.substring(colon + 1, segment.length());
                }
            }
        }

        return result;
    }

    public Hashtable normalizeKeys(Hashtable keys)
    {
        return normalizeKeys(keys, (Hashtable)null);
    }

    public Hashtable normalizeKeys(Hashtable keys, Hashtable indexes)
    {
        return normalizeKeys(keys, indexes, false);
    }

    /**
     * A null table yields an empty one so callers can test size directly. If two keys normalize to
     * the same path, whichever the enumeration reaches last wins.
     */
    public Hashtable normalizeKeys(Hashtable keys, Hashtable indexes, boolean hasFilters)
    {
        Hashtable newKeys = new Hashtable();
        if (keys == null) {
            return newKeys;
        }

        Enumeration e = keys.keys();

        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            String value = (String)keys.get(key);
            String normalKey = normalizePath(key);
            newKeys.put(normalKey, value);

            // Records only keys where "[0]" appears after the first character, mapping the
            // normalized key back to the original.
            if (indexes != null && key.indexOf("[0]") > 0) {
                indexes.put(normalKey, key);
            }

            // Looks only at the last segment, so a filter on a parent segment does not set the
            // flag.
            if (hasFilters && !hasAttrPaths && (normalKey.substring(normalKey.lastIndexOf('/'))).contains("[@")) {
                hasAttrPaths = true;
            }
        }

        return newKeys;
    }

    private void checkError() throws ApiException2
    {
        if (error != null) {
            // Any other stored exception is wrapped with its description so callers see one
            // exception type.
            if (error instanceof ApiException2) {
                throw (ApiException2)error;
            }
            else {
                throw new ApiException2("XML parsing error.", StringUtil.describe(error));
            }
        }
    }

    /**
     * Resolves each column's output name in priority order: outputNames, renameMap, repeatNames,
     * textNames, else the column name itself. Names are then sanitized, prefixed and maybe
     * lower-cased, and each name keeps the first column position that claims it.
     */
    private HashMap buildNames() throws ApiException2
    {
        Enumeration cols = Collections.enumeration(fieldIndex.keySet());
        while (cols.hasMoreElements()) {
            String fieldName = (String)cols.nextElement();
            Integer index = ((Integer)fieldIndex.get(fieldName));
            String newName = "";

            if (hasOutputNames && outputNames.containsKey(fieldName)) {
                newName = (String)outputNames.get(fieldName);
            }
            else if (hasRenames && renameMap.containsKey(fieldName)) {
                newName = (String)renameMap.get(fieldName);
            }
            else if (hasRepeatNames && repeatNames.containsKey(fieldName)) {
                newName = (String)repeatNames.get(fieldName);
            }
            else if (hasTextNames && textNames.containsKey(fieldName)) {
                newName = (String)textNames.get(fieldName);
            }
            else {
                newName = fieldName;
            }

            // Sanitizing around '@' keeps the attribute marker, e.g. "price@currency" stays two
            // sanitized parts joined by '@'; a name beginning with '@' takes the plain branch.
            if (!isFlatten()) {
                if (newName.indexOf('@') > 0) {
                    String[] parts = StringUtil.split(newName, "@");
                    StringBuilder buffer = new StringBuilder();
                    for (int i = 0; i < parts.length; i++) {
                        buffer.append(StringUtil.sanitizeName(parts[i]));
                        if (i < parts.length -1) {
                            buffer.append("@");
                        }
                    }
                    newName = buffer.toString();
                }
                else {
                    newName = StringUtil.sanitizeName(newName);
                }
            }

            // Names that already carry a prefix keep it.
            if (!StringUtil.isEmpty(namespacePrefix) && newName.indexOf(':') < 0) {
                newName = namespacePrefix + ":" + newName;
            }

            // Lower-casing applies only to flattened output.
            if (lowerCase && isFlatten()) {
                newName = newName.toLowerCase();
            }

            // fieldIndex is a HashMap, so which colliding column wins depends on its iteration
            // order.
            if (!uniqueNames.containsKey(newName)) {
                uniqueNames.put(newName, index);
            }
        }

        return uniqueNames;
    }

    private void applyMappings() throws ApiException2
    {
        if (built) {
            return;
        }

        // Each multiValues entry and, when text names are set, each joined textValues string is
        // added to every row through addToRow, so they merge with any value already in that
        // column.
        for (int i = 0; i < rows.size(); i++) {
            Enumeration multiNames = multiValues.keys();
            while (multiNames.hasMoreElements()) {
                String name = (String)multiNames.nextElement();
                Vector<String> values = multiValues.get(name);
                Iterator e = values.iterator();
                while (e.hasNext()) {
                    String value = (String)e.next();
                    addToRow((Vector)rows.get(i), name, value);
                }
            }

            if (hasTextNames) {
                Enumeration textNames = textValues.keys();
                while (textNames.hasMoreElements()) {
                    String key = (String)textNames.nextElement();
                    String value = textValues.get(key).toString();
                    addToRow((Vector)rows.get(i), key, value);
                }
            }
        }
        built = true;
    }

    private void flushRows() throws ApiException2
    {
        // Batch callback mode needs both a listener and a positive batchSize; it creates one new
        // item per row and hands the whole list to readRecords.
        boolean callback = listener != null && batchSize > 0;
        // Mappings go first because they can add columns that buildNames must then name.
        applyMappings();
        HashMap cols = buildNames();
        if (callback) {
            results = new ArrayList<ConnectionSettings4>();
        }

        for (int i = 0; i < rows.size(); i++) {
            ConnectionSettings4 record = callback ? recordFactory.createItem() : recordFactory.getItem();

            // Flat output stores the row as positional values plus the name-to-position map.
            if (isFlatten()) {
                record.setIndexed(true);
                record.setValues((Vector)rows.get(i));
                record.setColumnIndexes(cols);
            }
            else {
                // Items of this reader are bus items (TableAccessor.createItem), named and nested on the bus.
                ((BusItemAdapter) record).getBus().name = "*";
                ConnectionSettings4 valueRecord = recordFactory.createItem();
                Enumeration cols2 = Collections.enumeration(cols.keySet());
                Vector row = (Vector)rows.get(i);
                int rowSize = row.size();
                while (cols2.hasMoreElements()) {
                    String fieldName = (String)cols2.nextElement();
                    Integer index = ((Integer)cols.get(fieldName));
                    // Rows stored before later columns appeared are shorter than fieldIndex, so
                    // those positions are skipped instead of read out of range.
                    if (index.intValue() < rowSize) {
                        if (row.get(index) instanceof Vector) {
                            valueRecord.putValues(fieldName, (Vector)row.get(index.intValue()));
                        }
                        else {
                            valueRecord.putValue(fieldName, (String)row.get(index.intValue()));
                        }
                    }
                }

                ((BusItemAdapter) record).getBus().addChild(((BusItemAdapter) valueRecord).getBus());
            }

            // Without a listener each record is pushed to the context; with one but no batching
            // the listener receives the context for each row.
            if (listener == null) {
                recordFactory.pushItem();
            }
            else if (!callback) {
                listener.writeRecord(recordFactory);
            }
            else {
                results.add(record);
            }
        }

        if (callback) {
            listener.readRecords(results);
        }

        // Batches drop their rows and reset built so the next batch gets document-level values
        // applied afresh.
        if (batchSize > 0) {
            rows.clear();
            built = false;
        }
    }

    /**
     * Returns the batched list if one exists; otherwise builds a new item per stored row without
     * pushing or notifying anyone.
     */
    public ArrayList<ConnectionSettings4> getResults()
        throws ApiException2
    {
        if (results != null && results.size() > 0) {
            return results;
        }
        checkError();

        // Like finish, moves an unfinished currentRow into rows first.
        if (currentRow.size() > 0) {
            Vector row = new Vector();
            row.addAll(currentRow);
            rows.add(row);
            currentRow.clear();
        }

        applyMappings();
        HashMap cols = buildNames();

        results = new ArrayList<ConnectionSettings4>();
        for (int i = 0; i < rows.size(); i++) {
            ConnectionSettings4 record = recordFactory.createItem();

            if (isFlatten()) {
                record.setIndexed(true);
                record.setValues((Vector)rows.get(i));
                record.setColumnIndexes(cols);
            }
            else {
                Enumeration cols2 = Collections.enumeration(cols.keySet());
                Vector row = (Vector)rows.get(i);
                int rowSize = row.size();
                while (cols2.hasMoreElements()) {
                    String fieldName = (String)cols2.nextElement();
                    Integer index = ((Integer)cols.get(fieldName));
                    if (index.intValue() < rowSize) {
                        // Non-flat values go straight onto the record, unlike flushRows, which
                        // nests them in a child.
                        if (row.get(index) instanceof Vector) {
                            record.putValues(fieldName, (Vector)row.get(index.intValue()));
                        }
                        else {
                            record.putValue(fieldName, (String)row.get(index.intValue()));
                        }
                    }
                }
            }

            results.add(record);
        }

        return results;
    }

    public int rowCount()
    {
        return rows.size();
    }

    /**
     * Gives each element its sibling index: the first child with a given name under a parent gets
     * 0, the next 1, and so on. For <r><a/><a/></r> the second a has index 1, and pathBuffer
     * becomes "/r/a[1]".
     */
    private void enterElement(String name)
    {
        ++level;
        int count =contextStack.size();

        // A new depth gets its own table; when the depth has shrunk, tables below it are cleared
        // so the new element's children count from 0 again.
        if (count < level) {
            contextStack.add(new Hashtable());
        }
        else if (level < count) {
            for (int i = level; i < count; i++) {
                Hashtable table = contextStack.get(i);
                table.clear();
            }
        }

        // The segment is already appended, so this is the new element's path.
        String path = keepFullPath ? pathBuffer.toString() : fullPathBuffer.toString();
        // The base element and include elements get no index, so each repeated occurrence keeps
        // the same path and still matches includePaths, basePath and includeNames.
        if (!path.equals(basePath) && !includeNames.contains(path)) {
            // With prefixes, a:x and b:x are counted separately.
            if (prefixElements) {
                name = namespace + ":" + name;
            }

            int index = 0;
            Hashtable table = contextStack.get(level - 1);
            if (table.containsKey(name)) {
                index = (Integer)table.get(name);
                table.put(name, ++index);
            }
            else {
                table.put(name, index);
            }

            repeatIndex = index;

            if (repeatIndex >= 1) {
                if (keepFullPath) {
                    pathBuffer.append("[").append(repeatIndex).append("]");
                }

                if (capturingRaw) {
                    rawBuffer.append("[").append(repeatIndex).append("]");
                }
            }
        }
        else {
            repeatIndex = 0;
        }
    }

    /**
     * rawPath is used only when no trimming applies, as with "/" for the base element itself,
     * which comes out as the replace char alone. Otherwise the path is taken relative to the base,
     * e.g. base "/r/item" and "/r/item/price[1]" give "price[1]", then "price_1", or "price[1]"
     * with keepIndexes.
     */
    private String buildPath(String rawPath)
    {
        String path = rawPath;
        if (inAttrPath) {
            // If the full path buffer extends past the attribute path, appending
            // the attribute may result in a mis-mapping. Trim the path
            // accordingly
            if (attrBasePath.length() <= fullPathBuffer.length()) {
                path = fullPathBuffer.substring(basePath.length() + 1);
            }
        }
        else if (inBasePath) {
            int baseLength = basePath.length();
            if (baseLength == 1 && basePath.equals("/")) {
                // A "/" base keeps the whole path minus its leading slash, so "/r/a" becomes
                // "r_a".
                path = keepFullPath ? pathBuffer.substring(baseLength) : fullPathBuffer.substring(baseLength);
            }
            else if (baseLength < (keepFullPath ? pathBuffer.length() : fullPathBuffer.length())) {
                path = keepFullPath ? pathBuffer.substring(baseLength + 1) : fullPathBuffer.substring(baseLength + 1);
            }
        }

        char[] temp = new char[path.length()];
        char newChar;
        int j = 0;
        for (int i = 0; i < path.length(); i++) {
            newChar = path.charAt(i);
            // Each '/' and, without keepIndexes, each '[' becomes replaceChar; '.' is always
            // dropped and ']' is dropped unless indexes are kept.
            if (newChar == '/' || (newChar == '[' && !keepIndexes)) {
                temp[j++] = replaceChar;
            }
            else if (newChar != '.' && !(newChar == ']' && !keepIndexes)) {
                temp[j++] = newChar;
            }
        }

        return new String(temp, 0, j);
    }

    @Override
    public void info(String value)
    {
        if (error != null) {
            return;
        }

        try {
            // Text accumulates until the next element start or end clears it.
            textBuffer.append(value);
        }
        catch (Exception ex) {
            error = ex;
        }
    }

    @Override
    public void certificateChecked(String namespaceUri, String localName, String qualifiedName, boolean isRootLevel)
    {
        if (error != null) {
            return;
        }

        // Grows before depthIndex advances so the new depth always has a slot.
        if (depthIndex == (pathStarts.length - 1)) {
            growPathArrays();
        }

        if (prefixElements) {
            int colon = qualifiedName.indexOf(':');
            if (colon > 0) {
                namespace = qualifiedName.substring(0, colon);
            }
        }

        // Only the local part goes into paths; the prefix is tracked separately in namespace.
        int colon = localName.indexOf(':');
        if (colon > 0) {
            localName = localName.substring(colon + 1);
        }

        try {
            if (cachePaths && useDefaults) {
                String pathValue = keepFullPath ? pathBuffer.toString() : fullPathBuffer.toString();
                if (!cachedPaths.contains(pathValue)) {
                    cachedPaths.put(pathValue, "");
                }
            }

            String wildcardTest = "";
            if (hasWildcards) {
                wildcardTest = (keepFullPath ? pathBuffer.toString() : fullPathBuffer.toString()) + "/*";
            }

            depthIndex++;
            attributeCount = xmlReader.getAttributeCount();
            fullPathStarts[depthIndex] = fullPathBuffer.length();
            fullPathBuffer.append("/").append(localName);

            if (keepFullPath) {
                pathStarts[depthIndex] = pathBuffer.length();
                pathBuffer.append("/").append(localName);
            }

            if (hasWildcards) {
                wildcardPathStarts[depthIndex] = wildcardPathBuffer.length();
                wildcardPathBuffer.append("/").append(localName);
            }

            if (capturingRaw) {
                rawStarts.add(rawBuffer.length());
                rawBuffer.append("/").append(prefixElements ? namespace + ":" : "").append(localName);
            }

            if (hasTextNames) {
                lastTextPath = keepFullPath ? pathBuffer.toString() : fullPathBuffer.toString();
            }

            // Without full paths or a capture no sibling indexes are needed, so the counting is
            // skipped.
            if (keepFullPath || capturingRaw) {
                enterElement(localName);
            }

            String path = fullPathBuffer.toString();

            // Base detection runs only outside a base, so bases never nest.
            if (!inBasePath) {
                if (hasWildcards && wildcardPaths.contains(wildcardTest)) {
                    wildcardBase = wildcardTest;
                    wildcardPathBuffer.setLength(0);
                    wildcardPathStarts = new int[pathStarts.length];
                    for (int i = 0; i <= depthIndex; i++) {
                        wildcardPathStarts[i] = pathStarts[i];
                    }

                    wildcardPathBuffer.append(wildcardTest);
                    basePath = path;
                    repeatIndex = 0;
                    inBasePath = true;
                    currentElement = localName;
                }
                else if (includePaths.contains(path) || (keepFullPath && includePaths.contains(pathBuffer.toString()))) {
                    inBasePath = true;
                    currentElement = localName;
                    basePath = path;
                    pathBuffer.setLength(0);
                    pathBuffer.append(path);
                    repeatIndex = 0;
                }
            }

            // Include elements can sit inside a base; their values collect in attrRow until they
            // close.
            if (hasIncludes && includeNames.contains(path)) {
                inAttrPath = true;
                attrBasePath = path;
                repeatIndex = 0;
            }

            // A capture starts only inside a base, never inside another capture, at an element
            // whose path or wildcard path is a repeatNames key.
            if (hasRepeatNames && !capturingRaw && inBasePath) {
                if (repeatNames.containsKey(path) || repeatNames.containsKey(wildcardPathBuffer.toString()))
                {
                    capturingRaw = true;
                    rawBuffer.setLength(0);
                    rawStarts.clear();
                    rawStarts.add(rawBuffer.length());
                    rawBuffer.append("/").append(prefixElements ? namespace + ":" : "").append(localName);
                    enterElement(localName);

                    if (formatMode == xmlMode) {
                        if (xmlWriter == null) {
                            xmlWriter = new XmlPathWriter();
                        }
                        else {
                            xmlWriter.clear();
                        }

                        xmlWriter.setDeclaration(false);
                    }
                    else if (formatMode == jsonMode) {
                        if (jsonWriter == null) {
                            jsonWriter = new JsonXPathBuilder();
                        }
                        else {
                            jsonWriter.clear();
                        }

                        jsonWriter.setPretty(false);
                    }
                }
            }

            // Each attribute is mapped by the first rule that matches: output name on the full
            // path, output name of an include element, text name, then a default column from
            // buildPath.
            for (int i = 0; i < attributeCount; i++) {
                String mapTo = null;
                String fullName = (keepFullPath ? pathBuffer.toString() : path) + "@" + xmlReader.getAttributeName(i);
                String lookupPath = path + "@" + xmlReader.getAttributeName(i);
                // lastTextPath already holds this element's path here, so attributes are keyed by
                // their own element.
                String textPath = hasTextNames ? lastTextPath + "@" + xmlReader.getAttributeName(i) : "";

                if (hasOutputNames && outputNames.containsKey(fullName)) {
                    // Outside a base the value is document-level and goes to multiValues rather
                    // than to any row.
                    if (!inBasePath) {
                        String newName = (String)outputNames.get(fullName);
                        if (!multiValues.containsKey(newName)) {
                            multiValues.put(newName, new Vector<String>());
                        }
                        multiValues.get(newName).add(xmlReader.getAttributeValue(i));
                    }
                    else {
                        mapTo = fullName;
                    }
                }
                else if (hasOutputNames && inAttrPath && outputNames.containsKey(path)) {
                    mapTo = lookupPath;
                }
                else if (hasTextNames && (textNames.containsKey(textPath) || (textNames.containsKey(lookupPath) && !attrPaths.containsKey(lookupPath)))) {
                    String mapName = textPath;
                    if (StringUtil.isEmpty((String)textNames.get(textPath))) {
                        mapName = lookupPath;
                    }

                    if (inAttrPath) {
                        if (attrTextValues.containsKey(mapName)) {
                            attrTextValues.get(mapName).append(listSeparator).append(xmlReader.getAttributeValue(i));
                        }
                        else {
                            attrTextValues.put(mapName, new StringBuilder(xmlReader.getAttributeValue(i)));
                        }
                    }
                    else if (inBasePath) {
                        if (pendingTextValues.containsKey(mapName)) {
                            pendingTextValues.get(mapName).append(listSeparator).append(xmlReader.getAttributeValue(i));
                        }
                        else {
                            pendingTextValues.put(mapName, new StringBuilder(xmlReader.getAttributeValue(i)));
                        }
                    }
                    else {
                        if (textValues.containsKey(mapName)) {
                            textValues.get(mapName).append(listSeparator).append(xmlReader.getAttributeValue(i));
                        }
                        else {
                            textValues.put(mapName, new StringBuilder(xmlReader.getAttributeValue(i)));
                        }
                    }
                }
                else if (useDefaults && inBasePath) {
                    // Default attribute columns read like "price@currency", the relative element
                    // path plus "@" and the name.
                    mapTo = buildPath("/") + "@" + xmlReader.getAttributeName(i);
                    if (prefixElements && !StringUtil.isEmpty(namespace)) {
                        mapTo = namespace + ":" + mapTo;
                    }
                }

                if (mapTo != null) {
                    if (capturingRaw) {
                        // During a capture only XML output records attributes; in JSON mode they
                        // are not written.
                        if (formatMode == xmlMode) {
                            addRawValue(rawBuffer.toString() + "@" + xmlReader.getAttributeName(i), xmlReader.getAttributeValue(i));
                        }
                    }
                    else {
                        addValue(mapTo, xmlReader.getAttributeValue(i));
                    }
                }

                // Builds "[@name=value]" for each attribute; if a filtered output key matches, the
                // suffix is kept so the end handler can find the filtered path.
                if (hasAttrPaths) {
                    String attrTest = "[@" + xmlReader.getAttributeName(i) + "=" + xmlReader.getAttributeValue(i) + "]";
                    String attrTestLookup = (keepFullPath ? pathBuffer.toString() : path) + attrTest;
                    String attrLookup = path + attrTest;
                    if (outputNames.containsKey(attrTestLookup) || outputNames.containsKey(attrLookup)) {
                        attributeSuffix = attrTest;
                    }
                }
            }
        }
        catch (Exception ex) {
            error = ex;
        }

        // Always clear the text buffer, even after an error
        textBuffer.setLength(0);
    }

    @Override
    public void certificateEvent(String namespaceUri, String localName, String qualifiedName, boolean isRootLevel)
    {
        if (error != null) {
            return;
        }

        if (keepFullPath || capturingRaw) {
            level--;
        }

        if (localName.indexOf(':') > 0) {
            localName = localName.substring(localName.indexOf(':') + 1);
        }

        // Path buffers still include the closing element here; they are trimmed after the mapping
        // below.
        String path = fullPathBuffer.toString();
        String fullPath = keepFullPath ? pathBuffer.toString() : path;
        String pathValue = "";

        try {
            String writeTo = null;

            // First matching rule wins: output names, renames, text names, include output names,
            // wildcard output names, attribute-filtered output names, then default columns.
            if (hasOutputNames && outputNames.containsKey(fullPath)) {
                writeTo = recordMultiValue(outputNames, fullPath);

                if (recordOrder)
                    pathValue = (String)outputNames.get(fullPath);
            }
            else if (hasRenames && renameMap.containsKey(path)) {
                writeTo = recordMultiValue(renameMap, path);

                if (recordOrder)
                    pathValue = (String)renameMap.get(path);
            }
            else if (hasTextNames && (textNames.containsKey(lastTextPath) || (textNames.containsKey(path) && !attrPaths.containsKey(path)))) {
                String mapName = lastTextPath;
                if (StringUtil.isEmpty((String)textNames.get(lastTextPath))) {
                    mapName = path;
                }

                if (inAttrPath) {
                    if (attrTextValues.containsKey(mapName)) {
                        attrTextValues.get(mapName).append(listSeparator).append(textBuffer.toString());
                    }
                    else {
                        attrTextValues.put(mapName, new StringBuilder(textBuffer.toString()));
                    }
                }
                else if (inBasePath) {
                    if (pendingTextValues.containsKey(mapName)) {
                        pendingTextValues.get(mapName).append(listSeparator).append(textBuffer.toString());
                    }
                    else {
                        pendingTextValues.put(mapName, new StringBuilder(textBuffer.toString()));
                    }
                }
                else {
                    if (textValues.containsKey(mapName)) {
                        textValues.get(mapName).append(listSeparator).append(textBuffer.toString());
                    }
                    else {
                        textValues.put(mapName, new StringBuilder(textBuffer.toString()));
                    }
                }
            }
            else if (hasOutputNames && inAttrPath && outputNames.containsKey(path)) {
                writeTo = path;

                if (recordOrder)
                    pathValue = (String)outputNames.get(path);
            }
            else if (hasOutputNames && inBasePath && !StringUtil.isEmpty(wildcardBase) && outputNames.containsKey(wildcardPathBuffer.toString())) {
                writeTo = wildcardPathBuffer.toString();

                if (recordOrder)
                    pathValue = (String)outputNames.get(wildcardPathBuffer.toString());
            }
            else if (hasAttrPaths && (outputNames.containsKey(fullPath + attributeSuffix) || outputNames.containsKey(path + attributeSuffix))) {
                if (outputNames.containsKey(fullPath + attributeSuffix)) {
                    writeTo = recordMultiValue(outputNames, fullPath + attributeSuffix);
                    if (recordOrder)
                        pathValue = (String)outputNames.get(fullPath + attributeSuffix);
                }
                else {
                    writeTo = recordMultiValue(outputNames, path + attributeSuffix);
                    if (recordOrder)
                        pathValue = (String)outputNames.get(path + attributeSuffix);
                }
            }
            else if (useDefaults && inBasePath && (!cachePaths || !cachedPaths.containsKey(fullPath))) {
                writeTo = buildPath("/");
                // A repeated element with text loses its index suffix, so "price_1" becomes
                // "price" and every occurrence lands in one column that addToRow turns into a
                // Vector.
                if (textBuffer.length() > 0) {
                    String indexSuffix = "_" + StringUtil.valueOf(repeatIndex);
                    if (repeatIndex > 0) {
                        // Removes the index, e.g. _2
                        writeTo = writeTo.substring(0, writeTo.length() - indexSuffix.length());
                    }
                }

                if (prefixElements && !StringUtil.isEmpty(namespace)) {
                    writeTo = namespace + ":" + writeTo;
                }

                if (recordOrder) {
                    pathValue = writeTo;
                }
            }

            if (capturingRaw) {
                addRawValue(rawBuffer.toString(), textBuffer.toString());
            }
            else if (writeTo != null) {
                addValue(writeTo, textBuffer.toString());

                if (recordOrder) {
                    // Each mapped value also adds its output name to this column, so its Vector
                    // keeps the order in which names appeared.
                    addValue("xml:repeatElementOrder", pathValue);
                }
            }

            // The base element itself is closing: pending text values join the row, then the row
            // is emitted or merged.
            if (inBasePath && path.equals(basePath)) {
                Enumeration pendingFields = pendingTextValues.keys();
                while (pendingFields.hasMoreElements()) {
                     String key = (String)pendingFields.nextElement();
                     addValue(key, pendingTextValues.get(key).toString());
                }

                pendingTextValues.clear();
                inBasePath = false;

                if (pendingRows.size() > 0) {
                    // Pads currentRow to every known column so the copies below line up by
                    // position.
                    currentRow.setSize(fieldIndex.size());

                    if (writeRepeatName) {
                        addValue(repeatElementName, currentElement);
                    }

                    // Each pending include row becomes its own row built on a copy of the base
                    // row; e.g. base ["1", null] with pending [null, "x"] gives ["1", "x"], while
                    // "1" against "2" gives a Vector ["1", "2"]. The base row alone is not
                    // emitted.
                    for (int i = 0; i < pendingRows.size(); i++) {
                        Vector row = new Vector();
                        Vector pendingRow = (Vector)pendingRows.get(i);
                        row.addAll(currentRow);

                        int pendingSize = pendingRow.size();
                        if (pendingSize > currentRow.size()) {
                            row.setSize(pendingSize);
                        }

                        for (int j = 0; j < pendingSize; j++) {
                            if (row.get(j) == null) {
                                row.setElementAt(pendingRow.get(j), j);
                            }
                            else {
                                if (pendingRow.get(j) == null) {
                                    continue;
                                }

                                Object currentValue = row.get(j);
                                if (currentValue instanceof Vector) {
                                    if (pendingRow.get(j) instanceof Vector) {
                                        // We have a vector containing multiple values and appending
                                        // another collection to it
                                        ((Vector)currentValue).addAll((Vector)pendingRow.get(j));
                                    }
                                    else {
                                        // We have a vector containing multiple values and appending
                                        // another value to the collection
                                        ((Vector)currentValue).add((String)pendingRow.get(j));
                                    }
                                }
                                else {
                                    // We have found the first duplicate value in the row
                                    Vector value = new Vector();

                                    // Add the original value
                                    value.add((String)currentValue);

                                    if (pendingRow.get(j) instanceof Vector) {
                                        // original + vector
                                        value.addAll((Vector)pendingRow.get(j));
                                    }
                                    else {
                                        // original + 1 value
                                        value.add((String)pendingRow.get(j));
                                    }

                                    row.setElementAt(value, j);
                                }
                            }
                        }

                        rows.add(row);
                    }

                    pendingRows = new Vector();
                }
                // Add the current row unless include paths suppress it (see setEmitEmpty)
                // or the base path is the parent of a wildcard path (appended /*).
                else if ((emitEmpty || hasIncludes == false) && (StringUtil.isEmpty(wildcardBase) || !(basePath + "/*").equals(wildcardBase))) {
                    currentRow.setSize(fieldIndex.size());

                    if (writeRepeatName) {
                        addValue(repeatElementName, currentElement);
                    }

                    rows.add(currentRow);
                }

                // Flushes only when the count reaches exactly batchSize.
                if (batchSize > 0 && rows.size() == batchSize) {
                    flushRows();
                }

                // rows may hold the old currentRow object, so a new Vector is needed rather than
                // clearing it.
                currentRow = new Vector();
                attrIndexes.clear();
                hasNullIndex = false;

                if (!StringUtil.isEmpty(wildcardBase))
                    basePath = wildcardBase.substring(0, wildcardBase.length() - 2);
            }
            else if (inAttrPath && path.equals(attrBasePath)) {
                // inAttrPath is still true here, so addValue sends these joined values to attrRow
                // before it is queued.
                Enumeration attrFields = attrTextValues.keys();
                while (attrFields.hasMoreElements()) {
                    String key = (String)attrFields.nextElement();
                    addValue(key, attrTextValues.get(key).toString());
                }

                attrTextValues.clear();

                inAttrPath = false;
                attrBasePath = "";
                pendingRows.add(attrRow);
                attrRow = new Vector();
                attrIndexes.clear();
                hasNullIndex = false;
            }
        }
        catch (Exception ex) {
            error = ex;
        }

        // Runs after the try, so a tag that does not match the innermost open element is stored as
        // the error even when mapping succeeded.
        if (!fullPathBuffer.substring(fullPathStarts[depthIndex] + 1).equals(localName)) {
            error = new ApiException2("RSBXmlBaseFireEndElement", "Unbalanced element tag: " + fullPathBuffer.substring(fullPathStarts[depthIndex] + 1));
        }

        // Cuts each buffer back to its length before this element's segment, restoring the parent
        // path.
        fullPathBuffer.setLength(fullPathStarts[depthIndex]);

        if (keepFullPath) {
            pathBuffer.setLength(pathStarts[depthIndex]);
        }

        if (hasWildcards) {
            wildcardPathBuffer.setLength(wildcardPathStarts[depthIndex]);
        }

        depthIndex--;

        // Pops this element's raw segment while a capture is still active.
        if (capturingRaw) {
            int close = rawStarts.size() - 1;
            if (close >= 0) {
                rawBuffer.setLength(rawStarts.get(close));
                rawStarts.remove(close);
            }
        }

        // Text-name lookups return to the parent element's path.
        if (hasTextNames) {
            lastTextPath = keepFullPath ? pathBuffer.toString() : fullPathBuffer.toString();
        }

        namespace = "";
        // Cleared so the parent element's end sees only text after this child; in
        // <a>x<b>y</b>z</a>, a gets "z".
        textBuffer.setLength(0);
    }

    @Override
    public void recordPair(String key, String value)
    {
        if (error != null) {
            return;
        }
        // Appends the value like info; the key is not used.
        textBuffer.append(value);
    }

    /**
     * This and the other logging and notification callbacks below have empty bodies, so those
     * events do not affect rows.
     */
    @Override
    public void debug(String msg)
    {
    }

    @Override
    public void logMessage(int msgId, String sourceName)
    {
    }

    @Override
    public void logMessages(String logSource, String[] args)
    {
    }

    @Override
    public void error(String message)
    {
    }

    @Override
    public void trace(String message)
    {
    }

    @Override
    public void fatal(String message)
    {
    }

    @Override
    public void putValue(String key, String value)
    {
    }

    @Override
    public void warn(String message)
    {
    }

    @Override
    public void notifyListener(String message)
    {
    }

    /**
     * Returns the live table, so changes by the caller affect applyMappings.
     */
    public Hashtable<String, Vector<String>> getMultiValues()
    {
        return multiValues;
    }

    /**
     * Outside a base the text is stored under the mapped name as a document-level value and null
     * is returned, so nothing goes into the row; inside a base the lookup path is returned as the
     * column key.
     */
    private String recordMultiValue(Hashtable lookup, String fullPath)
    {
        if (!inBasePath) {
            String newName = (String)lookup.get(fullPath);
            if (!multiValues.containsKey(newName)) {
                multiValues.put(newName, new Vector<String>());
            }
            multiValues.get(newName).add(textBuffer.toString());
        }
        else {
            return fullPath;
        }

        return null;
    }

    private void addValue(String name, String value) throws ApiException2
    {
        // While in an include element values go to attrRow, otherwise to the base row.
        if (inAttrPath) {
            addToRow(attrRow, name, value);
        }
        else {
            addToRow(currentRow, name, value);
        }
    }

    /**
     * Assigns a new column the next free position, pads the row with nulls to reach it, then
     * stores the value: an empty cell takes it, a cell with one value becomes a Vector, e.g. "a"
     * then "b" gives ["a", "b"] and "c" makes ["a", "b", "c"].
     */
    private void addToRow(Vector row, String name, String value) throws ApiException2
    {
        Object nextCol = fieldIndex.get(name);
        int valueIndex;
        if (nextCol == null) {
            valueIndex= fieldIndex.size();
            fieldIndex.put(name, valueIndex);
        }
        else {
            valueIndex = ((Integer)nextCol);
        }

        if (valueIndex >= row.size()) {
            row.setSize(valueIndex + 1);
        }

        Object cellValue = row.get(valueIndex);
        if (cellValue == null) {
            // A null cell may mean never written or a written null; attrIndexes tells them apart,
            // so a value after a written null becomes [null, value] and keeps both occurrences.
            int hasNull = -1;
            if (hasNullIndex) {
                hasNull = attrIndexes.indexOf(valueIndex);
            }

            if (hasNull >= 0) {
                Vector multiValue = new Vector();
                multiValue.add(null);
                multiValue.add(value);
                row.setElementAt(multiValue, valueIndex);
                attrIndexes.remove(hasNull);
                if (attrIndexes.size() == 0) {
                    hasNullIndex = false;
                }
            }
            else {
                row.setElementAt(value, valueIndex);
                if (value == null) {
                    attrIndexes.add(valueIndex);
                    hasNullIndex = true;
                }
            }
        }
        else if (cellValue instanceof Vector) {
            ((Vector)cellValue).add(value);
        }
        else {
            // keepFirstValue keeps the existing single value and drops the new one.
            if (keepFirstValue) {
                return;
            }

            Vector multiValue = new Vector();
            multiValue.add((String)cellValue);
            multiValue.add(value);
            row.setElementAt(multiValue, valueIndex);
        }
    }

    /**
     * Writes one captured value to the active writer. When the captured element itself closes, the
     * serialized subtree becomes that element's repeat-name column and the capture ends.
     */
    private void addRawValue(String rawPath, String value) throws ApiException2
    {
        int squareBracketIndex = rawPath.indexOf('[', 1);
        int slashIndex = rawPath.indexOf('/', 1);
        int atIndex = rawPath.indexOf('@', 1);

        // Strip an element index that belongs to the first path segment.
        if (squareBracketIndex > 0) {
            boolean replace = true;
            if(slashIndex >= 0) {
                replace = squareBracketIndex < slashIndex;
            }

            if (replace) {
                if (atIndex > 0 && slashIndex < 0) {
                    rawPath = rawPath.substring(0, squareBracketIndex) + rawPath.substring(atIndex);
                }
                else {
                    rawPath = rawPath.substring(0, squareBracketIndex) + (slashIndex > 0 ? rawPath.substring(slashIndex) : "");
                }
            }
        }

        if (formatMode == xmlMode) {
            xmlWriter.addPath(rawPath, value);
        }
        else if (formatMode == jsonMode) {
            jsonWriter.addPath(rawPath, value, FormatOptions.TEXT);
        }

        // Path buffers are not yet trimmed, so at the captured element's own end these equal its
        // repeat-name key; deeper children have longer paths and do not match.
        String pathValue = fullPathBuffer.toString();
        String wildcardPath = wildcardPathBuffer.toString();

        // Attribute paths contain '@' and never end a capture.
        if (inBasePath && (repeatNames.containsKey(pathValue) || repeatNames.containsKey(wildcardPath)) && atIndex < 0) {
            if (formatMode == xmlMode) {
                if (repeatNames.containsKey(pathValue)) {
                    addValue((String)repeatNames.get(pathValue), xmlWriter.toString());
                }
                else {
                    addValue((String)repeatNames.get(wildcardPath), xmlWriter.toString());
                }
                xmlWriter.clear();
            }
            else if (formatMode == jsonMode) {
                if (repeatNames.containsKey(pathValue)) {
                    addValue((String)repeatNames.get(pathValue), jsonWriter.toString());
                }
                else {
                    addValue((String)repeatNames.get(wildcardPath), jsonWriter.toString());
                }
                jsonWriter.clear();
            }

            capturingRaw = false;
        }
    }

    /**
     * Doubles all three start arrays together, e.g. 64 to 128, copying entries 0 through
     * depthIndex so open elements keep their trim points.
     */
    private void growPathArrays()
    {
        int size = pathStarts.length * 2;
        int[] newPathStarts = new int[size];
        int[] newFullPathStarts = new int[size];
        int[] newWildcardPathStarts = new int[size];
        for (int i = 0; i <= depthIndex; i++) {
            newPathStarts[i] = pathStarts[i];
            newFullPathStarts[i] = fullPathStarts[i];
            newWildcardPathStarts[i] = wildcardPathStarts[i];
        }

        pathStarts = newPathStarts;
        fullPathStarts = newFullPathStarts;
        wildcardPathStarts = newWildcardPathStarts;
    }

    /**
     * Delegates to the reader created in configure, so configure must have run first.
     */
    protected String resolvePath(String lookup)
    {
        return xmlReader.resolvePath(lookup);
    }
}
