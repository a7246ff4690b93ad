/*
 * Five package-visible string fields, each starting as the empty string.
 */
package GardeZa;

class FieldSet {
   String firstValue = "";
   String secondValue = "";
   String thirdValue = "";
   String fourthValue = "";
   String fifthValue = "";
}
