package LanneTro;

/**
 * The header of a KeyBundle and the signer key of a SignedDataBundle, held as given. No file
 * calls a member of it, so it declares none.
 */
class BinaryMessage {
}
