/*
 * Subclass of BinaryValue3 adding no members of its own.
 */
package LanneTro;

class ConcreteValueAdapter extends BinaryValue3
{



}
