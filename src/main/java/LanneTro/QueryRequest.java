package LanneTro;

public class QueryRequest extends AbstractStatement {
	private String queryText;

	public QueryRequest(ParentContext parent) {
		super(parent);
	}

	public String getQueryText() {
		return queryText;
	}

	@Override
	public void accept(ElementVisitor p) throws Exception {
	}

	/**
	 * The first getSecondResult result is thrown away, which moves past a token before "QUERY" is
	 * checked.
	 */
	public QueryRequest(KeyedHasher tokens, ParentContext parent)
			throws Exception {
		super(parent);

		tokens.getSecondResult();

		tokens.updateText("QUERY");

		queryText = tokens.getSecondResult().text;
	}

	/**
	 * Returns a copy of the query request object.
	 * 
	 */
	@Override
	public Object clone() {
		// Built with a null parent; copyFrom fills in the inherited state and the query text.
		QueryRequest query = new QueryRequest(null);
		query.copyFrom(this);

		return query;
	}

	/**
	 * Performs a copy from the specified request object to this object.
	 * 
	 * @param request
	 *          The request from which to copy.
	 */
	@Override
	protected void copyFrom(AbstractStatement request) {
		super.copyFrom(request);

		// Fails with ClassCastException if request is not a QueryRequest.
		queryText = ((QueryRequest) request).queryText;
	}
}
