package LanneTro;

public abstract class AbstractValue implements Copyable {
   /**
    * Subclasses must make clone and copyFrom agree so copies behave like the original.
    */
   public abstract boolean isEmpty();

   public abstract DataValue2 getType();

   @Override
   public abstract Object clone();

   protected abstract void copyFrom(AbstractValue val);
}
