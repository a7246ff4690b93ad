package LanneTro;

/**
 * Object identifiers of the algorithms, by name.
 */
class ObjectIds
{
	/** The name of the hash algorithm with this OID ("sha1", "sha256", ...); see HashOidMapper. */
	public static String hashNameFromOid(String oid) { return HashOidMapper.hashOidToName(oid); }
}
