/*
 * Adds nothing to ExtendedRecord; EncryptedContentInfo uses it to decode one content type.
 */
package LanneTro;

class KeyBagInfo extends ExtendedRecord {
}
