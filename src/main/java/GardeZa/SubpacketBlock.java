/*
 * A packet attribute type that adds nothing to BaseAttribute; all of its behaviour comes from the
 * base.
 */
package GardeZa;

class SubpacketBlock extends BaseAttribute 
{
}
