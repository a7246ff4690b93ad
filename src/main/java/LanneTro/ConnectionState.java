/*
 * Holds per-connection values; clone copies the scalars and copies iv, mac and key into the new
 * object's own arrays.
 */
package LanneTro;

public class ConnectionState
{
	public long timestamp = 0L;
	public short port = 0;
	public byte kind = 0;
	public String name = "";
	public int size = 0;
	public byte flag = 0;
	public byte[] iv = new byte[16];
	public byte[] mac = new byte[20];
	public byte mode = 0;
    public byte[] key = new byte[32];
    
	@Override
	public ConnectionState clone() {
		ConnectionState c = new ConnectionState();
		c.timestamp = this.timestamp;
		c.port = this.port;
		c.kind = this.kind;
		c.name = this.name;
		c.size = this.size;
		c.flag = this.flag;
		// Exactly 16, 20 and 32 bytes are copied, so shorter replacement arrays throw
		// IndexOutOfBoundsException and longer ones are cut short.
		System.arraycopy(this.iv, 0, c.iv, 0, 16);
		System.arraycopy(this.mac, 0, c.mac, 0, 20);
		c.mode = this.mode;
		System.arraycopy(this.key, 0, c.key, 0, 32);
		return c;
	}
}
