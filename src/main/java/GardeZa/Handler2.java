package GardeZa;

/**
 * Creates the statements of a data connection from query text.
 */
public interface Handler2 {
	public AbstractDataStatement createStatement(AbstractCsvConnection command, int queryOptions, String queryText) throws Exception;
}
