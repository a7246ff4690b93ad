package LanneTro;

/**
 * REPLICATE on text arguments: args[0] repeated args[1] times.
 */
public class BitUtil extends ReplicateFunction {

    public String evaluate(String[] args) throws FunctionException {
        try {
            return (String) evaluate((Object[]) args);
        } catch (FunctionException e) {
            throw e;
        } catch (Exception e) {
            throw new FunctionException("REPLICATE", e.getMessage(), e);
        }
    }
}
