/*
 * Collects the text of elements whose first attribute is named "name", in any case, keyed by that
 * attribute's value.
 */
package GardeZa;

import java.util.Hashtable;

class NameAttributeHandler extends ElementHandler {
   private String nameValue = null;
   private Hashtable namedValues = new Hashtable();

   public Hashtable getNamedValues() {
      return this.namedValues;
   }

   @Override
   public void handleStartElement(String namespaceURI, String localName, String rawName, boolean hasPrefix) {
      // Cleared before the base call, so an element without such an attribute never reuses the
      // previous element's value.
      this.nameValue = null;
      super.handleStartElement(namespaceURI, localName, rawName, hasPrefix);
      if (this.enabled && this.attributes.getCount() > 0) {
         // Only the first attribute is checked; a name attribute in any later position is ignored.
         String name = this.attributes.getName(0);
         if (name != null && name.equalsIgnoreCase("name")) {
            this.nameValue = this.attributes.getValue(0);
         }
      }

   }

   @Override
   public void handleEndElement(String namespaceURI, String localName, String rawName, boolean hasPrefix) {
      // The first text seen for each name is kept.
      if (this.enabled && this.nameValue != null && !StringUtil2.isBlank(this.nameValue) && this.text != null && !this.namedValues.containsKey(this.nameValue)) {
         this.namedValues.put(this.nameValue, this.text.toString());
      }

      super.handleEndElement(namespaceURI, localName, rawName, hasPrefix);
   }
}
