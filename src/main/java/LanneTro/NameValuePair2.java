/*
 * Holds one name and its value as public fields, with no checks.
 */
package LanneTro;

class NameValuePair2 {
   public String name;
   public String value;

   public NameValuePair2(String theName, String theValue) {
      this.name = theName;
      this.value = theValue;
   }
}
