package LanneTro;

/**
 * A control sent with LDAP requests, known by its object identifier.
 */
public class LdapControl
{
	private String oid;

	public LdapControl(String oid)
	{
		this.oid = oid;
	}

	public String getOid()
	{
		return oid;
	}
}
