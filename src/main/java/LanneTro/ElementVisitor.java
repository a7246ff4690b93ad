package LanneTro;

/**
 * Interface that provides API to visit elements of parse tree.
 */

public interface ElementVisitor {

  /**
   * Each overload handles one parse-tree node type; implementations pick the matching one.
   */
  void visit(SqlIdentifier fromItem) throws FunctionException;
  
  void visit(AbstractStatement statement) throws FunctionException;
  
  void visit(QualifiedObject column) throws FunctionException;
  
  void visit(Expression expression) throws FunctionException;

}
