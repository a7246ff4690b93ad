/*
 * Holds a name, description and handler, starting as empty strings and null.
 */
package LanneTro;

class NamedEntry {
  String name;
  String description;
  SharpWriter handler;
  NamedEntry() {
    this.name = "";
    this.description = "";
    this.handler = null;
  }
}
