/*
 * Flattens a parsed JSON token stream into path-to-value mappings held by the base tracker. In
 * pass-through mode, scalar values are recorded at the parser's current path. Otherwise a
 * ColumnTracker gathers an array or object and emits it as one value once it is complete, while
 * pathBuffer builds the paths for values emitted beneath it. Start events push path segments and
 * end events pop them. An exception is stored in error, after which start events are ignored.
 */
package GardeZa;

import java.util.Hashtable;

public class JsonFlattenStream extends XmlHandlerBase {

	protected int maxDepth = 0;
	protected boolean includeRoot = true;
	protected ColumnTracker builder = new ColumnTracker();
	protected StringBuffer valueBuffer3 = new StringBuffer();
	protected StringBuilder pathBuffer = new StringBuilder();

	/**
	 * Stack of pathBuffer lengths, one per pushed segment, with pathTop indexing the top; at most
	 * 64 segments can be pushed at once.
	 */
	private int[] pathOffsets2 = new int[64];
	private int pathTop = -1;

	public JsonFlattenStream(TableAccessor settings) throws ApiException2 {
		super(settings);
		tracker.setFlatten(true);
	}

	@Override
	public Hashtable<String, String> getMappings() {
		return tracker.getMappings();
	}

	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	public void setIncludeRoot(boolean includeRoot) {
		this.includeRoot = includeRoot;
	}

	public void setAggregate(boolean aggregate) {
		builder.setAggregate(aggregate);
	}

	/**
	 * Always throws, so element maps cannot be set on this handler.
	 */
	@Override
	public void setMappings(Hashtable mappings) throws ApiException2 {
		throw new ApiException2("JsonStreamFlatten",
				"ElementMap is not available here.  Please use JsonStream, JsonStreamIndexed or JsonStreamAggregates");
	}

	@Override
	public void onCharacters(String text) {
		super.onCharacters(text);
		try {
			// Text is buffered here only while the builder is gathering; pass-through values are
			// read from the base class's valueBuffer in recordValue.
			if (!builder.isPassThrough())
				valueBuffer3.append(text);
		} catch (Exception ex) {
			error = ex;
		}
	}

	@Override
	public void onStartElement(String name) {

		// Once an error is recorded, later start tokens are ignored; onEndElement still runs.
		if (error != null)
			return;

		super.onStartElement(name);

		if (!tracker.hasParent())
			return;

		try {
			if (builder.isPassThrough()) {
				if (startObject && !includeRoot) {
					if (currentPath.length() > tracker.getCurrentPath().length())
						builder.setPath(currentPath.toString());
				} else if (startArray && currentPath.length() > tracker.getCurrentPath().length()) {
					builder.setPath(currentPath.toString());
					if (emitPending()) {
						// Segments are pushed only when maxDepth is non-zero. A non-empty path
						// gets one slash-prefixed segment taken from the parser token two levels
						// up; an empty path gets the whole current path.
						if (pathBuffer.length() > 0)
							pushPath3("/" + parser.getToken(parser.getDepth() - 2));
						else
							pushPath3(currentPath.toString());
					}
				}
			} else {
				if (pathBuffer.length() > 0) {
					if (!startArray && !startObject)
						pushPath3("/" + name);
					else {
						int index = parser.getDepth() - 2;
						if (withinDepth(parser.getIndex(index))) {
							// An enclosing array adds an index segment such as "[3]"; any other
							// container pushes an empty segment, so a later pop has a matching
							// entry.
							if (parser.getToken(index).equals("["))
								pushPath3("[" + parser.getIndex(index) + "]");
							else
								pushPath3("");

							if (builder.getDepth() < 2) {
								if (startObject && !includeRoot)
									builder.setPath(pathBuffer.toString());
								else if (startArray && emitPending())
									builder.setPath(pathBuffer.toString());
							}
						} else {
							// Past the depth limit the path is dropped entirely, so no further
							// values are emitted through it.
							pathTop = -1;
							pathBuffer.setLength(0);
						}
					}
				}
			}

			if (!builder.isPassThrough()) {
				if (startArray)
					builder.beginArray(parser.getToken(parser.getDepth() - 2));
				else if (startObject)
					builder.beginObject(parser.getToken(parser.getDepth() - 2));
			}

		} catch (Exception ex) {
			error = ex;
		}
	}

	@Override
	public void onEndElement(String token) {

		try {
			boolean isIndex = StringUtil.isNumeric(token);

			if (!builder.isPassThrough()) {
				if (token.equals("]")) {
					builder.endArray();
					if (builder.isComplete()) {
						emitValue(builder.getPath(), builder.getValue());
						builder.reset();
					}
				} else if (token.equals("}")) {
					builder.endObject();
					if (builder.isComplete()) {
						emitValue(builder.getPath(), builder.getValue());
						builder.reset();
					}
				} else if (!isIndex && (parser.getState() == 0 || parser.getState() == 1)) {
					// nothing to emit for this token
				} else {
					// Only values directly under the builder, at a depth below 2, are emitted
					// separately. A numeric token emits at the path plus its index, e.g.
					// "/items[2]", and only when withinDepth allows that index.
					if (builder.getDepth() < 2 && this.pathBuffer.length() > 0) {
						if (isIndex) {
							int index = parser.getIndex(parser.getDepth() - 1);
							if (withinDepth(index)) {
								emitValue(this.pathBuffer.toString() + "[" + index + "]",
										nullValue ? null : valueBuffer.toString());
							}
						} else {
							emitValue(this.pathBuffer.toString(), nullValue ? null : valueBuffer.toString());
						}
					}

					if (!builder.isComplete())
						builder.addValue(token, valueBuffer3.toString());
				}
			}

			if (!isIndex)
				growDepthArray();

			super.onEndElement(token);

		} catch (Exception ex) {
			error = ex;
		} finally {
			// Cleared even after an exception, so text from one token never carries into the next.
			valueBuffer3.setLength(0);
		}
	}

	@Override
	protected void recordValue(String value) throws ApiException2 {
		if (tracker.hasParent() && builder.isPassThrough()) {
			tracker.add(currentPath.toString(), nullValue ? null : valueBuffer.toString());
		}
	}

	protected void emitValue(String path, String value) throws ApiException2 {
		tracker.add(path, value);
	}

	private boolean emitPending() {
		return (maxDepth != 0);
	}

	/**
	 * A negative maxDepth means no limit; otherwise the value must be below it. With maxDepth 2,
	 * the values 0 and 1 pass and 2 fails.
	 */
	private boolean withinDepth(int depth) {
		return (maxDepth < 0 || depth < maxDepth);
	}

	private void pushPath3(String text) {
		pathTop++;
		pathOffsets2[pathTop] = pathBuffer.length();
		pathBuffer.append(text);
	}

	private void growDepthArray() {
		if (pathTop < 0)
			return;
		pathBuffer.setLength(pathOffsets2[pathTop]);
		pathTop--;
	}
}
