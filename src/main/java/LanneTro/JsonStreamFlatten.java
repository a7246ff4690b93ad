/*
 * Flattens a streamed JSON document into path/value entries held by the writer, which getFlatten
 * returns. Parser callbacks arrive in document order. Scalars that are not inside a collected
 * structure go straight to the writer at currentPath through emitValue. Once a nested object or
 * array begins below the writer's path, the shared JsonState gathers its content and emits one
 * entry when it reports completion. pathBuffer, together with the pathStarts stack, holds a
 * relative path: onStartElement pushes segments and non-numeric ends pop them, while maxDepth
 * limits which array indices are followed. Exceptions are stored in error rather than thrown.
 */
package LanneTro;

import java.util.Hashtable;

public class JsonStreamFlatten extends JsonStreamHandler {
	/**
	 * A value of 0 makes drainItems false, so arrays do not start collection. A negative value
	 * removes the index limit, and a positive n admits only indices 0 to n-1.
	 */
	protected int maxDepth = 0;

	/**
	 * While this is true, an object never starts collection in onStartElement; only arrays can.
	 */
	protected boolean skipRoot = true;

	protected JsonState state = new JsonState();

	protected StringBuffer valueBuffer = new StringBuffer();
	protected StringBuilder pathBuffer = new StringBuilder();

	// start offsets in pathBuffer of each pushed path segment
	private int[] pathStarts = new int[64];
	/**
	 * -1 means the stack is empty, and growIndexStack then does nothing.
	 */
	private int pathDepth = -1;

	public JsonStreamFlatten(TokenStore src) throws FunctionException {
		super(src);
		this.writer.setFlattening(true);
	}

	@Override
	public Hashtable<String, String> getFlatten() {
		return this.writer.getEntries();
	}

	public void setMaxDepth(int depth) {
		this.maxDepth = depth;
	}

	public void setSkipRoot(boolean skip) {
		this.skipRoot = skip;
	}

	public void setAggregate(boolean use) {
		this.state.setAggregate(use);
	}

	@Override
	public void setParams(Hashtable elementMap) throws FunctionException {
		// Element maps are always refused here, whatever the argument.
		throw new FunctionException("JsonStreamFlatten", "ElementMap is not available here. " + " Please use JsonStream, JsonStreamIndexed or JsonStreamAggregates");
	}

	@Override
	public void onValue(String qname) {
		super.onValue(qname);

		try {
			// Text is kept only while a structure is being collected; the finally block in
			// onEndElement clears it, so it holds only the text since the last end.
			if (!this.state.isEmpty()) {
				this.valueBuffer.append(qname);
			}
		} catch (Exception ex) {
			this.error = ex;
		}
	}

	@Override
	public void onStartElement(String uri) {
		// Once an error has been recorded, later starts are ignored.
		if (this.error != null) return;

		int ix;
		super.onStartElement(uri);

		if (!this.writer.hasParent()) return;

		try {
			if (this.state.isEmpty()) {
				if (this.inObject && !this.skipRoot) {
					// Collection begins only when currentPath is longer than the writer's path,
					// that is, when the element lies below the writer's current position.
					if (this.currentPath.length() > this.writer.getCurrentPath().length()) {
						this.state.begin(this.currentPath.toString());
					}
				} else if (this.inArray && this.currentPath.length() > this.writer.getCurrentPath().length()) {
					this.state.begin(this.currentPath.toString());
					if (drainItems()) {
						pushPath4(this.currentPath.toString());
					}
				}
			} else if (this.pathBuffer.length() > 0) {
				if (!this.inArray && !this.inObject) {
					pushPath4("/" + uri);
				} else {
					// depth - 2 points at the container that encloses the element just started;
					// its index is checked against maxDepth, and a name of "[" marks it as an
					// array.
					ix = this.reader.getDepth() - 2;

					if (isWithinDepth(this.reader.getIndex(ix))) {
						if (this.reader.getNameAt(ix).equals("[")) {
							pushPath4("[" + this.reader.getIndex(ix) + "]");
						} else {
							pushPath4("");
						}

						if (this.state.size() < 2) {
							if (this.inObject && !this.skipRoot) {
								this.state.begin(this.pathBuffer.toString());
							} else if (this.inArray && drainItems()) {
								this.state.begin(this.pathBuffer.toString());
							}
						}
					} else {
						// Past the depth limit the whole relative path is dropped, so the
						// pathBuffer checks in onEndElement emit nothing at this level.
						this.pathDepth = -1;
						this.pathBuffer.setLength(0);
					}
				}
			}
			// The container kind is recorded in the state, using the name of the enclosing level.
			if (!this.state.isEmpty()) {
				if (this.inArray) {
					this.state.enterArray(this.reader.getNameAt(this.reader.getDepth() - 2));
				} else if (this.inObject) {
					this.state.enterObject(this.reader.getNameAt(this.reader.getDepth() - 2));
				}
			}
		} catch (Exception ex) {
			this.error = ex;
		}
	}

	@Override
	public void onEndElement(String uri) {
		try {
			if (!this.state.isEmpty()) {
				boolean numeric = FunctionUtil.isNumeric(uri);

				// A closing bracket or brace closes that level in the state. When the state
				// reports completion, its whole value is emitted as one entry and the state is
				// reset for the next structure.
				if (uri.equals("]")) {
					this.state.closeArray();
					if (this.state.isComplete()) {
						emitEntry(this.state.getPath(), this.state.getValue());
						this.state.reset();
					}
				} else if (uri.equals("}")) {
					this.state.closeObject();
					if (this.state.isComplete()) {
						emitEntry(this.state.getPath(), this.state.getValue());
						this.state.reset();
					}
				} else if (numeric || (this.reader.getState() != 0 && this.reader.getState() != 1)) {
					// A value that ends while the state holds fewer than two levels is also
					// emitted on its own. For a numeric end the index is added to the path:
					// pathBuffer "/a" with index 2 gives "/a[2]", provided 2 passes isWithinDepth.
					if (this.state.size() < 2 && this.pathBuffer.length() > 0) {
						if (numeric) {
							int arrayIx = this.reader.getIndex(this.reader.getDepth() - 1);

							if (isWithinDepth(arrayIx)) {
								emitEntry(this.pathBuffer.toString() + "[" + arrayIx + "]", (this.noValue ? null : this.buffer.toString()));
							}
						} else {
							emitEntry(this.pathBuffer.toString(), (this.noValue ? null : this.buffer.toString()));
						}
					}
					if (!this.state.isComplete()) {
						this.state.addValue(uri, this.valueBuffer.toString());
					}
				}

				if (!numeric) {
					growIndexStack();
				}
			}
			// The base handling runs after the local work, and only if that work did not throw.
			super.onEndElement(uri);
		} catch (Exception ex) {
			this.error = ex;
		} finally {
			// This runs even when an error was recorded, so stale text never carries over to the
			// next value.
			this.valueBuffer.setLength(0);
		}
	}

	@Override
	protected void emitValue(String uri) throws FunctionException {
		// Scalars that fall inside a collected structure are not written here; they reach the
		// writer only through emitEntry.
		if (this.writer.hasParent() && this.state.isEmpty()) {
			this.writer.addEntry(this.currentPath.toString(), (this.noValue ? null : this.buffer.toString()));
		}
	}

	protected void emitEntry(String path, String val) throws FunctionException {
		this.writer.addEntry(path, val);
	}

	private boolean drainItems() {
		return this.maxDepth != 0;
	}

	private boolean isWithinDepth(int ix) {
		return this.maxDepth < 0 || ix < this.maxDepth;
	}

	/**
	 * The recorded start lets growIndexStack cut back exactly one segment: pushing "[3]" onto "/a"
	 * stores start 2, and the pop restores "/a".
	 */
	private void pushPath4(String val) {
		this.pathDepth++;
		this.pathStarts[this.pathDepth] = this.pathBuffer.length();
		this.pathBuffer.append(val);
	}

	private void growIndexStack() {
		if (this.pathDepth < 0) return;

		this.pathBuffer.setLength(this.pathStarts[this.pathDepth]);
		this.pathDepth--;
	}
}
