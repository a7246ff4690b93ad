package GardeZa;

/**
 * A part of a statement that hands itself to an expression visitor, which may throw.
 */
public interface SourceVisitor
{
void visit(ExpressionVisitor visitor) throws Exception;
}
