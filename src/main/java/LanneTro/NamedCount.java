/*
 * Pairs a name with an integer count in two public mutable fields.
 */
package LanneTro;

class NamedCount {
	public String name = null;
	public int count = 0;

	public NamedCount(String name, int count) {
		this.name = name;
		this.count = count;
	}
}
