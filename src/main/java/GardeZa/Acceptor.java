package GardeZa;

/**
 * An item that hands itself to an expression visitor, which may throw.
 */
public interface Acceptor
{
void visit(ExpressionVisitor context) throws Exception;
}
