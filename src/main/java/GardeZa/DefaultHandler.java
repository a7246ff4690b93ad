package GardeZa;

/**
 * Adds nothing to AbstractHandler.
 */
class DefaultHandler extends AbstractHandler {

}
