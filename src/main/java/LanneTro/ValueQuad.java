/*
 * Groups four ValueCell slots, each created empty at construction and publicly reachable.
 */
package LanneTro;

class ValueQuad {
  public ValueCell first = new ValueCell();
  public ValueCell second = new ValueCell();
  public ValueCell third = new ValueCell();
  public ValueCell fourth = new ValueCell();

}
