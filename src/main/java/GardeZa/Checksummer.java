/*
 * Contract for feeding byte ranges into a running checksum and reading its current value.
 */
package GardeZa;

interface Checksummer
{
	void update(byte[] b, int off, int len);
	long getChecksumValue();
}
