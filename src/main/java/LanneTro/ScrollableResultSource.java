package LanneTro;

/**
 * The rows of a statement as the connection's statements build them: a QueryResult, which the
 * connection also keeps as its tracer and closes with it.
 */
public interface ScrollableResultSource extends QueryResult {
}
