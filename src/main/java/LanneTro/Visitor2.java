package LanneTro;

/**
 * Callback for each ParamSource node visited.
 */
public interface Visitor2 {
    void visit(ParamSource metadataNode) throws FunctionException;
}
