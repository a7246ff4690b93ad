package GardeZa;

import java.util.UUID;

/**
 * The registry's record of one running statement: its query and connection, when it started,
 * whether it may go on running, and the rows it has affected so far.
 */
public class ConnectionEntry implements Cloneable {
	public String id;
	public String connectionId;
	public String sql;
	public boolean running = true;
	public DateValue2 startTime;
	public long affectedRows = 0;
	private AbstractDataStatement provider;

	public ConnectionEntry(AbstractDataStatement statement, DateValue2 nowProvider) {
		id = UUID.randomUUID().toString();
		provider = statement;
		connectionId = statement.getConnection().getConnectionId();
		sql = statement.getQuery() == null ? null : statement.getQuery().getSql();
		startTime = nowProvider;
	}

	public AbstractDataStatement getProvider() {
		return provider;
	}

	/**
	 * A copy of the record as it stands, for readers outside the registry's lock.
	 */
	@Override
	public ConnectionEntry clone() {
		try {
			return (ConnectionEntry) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
