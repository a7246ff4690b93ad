/*
 * Builds a DROP_COLUMN operation over the given column specs, with fixed flags false and true.
 */
package LanneTro;

public final class DropColumnOperation
  extends BaseOperation {
  public DropColumnOperation(
    ExpressionList<ColumnSpec> arguments,
    boolean isExplicit) {
    super(
      AlterTableOperation.DROP_COLUMN,
      arguments,
      false,
      true,
      isExplicit);
  }
}
