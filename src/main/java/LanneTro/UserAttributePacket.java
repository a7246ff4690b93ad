package LanneTro;

/**
 * An entry of the lists of a KeyBundle (its signatures) and a SignedDataBundle (its revocations),
 * held as given. No file calls a member of it, so it declares none.
 */
class UserAttributePacket {
}
