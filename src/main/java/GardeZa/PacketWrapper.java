package GardeZa;

/**
 * A wrapper that also serves as a file locator.
 */

public class PacketWrapper extends TempFileCreator implements
    FileLocator {

}
