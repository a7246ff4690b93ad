/*
 * Wraps a ValuePair engine and exposes its key, IV and key size under other accessor names,
 * turning each checked ConfigException into an unchecked CodedRuntimeException. The engine gets
 * this wrapper twice in its constructor, and notifyEvent passes codes and messages on to an
 * optional listener. Defaults are set once, in the constructor.
 */
package LanneTro;

public class ClientWrapper {
	private ValuePair engine = null;
	private IndexListener listener = null;

	public ClientWrapper() {
		this(null);
	}

	public ClientWrapper(IndexListener listener) {
		this.listener = listener;
		try {
			this.engine = new ValuePair(this, this);
			// defaults are applied while the engine is flagged as initializing
			this.engine.initializing = true;
			this.engine.setPadding(false);
			this.engine.setKey("");
			this.engine.setIv("");
			// The default key size is 30, and getLimit reports it until setTimeout changes it.
			this.engine.setKeySize(30);
		} catch (ConfigException e) {
		}
		// The flag is cleared after the try, so it is reset even when a default setter threw.
		this.engine.initializing = false;
	}

	public void setListener(IndexListener listener) {
		this.listener = listener;
	}

	public String getText() {
		return this.engine.getKey();
	}

	public void setText(String text_) {

		try {
			this.engine.setKey(text_);
		} catch (ConfigException ex) {
			throw new CodedRuntimeException(ex);
		}
	}

	public String getName() {
		return this.engine.getIv();
	}

	public void setName(String name_) {

		try {
			this.engine.setIv(name_);
		} catch (ConfigException ex) {
			throw new CodedRuntimeException(ex);
		}
	}

	public int getLimit() {
		return this.engine.getKeySize();
	}

	/**
	 * setTimeout writes the engine's key size, which is the value getLimit later returns.
	 */
	public void setTimeout(int timeout_) {

		try {
			this.engine.setKeySize(timeout_);
		} catch (ConfigException ex) {
			throw new CodedRuntimeException(ex);
		}
	}

	/**
	 * Block size has no setter here and comes only from the engine.
	 */
	public int getCount() {
		return this.engine.getBlockSize();
	}
 
	public String transform(String input_) {
		try {
			return this.engine.encrypt(input_);
		} catch (ConfigException e) {
			throw new CodedRuntimeException(e);
		}
	}

	public void open() {
		try {
			this.engine.open();
		} catch (ConfigException e) {
			throw new CodedRuntimeException(e);
		}
	}

	public void close() {
		try {
			this.engine.close();
		} catch (ConfigException e) {
			throw new CodedRuntimeException(e);
		}
	}

	public boolean isReady() {
		try {
			return this.engine.isReady();
		} catch (ConfigException e) {
			throw new CodedRuntimeException(e);
		}
	}

	public void dispose() {
		try {
			// The null check lets dispose be called when the engine was never created.
			if (engine != null)
				this.engine.dispose();
		} catch (ConfigException e) {
			throw new CodedRuntimeException(e);
		}
	}

	public void notifyEvent(int code_, String message_) {
		// With no listener, events are dropped silently.
		if (listener != null)
			listener.onEvent(code_, message_);
	}

}
