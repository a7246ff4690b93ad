/*
 * A TypedRecord built with type byte 121 that holds one final int.
 */
package LanneTro;

public final class TaggedIntValue extends TypedRecord {
   public final int value;

   public TaggedIntValue(int value) {
      super((byte)121);
      this.value = value;
   }
}
