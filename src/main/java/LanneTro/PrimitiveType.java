/*
 * An AuthRequest variant whose only change is expecting tag 22.
 */
package LanneTro;

class PrimitiveType extends AuthRequest
{
	public PrimitiveType()
	{
		this.expectedTag = 22;
	}
}
