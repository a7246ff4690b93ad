/*
 * Adds nothing to Asn1Object2; it is the same type under this name.
 */
package LanneTro;

class TableScanQuery extends Asn1Object2 {}
