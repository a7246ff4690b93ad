package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;

public class XmlHandlerBase extends JsonStreamBase implements JsonStreamListener {

	public static int DEFAULT_FLAGS = ResultTable.ALIGN_NONE;
	public static int DEFAULT_MODE = ResultTable.ALIGN_MIXED;

	/**
	 * Maps paths to column names; values at mapped paths are added as named fields.
	 */
	protected Hashtable columnMap = null;
	protected boolean collectValues = true;
	protected ArrayList<String> paths = new ArrayList<String>();
	protected ArrayList<String> wildcardPaths = new ArrayList<String>();
	protected ResultTable tracker = new ResultTable();
	protected StringBuffer valueBuffer = new StringBuffer();
	/**
	 * True until text arrives for the current element, or when the token type is 5; such values
	 * are recorded as null, not as empty text.
	 */
	protected boolean nullValue = true;
	protected StringBuilder currentPath = new StringBuilder(1024);
	/**
	 * pathOffsets[i] holds currentPath's length before segment i was pushed; depth -1 means no
	 * segments.
	 */
	private int[] pathOffsets = new int[64];
	private int depth = -1;
	protected boolean hasMappings = false;
	protected boolean hasWildcards = false;
	protected TableAccessor context;
	protected JsonStreamParser parser;
	protected ItemSink sink;
	protected boolean startObject = false;
	protected boolean startArray = false;

	public XmlHandlerBase(TableAccessor context) throws ApiException2 {
		if (context == null) {
			throw new ApiException2("JsonStream", "The context must be specified for JsonStream to create items.");
		}
		this.context = context;
	}

	public void startPath(String root) throws ApiException2 {
		// Parses with /json as the only path.
		startPathWithRoot(root, "/json");
	}

	public void startPathWithRoot(String root, String wrapperPath) throws ApiException2 {
		ArrayList pathsList = new ArrayList<String>();
		// An empty wrapper path gives an empty list, which configure also turns into /json.
		if (wrapperPath.length() > 0) {
			pathsList.add(wrapperPath);
		}
		startPaths(root, pathsList);
	}

	public void startPaths(String root, ArrayList<String> paths) throws ApiException2 {
		this.configure(paths);
		this.parse(root);
		this.reset();
	}

	public void setPath(String path) throws ApiException2 {
		ArrayList pathsList = new ArrayList<String>();
		if (path.length() > 0) {
			pathsList.add(path);
		}
		this.configure(pathsList);
	}

	public void configure(ArrayList<String> paths) throws ApiException2 {
		this.parser = new JsonStreamParser(this);
		this.parser.setBuildDom(false);

		parser.config("CacheContent=False");
		parser.config("TrackNameStackIndexes=True");
		parser.config("FireEndElementBeforeStackUpdate=True");
		parser.config("Charset=" + charset);

		this.paths.clear();
		this.wildcardPaths.clear();
		if (paths.size() == 0) {
			this.paths.add("/json");
		} else {
			for (String p : paths) {
				String pClean = normalizePath(p);
				if (pClean.endsWith("/*")) {
					this.wildcardPaths.add(pClean);
				} else {
					this.paths.add(pClean);
				}
			}
		}

		tracker.reset();
		parser.config("FireEventsOnBrackets=True");

		// Recomputed here because mappings may have been set before configure.
		hasMappings = columnMap != null && columnMap.size() > 0;
		hasWildcards = wildcardPaths != null && wildcardPaths.size() > 0;
	}

	public void parse(String data) throws ApiException2 {
		resetState();
		parser.setInput(data);
		parser.parse();
	}

	public void reset() throws ApiException2 {
		tracker.reset();
		resetState();
	}

	public Hashtable<String, String> getMappings() throws ApiException2 {
		// Always throws; this handler offers no flattening mappings.
		throw new ApiException2("JsonStream", "Use JsonStreamFlatten for flattening functionality.");
	}

	public void setSink(ItemSink sink) {
		this.sink = sink;
	}

	public void setMappings(Hashtable mappings) throws ApiException2 {
		// hasMappings is judged from the argument, not from the normalized map.
		this.columnMap = normalizeMappings(mappings, keyMode);
		hasMappings = mappings != null && mappings.size() > 0;
	}

	public void setCollectValues(boolean collectAll) {
		this.collectValues = collectAll;
	}

	/**
	 * setStrict, setPathDepth, setSeparator and setRoot forward to tracker settings: case
	 * insensitivity, value mode, decimal separator and list separator.
	 */
	public void setStrict(boolean val) {
		tracker.setCaseInsensitive(val);
	}

	public void setPathDepth(int val) {
		tracker.setValueMode(val);
	}

	public void setSeparator(char val) {
		tracker.setDecimalSeparator(val);
	}

	public void setRoot(String val) {
		tracker.setListSeparator(val);
	}

	@Override
	public void onCharacters(String value) {
		if (error != null) return;
		try {
			// Token type 5 marks the element null; any other text is unescaped, converted and
			// appended, so text that arrives in pieces is joined.
			if (parser.getTokenType() == 5) {
				nullValue = true;
			} else {
				valueBuffer.append(convertValue(StringUtil.unescape(value)));
				nullValue = false;
			}
		} catch (Exception e) {
			this.error = e;
		}
	}

	@Override
	public void onStartElement(String name) {
		if (error != null) return;
		try {
			// Grows the array before a push could write past its last slot.
			if (depth == pathOffsets.length - 1) {
				growDepthArray();
			}
			startObject = false;
			startArray = false;
			// Brackets mark a container start without adding a path segment; any other name pushes
			// /name.
			if (name.equals("{")) {
				startObject = true;
			} else if (name.equals("[")) {
				startArray = true;
			} else {
				pushPath("/" + name);
			}

			if (startObject || startArray) {
				// A container that opens while no tracker level is open first flushes the rows
				// already complete.
				if (!tracker.hasParent()) {
					this.emitPending();
				}
				String curPath = currentPath.toString();
				if (hasWildcards) {
					String parentPath = curPath.substring(0, curPath.lastIndexOf('/')) + "/*";
					if (wildcardPaths.contains(parentPath)) {
						popPath();
						pushPath("/*");
						curPath = currentPath.toString();
					}
				}
				// Only containers whose path is configured open a tracker level; the others are
				// read through.
				if (paths.contains(curPath)) {
					tracker.pushPath(curPath);
				} else if (hasWildcards && wildcardPaths.contains(curPath)) {
					tracker.pushPath(curPath);
				}
			}
			nullValue = true;
		} catch (Exception e) {
			this.error = e;
		}
	}

	@Override
	public void onEndElement(String name) {
		if (error != null) return;
		boolean elementOnly = false;
		int parserDepth = parser.getDepth() - 1;
		// Closing brackets and the top-level end leave the tracker level whose path equals
		// currentPath; at the top level, pending rows are emitted and the root segment is popped.
		// No value is recorded here.
		if (name.equals("}") || name.equals("]") || parserDepth == 0) {
			if (tracker.hasParent()) {
				String curPath = currentPath.toString();
				if (curPath.equals(tracker.getCurrentPath())) {
					try {
						tracker.navigateUp();
					} catch (Exception e) {
						this.error = e;
					}
				}
			}
			if (parserDepth == 0) {
				try {
					this.emitPending();
					popPath();
				} catch (Exception e) {
					this.error = e;
				}
			}
			return;
		}

		// A numeric name is always recorded as a value, whatever its token type.
		if (StringUtil.isNumeric(name)) {
			elementOnly = true;
		}

		// Other elements with token type 0 or 1 only drop their path segment.
		if (!elementOnly && (parser.getTokenType() == 1 || parser.getTokenType() == 0)) {
			popPath();
			return;
		}

		try {
			this.recordValue(name);
		} catch (Exception e) {
			this.error = e;
		}

		valueBuffer.setLength(0);
		nullValue = true;
		// The segment is popped unless a numeric name sits directly under "[" at parserDepth, in
		// which case it stays.
		if (!elementOnly || !parser.getElementName(parserDepth).equals("[")) {
			popPath();
		}
	}

	@Override
	public void onError(int errorNo, String errorText) {
	}

	@Override
	public void onComment(String value) {
	}

	@Override
	public void onMeta(String value) {
	}

	protected void recordValue(String name) throws ApiException2 {
		addValue(name, false);
	}

	protected void addValue(String name, boolean forceAdd) throws ApiException2 {
		String path = currentPath.toString();
		// Mapped paths take priority; unmapped values go in as simple fields only when
		// collectValues is on, forceAdd is false and a tracker level is open, and are dropped
		// otherwise.
		if (hasMappings && columnMap.containsKey(path)) {
			tracker.addFieldValue(path, (String) columnMap.get(path), nullValue ? null : valueBuffer.toString());
		} else if (collectValues && !forceAdd && tracker.hasParent()) {
			tracker.addSimpleField(path, nullValue ? null : valueBuffer.toString());
		}
	}
	
	protected void pushPath(String item) {
		depth++;
		// Records the length before appending: from /json, pushing /a stores 5 and gives /json/a,
		// and popPath cuts back to 5.
		pathOffsets[depth] = currentPath.length();
		currentPath.append(item);
	}
	
	protected void popPath() {
		currentPath.setLength(pathOffsets[depth]);
		depth--;
	}

	private void emitPending() throws ApiException2 {
		// Each complete row becomes a marked item holding the row and the key index; it is
		// committed unless a sink is set, in which case the sink processes the context instead.
		while (tracker.hasRows()) {
			DataItem row = context.newItem();
			row.setMarked(true);
			row.assign(tracker.nextRow());
			row.assign(tracker.getKeyIndex());
			if (sink == null) {
				context.commitItem();
			} else {
				sink.process(context);
			}
		}
	}

	private void growDepthArray() {
		// Doubles the capacity, e.g. 64 to 128, copying slots 0 through depth.
		int[] newArray = new int[pathOffsets.length * 2];
		for (int i = 0; i <= depth; i++) {
			newArray[i] = pathOffsets[i];
		}
		pathOffsets = newArray;
	}
}
