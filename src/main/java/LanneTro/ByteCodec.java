/*
 * Extends the BlockTransform2 contract with a byte-array tag that can be read and replaced.
 */
package LanneTro;

public interface ByteCodec extends BlockTransform2
{
	byte[] getTag();
	void setTag(byte[] tag);
}
