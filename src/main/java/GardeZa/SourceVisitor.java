package GardeZa;

/**
 * Callback that receives an ExecutionContext and may throw.
 */
public interface SourceVisitor
{
void visit(ExecutionContext c) throws Exception;
}
