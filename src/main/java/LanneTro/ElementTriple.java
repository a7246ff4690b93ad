/*
 * Groups three Element instances, each created eagerly so none starts null.
 */
package LanneTro;

class ElementTriple {
   public Element first = new Element();
   public Element second = new Element();
   public Element third = new Element();
}
