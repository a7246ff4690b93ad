package GardeZa;

/**
 * The options of a PRELOGIN request: the client version and sub-build, the encryption setting,
 * the instance name, the thread id, the MARS setting, the trace ids, the federated
 * authentication flag and the nonce.
 */
public class MetaDataBlock
{
	public long sequence;
	public short width;
	public byte kind;
	public String text;
	public long count;
	public byte mode;
	public byte[] uuidA = new byte[16];
	public byte[] hashBytes = new byte[20];
	public byte flag;
	public byte[] keyBytes = new byte[32];
}
