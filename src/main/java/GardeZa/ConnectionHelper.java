/*
 * Adds nothing to SubtractFunction; all behaviour comes from that superclass.
 */
package GardeZa;

public class ConnectionHelper extends SubtractFunction {

}
