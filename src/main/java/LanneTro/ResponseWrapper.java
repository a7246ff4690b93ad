package LanneTro;

/**
 * Handler that wraps the given fields in a writable ItemView and passes it
 * to the delegate.
 */
public class ResponseWrapper implements Handler {

    /**
     * A null delegate makes process a no-op.
     */
    private RecordConsumer delegate = null;

    /**
     * Creates a new ResponseWrapper with delegate.
     * @param delegate consumer of the created views
     */
    public ResponseWrapper(RecordConsumer delegate) {
        this.delegate = delegate;
    }

    @Override
    public void process(RequestContext rc, ODataAnnotations fields) throws FunctionException {
        if (delegate != null) {
            // The view is marked writable before it is handed on so the consumer may change the
            // fields.
            ItemView view = new ItemView(fields);
            view.setWritable(true);
            delegate.accept(view);
        }
    }
}
