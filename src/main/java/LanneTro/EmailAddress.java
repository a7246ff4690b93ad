package LanneTro;

/**
 * One address of an address list: an optional display name, the address itself, a comment and
 * the kind of list it belongs to.
 */
class EmailAddress
{
	private String name;
	private String address;
	private String comment;
	private int type;

	EmailAddress(String name, String address, String comment, int type)
	{
		this.name = name;
		this.address = address;
		this.comment = comment;
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * The display name followed by the address in angle brackets, or the address alone when there
	 * is no name.
	 */
	public String getFullAddress()
	{
		if (name == null || name.length() == 0)
		{
			return address;
		}
		return name + " <" + address + ">";
	}
}
