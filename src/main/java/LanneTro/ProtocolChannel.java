package LanneTro;

/**
 * Operations a driver uses to connect and run statements over one protocol.
 */
public interface ProtocolChannel {
	void execute(SqlStatement statement) throws Exception;

	void execute(SqlStatement statement, ParameterList list) throws Exception;

	void connect() throws Exception;

	int[] readColumnTypes() throws Exception;

	int getFieldLength(int index);

	Exception errorFor(int index);

	int getFieldCount();

}
