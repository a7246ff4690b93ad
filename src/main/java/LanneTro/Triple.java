/*
 * Groups three public Item fields; the no-argument constructor fills each with a new Item, while
 * the other stores the given ones.
 */
package LanneTro;

/**
 * Holds three Item values.
 */

class Triple  {

    public Item first;
    public Item second;
    public Item third;

    public Triple() {
	first = new Item();
	second = new Item();
	third = new Item();
    }

    public Triple(Item first, Item second, Item third) {
	this.first = first;
	this.second = second;
	this.third = third;
    }
}
