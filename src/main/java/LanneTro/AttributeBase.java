package LanneTro;

/**
 * The tagged element kept as it is read (ChecksumCodec2), under this name for the codecs that hold
 * one.
 */
class AttributeBase extends ChecksumCodec2 {}
