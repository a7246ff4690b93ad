/*
 * Plain column description whose flags field packs three bits: 1 nullable, 2 identity, 4 computed;
 * other bits are ignored here.
 */
package LanneTro;

public class ColumnDescriptor2 {
   public RecordHeader dataType;
   public short length;
   public String name;
   public short flags;
   public RestrictionValue[] constraints;

   public boolean isNullable() {
      return (1 & this.flags) > 0;
   }

   public boolean isIdentity() {
      return (2 & this.flags) > 0;
   }

   public boolean isComputed() {
      return (4 & this.flags) > 0;
   }
}
