/*
 * Visitor whose visit method accepts a Command and does nothing.
 */
package GardeZa;

public class Visitor {
	public void visit(Command e) {
	};
}
