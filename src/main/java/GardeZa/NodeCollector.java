package GardeZa;

import java.util.List;

/**
 * Collects the column references of an expression; the walk is BinaryOperation.collectNodes.
 */
class NodeCollector {

    public static List<NamedEntity> collectNodes(BaseExpression expression) { return BinaryOperation.collectNodes(expression); }
}
