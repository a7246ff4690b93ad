package LanneTro;

/**
 * An operation the engine lists and runs: its description (an rsb:info block of its inputs and
 * outputs), and its run over the parameters of a call.
 */
public interface OperationDefinition {

    String getDescription();

    void execute(TokenStore params) throws FunctionException;
}
