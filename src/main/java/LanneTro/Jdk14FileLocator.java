package LanneTro;

/**
 * The file locator of a simulated JDK 1.4: creates temporary files as TempFileFactory does.
 */
class Jdk14FileLocator extends TempFileFactory
{
}
