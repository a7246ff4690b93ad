/*
 * Adds nothing to ByteFilter2 beyond its default construction.
 */
package GardeZa;

class FallbackBase extends ByteFilter2 {
  //~ Constructors -----------------------------------------------------------------------------------------------------

  public FallbackBase() {
    super();
  }
}
