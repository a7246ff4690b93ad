package LanneTro;

/**
 * The registry's record of one running statement: the connection it runs on, its SQL, when it
 * started, whether it may go on running and the rows it has written so far.
 */
public class QueryStat implements Cloneable {
	private static final Object LOCK = new Object();
	private static long nextId = 1;

	public String id;
	// The id of the connection the statement runs on.
	public String owner;
	public String sql;
	// Cleared to stop the statement; the caching loops check it on every row.
	public boolean enabled = true;
	public Context3 startTime;
	public long byteCount = 0;
	private BaseStatement statement;

	public QueryStat(BaseStatement statement, Context3 startTime) {
		// Ids are decimal counters starting at "1", unique across threads.
		synchronized (LOCK) {
			id = "" + nextId++;
		}
		this.statement = statement;
		owner = statement.getConnection().getConnectionId();
		sql = statement.getQuery() == null ? null : statement.getQuery().getSql();
		this.startTime = startTime;
	}

	public BaseStatement getStatement() {
		return statement;
	}

	/**
	 * A copy of the record as it stands, for readers outside the registry's lock.
	 */
	@Override
	public QueryStat clone() {
		try {
			return (QueryStat) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
