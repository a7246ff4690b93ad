/*
 * Holds a kind with a count and a size; the size becomes 3 when kind is 1 and otherwise stays 1.
 */
package GardeZa;

/**
 * Holds coding properties.
 */
class CodingOptions {

  public int kind = 0 ;
  
  public int count = 0 ;
  
  public int size = 1 ;
  
  public CodingOptions(int kind) {
    this.kind = kind ;
    if (kind == 1)
      this.size = 3 ;
  }
  
}
