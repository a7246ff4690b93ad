package LanneTro;

/**
 * The file locator of a simulated JDK 1.1: creates temporary files as TempFileFactory does.
 */
class Jdk11FileLocator extends TempFileFactory
{
}
