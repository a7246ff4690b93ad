/*
 * Adds byte-array get and set access to the block-transform contract.
 */
package LanneTro;

public interface BinaryValue2 extends BlockTransform
{
	public void setBytes(byte[] value);

	public byte[] getBytes();
}
