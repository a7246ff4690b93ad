package GardeZa;

/**
 * Locates the driver's jar: the resource of this class's file tells where the jar lies.
 */
class JarLocator {
}
