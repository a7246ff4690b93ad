/*
 * Adds nothing to IntEncoder; all behaviour comes from that superclass.
 */
package GardeZa;

class TransportBuffer extends IntEncoder {

}
