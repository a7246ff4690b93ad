package LanneTro;

/**
 * The batch of statements a driver queues and then runs over one protocol: execute adds a
 * statement, readColumnTypes runs the batch and gives one count per result, getFieldLength and
 * errorFor read a result back, clearBatch empties the batch for reuse.
 */
public interface ProtocolChannel {
	void execute(SqlStatement statement) throws Exception;

	void execute(SqlStatement statement, ParameterList list) throws Exception;

	void clearBatch() throws Exception;

	int[] readColumnTypes() throws Exception;

	int getFieldLength(int index);

	Exception errorFor(int index);

	int getFieldCount();

	default void add(SqlStatement statement) throws Exception { execute(statement); }

	default void addBatch(SqlStatement statement) throws Exception { execute(statement); }

	default void addWithParameters(SqlStatement statement, ParameterList list) throws Exception { execute(statement, list); }

	default void addBatchWithParameters(SqlStatement statement, ParameterList list) throws Exception { execute(statement, list); }

	/**
	 * Makes the work queued so far final: the batch is run.
	 */
	default void commit() throws Exception { readColumnTypes(); }

	/**
	 * Done with the channel: the batch is emptied.
	 */
	default void close() throws Exception { clearBatch(); }

}
