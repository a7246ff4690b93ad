/*
 * An AlterSpec fixed to the DROP_COLUMN operation over the given child nodes.
 */
package GardeZa;

public final class DropColumnFunction extends AlterSpec {
   public DropColumnFunction(CloneableList<QueryNode> children, boolean syntax) {
      super(AlterTableOperation.DROP_COLUMN, children, false, true, syntax);
   }
}
