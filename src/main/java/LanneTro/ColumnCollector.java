package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the column references of a condition: the operands of its comparisons, walking through
 * AND/OR and NOT, left side first.
 */
final class ColumnCollector {

    private ColumnCollector() {
    }

    public static List<ColumnRef3> collect(Expression condition) {
        List<ColumnRef3> columns = new ArrayList<ColumnRef3>();
        collect(condition, columns);
        return columns;
    }

    private static void collect(AbstractValue value, List<ColumnRef3> columns) {
        if (value instanceof ColumnRef3) {
            columns.add((ColumnRef3) value);
        } else if (value instanceof LogicalExpression2) {
            collect(((LogicalExpression2) value).getLeft(), columns);
            collect(((LogicalExpression2) value).getRight(), columns);
        } else if (value instanceof BinaryExpression2) {
            collect(((BinaryExpression2) value).getLeft(), columns);
            collect(((BinaryExpression2) value).getRight(), columns);
        } else if (value instanceof NegatedExpression) {
            collect(((NegatedExpression) value).getOperand(), columns);
        }
    }
}
