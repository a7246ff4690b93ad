/*
 * Declares no members of its own and only extends TransferEventListener.
 */
package GardeZa;

public interface ChainedProcessorContract extends TransferEventListener {
}
