package LanneTro;

/**
 * Adds nothing to ExtensionBase.
 */
class DefaultExtension2 extends ExtensionBase {
}
