package LanneTro;

/**
 * Immutable pair of an operand and an expression; either part may be null.
 */
public final class ResultPair {
   private final Operand first;
   private final Expression second;

   public ResultPair(Operand first, Expression second) {
      this.first = first;
      this.second = second;
   }

   public Operand getFirst() {
      return this.first;
   }

   public Expression getSecond() {
      return this.second;
   }
}
