/*
 * Plain holder for a text, a path and an optional DerivedValue.
 */
package GardeZa;

class ConnectionInfo {
  String text = "";
  String path = "";
  DerivedValue detail = null;
}
