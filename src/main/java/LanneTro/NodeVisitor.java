package LanneTro;

import java.util.ArrayList;

/** Visits single nodes or lists of nodes. */
public interface NodeVisitor {
  /**
   * Visits a single node.
   * @param node The node to visit.
   * @throws FunctionException Visiting the node failed.
   */
  void visitNode(TokenStore node) throws FunctionException;
  
  /**
   * Visits a list of nodes.
   * @param nodes The nodes to visit.
   * @throws FunctionException Visiting the nodes failed.
   */
  void visitNodes(ArrayList<SettingsStore2> nodes) throws FunctionException;
}
