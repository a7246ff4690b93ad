package GardeZa;

/**
 * Instances of this class represent unary-operator expressions such as
 * <code>-51</code>.
 */
class UnaryOperatorExpression extends Expression2 {

   private int opCode;
   private Expression2 operand;

   /**
    * Constructs a UnaryOperatorExpression with the specified arguments.
    *
    * @param opCode The operator code: 11 negates, 12 is logical not and
    *    13 is bitwise not.
    * @param operand The operand on which the unary operator should be applied.
    * @param position The position of this expression within the original code
    *    string.
    */
   public UnaryOperatorExpression(int opCode, Expression2 operand,
         int position) {
      super(position);
      this.opCode = opCode;
      this.operand = operand;
   }

   /**
    * Evaluates the expression with the specified arguments.
    *
    * @param args Arguments to be used when evaluating the expression.
    * @return The value of the expressions.
    */
   @Override
   protected Object resolveParameter(String[] args) throws CodedException {

      // Evaluate operand.
      Object value = operand.resolveParameter(args);
      // Non-numeric operands yield the "#Error!" string instead of throwing.
      if (!isNumber(value)) return "#Error!";
      double da = toNumber(value);

      // Apply operator to operand.
      switch (opCode) {
         case 11:
            return 0.0 - da;
         case 12:
            // Logical not treats only values greater than zero as true, so -3 gives 1 and 2 gives
            // 0.
            return da > 0.0 ? 0 : 1;
         case 13:
            // The cast truncates toward zero before inverting the bits, so 2.7 becomes 2 and
            // yields -3.
            return ~(int) da;
         default:
            // An unrecognised operator code also evaluates to "#Error!".
            return "#Error!";
      }
   }

   /**
    * Returns the maximum arguments index used by the operand.
    */
   @Override
   public int getMaxArgumentIndex() {
      return operand.getMaxArgumentIndex();
   }

}
