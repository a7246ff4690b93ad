/*
 * Holds a source object together with its name and alias, which start empty.
 */
package GardeZa;

class NamedSource {
  String name = "";
  String alias = "";
  SourceObject source = null;
}
