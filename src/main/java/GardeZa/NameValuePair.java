/*
 * Holds a name and a value, each in its own TextBuffer, plus an integer index that defaults to 0.
 * The class itself never reads the index.
 */
package GardeZa;

public class NameValuePair implements Cloneable {
   private int index;
   private TextBuffer name;
   private TextBuffer value;

   /**
    * Each constructor creates fresh buffers, so no two pairs share a buffer.
    */
   public NameValuePair() {
      this.name = new TextBuffer();
      this.value = new TextBuffer();
      this.index = 0;
   }

   public NameValuePair(String name, String value) {
      this.name = new TextBuffer();
      this.value = new TextBuffer();
      this.index = 0;
      this.name.setText(name);
      this.value.setText(value);
   }

   public NameValuePair(int index, String name, String value) {
      this.name = new TextBuffer();
      this.value = new TextBuffer();
      this.index = index;
      this.name.setText(name);
      this.value.setText(value);
   }

   public int getIndex() {
      return this.index;
   }

   public void setIndex(int value) {
      this.index = value;
   }

   public String getName() {
      return this.name.getText();
   }

   public void setName(String value) {
      this.name.setText(value);
   }

   /**
    * getKey and setKey are other names for the name field, not a separate value.
    */
   public String getKey() { return getName(); }

   public void setKey(String value) { setName(value); }

   public String getValue() {
      return this.value.getText();
   }

   public void setValue(String value) {
      this.value.setText(value);
   }

   /**
    * The copy gets TextBuffer objects of its own, so a setter on either object leaves the other.
    */
   @Override
   public Object clone() throws CloneNotSupportedException {
      NameValuePair copy = (NameValuePair) super.clone();
      copy.name = new TextBuffer();
      copy.name.setText(getName());
      copy.value = new TextBuffer();
      copy.value.setText(getValue());
      return copy;
   }
}
