package GardeZa;

/**
 * Alter-statement node for DROP COLUMN over the given children.
 */
public final class DropColumnFunction extends AlterStatementNode {
   public DropColumnFunction(CloneableList<QueryNode> children, boolean syntax) {
      super(Tokenizer.DROP_COLUMN, children, false, true, syntax);
   }
}
