package GardeZa;

/**
 * The JDBC connection that result sets and statements belong to: its class factory and its data
 * connection.
 */
public interface DatabaseSession {
	public StatementFactory createClassFactory();

	public AbstractCsvConnection getDataConnection();
}
