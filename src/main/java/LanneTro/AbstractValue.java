package LanneTro;

public abstract class AbstractValue implements Copyable {
   /**
    * Subclasses must make clone and copyFrom agree so copies behave like the original.
    */
   public abstract boolean isEmpty();

   public abstract ColumnValue getType();

   /**
    * The value of the node, as getType works it out.
    */
   public ColumnValue getValue() {
      return getType();
   }

   /**
    * A node is constant when its value can be worked out without data, that is when it is empty.
    */
   public boolean isConstant() {
      return isEmpty();
   }

   public boolean isLiteral() { return isConstant(); }

   public ColumnValue getConstant() { return getType(); }

   @Override
   public abstract Object clone();

   protected abstract void copyFrom(AbstractValue val);
}
