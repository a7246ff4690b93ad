package LanneTro;

/**
 * Callback for each TokenStore node visited.
 */
public interface Visitor2 {
    void visit(TokenStore metadataNode) throws FunctionException;
}
