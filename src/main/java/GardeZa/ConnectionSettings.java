/*
 * Adds nothing to FileModifiedFunction; all behaviour comes from that superclass.
 */
package GardeZa;

public class ConnectionSettings extends FileModifiedFunction {

}
