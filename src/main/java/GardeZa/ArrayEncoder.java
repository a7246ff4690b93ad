package GardeZa;

/**
 * Encoder of one part of a signed-data body, as CertificateFieldSet holds them; it starts empty.
 */
class ArrayEncoder {
}
