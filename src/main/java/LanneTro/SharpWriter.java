package LanneTro;

/**
 * The handler a NamedEntry holds until one is set. No file calls a member of it, so it declares
 * none.
 */
class SharpWriter {
}
