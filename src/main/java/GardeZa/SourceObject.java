package GardeZa;

/**
 * The source a NamedSource holds until one is set. No file calls a member of it, so it declares
 * none.
 */
class SourceObject {
}
